/*
 * Holds the global ids of the selected vertices and edges as a Jackson-mapped bean, with Lombok
 * generating private fields, accessors, a builder and both constructors; null lists are left out
 * of the JSON.
 */
package vg.lib.model.graphics;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import java.util.List;
import java.util.UUID;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

@Getter @Setter @FieldDefaults(level = AccessLevel.PRIVATE)
@EqualsAndHashCode @ToString @Builder
@NoArgsConstructor @AllArgsConstructor
@JsonInclude(NON_NULL)
public class GraphModelSelectedElements {

    /**
     * A null list, as the no-args constructor leaves it, is omitted when serialized.
     */
    @JsonProperty List<UUID> selectedVertexGlobalIds;
    @JsonProperty List<UUID> selectedEdgeGlobalIds;
}
