/*
 * Vertex of a graph model: its attributes plus a link to its vertex record.
 */
package vg.lib.model.graph;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import vg.lib.model.record.VertexRecord;

@Getter
@AllArgsConstructor
public class Vertex {
    private final List<Attribute> attributes;
    private final VertexRecord linkToVertexRecord;
}
