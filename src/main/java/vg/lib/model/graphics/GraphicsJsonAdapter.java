/*
 * Four Jackson codec classes, two per type, map Point to {x, y} and Rectangle to {x, y, width,
 * height} and back. Each deserializer reads the whole object as a tree, so the order of its fields
 * does not matter.
 */
package vg.lib.model.graphics;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

/**
 * Jackson (de)serializers for the AWT geometry types of the graphics classes,
 * written as plain objects of their int fields.
 */
public class GraphicsJsonAdapter {

    public static class PointSerializer extends JsonSerializer<Point> {
        @Override
        public void serialize(Point value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeStartObject();
            // These keys must match the ones PointDeserializer reads.
            gen.writeNumberField("x", value.x);
            gen.writeNumberField("y", value.y);
            gen.writeEndObject();
        }
    }

    public static class PointDeserializer extends JsonDeserializer<Point> {
        @Override
        public Point deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // path returns a missing node rather than null for an absent field, and asInt turns
            // that into 0, so {} becomes a point at the origin.
            JsonNode node = p.getCodec().readTree(p);
            return new Point(node.path("x").asInt(), node.path("y").asInt());
        }
    }

    public static class RectangleSerializer extends JsonSerializer<Rectangle> {
        @Override
        public void serialize(Rectangle value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeStartObject();
            // These keys must match the ones RectangleDeserializer reads.
            gen.writeNumberField("x", value.x);
            gen.writeNumberField("y", value.y);
            gen.writeNumberField("width", value.width);
            gen.writeNumberField("height", value.height);
            gen.writeEndObject();
        }
    }

    public static class RectangleDeserializer extends JsonDeserializer<Rectangle> {
        @Override
        public Rectangle deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonNode node = p.getCodec().readTree(p);
            // A missing width or height reads as 0, which gives an empty rectangle.
            return new Rectangle(node.path("x").asInt(), node.path("y").asInt(),
                    node.path("width").asInt(), node.path("height").asInt());
        }
    }
}
