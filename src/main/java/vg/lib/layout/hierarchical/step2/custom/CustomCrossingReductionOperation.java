package vg.lib.layout.hierarchical.step2.custom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import vg.lib.layout.hierarchical.data.Direction;
import vg.lib.layout.hierarchical.data.HierarchicalGraph;
import vg.lib.layout.hierarchical.data.HierarchicalVertex;
import vg.lib.layout.hierarchical.step2.data.CrossingReductionOperationResult;
import vg.lib.layout.hierarchical.step2.legacy.CalcCrossesOperation;
import vg.lib.layout.hierarchical.step2.legacy.data.Edge;
import vg.lib.layout.hierarchical.step2.legacy.data.Row;
import vg.lib.operation.Operation;

/**
 * Sifting: each vertex in turn, those with the most edges first, moves along its row to the place
 * with the fewest crossings with its neighbouring rows. A vertex stops moving in a direction after
 * {@link CustomConfig#NUMBER_OF_FAILED_MOVES} moves without a better place, and the passages over
 * all vertices stop after {@link CustomConfig#NUMBER_OF_FAILED_PASSAGES} passages without gain.
 * Real ports are not moved, so they keep their order. The graph is left as it is.
 */
public class CustomCrossingReductionOperation implements Operation<CrossingReductionOperationResult> {

    private final HierarchicalGraph graph;

    public CustomCrossingReductionOperation(HierarchicalGraph graph) {
        this.graph = graph;
    }

    @Override
    public CrossingReductionOperationResult execute() {
        List<List<HierarchicalVertex>> rows = graph.getRows().stream()
                .map(it -> (List<HierarchicalVertex>) new ArrayList<>(it))
                .toList();
        int crossesBefore = 0;
        for (int row = 0; row + 1 < rows.size(); row++) {
            crossesBefore += crosses(rows, row);
        }
        List<HierarchicalVertex> siftOrder = graph.getVertices().stream()
                .filter(it -> it.getPortIndex() == null)
                .sorted(Comparator.comparingInt(it -> -(it.getInputEdges().size() + it.getOutputEdges().size())))
                .toList();
        int crosses = crossesBefore;
        int failedPassages = 0;
        while (crosses > 0 && failedPassages < CustomConfig.NUMBER_OF_FAILED_PASSAGES) {
            int passageCrosses = crosses;
            for (HierarchicalVertex vertex : siftOrder) {
                crosses -= sift(rows, vertex);
            }
            failedPassages = crosses < passageCrosses ? 0 : failedPassages + 1;
        }

        List<HierarchicalVertex> vertices = graph.getVertices();
        UUID[] vertexIndexToId = new UUID[vertices.size()];
        int[] vertexIndexToOrder = new int[vertices.size()];
        for (int i = 0; i < vertices.size(); i++) {
            HierarchicalVertex vertex = vertices.get(i);
            vertexIndexToId[i] = vertex.getVertexId();
            vertexIndexToOrder[i] = rows.get(vertex.getRow()).indexOf(vertex);
        }
        return CrossingReductionOperationResult.builder()
                .numberOfVertices(vertices.size())
                .vertexIndexToId(vertexIndexToId)
                .vertexIndexToOrder(vertexIndexToOrder)
                .numberOfCrosses(crosses)
                .numberOfCrossesBefore(crossesBefore)
                .build();
    }

    /**
     * Moves the vertex to its best place in its row.
     *
     * @return by how many the crossings dropped
     */
    private static int sift(List<List<HierarchicalVertex>> rows, HierarchicalVertex vertex) {
        int row = vertex.getRow();
        List<HierarchicalVertex> rowVertices = rows.get(row);
        int start = rowVertices.indexOf(vertex);
        int startCrosses = crosses(rows, row - 1) + crosses(rows, row);
        int bestCrosses = startCrosses;
        int bestPosition = start;
        for (int step : new int[]{-1, 1}) {
            rowVertices.remove(vertex);
            rowVertices.add(start, vertex);
            int position = start;
            int failedMoves = 0;
            while (position + step >= 0 && position + step < rowVertices.size()
                    && failedMoves < CustomConfig.NUMBER_OF_FAILED_MOVES) {
                rowVertices.set(position, rowVertices.get(position + step));
                position += step;
                rowVertices.set(position, vertex);
                int moveCrosses = crosses(rows, row - 1) + crosses(rows, row);
                if (moveCrosses < bestCrosses) {
                    bestCrosses = moveCrosses;
                    bestPosition = position;
                    failedMoves = 0;
                } else {
                    failedMoves++;
                }
            }
        }
        rowVertices.remove(vertex);
        rowVertices.add(bestPosition, vertex);
        return startCrosses - bestCrosses;
    }

    /**
     * Crossings between the row and the next one.
     */
    private static int crosses(List<List<HierarchicalVertex>> rows, int row) {
        if (row < 0 || row + 1 >= rows.size()) {
            return 0;
        }
        Edge[] edges = Edge.between(new Row(rows.get(row)), new Row(rows.get(row + 1)));
        return new CalcCrossesOperation(edges, Direction.ALL).execute().amount;
    }
}
