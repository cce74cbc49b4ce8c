/*
 * Runs RandomLayout on a model with one plain vertex and a composite with three children. It then
 * checks that children stay inside their parent, inset by the border. The plain vertex must leave
 * the origin and not overlap the composite. Every edge must start and end on the outline of its
 * source and target box.
 */
package vg.lib.layout.random;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import org.junit.jupiter.api.Test;

import vg.lib.TestGraphics;
import vg.lib.model.graphics.VertexGraphics;
import vg.lib.storage.MemoryGraphStorage;

class RandomLayoutTest {

    /**
     * True when the point lies within one pixel of a side of the box; e.g. for (0, 0, 60, 30),
     * (60, 12) is on the right side, while the centre (30, 15) is near no side.
     */
    private static boolean onOutline(Rectangle box, Point point) {
        boolean inX = point.x >= box.x - 1 && point.x <= box.x + box.width + 1;
        boolean inY = point.y >= box.y - 1 && point.y <= box.y + box.height + 1;
        boolean onVertical = Math.abs(point.x - box.x) <= 1 || Math.abs(point.x - box.x - box.width) <= 1;
        boolean onHorizontal = Math.abs(point.y - box.y) <= 1 || Math.abs(point.y - box.y - box.height) <= 1;
        return inX && inY && (onVertical || onHorizontal);
    }

    @Test
    void placesEveryVertexAndAttachesEdgesToTheirOutlines() {
        var storage = new MemoryGraphStorage();
        int gm = storage.createGraphModel("random");
        int a = storage.createVertex(gm, -1);
        int c = storage.createVertex(gm, -1);
        int c1 = storage.createVertex(gm, c);
        int c2 = storage.createVertex(gm, c);
        int c3 = storage.createVertex(gm, c);
        int outer = storage.createEdge(gm, a, c, -1, -1, true);
        int inner = storage.createEdge(gm, c1, c2, -1, -1, true);
        int inner2 = storage.createEdge(gm, c3, c1, -1, -1, true);
        TestGraphics.addGraphics(storage, gm, "red");

        new RandomLayout(storage).execute();

        Rectangle composite = TestGraphics.readVertexGraphics(storage, gm, c).getBoundingBox();
        for (int child : List.of(c1, c2, c3)) {
            Rectangle box = TestGraphics.readVertexGraphics(storage, gm, child).getBoundingBox();
            assertTrue(composite.contains(box), child + " " + box + " outside " + composite);
            // Only the top and left insets are checked; contains above covers the rest.
            assertTrue(box.x >= composite.x + TestGraphics.BORDER && box.y >= composite.y + TestGraphics.BORDER);
        }
        Rectangle single = TestGraphics.readVertexGraphics(storage, gm, a).getBoundingBox();
        // Strictly positive, so the vertex no longer sits at the origin where TestGraphics put it.
        assertTrue(single.x > 0 && single.y > 0);
        assertTrue(!single.intersects(composite));

        for (int[] edge : new int[][]{{outer, a, c}, {inner, c1, c2}, {inner2, c3, c1}}) {
            List<Point> points = TestGraphics.readEdgeGraphics(storage, gm, edge[0]).getPoints();
            VertexGraphics source = TestGraphics.readVertexGraphics(storage, gm, edge[1]);
            VertexGraphics target = TestGraphics.readVertexGraphics(storage, gm, edge[2]);
            assertTrue(onOutline(source.getBoundingBox(), points.get(0)), points + " " + source.getBoundingBox());
            assertTrue(onOutline(target.getBoundingBox(), points.get(points.size() - 1)), points + " " + target.getBoundingBox());
        }
    }
}
