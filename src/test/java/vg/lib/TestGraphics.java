/*
 * Gives every vertex and edge of a stored model one fixed look and reads that look back, so that
 * layout and storage tests start from known sizes. addGraphics walks the model with storage.dfs
 * and writes the JSON of vertexGraphics on entry to each vertex and the JSON of edgeGraphics for
 * each edge. The read methods parse the same attributes back. They therefore need addGraphics, or
 * a layout that wrote them, to have run first.
 */
package vg.lib;

import java.awt.Point;
import java.awt.Rectangle;

import vg.lib.common.JsonUtils;
import vg.lib.model.graphics.EdgeGraphics;
import vg.lib.model.graphics.VertexGraphics;
import vg.lib.model.record.AttributeOwnerType;
import vg.lib.model.record.AttributeRecordType;
import vg.lib.storage.GraphStorage;

/**
 * Writes the graphics attributes that the layouts and the view read: a labelled box for every
 * vertex and a labelled arrow for every edge of the model.
 */
public class TestGraphics {

    /**
     * Each vertex starts as a 60 by 30 box; tests derive expected sizes from these, e.g. a
     * composite with a hidden label is WIDTH + 2 * BORDER = 64 wide.
     */
    public static final int WIDTH = 60;
    public static final int HEIGHT = 30;
    /**
     * Tests use this as the inset of children and ports from the edge of their parent's box.
     */
    public static final int BORDER = 2;

    /**
     * The second callback of dfs, on leaving a vertex, does nothing, because a vertex needs its
     * graphics only once; as GraphStorageTest shows for createOrUpdateVertexAttribute, running
     * this twice replaces the values instead of adding more.
     */
    public static void addGraphics(GraphStorage storage, int graphModelId, String color) {
        storage.dfs(graphModelId,
                vertexRecord -> storage.createOrUpdateVertexAttribute(graphModelId, vertexRecord.getId(),
                        GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME, JsonUtils.toJson(vertexGraphics(color)),
                        AttributeRecordType.JSON, false),
                vertexRecord -> {},
                edgeRecord -> storage.createOrUpdateEdgeAttribute(graphModelId, edgeRecord.getId(),
                        GraphStorage.SYSTEM_EDGE_GRAPHICS_NAME, JsonUtils.toJson(edgeGraphics()),
                        AttributeRecordType.JSON, false));
    }

    /**
     * Every vertex gets the same box at the origin, and only the colour varies; the label offset
     * (10, 8) keeps the 40 by 14 label inside the box, since 10 + 40 = 50 <= 60 and 8 + 14 = 22 <=
     * 30.
     */
    public static VertexGraphics vertexGraphics(String color) {
        return VertexGraphics.builder()
                .boundingBox(new Rectangle(0, 0, WIDTH, HEIGHT))
                .border(BORDER)
                .shapeType(VertexGraphics.ShapeType.RECTANGLE)
                .color(color)
                .label(VertexGraphics.VertexLabel.builder()
                        .content("v").fontSize(12).visible(true).fontColor("black")
                        .width(40).height(14).alignment(VertexGraphics.LabelAlignment.CENTER).build())
                .labelOffset(new Point(10, 8))
                .build();
    }

    /**
     * No points are set, so an edge has no route until a layout writes one; it is drawn solid with
     * an arrow at its target end only.
     */
    public static EdgeGraphics edgeGraphics() {
        return EdgeGraphics.builder()
                .lineType(EdgeGraphics.LineType.SOLID)
                .lineStartType(EdgeGraphics.LineEndpointType.NONE)
                .lineEndType(EdgeGraphics.LineEndpointType.ARROW)
                .label(EdgeGraphics.EdgeLabel.builder().content("e").fontSize(10).fontColor("black")
                        .width(20).height(12).build())
                .build();
    }

    /**
     * orElseThrow fails the calling test with NoSuchElementException when the vertex has no
     * graphics attribute.
     */
    public static VertexGraphics readVertexGraphics(GraphStorage storage, int graphModelId, int vertexId) {
        return JsonUtils.fromJson(storage.findAttributeRecordByOwnerAndName(graphModelId, vertexId,
                AttributeOwnerType.VERTEX, GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME)
                .orElseThrow().getStringValue(), VertexGraphics.class);
    }

    /**
     * Like readVertexGraphics, but for an edge's graphics attribute.
     */
    public static EdgeGraphics readEdgeGraphics(GraphStorage storage, int graphModelId, int edgeId) {
        return JsonUtils.fromJson(storage.findAttributeRecordByOwnerAndName(graphModelId, edgeId,
                AttributeOwnerType.EDGE, GraphStorage.SYSTEM_EDGE_GRAPHICS_NAME)
                .orElseThrow().getStringValue(), EdgeGraphics.class);
    }
}
