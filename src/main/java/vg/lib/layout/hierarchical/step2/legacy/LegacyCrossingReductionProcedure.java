/*
 * Wraps each row in a Row and builds the edges between neighbouring rows once, then runs up to
 * MAX_SWEEPS sweeps. Each sweep goes down, comparing every row with the edges above it, then up,
 * comparing every row with the edges below it. Sweeps stop early after one in which no swap was
 * kept. Swaps change only the Row order arrays, which the edges read through their vertices, and
 * the final orders are written to the graph at the end.
 */
package vg.lib.layout.hierarchical.step2.legacy;

import java.util.List;

import vg.lib.layout.hierarchical.data.Direction;
import vg.lib.layout.hierarchical.data.HierarchicalGraph;
import vg.lib.layout.hierarchical.data.HierarchicalVertex;
import vg.lib.layout.hierarchical.step2.legacy.data.Edge;
import vg.lib.layout.hierarchical.step2.legacy.data.Row;
import vg.lib.operation.Procedure;

/**
 * Sweeps down and up the rows and swaps neighbouring vertices of a row where that lowers the
 * weighted crossings with the row the sweep comes from plus the neighbour penalty of the row.
 * Real ports never swap with each other.
 */
public class LegacyCrossingReductionProcedure implements Procedure {

    private static final int MAX_SWEEPS = 24;

    private final HierarchicalGraph graph;

    public LegacyCrossingReductionProcedure(HierarchicalGraph graph) {
        this.graph = graph;
    }

    @Override
    public void execute() {
        List<List<HierarchicalVertex>> graphRows = graph.getRows();
        int size = graphRows.size();
        Row[] rows = new Row[size];
        for (int i = 0; i < size; i++) {
            rows[i] = new Row(graphRows.get(i));
        }
        // Math.max keeps an empty graph from asking for a negative array size; a single row gets
        // no edge arrays.
        Edge[][] edges = new Edge[Math.max(0, size - 1)][];
        for (int i = 0; i + 1 < size; i++) {
            edges[i] = Edge.between(rows[i], rows[i + 1]);
        }
        boolean changed = true;
        for (int sweep = 0; sweep < MAX_SWEEPS && changed; sweep++) {
            changed = false;
            for (int i = 1; i < size; i++) {
                changed |= improve(rows[i], edges[i - 1], Direction.BOTTOM);
            }
            for (int i = size - 2; i >= 0; i--) {
                changed |= improve(rows[i], edges[i], Direction.TOP);
            }
        }
        for (int i = 0; i < size; i++) {
            graph.setRowOrder(i, rows[i].getOrderedVertices());
        }
    }

    private boolean improve(Row row, Edge[] edges, Direction direction) {
        boolean changed = false;
        long weight = weight(row, edges, direction);
        // One left-to-right pass of neighbour swaps. A swap is kept only if it strictly lowers the
        // weight; otherwise it is undone, so equal weights never move vertices.
        for (int order = 0; order + 1 < row.vertices.length; order++) {
            // Two neighbouring real ports, having a port index, are never swapped, so their
            // relative order survives.
            if (row.getVertexByOrder(order).vertex.getPortIndex() != null
                    && row.getVertexByOrder(order + 1).vertex.getPortIndex() != null) {
                continue;
            }
            row.swap(order, order + 1);
            long newWeight = weight(row, edges, direction);
            if (newWeight < weight) {
                weight = newWeight;
                changed = true;
            } else {
                row.swap(order, order + 1);
            }
        }
        return changed;
    }

    private static long weight(Row row, Edge[] edges, Direction direction) {
        // The weight is the crossing weight for this direction plus the penalty that
        // SameTypeOperation computes for the row.
        return new CalcCrossesOperation(edges, direction).execute().w + new SameTypeOperation(row).execute();
    }
}
