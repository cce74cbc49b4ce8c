/*
 * Counts how many pairs in an edge array intersect and sums a weight for the crossing pairs whose
 * two edges are both suitable for the given direction. Every unordered pair is tested once, so the
 * cost grows with the square of the array length. Each call also writes per-edge results into the
 * edges themselves: c is the number of crossings an edge takes part in, and cw is its share of the
 * weight. The result reports the pair count and the weight together.
 */
package vg.lib.layout.hierarchical.step2.legacy;

import vg.lib.layout.hierarchical.data.Direction;
import vg.lib.layout.hierarchical.step2.legacy.data.Edge;
import vg.lib.operation.Operation;

public class CalcCrossesOperation implements Operation<CalcCrossesOperation.Crosses> {

    private final Edge[] edges;

    private final Direction direction;

    public CalcCrossesOperation(Edge[] edges, Direction direction) {
        this.edges = edges;
        this.direction = direction;
    }

    @Override
    public Crosses execute() {
        int amount = 0;
        long w = 0;
        // A null array yields zero crossings and zero weight; an empty array reaches the same
        // result because the loops never run.
        if (edges == null) {
            return new Crosses(amount, w);
        }
        // The per-edge counters are reset first so that a repeated call overwrites the results of
        // the previous call rather than adding to them.
        for (Edge edge : edges) {
            edge.c = 0;
            edge.cw = 0;
        }
        for (int i = 0; i < edges.length; i++) {
            // Starting j at i + 1 tests each pair once, so amount is the number of crossing pairs
            // and the sum of all c values is twice that amount.
            for (int j = i + 1; j < edges.length; j++) {
                Edge edge1 = edges[i];
                Edge edge2 = edges[j];
                if (Edge.isIntersected(edge1, edge2)) {
                    amount++;
                    edge1.c++;
                    edge2.c++;
                    // amount counts every crossing, but weight is added only when both edges pass
                    // the direction check.
                    if (edge1.isSuitable(direction) && edge2.isSuitable(direction)) {
                        int edgeW;
                        // The first matching branch wins, so the order of these tests decides the
                        // weight. For example, a top back edge crossing a fake edge gets 6000, not
                        // 10000.
                        if (edge1.originalEdge.isTopBackEdge() || edge2.originalEdge.isTopBackEdge()) {
                            edgeW = 6_000;
                        } else if (edge1.originalEdge.isBottomBackEdge() || edge2.originalEdge.isBottomBackEdge()) {
                            edgeW = 6_000;
                        } else if (edge1.originalEdge.isFakeEdge() && edge2.originalEdge.isFakeEdge()) {
                            edgeW = 10_000;
                        } else if (edge1.originalEdge.isTopMainBackEdge() || edge2.originalEdge.isTopMainBackEdge()) {
                            edgeW = 9_000;
                        } else if (edge1.originalEdge.isBottomMainBackEdge() || edge2.originalEdge.isBottomMainBackEdge()) {
                            edgeW = 9_000;
                        } else if (edge1.originalEdge.isMainBackEdge() || edge2.originalEdge.isMainBackEdge()) {
                            edgeW = 9_000;
                        } else if (edge1.originalEdge.isFakeEdge() || edge2.originalEdge.isFakeEdge()) {
                            edgeW = 10_000;
                        } else {
                            edgeW = 10_000;
                        }
                        // Crossings between edges of different level groups cost 10000 more. For
                        // example, two plain edges in different groups add 20000.
                        if (edge1.originalEdge.levelGroupId != edge2.originalEdge.levelGroupId) {
                            edgeW += 10_000;
                        }
                        w += edgeW;
                        edge1.cw += edgeW;
                        edge2.cw += edgeW;
                    }
                }
            }
        }
        return new Crosses(amount, w);
    }

    public static class Crosses {

        public final int amount;
        public final long w;

        public Crosses(int amount, long w) {
            this.amount = amount;
            this.w = w;
        }
    }

}
