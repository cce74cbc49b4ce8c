package vg.lib.model.graph;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import vg.lib.model.record.EdgeRecord;

/**
 * Edge between two vertices; an end outside the graph it belongs to is null.
 */
@Getter
@AllArgsConstructor
public class Edge {
    private final Vertex source;
    private final Vertex target;
    private final List<Attribute> attributes;
    private final EdgeRecord linkToEdgeRecord;
}
