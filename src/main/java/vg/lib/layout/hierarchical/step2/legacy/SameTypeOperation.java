/*
 * Scores a row by walking its vertices in order and adding a cost for each neighbouring pair. A
 * pair costs 5 by default and 4 when both vertices are fake. It costs 0 when both are companions,
 * and that test runs last, so it overrides the others. For example, fake, fake, real scores 4 + 5
 * = 9, and a row of zero or one vertex scores 0.
 */
package vg.lib.layout.hierarchical.step2.legacy;

import vg.lib.layout.hierarchical.step2.legacy.data.Row;
import vg.lib.layout.hierarchical.step2.legacy.data.Vertex;
import vg.lib.operation.Operation;

public class SameTypeOperation implements Operation<Long> {

    private final Row row;

    public SameTypeOperation(Row row) {
        this.row = row;
    }

    @Override
    public Long execute() {
        long w = 0;
        for (int order = 0; order < row.orderToIndexRef.length - 1; order++) {
            Vertex curr = row.getVertexByOrder(order);
            Vertex next = row.getVertexByOrder(order + 1);
            long dw = 5;
            if (curr.vertex.isFakeVertex() && next.vertex.isFakeVertex()) {
                dw = 4;
            }
            if (curr.vertex.isCompanionVertex() && next.vertex.isCompanionVertex()) {
                dw = 0;
            }
            w += dw;
        }
        return w;
    }
}
