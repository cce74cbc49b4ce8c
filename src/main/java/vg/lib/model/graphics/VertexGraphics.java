/*
 * Describes how one vertex is drawn: its bounds, border, shape, colour, selection and highlight
 * flags, label styling and label offset. It is a Lombok data object with a builder, and Jackson
 * maps it to JSON. The AWT Rectangle and Point fields go through serializer and deserializer
 * classes nested in GraphicsJsonAdapter, and the other fields map directly.
 */
package vg.lib.model.graphics;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.awt.Point;
import java.awt.Rectangle;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VertexGraphics {
    public enum ShapeType { RECTANGLE, CIRCLE, DIAMOND }
    public enum LabelAlignment { LEFT, CENTER }

    @JsonSerialize(using = GraphicsJsonAdapter.RectangleSerializer.class)
    @JsonDeserialize(using = GraphicsJsonAdapter.RectangleDeserializer.class)
    Rectangle boundingBox; // Границы вершины
    /**
     * Primitive int and boolean fields can never be null, so NON_NULL inclusion always writes
     * them, even at 0 or false.
     */
    @JsonProperty int border;           // Ширина границы
    @JsonProperty ShapeType shapeType;  // Форма вершины
    @JsonProperty String color;
    @JsonProperty boolean selected;
    @JsonProperty boolean highlighted;
    /**
     * A null label is left out of the JSON entirely, together with its text settings.
     */
    @JsonProperty VertexLabel label;

    @Builder
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @FieldDefaults(level = AccessLevel.PRIVATE)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class VertexLabel {
        @JsonProperty String content;
        @JsonProperty int fontSize;
        @JsonProperty boolean visible;
        @JsonProperty String fontColor;
        @JsonProperty int width;  // Ширина области текста
        @JsonProperty int height; // Высота области текста
        @JsonProperty LabelAlignment alignment;
    }

    /**
     * The offset sits outside VertexLabel, so it can be null and omitted even when a label is
     * present.
     */
    @JsonSerialize(using = GraphicsJsonAdapter.PointSerializer.class)
    @JsonDeserialize(using = GraphicsJsonAdapter.PointDeserializer.class)
    Point labelOffset; // Смещение надписи
}
