/*
 * Holds a summary of a graph view, a crossing count and canvas size, as a Lombok data object that
 * Jackson maps to JSON.
 */
package vg.lib.model.graphics;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

// количество пересечений, размеры вьюхи
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GraphModelViewSummary {
    /**
     * Boxed Integer fields can stay null, and NON_NULL inclusion then leaves any unset value out
     * of the JSON.
     */
    @JsonProperty Integer totalNumberOfCrosses;
    @JsonProperty Integer canvasWidth;
    @JsonProperty Integer canvasHeight;
}
