package vg.lib.model.graphics;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.List;
import java.util.Set;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

/**
 * Configuration of the graph model attributes mapping with graphics
 */
@Getter @Setter @EqualsAndHashCode @ToString @Builder
@NoArgsConstructor @AllArgsConstructor
@JsonInclude(NON_NULL)
public class GraphModelAttributesMapping {

    /**
     * List of rules to map into vertex shape type property {@link VertexGraphics.ShapeType}
     */
    @JsonProperty private List<VertexShapeRule> vertexShapeRules;
    /**
     * List of rules to exclude vertex colors
     */
    @JsonProperty private List<VertexColorRule> vertexColorRules;

    @Getter @Setter
    @EqualsAndHashCode @ToString @Builder
    @NoArgsConstructor @AllArgsConstructor
    @JsonInclude(NON_NULL)
    public static class VertexShapeRule {

        /**
         * Attribute name among existing vertex attributes
         */
        @JsonProperty private String attributeName;
        /**
         * Attribute value pattern for the {@link VertexShapeRule#attributeName}
         */
        @JsonProperty private String attributeValuePattern;
        /**
         * Type of the vertex shape to set if both {@link VertexShapeRule#attributeName} and {@link VertexShapeRule#attributeValuePattern} are matched
         */
        @JsonProperty private VertexGraphics.ShapeType shapeType;
    }

    @Getter @Setter
    @EqualsAndHashCode @ToString @Builder
    @NoArgsConstructor @AllArgsConstructor
    @JsonInclude(NON_NULL)
    public static class VertexColorRule {

        /**
         * Attribute name among existing vertex attributes
         */
        @JsonProperty private String attributeName;
        /**
         * Colors to exclude from candidate colors
         */
        @JsonProperty private Set<String> excludeColors;
    }

}
