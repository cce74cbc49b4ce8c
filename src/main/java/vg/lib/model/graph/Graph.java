/*
 * Holds top-level vertices and edges in its own copies of the given lists, plus children grouped
 * under their parent vertex in insertion order.
 */
package vg.lib.model.graph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

/**
 * Graph of vertices and edges; vertices inserted under a parent vertex are kept as its children.
 */
@Getter
public class Graph {
    private final List<Vertex> vertices;
    private final List<Edge> edges;
    private final Set<Edge> outsideEdges;
    private final List<Attribute> attributes;
    /**
     * A parent need not be among the top-level vertices. Parents keep the order of their first
     * insertion.
     */
    private final Map<Vertex, List<Vertex>> children = new LinkedHashMap<>();

    public Graph(List<Vertex> vertices, List<Edge> edges, Set<Edge> outsideEdges, List<Attribute> attributes) {
        this.vertices = new ArrayList<>(vertices);
        this.edges = new ArrayList<>(edges);
        this.outsideEdges = outsideEdges;
        this.attributes = attributes;
    }

    public List<Vertex> getAllVertices() {
        List<Vertex> result = new ArrayList<>(vertices);
        // Top-level vertices come first, then the children of each parent, parents in the order
        // they were first used.
        children.values().forEach(result::addAll);
        return result;
    }

    public void insertVertex(Vertex child, Vertex parent) {
        // Inserting the same child twice lists it twice.
        children.computeIfAbsent(parent, k -> new ArrayList<>()).add(child);
    }

    public void addEdges(List<Edge> edges) {
        this.edges.addAll(edges);
    }
}
