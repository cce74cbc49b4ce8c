package vg.lib.layout.hierarchical.step2.legacy.data;

import vg.lib.layout.hierarchical.data.Direction;
import vg.lib.layout.hierarchical.data.HierarchicalEdge;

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

    public static boolean isIntersected(Edge a, Edge b) {
        return Integer.signum(a.src.getOrder() - b.src.getOrder()) * Integer.signum(a.trg.getOrder() - b.trg.getOrder()) < 0;
    }

    public boolean isSuitable(Direction direction) {
        return direction == Direction.ALL;
    }
}
