/*
 * Checks what each option of HierarchicalLayoutSettings changes, mostly on one small cyclic graph:
 * a -> b -> c -> a, a -> c and d -> c. The fields build that graph and its graphics anew for each
 * test instance. layout() applies one option to the shared base settings, runs the layout and
 * checks what every option must keep: rows apart, and each edge leaving the bottom of its source
 * and reaching the top of its target within their widths. It returns the crossing count. The tests
 * then compare vertex boxes between runs, or build their own graphs for ports, the penalty of
 * SameTypeOperation and collapsed edge sources.
 */
package vg.lib.layout.hierarchical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vg.lib.layout.hierarchical.HierarchicalLayoutTest.box;
import static vg.lib.layout.hierarchical.HierarchicalLayoutTest.points;
import static vg.lib.layout.hierarchical.HierarchicalLayoutTest.settings;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import vg.lib.TestGraphics;
import vg.lib.layout.hierarchical.data.HierarchicalGraph;
import vg.lib.layout.hierarchical.data.HierarchicalVertex;
import vg.lib.layout.hierarchical.data.VertexType;
import vg.lib.layout.hierarchical.step2.legacy.SameTypeOperation;
import vg.lib.layout.hierarchical.step2.legacy.data.Row;
import vg.lib.storage.MemoryGraphStorage;

class HierarchicalLayoutSettingsTest {

    /**
     * Field initialisers run in textual order, so the storage and the model exist before the
     * vertices below are created in them.
     */
    private final MemoryGraphStorage storage = new MemoryGraphStorage();
    private final int gm = storage.createGraphModel("settings");
    // given in this order, d -> c crosses a -> b and a -> c
    private final int d = storage.createVertex(gm, -1);
    /**
     * Creating d before a is what puts d left of a when the layout keeps the default order.
     */
    private final int a = storage.createVertex(gm, -1);
    private final int b = storage.createVertex(gm, -1);
    private final int c = storage.createVertex(gm, -1);
    /**
     * Each row is {edge id, source id, target id}, so layout() can check the end points of every
     * edge; c -> a closes the cycle a -> b -> c -> a.
     */
    private final int[][] edges = {
            {storage.createEdge(gm, a, b, -1, -1, true), a, b},
            {storage.createEdge(gm, b, c, -1, -1, true), b, c},
            {storage.createEdge(gm, a, c, -1, -1, true), a, c},
            {storage.createEdge(gm, d, c, -1, -1, true), d, c},
            {storage.createEdge(gm, c, a, -1, -1, true), c, a}};

    {
        // This initialiser comes after the edge fields, so all vertices and edges exist when
        // graphics are written; placed before them, they would get none and the readers would
        // throw.
        TestGraphics.addGraphics(storage, gm, "white");
    }

    /**
     * Gets a fresh base builder from settings() each call, so an option set by one run never leaks
     * into the next.
     */
    private int layout(Function<HierarchicalLayoutSettings.HierarchicalLayoutSettingsBuilder,
            HierarchicalLayoutSettings.HierarchicalLayoutSettingsBuilder> setting) {
        int crosses = new HierarchicalLayout(storage, setting.apply(settings()).build()).execute();
        // Parent id -1 selects the top-level vertices.
        HierarchicalLayoutTest.assertRowsApart(storage, gm, -1);
        for (int[] edge : edges) {
            List<Point> points = points(storage, gm, edge[0]);
            Rectangle source = box(storage, gm, edge[1]);
            Rectangle target = box(storage, gm, edge[2]);
            // Allows one pixel of rounding between the source's bottom edge and the first point.
            assertEquals(source.y + source.height, points.get(0).y, 1);
            assertTrue(points.get(0).x >= source.x && points.get(0).x <= source.x + source.width);
            assertEquals(target.y, points.get(points.size() - 1).y, 1);
            assertTrue(points.get(points.size() - 1).x >= target.x && points.get(points.size() - 1).x <= target.x + target.width);
        }
        // Lets tests assert on the number of crossings the layout reports.
        return crosses;
    }

    private List<Rectangle> boxes() {
        return List.of(box(storage, gm, a), box(storage, gm, b), box(storage, gm, c), box(storage, gm, d));
    }

    @Test
    void layeringFromTheSinksPutsASourceOfTheLastRowLower() {
        // With legacy layering a and d, both without incoming edges from the rest of the model,
        // share the top row.
        layout(it -> it.layeringAlgorithm(HierarchicalLayoutSettings.LEGACY_LAYERING_ALGORITHM));
        assertEquals(box(storage, gm, a).y, box(storage, gm, d).y);
        // The boxes are copied before the next run, because each run overwrites the stored
        // graphics.
        var legacy = boxes();

        layout(it -> it.layeringAlgorithm(HierarchicalLayoutSettings.CUSTOM_LAYERING_ALGORITHM));
        // Custom layering sinks d to b's row, just above its only target c, while a, b and c keep
        // three rows.
        assertEquals(box(storage, gm, b).y, box(storage, gm, d).y);
        assertTrue(box(storage, gm, a).y < box(storage, gm, b).y && box(storage, gm, b).y < box(storage, gm, c).y);

        // an unknown value lays out as the default, from the sources
        layout(it -> it.layeringAlgorithm(42));
        // Comparing whole rectangles, positions and sizes, also shows that the same settings give
        // the same layout again.
        assertEquals(legacy, boxes());
    }

    @Test
    void everyCrossingReductionButTheDefaultOrderRemovesTheCrossings() {
        // Keeping the creation order leaves d left of a, so d -> c has to cross the edges leaving
        // a.
        assertTrue(layout(it -> it.crossingReductionAlgorithm(
                HierarchicalLayoutSettings.CROSSING_REDUCTION_WITH_DEFAULT_ORDER_ALGORITHM)) > 0);
        assertTrue(box(storage, gm, d).x < box(storage, gm, a).x);
        for (int algorithm : new int[]{HierarchicalLayoutSettings.GENERAL_CROSSING_REDUCTION_ALGORITHM,
                HierarchicalLayoutSettings.LEGACY_CROSSING_REDUCTION_ALGORITHM,
                HierarchicalLayoutSettings.CUSTOM_CROSSING_REDUCTION_ALGORITHM}) {
            // The message names the algorithm, so a failure shows which one left a crossing.
            assertEquals(0, layout(it -> it.crossingReductionAlgorithm(algorithm)), "algorithm " + algorithm);
        }
    }

    @Test
    void everyCrossingReductionKeepsTheOrderOfRealPorts() {
        // Uses its own storage so that the shared model of this class is left untouched.
        var storage = new MemoryGraphStorage();
        int gm = storage.createGraphModel("ports");
        int k = storage.createVertex(gm, -1);
        int t = storage.createVertex(gm, -1);
        int k1 = storage.createVertex(gm, k);
        int k2 = storage.createVertex(gm, k);
        // createPort with false gives an input port, as GraphStorageTest checks; all four ports
        // belong to k.
        List<Integer> ports = List.of(storage.createPort(gm, k, false), storage.createPort(gm, k, false),
                storage.createPort(gm, k, false), storage.createPort(gm, k, false));
        storage.createEdge(gm, k, t, ports.get(2), -1, true);
        storage.createEdge(gm, k, t, ports.get(3), -1, true);
        // whatever the order of k1 and k2, one crossing is left unless the ports swap
        storage.createEdge(gm, ports.get(0), k2, -1, -1, true);
        storage.createEdge(gm, ports.get(1), k1, -1, -1, true);
        storage.createEdge(gm, k1, ports.get(2), -1, -1, true);
        storage.createEdge(gm, k2, ports.get(3), -1, -1, true);
        TestGraphics.addGraphics(storage, gm, "white");

        for (int algorithm : new int[]{HierarchicalLayoutSettings.GENERAL_CROSSING_REDUCTION_ALGORITHM,
                HierarchicalLayoutSettings.LEGACY_CROSSING_REDUCTION_ALGORITHM,
                HierarchicalLayoutSettings.CUSTOM_CROSSING_REDUCTION_ALGORITHM}) {
            int crosses = new HierarchicalLayout(storage, settings().crossingReductionAlgorithm(algorithm).build()).execute();
            // Exactly one crossing proves that no algorithm swapped the ports to remove it, which
            // the two x checks below confirm.
            assertEquals(1, crosses, "algorithm " + algorithm);
            assertTrue(box(storage, gm, ports.get(0)).x < box(storage, gm, ports.get(1)).x);
            assertTrue(box(storage, gm, ports.get(2)).x < box(storage, gm, ports.get(3)).x);
        }
    }

    @Test
    void legacyNeighbourPenaltyFavoursHelperVerticesSideBySide() {
        // Works on HierarchicalGraph and Row directly, without storage, to check the penalty of
        // SameTypeOperation alone.
        var graph = new HierarchicalGraph(settings().build());
        // Each call adds a vertex of the given type with a fresh random id.
        Function<VertexType, HierarchicalVertex> vertex = type -> graph.addVertex(UUID.randomUUID(), type,
                new Point(10, 10), new Point(), null, 0);
        var real = vertex.apply(VertexType.VERTEX_TYPE);
        var fake1 = vertex.apply(VertexType.FAKE_VERTEX_TYPE);
        var fake2 = vertex.apply(VertexType.FAKE_VERTEX_TYPE);
        var companion1 = vertex.apply(VertexType.TOP_COMPANION_VERTEX_TYPE);
        var companion2 = vertex.apply(VertexType.BOTTOM_COMPANION_VERTEX_TYPE);

        // The sums have one term per neighbouring pair: real-fake 5, fake-fake 4, fake-top
        // companion 5 and top-bottom companion 0, which gives 14.
        assertEquals(5 + 4 + 5 + 0, new SameTypeOperation(new Row(List.of(real, fake1, fake2, companion1, companion2))).execute());
        // Here every neighbour is of another kind, 5 each, which gives 20, more than the 14 above
        // when helpers sit together.
        assertEquals(5 + 5 + 5 + 5, new SameTypeOperation(new Row(List.of(fake1, companion1, fake2, real, companion2))).execute());
    }

    @Test
    void leftAlignmentStartsEveryRowAtZero() {
        var defaultOrder = HierarchicalLayoutSettings.CROSSING_REDUCTION_WITH_DEFAULT_ORDER_ALGORITHM;
        // The default order is used so that the first vertex of each row is known and the
        // alignment alone decides x.
        layout(it -> it.crossingReductionAlgorithm(defaultOrder).alignment(HierarchicalLayoutSettings.LEFT_ALIGNMENT_ALGORITHM));
        // d, b and c come first in their rows
        assertEquals(List.of(0, 0, 0), List.of(box(storage, gm, d).x, box(storage, gm, b).x, box(storage, gm, c).x));

        for (int alignment : new int[]{HierarchicalLayoutSettings.GENERAL_ALIGNMENT_ALGORITHM,
                HierarchicalLayoutSettings.LEGACY_ALIGNMENT_ALGORITHM, HierarchicalLayoutSettings.ALIGNMENT_CUSTOM}) {
            layout(it -> it.crossingReductionAlgorithm(defaultOrder).alignment(alignment));
            // Only the other alignments are checked, and only to put at least one of these three
            // vertices off zero.
            assertNotEquals(List.of(0, 0, 0), List.of(box(storage, gm, d).x, box(storage, gm, b).x, box(storage, gm, c).x));
        }
    }

    @Test
    void collapsedEdgesLeaveTheirSourceFromOnePoint() {
        var storage = new MemoryGraphStorage();
        int gm = storage.createGraphModel("collapse");
        int source = storage.createVertex(gm, -1);
        List<Integer> outEdges = List.of(
                storage.createEdge(gm, source, storage.createVertex(gm, -1), -1, -1, true),
                storage.createEdge(gm, source, storage.createVertex(gm, -1), -1, -1, true),
                storage.createEdge(gm, source, storage.createVertex(gm, -1), -1, -1, true));
        TestGraphics.addGraphics(storage, gm, "white");

        new HierarchicalLayout(storage, settings().build()).execute();
        // Without the option each of the three edges starts at its own point on the source.
        assertEquals(3, outEdges.stream().map(it -> points(storage, gm, it).get(0)).distinct().count());

        new HierarchicalLayout(storage, settings().collapseEdgeSrc(true).build()).execute();
        // With collapseEdgeSrc the three first points are equal, so distinct() leaves one.
        assertEquals(1, outEdges.stream().map(it -> points(storage, gm, it).get(0)).distinct().count());
    }
}
