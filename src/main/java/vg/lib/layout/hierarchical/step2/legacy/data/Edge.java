/*
 * Pairs upper-row and lower-row wrapper vertices into edges. An edge crosses another edge by
 * comparing the current orders of their ends in their rows, so swaps in a Row change the result
 * without rebuilding the edges.
 */
package vg.lib.layout.hierarchical.step2.legacy.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vg.lib.layout.hierarchical.data.Direction;
import vg.lib.layout.hierarchical.data.HierarchicalEdge;
import vg.lib.layout.hierarchical.data.HierarchicalVertex;

/**
 * Edge between the vertices of two neighbouring rows, with its crossings (c) and their weight (cw).
 */
public class Edge {

    public final Vertex src;
    public final Vertex trg;
    public final HierarchicalEdge originalEdge;

    public int c;
    public long cw;

    public Edge(Vertex src, Vertex trg, HierarchicalEdge originalEdge) {
        this.src = src;
        this.trg = trg;
        this.originalEdge = originalEdge;
    }

    /**
     * The edges between two neighbouring rows.
     */
    public static Edge[] between(Row upper, Row lower) {
        // Maps each graph vertex of the lower row to its wrapper, so an edge target can be looked
        // up in one step.
        Map<HierarchicalVertex, Vertex> lowerVertices = new HashMap<>();
        for (Vertex vertex : lower.vertices) {
            lowerVertices.put(vertex.vertex, vertex);
        }
        List<Edge> edges = new ArrayList<>();
        // Gives one Edge for each output edge of each upper vertex, in the upper row's index
        // order.
        for (Vertex vertex : upper.vertices) {
            for (HierarchicalEdge edge : vertex.vertex.getOutputEdges()) {
                edges.add(new Edge(vertex, lowerVertices.get(edge.getTrgVertex()), edge));
            }
        }
        return edges.toArray(new Edge[0]);
    }

    public static boolean isIntersected(Edge a, Edge b) {
        // Edges cross when their ends are ordered oppositely in the two rows. For example, 0→2 and
        // 1→1 give signum(-1)·signum(1) = -1, so they cross; a shared end gives 0, so it is not a
        // crossing.
        return Integer.signum(a.src.getOrder() - b.src.getOrder()) * Integer.signum(a.trg.getOrder() - b.trg.getOrder()) < 0;
    }

    /**
     * Every direction except UNKNOWN counts.
     */
    public boolean isSuitable(Direction direction) {
        return direction != Direction.UNKNOWN;
    }
}
