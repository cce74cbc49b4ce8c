/*
 * Pairs a hierarchical vertex with the row that holds it and a fixed index, and asks that row for
 * the vertex's current order.
 */
package vg.lib.layout.hierarchical.step2.legacy.data;

import vg.lib.layout.hierarchical.data.HierarchicalVertex;

public class Vertex {

    public final HierarchicalVertex vertex;
    public final Row row;
    public final int index;

    public Vertex(HierarchicalVertex vertex, Row row, int index) {
        this.vertex = vertex;
        this.row = row;
        this.index = index;
    }

    public int getOrder() {
        return row.getOrder(this);
    }
}
