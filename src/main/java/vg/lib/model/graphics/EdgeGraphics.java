/*
 * Holds the drawing state of one graph edge as a JSON-mappable bean: bounding box, polyline
 * points, line style, endpoint markers, selection and highlight flags, and an optional label with
 * its offset. Lombok generates the constructors, builder, accessors, equality and toString, while
 * AWT geometry types are converted by the adapters in GraphicsJsonAdapter.
 */
package vg.lib.model.graphics;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import vg.lib.model.graphics.GraphicsJsonAdapter.PointDeserializer;
import vg.lib.model.graphics.GraphicsJsonAdapter.PointSerializer;
import vg.lib.model.graphics.GraphicsJsonAdapter.RectangleDeserializer;
import vg.lib.model.graphics.GraphicsJsonAdapter.RectangleSerializer;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

@AllArgsConstructor
@NoArgsConstructor
@Data
@ToString
@Builder
@JsonInclude(Include.NON_NULL)
public class EdgeGraphics {

    @JsonSerialize(using = RectangleSerializer.class)
    @JsonDeserialize(using = RectangleDeserializer.class)
    private Rectangle boundingBox;
    /**
     * contentUsing applies the point adapter to each list element rather than to the list itself.
     */
    @JsonSerialize(contentUsing = PointSerializer.class)
    @JsonDeserialize(contentUsing = PointDeserializer.class)
    private List<Point> points;
    @JsonProperty
    private LineType lineType;
    @JsonProperty
    private LineEndpointType lineStartType;
    @JsonProperty
    private LineEndpointType lineEndType;
    /**
     * Primitive booleans are never null, so NON_NULL still writes them, and a missing key reads as
     * false.
     */
    @JsonProperty
    private boolean selected;
    @JsonProperty
    private boolean highlighted;
    @JsonProperty
    private EdgeLabel label;
    @JsonSerialize(using = PointSerializer.class)
    @JsonDeserialize(using = PointDeserializer.class)
    private Point labelOffset;

    public enum LineType {SOLID, DASHED}

    public enum LineEndpointType {NONE, ARROW}

    @AllArgsConstructor
    @NoArgsConstructor
    @Data
    @ToString
    @Builder
    @JsonInclude(Include.NON_NULL)
    public static class EdgeLabel {
        @JsonProperty
        private String content;
        /**
         * The int fields likewise are always written and default to 0 when absent from input.
         */
        @JsonProperty
        private int fontSize;
        @JsonProperty
        private String fontColor;
        @JsonProperty
        private int width;
        @JsonProperty
        private int height;
    }

}
