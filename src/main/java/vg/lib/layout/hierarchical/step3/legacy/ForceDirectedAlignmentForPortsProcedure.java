/*
 * Spreads every row holding at least one port across the horizontal span of all other rows, from
 * their leftmost left edge to their rightmost right edge. Each port row is sorted by current x. It
 * is then centred slot by slot or, when some neighbouring pair cannot fit within one slot with the
 * minimum gap, packed as one block centred in the span. Nothing moves when there are no port rows
 * or no other vertices.
 */
package vg.lib.layout.hierarchical.step3.legacy;

import java.util.Comparator;
import java.util.List;

import vg.lib.layout.hierarchical.data.HierarchicalGraph;
import vg.lib.layout.hierarchical.data.HierarchicalVertex;
import vg.lib.operation.Procedure;

/**
 * Spreads every row that holds ports, in its order, over the width of the other rows: each vertex
 * in the middle of an equal slot, or packed around their middle where the slots are too narrow.
 */
public class ForceDirectedAlignmentForPortsProcedure implements Procedure {

    private final HierarchicalGraph graph;

    public ForceDirectedAlignmentForPortsProcedure(HierarchicalGraph graph) {
        this.graph = graph;
    }

    @Override
    public void execute() {
        int space = graph.getSettings().minHSpaceBetweenVertices;
        List<List<HierarchicalVertex>> portRows = graph.getRows().stream()
                .filter(row -> row.stream().anyMatch(HierarchicalVertex::isPort))
                .toList();
        List<HierarchicalVertex> rest = graph.getRows().stream()
                .filter(row -> !portRows.contains(row))
                .flatMap(List::stream)
                .toList();
        if (portRows.isEmpty() || rest.isEmpty()) {
            return;
        }
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        for (HierarchicalVertex vertex : rest) {
            minX = Math.min(minX, vertex.getPosX());
            maxX = Math.max(maxX, vertex.getPosX() + vertex.getWidthWithoutBorder());
        }
        for (List<HierarchicalVertex> portRow : portRows) {
            List<HierarchicalVertex> row = portRow.stream()
                    .sorted(Comparator.comparingDouble(HierarchicalVertex::getPosX))
                    .toList();
            int n = row.size();
            // Each vertex owns an equal share of the span. Example: span 0..300 with three ports
            // gives slots of 100 and centres at 50, 150 and 250.
            float slot = (maxX - minX) / n;
            boolean fits = true;
            int width = 0;
            for (int i = 0; i < n; i++) {
                width += row.get(i).getWidthWithoutBorder() + (i > 0 ? space : 0);
                // Neighbouring centres are exactly one slot apart, so a pair fits only while half
                // of each width plus the gap stays within the slot.
                if (i > 0 && (row.get(i - 1).getWidthWithoutBorder() + row.get(i).getWidthWithoutBorder()) / 2f + space > slot) {
                    fits = false;
                }
            }
            // Left edge of the packed block, whose width is all vertex widths plus the gaps
            // between them. Example: span 0..300 and a width of 100 start it at 100.
            float packedX = Math.round((minX + maxX - width) / 2);
            float next = -Float.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                HierarchicalVertex vertex = row.get(i);
                float x = fits ? Math.round(minX + slot * (i + 0.5f) - vertex.getWidthWithoutBorder() / 2f) : packedX;
                // Taking the larger of x and the previous right edge plus the gap keeps order and
                // spacing after rounding. In the packed case every vertex proposes packedX, so
                // this lays them out one after another.
                vertex.setPosX(Math.max(x, next));
                next = vertex.getPosX() + vertex.getWidthWithoutBorder() + space;
            }
        }
    }
}
