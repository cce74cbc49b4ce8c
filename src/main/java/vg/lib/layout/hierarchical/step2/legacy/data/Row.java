/*
 * Keeps each vertex at a fixed index and tracks its position through two mirror arrays, order to
 * index and index to order, which start as identity. swap updates both, so getVertexByOrder and
 * getOrder stay inverse. For example, swap(0, 1) on three vertices gives [1, 0, 2] in both arrays.
 */
package vg.lib.layout.hierarchical.step2.legacy.data;

import java.util.ArrayList;
import java.util.List;

import vg.lib.layout.hierarchical.data.HierarchicalVertex;

/**
 * Row of the crossing reduction: its vertices keep their index, their order changes.
 */
public class Row {

    public final Vertex[] vertices;
    public final int[] orderToIndexRef;
    public final int[] indexToOrder;

    public Row(List<HierarchicalVertex> orderedVertices) {
        int size = orderedVertices.size();
        vertices = new Vertex[size];
        orderToIndexRef = new int[size];
        indexToOrder = new int[size];
        for (int index = 0; index < size; index++) {
            // A vertex's index is its position in the list given here and never changes.
            vertices[index] = new Vertex(orderedVertices.get(index), this, index);
            orderToIndexRef[index] = index;
            indexToOrder[index] = index;
        }
    }

    public Vertex getVertexByOrder(int order) {
        return vertices[orderToIndexRef[order]];
    }

    public int getOrder(Vertex vertex) {
        return indexToOrder[vertex.index];
    }

    /**
     * Both orders must be below the row size.
     */
    public void swap(int order1, int order2) {
        int index1 = orderToIndexRef[order1];
        int index2 = orderToIndexRef[order2];
        orderToIndexRef[order1] = index2;
        orderToIndexRef[order2] = index1;
        indexToOrder[index1] = order2;
        indexToOrder[index2] = order1;
    }

    public List<HierarchicalVertex> getOrderedVertices() {
        // Lists the vertices in their current order, ready for setRowOrder.
        List<HierarchicalVertex> result = new ArrayList<>();
        for (int index : orderToIndexRef) {
            result.add(vertices[index].vertex);
        }
        return result;
    }
}
