/*
 * Checks the spline helper on two four-point paths: one whose y values only grow must come back as
 * a dense path through every control point, and one that turns back upward must come back
 * unchanged.
 */
package vg.lib.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.util.List;

import org.junit.jupiter.api.Test;

class GraphViewUtilsTest {

    @Test
    void splineRunsThroughADownwardPathAndKeepsAPathThatTurnsBack() {
        // The y values strictly increase, and x swings between 0 and 40.
        List<Point> down = List.of(new Point(0, 0), new Point(40, 50), new Point(40, 100), new Point(0, 150));
        List<Point> spline = GraphViewUtils.splineInterpolation(down);

        assertEquals(new Point(0, 0), spline.get(0));
        assertEquals(new Point(0, 150), spline.get(spline.size() - 1));
        assertTrue(spline.contains(new Point(40, 50)) && spline.contains(new Point(40, 100)));
        for (int i = 1; i < spline.size(); i++) {
            // Consecutive points never go back up, and x stays within the 0..40 range of the
            // control points.
            assertTrue(spline.get(i).y >= spline.get(i - 1).y);
            // monotone between knots: never beyond the control points
            assertTrue(spline.get(i).x >= 0 && spline.get(i).x <= 40, spline.toString());
        }

        // y falls from 100 back to 20, so the same list instance is returned unchanged.
        List<Point> back = List.of(new Point(0, 0), new Point(0, 50), new Point(30, 100), new Point(30, 20));
        assertSame(back, GraphViewUtils.splineInterpolation(back));
    }
}
