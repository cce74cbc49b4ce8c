package vg.lib.layout.hierarchical.step3.legacy;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import vg.lib.layout.hierarchical.data.HierarchicalEdge;
import vg.lib.layout.hierarchical.data.HierarchicalGraph;
import vg.lib.layout.hierarchical.data.HierarchicalVertex;
import vg.lib.operation.Procedure;

/**
 * Assigns x to the vertices of one group. Each vertex is drawn towards the place where the edges
 * it is joined by would run straight, while every row keeps its order and spacing: each row is
 * placed by a weighted least squares fit under these constraints, sweeping down and up in turn.
 */
public class ForceDirectedGroupAlignmentProcedure implements Procedure {

    private static final int ITERATIONS = 12;
    // pull of the current position, so that a vertex without edges stays where it is
    private static final double ANCHOR_WEIGHT = 0.1;

    private final TreeMap<Integer, List<HierarchicalVertex>> group;
    private final HierarchicalGraph graph;
    private final int space;

    public ForceDirectedGroupAlignmentProcedure(TreeMap<Integer, List<HierarchicalVertex>> group, HierarchicalGraph graph) {
        this.group = group;
        this.graph = graph;
        this.space = graph.getSettings().minHSpaceBetweenVertices;
    }

    @Override
    public void execute() {
        for (List<HierarchicalVertex> row : group.values()) {
            float x = 0;
            for (HierarchicalVertex vertex : row) {
                vertex.setPosX(x);
                x += vertex.getWidthWithoutBorder() + space;
            }
        }
        List<List<HierarchicalVertex>> rows = new ArrayList<>(group.values());
        for (int iteration = 0; iteration < ITERATIONS; iteration++) {
            for (int i = 0; i < rows.size(); i++) {
                placeRow(rows.get(iteration % 2 == 0 ? i : rows.size() - 1 - i));
            }
        }
        // whole pixels, still in order and apart
        for (List<HierarchicalVertex> row : rows) {
            float minX = -Float.MAX_VALUE;
            for (HierarchicalVertex vertex : row) {
                vertex.setPosX(Math.max(Math.round(vertex.getPosX()), minX));
                minX = vertex.getPosX() + vertex.getWidthWithoutBorder() + space;
            }
        }
    }

    private static double weight(HierarchicalEdge edge) {
        // a backward edge drops straight from its source, climbs straight, and comes straight down
        // into its target; only the hops aside between the companions and the climb give way
        if (edge.isBottomMainBackEdge() || edge.isTopMainBackEdge()) {
            return 1;
        }
        if (edge.isBottomBackEdge() || edge.isTopBackEdge() || edge.isMainBackEdge()) {
            return 8;
        }
        int helpers = (edge.getSrcVertex().isRealVertex() ? 0 : 1) + (edge.getTrgVertex().isRealVertex() ? 0 : 1);
        return helpers == 2 ? 8 : helpers == 1 ? 2 : 1;
    }

    private void placeRow(List<HierarchicalVertex> row) {
        int n = row.size();
        double[] offsets = new double[n];
        double[] targets = new double[n];
        double[] weights = new double[n];
        double offset = 0;
        for (int i = 0; i < n; i++) {
            HierarchicalVertex vertex = row.get(i);
            double sum = ANCHOR_WEIGHT * vertex.getPosX();
            double weight = ANCHOR_WEIGHT;
            for (HierarchicalEdge edge : graph.getInputEdges(vertex)) {
                double w = weight(edge);
                sum += w * (edge.getSrcVertex().getPosX() + edge.getSrcPosX() - edge.getTrgPosX());
                weight += w;
            }
            for (HierarchicalEdge edge : graph.getOutputEdgesSortedByOutputVertices(vertex)) {
                double w = weight(edge);
                sum += w * (edge.getTrgVertex().getPosX() + edge.getTrgPosX() - edge.getSrcPosX());
                weight += w;
            }
            offsets[i] = offset;
            targets[i] = sum / weight - offset;
            weights[i] = weight;
            offset += vertex.getWidthWithoutBorder() + space;
        }
        // pool adjacent violators: the closest non-decreasing sequence to the targets
        int[] blockStarts = new int[n];
        double[] blockWeights = new double[n];
        double[] blockSums = new double[n];
        int blocks = 0;
        for (int i = 0; i < n; i++) {
            blockStarts[blocks] = i;
            blockWeights[blocks] = weights[i];
            blockSums[blocks] = weights[i] * targets[i];
            blocks++;
            while (blocks > 1 && blockSums[blocks - 2] / blockWeights[blocks - 2] > blockSums[blocks - 1] / blockWeights[blocks - 1]) {
                blockWeights[blocks - 2] += blockWeights[blocks - 1];
                blockSums[blocks - 2] += blockSums[blocks - 1];
                blocks--;
            }
        }
        for (int block = 0; block < blocks; block++) {
            int end = block + 1 < blocks ? blockStarts[block + 1] : n;
            double value = blockSums[block] / blockWeights[block];
            for (int i = blockStarts[block]; i < end; i++) {
                row.get(i).setPosX((float) (value + offsets[i]));
            }
        }
    }
}
