/*
 * Renders and selects elements of a small graph held in an in-memory storage, and reads the
 * results back as pixels and as stored attributes. The fields and the instance initializer build
 * the fixture in declaration order before each test: storage, a graph model, three vertices whose
 * graphics are stored as JSON attributes, and an edge with a routed polyline. One test checks
 * drawing, grid and zoom, one holds a background cache update open while the scale changes, and
 * one checks the three rectangle selection modes. The fixture's members are package-visible so
 * another test can build on the same graph.
 */
package vg.lib.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import vg.lib.TestGraphics;
import vg.lib.common.JsonUtils;
import vg.lib.common.X11Colors;
import vg.lib.model.graphics.GraphModelSelectedElements;
import vg.lib.model.graphics.VertexGraphics;
import vg.lib.model.record.AttributeOwnerType;
import vg.lib.model.record.AttributeRecord;
import vg.lib.model.record.AttributeRecordType;
import vg.lib.storage.GraphStorage;
import vg.lib.storage.MemoryGraphStorage;

class GraphViewCanvasTest {

    /**
     * Field initializers run top to bottom, so the storage and model must come before the vertices
     * that use them.
     */
    final MemoryGraphStorage storage = new MemoryGraphStorage();
    final int gm = storage.createGraphModel("view");
    final int red = vertex(new Rectangle(40, 40, 60, 30), "red");
    final int green = vertex(new Rectangle(140, 40, 60, 30), "#00ff00");
    /**
     * The blue box ends at 740 + 60 = 800 and 540 + 30 = 570, the farthest extent in the fixture,
     * which sets the canvas size checked later.
     */
    final int blue = vertex(new Rectangle(740, 540, 60, 30), "blue");
    // down from the red vertex's bottom, then right to the blue one's top
    final int edge = storage.createEdge(gm, red, blue, -1, -1, true);

    {
        // Runs after every field above it is set, so the edge id already exists when its graphics
        // are attached.
        var graphics = TestGraphics.edgeGraphics();
        // The path leaves red's bottom centre (40 + 60/2 = 70, 40 + 30 = 70) and ends at blue's
        // top centre (740 + 30 = 770, 540).
        graphics.setPoints(List.of(new Point(70, 70), new Point(70, 300), new Point(770, 300), new Point(770, 540)));
        // The box spans the path's points: 70 + 700 = 770 and 70 + 470 = 540.
        graphics.setBoundingBox(new Rectangle(70, 70, 700, 470));
        graphics.setLabelOffset(new Point(300, 240));
        storage.createOrUpdateEdgeAttribute(gm, edge, GraphStorage.SYSTEM_EDGE_GRAPHICS_NAME, JsonUtils.toJson(graphics),
                AttributeRecordType.JSON, false);
    }

    /**
     * Adds a vertex to the shared model and stores its box and colour as the system vertex
     * graphics JSON attribute, then returns the new id.
     */
    int vertex(Rectangle box, String color) {
        int vertexId = storage.createVertex(gm, -1);
        VertexGraphics graphics = TestGraphics.vertexGraphics(color);
        graphics.setBoundingBox(box);
        storage.createOrUpdateVertexAttribute(gm, vertexId, GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME, JsonUtils.toJson(graphics),
                AttributeRecordType.JSON, false);
        return vertexId;
    }

    UUID globalId(int vertexId) {
        // Throws if the vertex has no record in the shared model.
        return storage.findVertexRecord(gm, vertexId).orElseThrow().getGlobalId();
    }

    static Color pixel(BufferedImage image, int x, int y) {
        // new Color(int) drops the alpha byte that getRGB returns and yields an opaque colour, so
        // the result compares equal to constants such as Color.RED.
        return new Color(image.getRGB(x, y));
    }

    @Test
    void rendersTheModelWithItsGridAndScale() {
        vertex(new Rectangle(440, 140, 60, 30), "seagreen");
        GraphViewCachedCanvas canvas = GraphViewFactory.buildGraphViewCachedCanvas(storage, gm);
        // One more than the farthest box edge in each direction: 800 + 1 = 801 and 570 + 1 = 571.
        assertEquals(new java.awt.Dimension(801, 571), canvas.getCanvasSize());
        BufferedImage image = canvas.getScaledCanvasImage(0, 0, 801, 571);

        // Each sampled point lies inside one box: (45, 65) in red's 40..100 by 40..70, (185, 62)
        // in green's, and "#00ff00" equals Color.GREEN.
        assertEquals(Color.RED, pixel(image, 45, 65));
        assertEquals(Color.GREEN, pixel(image, 185, 62));
        assertEquals(Color.BLUE, pixel(image, 785, 555));
        assertEquals(new Color(0x2e8b57), pixel(image, 470, 155));
        for (Point onEdge : List.of(new Point(70, 200), new Point(400, 300), new Point(770, 400))) {
            // Only a low red component is required, so any dark stroke along the three segments
            // passes.
            assertTrue(pixel(image, onEdge.x, onEdge.y).getRed() < 128, onEdge.toString());
        }
        // (300, 100) is off every box and off the edge path.
        assertEquals(Color.WHITE, pixel(image, 300, 100));
        assertEquals(image.getRGB(300, 100), canvas.getCanvasImage(300, 100, 1, 1).getRGB(0, 0));

        canvas.updateGridSize(50);
        image = canvas.getScaledCanvasImage(0, 0, 801, 571);
        // With a 50 pixel grid, x = 300 is a multiple of 50 and gets a line, while x = 310 falls
        // between lines.
        assertNotEquals(Color.WHITE, pixel(image, 300, 120));
        assertEquals(Color.WHITE, pixel(image, 310, 120));
        // Vertices are still drawn over the grid.
        assertEquals(Color.RED, pixel(image, 45, 65));

        canvas.updateImageScalePercent(200);
        // Doubling both sides gives 2 × 801 = 1602 and 2 × 571 = 1142.
        assertEquals(new java.awt.Dimension(1602, 1142), GraphViewCanvas.getScaledCanvasSize(canvas.getCanvasSize(), 200));
        BufferedImage scaled = canvas.getScaledCanvasImage(0, 0, 1602, 1142);
        for (Point point : List.of(new Point(45, 65), new Point(185, 62), new Point(785, 555), new Point(310, 120),
                new Point(70, 200), new Point(400, 300), new Point(300, 120))) {
            // Each sample at (x, y) in the 100% image with grid must match (2x, 2y) in the 200%
            // image.
            assertEquals(pixel(image, point.x, point.y), pixel(scaled, 2 * point.x, 2 * point.y), point.toString());
        }
        // a region of the scaled canvas
        assertEquals(Color.BLUE, pixel(canvas.getScaledCanvasImage(1500, 1100, 100, 40), 70, 10));
        // a region reaching left of and above the canvas gives its part on the canvas, from the cache as when it was built
        assertEquals(Color.RED, pixel(canvas.getScaledCanvasImage(-20, -20, 200, 200), 90, 130));
    }

    @Test
    void anUpdateBegunBeforeAZoomDoesNotReplaceTheCache() throws Exception {
        // entered signals that a background read has started; gate keeps that read from returning
        // until the test releases it.
        var entered = new CountDownLatch(1);
        var gate = new CountDownLatch(1);
        // the first background read of the scale gets 100% and then waits until the zoom is done
        var slowStorage = new MemoryGraphStorage() {
            @Override
            public Optional<AttributeRecord> findAttributeRecordByOwnerAndName(int graphModelId, int ownerId,
                                                                               AttributeOwnerType ownerType, String name) {
                var found = super.findAttributeRecordByOwnerAndName(graphModelId, ownerId, ownerType, name).map(AttributeRecord::clone);
                // Only a common-pool worker thread blocks, and only the first one while entered is
                // still 1, so reads made on the test thread pass straight through.
                if (Thread.currentThread() instanceof ForkJoinWorkerThread && entered.getCount() > 0) {
                    entered.countDown();
                    try {
                        // The wait is bounded so a lost countDown cannot hang the test.
                        gate.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // The overridden method declares no checked exception, so the interrupt is
                        // rethrown unchecked.
                        throw new IllegalStateException(e);
                    }
                }
                return found;
            }
        };
        int model = slowStorage.createGraphModel("wide");
        // Two vertices far apart make the canvas wide enough that a request near x = 3000 reaches
        // the edge of what was cached around x = 1000.
        for (Rectangle box : List.of(new Rectangle(2200, 0, 200, 100), new Rectangle(6000, 0, 60, 30))) {
            VertexGraphics graphics = TestGraphics.vertexGraphics("green");
            graphics.setBoundingBox(box);
            slowStorage.createOrUpdateVertexAttribute(model, slowStorage.createVertex(model, -1),
                    GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME, JsonUtils.toJson(graphics), AttributeRecordType.JSON, false);
        }
        var canvas = new GraphViewCachedCanvas(slowStorage, model);
        canvas.getScaledCanvasImage(1000, 0, 100, 100);
        // near the edge of the cached area: served from it, with an update in the background
        canvas.getScaledCanvasImage(3000, 0, 100, 100);
        // From here the background update has read the 100% scale and is parked inside storage.
        assertTrue(entered.await(10, TimeUnit.SECONDS));

        // The scale changes while that update is still blocked.
        canvas.updateImageScalePercent(50);
        // At 50%, the region starting at 1100 maps pixel (50, 25) to canvas point (2300, 50),
        // inside the box 2200..2400 by 0..100.
        assertEquals(X11Colors.get("green"), pixel(canvas.getScaledCanvasImage(1100, 0, 100, 50), 50, 25));
        gate.countDown();
        // Waits for the released update to finish in the common pool before checking that the 50%
        // image is still the one served.
        assertTrue(ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS));
        assertEquals(X11Colors.get("green"), pixel(canvas.getScaledCanvasImage(1100, 0, 100, 50), 50, 25));
    }

    @Test
    void findsAndSelectsElementsByRectangle() throws Exception {
        GraphViewCanvas canvas = GraphViewFactory.buildGraphViewCanvas(storage, gm);
        // Counts listener notifications so the test can check that one selection fires exactly
        // one.
        var selections = new AtomicInteger();
        canvas.addListener(new GraphViewListener() {
            @Override
            public void onSelectElements() {
                selections.incrementAndGet();
            }
        });
        UUID redId = globalId(red);
        UUID greenId = globalId(green);
        UUID blueId = globalId(blue);
        UUID edgeId = storage.findEdgeRecord(gm, edge).orElseThrow().getGlobalId();

        // The area 30..230 by 30..50 overlaps red and green but ends above y = 70, where the edge
        // begins.
        var found = canvas.findElements(30, 30, 200, 20, GraphViewCanvas.SelectionMode.REPLACE);
        assertEquals(List.of(redId, greenId), found.getVertexGlobalIds());
        assertEquals(Set.of(redId, greenId), found.getSortedVertices().keySet());
        assertEquals(List.of(), found.getEdgeGlobalIds());
        // (38, 55) is two pixels left of red's box, so it shows the background until red is
        // selected.
        Color outside = pixel(canvas.getCanvasImage(0, 0, 801, 571), 38, 55);
        assertEquals(Color.WHITE, outside);

        canvas.selectElements(found.getVertexGlobalIds(), found.getEdgeGlobalIds());
        // An empty task on the event thread returns only after events queued ahead of it have run.
        SwingUtilities.invokeAndWait(() -> {
        });
        assertEquals(1, selections.get());
        // The selection is also stored on the graph model as a JSON attribute.
        var stored = JsonUtils.fromJson(storage.findAttributeRecordByOwnerAndName(gm, gm, AttributeOwnerType.GRAPH_MODEL,
                GraphStorage.SYSTEM_GRAPH_MODEL_SELECTED_ELEMENTS_NAME).orElseThrow().getStringValue(), GraphModelSelectedElements.class);
        assertEquals(List.of(redId, greenId), stored.getSelectedVertexGlobalIds());
        assertTrue(TestGraphics.readVertexGraphics(storage, gm, red).isSelected());
        Color drawn = pixel(canvas.getCanvasImage(0, 0, 801, 571), 38, 55);
        // Once red is selected, drawing reaches past its box and turns (38, 55) blue-tinted.
        assertTrue(drawn.getBlue() > drawn.getRed(), drawn.toString());

        // over the blue vertex and the edge's last segment
        var blueArea = new int[]{760, 500, 30, 60};
        // The area 760..790 by 500..560 holds part of blue (740..800 by 540..570) and the edge's
        // last segment at x = 770. REPLACE reports blue alone, and findElements itself does not
        // change the stored red and green selection.
        assertEquals(List.of(blueId), canvas.findElements(blueArea[0], blueArea[1], blueArea[2], blueArea[3],
                GraphViewCanvas.SelectionMode.REPLACE).getVertexGlobalIds());
        // ADD starts from the stored selection of red and green and appends what lies under the
        // area.
        var added = canvas.findElements(blueArea[0], blueArea[1], blueArea[2], blueArea[3], GraphViewCanvas.SelectionMode.ADD);
        assertEquals(List.of(redId, greenId, blueId), added.getVertexGlobalIds());
        assertEquals(List.of(edgeId), added.getEdgeGlobalIds());
        // over green and blue: green leaves the selection, blue joins it
        var toggled = canvas.findElements(150, 50, 620, 500, GraphViewCanvas.SelectionMode.ADD_OR_REMOVE);
        assertEquals(List.of(redId, blueId), toggled.getVertexGlobalIds());

        // Passing null for both lists clears the selection, and red's stored graphics and drawing
        // return to unselected.
        canvas.selectElements(null, null);
        assertTrue(!TestGraphics.readVertexGraphics(storage, gm, red).isSelected());
        assertEquals(Color.WHITE, pixel(canvas.getCanvasImage(0, 0, 801, 571), 38, 55));
    }
}
