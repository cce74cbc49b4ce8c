/*
 * Runs the hierarchical layout on small graphs and checks the stored boxes and edge routes: row
 * spacing, helper vertices of long edges, backward and self edges, splines, nested vertices with
 * ports and fragment labels. The static helpers are shared with HierarchicalLayoutSettingsTest.
 * settings() is the base configuration, box and points read results back, and assertRowsApart and
 * assertDownwards hold the geometric checks. Each test builds a MemoryGraphStorage, adds the fixed
 * graphics of TestGraphics, executes the layout, then reads the results.
 */
package vg.lib.layout.hierarchical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import org.junit.jupiter.api.Test;

import vg.lib.TestGraphics;
import vg.lib.model.graphics.EdgeGraphics;
import vg.lib.storage.GraphStorage;
import vg.lib.storage.MemoryGraphStorage;
import vg.lib.view.GraphViewUtils;

class HierarchicalLayoutTest {

    /**
     * Tests expect rows to be exactly this far apart, not only at least this far; ports get half
     * of it, 20.
     */
    static final int ROW_SPACE = 40;
    static final int VERTEX_SPACE = 20;

    /**
     * Returns the builder, not built settings, so callers can add their own option before build().
     */
    static HierarchicalLayoutSettings.HierarchicalLayoutSettingsBuilder settings() {
        return HierarchicalLayoutSettings.builder()
                .minVSpaceBetweenRows(ROW_SPACE)
                .minVSpaceBetweenPorts(ROW_SPACE / 2)
                .minHSpaceBetweenVertices(VERTEX_SPACE);
    }

    static Rectangle box(GraphStorage storage, int gm, int vertexId) {
        return TestGraphics.readVertexGraphics(storage, gm, vertexId).getBoundingBox();
    }

    static List<Point> points(GraphStorage storage, int gm, int edgeId) {
        return TestGraphics.readEdgeGraphics(storage, gm, edgeId).getPoints();
    }

    /** vertices of one level: those in a row never overlap and keep the spacing */
    static void assertRowsApart(GraphStorage storage, int gm, int parentId) {
        // Every ordered pair is visited, so each pair is checked twice; a != b compares identity
        // to skip a box against itself, and equal y counts as the same row.
        var boxes = storage.findVertexRecordsByParentId(gm, parentId).stream()
                .map(it -> box(storage, gm, it.getId())).toList();
        for (Rectangle a : boxes) {
            for (Rectangle b : boxes) {
                if (a != b && a.y == b.y) {
                    // With a box at x 0 and width 60, a neighbour on its right must start at 80 or
                    // later.
                    assertTrue(a.x + a.width + VERTEX_SPACE <= b.x || b.x + b.width + VERTEX_SPACE <= a.x, a + " " + b);
                }
            }
        }
    }

    /**
     * Checks that the route starts at the source's bottom, ends at the target's top (each within 1
     * pixel), and never goes up on the way.
     */
    static void assertDownwards(List<Point> points, Rectangle source, Rectangle target) {
        assertEquals(source.y + source.height, points.get(0).y, 1);
        assertEquals(target.y, points.get(points.size() - 1).y, 1);
        for (int i = 1; i < points.size(); i++) {
            assertTrue(points.get(i).y >= points.get(i - 1).y, points.toString());
        }
    }

    @Test
    void laysOutAFlatGraphInRowsWithoutCrossings() {
        var storage = new MemoryGraphStorage();
        int gm = storage.createGraphModel("flat");
        int a = storage.createVertex(gm, -1);
        int e = storage.createVertex(gm, -1);
        int b = storage.createVertex(gm, -1);
        int c = storage.createVertex(gm, -1);
        int ab = storage.createEdge(gm, a, b, -1, -1, true);
        int longEdge = storage.createEdge(gm, a, c, -1, -1, true);
        // a -> c skips b's row, so the layout routes it through a helper vertex there.
        int bc = storage.createEdge(gm, b, c, -1, -1, true);
        // with a left of e, e -> b crosses a -> c
        int eb = storage.createEdge(gm, e, b, -1, -1, true);
        TestGraphics.addGraphics(storage, gm, "white");

        int crosses = new HierarchicalLayout(storage, settings().build()).execute();

        assertEquals(0, crosses);
        assertRowsApart(storage, gm, -1);
        Rectangle boxA = box(storage, gm, a);
        Rectangle boxB = box(storage, gm, b);
        Rectangle boxC = box(storage, gm, c);
        assertEquals(boxA.y, box(storage, gm, e).y);
        // With 30 pixel boxes and a gap of 40, b's row starts 70 below a's.
        assertEquals(boxA.y + boxA.height + ROW_SPACE, boxB.y);
        assertEquals(boxB.y + boxB.height + ROW_SPACE, boxC.y);
        for (int[] edge : new int[][]{{ab, a, b}, {longEdge, a, c}, {bc, b, c}, {eb, e, b}}) {
            assertDownwards(points(storage, gm, edge[0]), box(storage, gm, edge[1]), box(storage, gm, edge[2]));
        }
        // the long edge runs through its helper vertex in b's row: down from its top to its bottom
        List<Point> longPoints = points(storage, gm, longEdge);
        // Five points: the start, the helper's top, middle and bottom, and the end.
        assertEquals(5, longPoints.size());
        // Integer division gives the middle; with a height of 30 the helper points are at boxB.y,
        // boxB.y + 15 and boxB.y + 30.
        assertEquals(List.of(boxB.y, boxB.y + boxB.height / 2, boxB.y + boxB.height),
                longPoints.subList(1, 4).stream().map(it -> it.y).toList());
        assertEquals(1, longPoints.subList(1, 4).stream().map(it -> it.x).distinct().count());
        int helperX = longPoints.get(1).x;
        // The helper keeps the same spacing from b as real vertices do, on either side.
        assertTrue(helperX >= boxB.x + boxB.width + VERTEX_SPACE || helperX <= boxB.x - VERTEX_SPACE);
    }

    @Test
    void routesBackwardEdgesThroughCompanionsAndSmoothsForwardOnes() {
        var storage = new MemoryGraphStorage();
        int gm = storage.createGraphModel("cycle");
        int a = storage.createVertex(gm, -1);
        int b = storage.createVertex(gm, -1);
        int ab = storage.createEdge(gm, a, b, -1, -1, true);
        int ba = storage.createEdge(gm, b, a, -1, -1, true);
        // b -> b is a self loop; it and b -> a go against the row order, so both count as
        // backward.
        int bb = storage.createEdge(gm, b, b, -1, -1, true);
        TestGraphics.addGraphics(storage, gm, "white");

        new HierarchicalLayout(storage, settings().build()).execute();

        Rectangle boxA = box(storage, gm, a);
        Rectangle boxB = box(storage, gm, b);
        // a gets the upper row, so only a -> b points downward.
        assertTrue(boxA.y + boxA.height < boxB.y);
        assertEquals(EdgeGraphics.LineType.SOLID, TestGraphics.readEdgeGraphics(storage, gm, ab).getLineType());
        for (int[] edge : new int[][]{{ba, b, a}, {bb, b, b}}) {
            assertEquals(EdgeGraphics.LineType.DASHED, TestGraphics.readEdgeGraphics(storage, gm, edge[0]).getLineType());
            List<Point> points = points(storage, gm, edge[0]);
            Rectangle source = box(storage, gm, edge[1]);
            Rectangle target = box(storage, gm, edge[2]);
            Point first = points.get(0);
            Point last = points.get(points.size() - 1);
            assertEquals(source.y + source.height, first.y, 1);
            // Strict bounds: the backward route leaves from inside the source's width, not from
            // its corners.
            assertTrue(first.x > source.x && first.x < source.x + source.width);
            assertEquals(target.y, last.y, 1);
            assertTrue(last.x > target.x && last.x < target.x + target.width);
            // down to the bottom companion, up beside the rows, down from the top companion
            assertTrue(points.get(1).y > first.y, points.toString());
            assertTrue(points.get(points.size() - 2).y < last.y, points.toString());
            // The box shrunk by one pixel on each side lets points lie on the outline but not
            // inside, so the route goes around its source.
            assertTrue(points.stream().allMatch(it -> !new Rectangle(source.x + 1, source.y + 1, source.width - 2, source.height - 2).contains(it)));
        }

        // Polylines are kept before the spline run, because that run overwrites the stored points.
        var polylines = List.of(points(storage, gm, ab), points(storage, gm, ba));
        new HierarchicalLayout(storage, settings().routingStyle(HierarchicalLayoutSettings.SPLINE_ROUTING_STYLE).build()).execute();
        List<Point> spline = points(storage, gm, ab);
        // A forward route is the plain spline interpolation of its polyline, which adds points.
        assertEquals(GraphViewUtils.splineInterpolation(polylines.get(0)), spline);
        assertTrue(spline.size() > polylines.get(0).size());
        // a route that climbs back keeps its polyline, with control points beside its turns
        assertTrue(points(storage, gm, ba).containsAll(polylines.get(1)));
    }

    @Test
    void laysOutNestedGraphsAndPortsInsideTheirVertices() {
        // v's ports in and out are its children; k holds k1 and k2, so v -> k1 must cross into k.
        var storage = new MemoryGraphStorage();
        int gm = storage.createGraphModel("nested");
        int s = storage.createVertex(gm, -1);
        int k = storage.createVertex(gm, -1);
        int k1 = storage.createVertex(gm, k);
        int k2 = storage.createVertex(gm, k);
        int v = storage.createVertex(gm, -1);
        int in = storage.createPort(gm, v, false);
        int out = storage.createPort(gm, v, false);
        int inner = storage.createEdge(gm, k1, k2, -1, -1, true);
        int toPort = storage.createEdge(gm, s, v, -1, in, true);
        int chain = storage.createEdge(gm, v, k1, out, -1, true);
        TestGraphics.addGraphics(storage, gm, "white");

        new HierarchicalLayout(storage, settings().build()).execute();

        int border = TestGraphics.BORDER;
        Rectangle boxK = box(storage, gm, k);
        for (int child : List.of(k1, k2)) {
            // The message prints both boxes when a child sticks out.
            assertTrue(boxK.contains(box(storage, gm, child)), boxK + " " + box(storage, gm, child));
        }
        assertTrue(points(storage, gm, inner).stream().allMatch(boxK::contains));
        assertRowsApart(storage, gm, k);

        Rectangle boxV = box(storage, gm, v);
        Rectangle boxIn = box(storage, gm, in);
        Rectangle boxOut = box(storage, gm, out);
        // The input port sits on the top border of v and the output port on the bottom border,
        // each inset by BORDER.
        assertEquals(boxV.y + border, boxIn.y);
        assertEquals(boxV.y + boxV.height - border, boxOut.y + boxOut.height);
        assertTrue(boxV.contains(boxIn) && boxV.contains(boxOut));

        // outer edges attach at their ports (port boxes are kept relative to the inner area of their vertex)
        List<Point> toPortPoints = points(storage, gm, toPort);
        // The tolerance of BORDER + 1 = 3 covers the border shift named in the comment above.
        assertEquals(boxIn.getCenterX(), toPortPoints.get(toPortPoints.size() - 1).x, border + 1);
        assertEquals(boxV.y, toPortPoints.get(toPortPoints.size() - 1).y, 1);
        List<Point> chainPoints = points(storage, gm, chain);
        assertEquals(boxOut.getCenterX(), chainPoints.get(0).x, border + 1);
        assertEquals(boxV.y + boxV.height, chainPoints.get(0).y, 1);
        // Index 2 is the port the storage added to k for the chain v -> k1, after the children k1
        // and k2.
        int fakePort = storage.findVertexRecordsByParentId(gm, k).get(2).getId();
        Rectangle boxFakePort = box(storage, gm, fakePort);
        // Like a real input port, the added port sits at the top of k, inset by the border.
        assertEquals(boxK.y + border, boxFakePort.y);
        // The last point of the chain's outer segment lands on that port, so the edge enters k
        // through it.
        assertEquals(boxFakePort.getCenterX(), chainPoints.get(chainPoints.size() - 1).x, border + 1);
    }

    @Test
    void fragmentLabelIsShownBesideTheChildrenOrHidden() {
        var storage = new MemoryGraphStorage();
        int gm = storage.createGraphModel("fragment");
        int k = storage.createVertex(gm, -1);
        int k1 = storage.createVertex(gm, k);
        TestGraphics.addGraphics(storage, gm, "white");
        int border = TestGraphics.BORDER;

        // With FRAGMENT_LABEL_SHOW the composite's label takes a column left of its children.
        new HierarchicalLayout(storage, settings().fragmentLabel(HierarchicalLayoutSettings.FRAGMENT_LABEL_SHOW).build()).execute();
        var shown = TestGraphics.readVertexGraphics(storage, gm, k);
        int labelWidth = shown.getLabel().getWidth();
        assertTrue(shown.getLabel().isVisible());
        // If the label kept its width of 40, the child would start 2 + 40 + 2 = 44 right of k.
        assertEquals(shown.getBoundingBox().x + border + labelWidth + border, box(storage, gm, k1).x);
        // A 60 pixel child, two borders, the label and one more border: with a 40 pixel label, 60
        // + 4 + 40 + 2 = 106.
        assertEquals(TestGraphics.WIDTH + 2 * border + labelWidth + border, shown.getBoundingBox().width);

        new HierarchicalLayout(storage, settings().fragmentLabel(HierarchicalLayoutSettings.FRAGMENT_LABEL_HIDE).build()).execute();
        var hidden = TestGraphics.readVertexGraphics(storage, gm, k);
        assertFalse(hidden.getLabel().isVisible());
        // Hidden, the label takes no room: the child starts one border in, and k is 60 + 4 = 64
        // wide.
        assertEquals(hidden.getBoundingBox().x + border, box(storage, gm, k1).x);
        assertEquals(TestGraphics.WIDTH + 2 * border, hidden.getBoundingBox().width);
    }
}
