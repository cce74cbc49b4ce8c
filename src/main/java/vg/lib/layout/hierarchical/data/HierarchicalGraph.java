/*
 * Builds a layered graph one vertex and one edge at a time. Each vertex is appended to the end of
 * its row, which sets its order, and each edge is registered in the lists of both its end
 * vertices. Row orders can later be replaced as a whole. assignGroups labels the connected parts
 * with union-find; getDetailedGroups and shiftPosXForDetailedGroup then read those labels, so
 * assignGroups must run first, or every vertex keeps group id 0.
 */
package vg.lib.layout.hierarchical.data;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import lombok.Getter;

import vg.lib.layout.hierarchical.HierarchicalLayoutSettings;

/**
 * Layered graph of one level: every vertex sits in a row, in an order within it, and every edge
 * joins two neighbouring rows. Connected parts of the graph are its groups.
 */
@Getter
public class HierarchicalGraph {

    private final HierarchicalLayoutSettings settings;
    private final List<HierarchicalVertex> vertices = new ArrayList<>();
    private final List<HierarchicalEdge> edges = new ArrayList<>();
    private final List<List<HierarchicalVertex>> rows = new ArrayList<>();

    public HierarchicalGraph(HierarchicalLayoutSettings settings) {
        this.settings = settings;
    }

    public HierarchicalVertex addVertex(UUID vertexId, VertexType type, Point size, Point fragmentTextSize,
                                        Integer portIndex, int row) {
        var vertex = new HierarchicalVertex(this, vertexId, type, size, fragmentTextSize, portIndex, row);
        vertices.add(vertex);
        // Missing rows are created up to the requested one, so adding a vertex to row 3 of an
        // empty graph also creates empty rows 0 to 2.
        while (rows.size() <= row) {
            rows.add(new ArrayList<>());
        }
        // The order is the vertex's index in its row when added, so orders within a row run 0, 1,
        // 2 in adding order.
        vertex.order = rows.get(row).size();
        rows.get(row).add(vertex);
        return vertex;
    }

    public HierarchicalEdge addEdge(UUID edgeId, HierarchicalVertex srcVertex, HierarchicalVertex trgVertex,
                                    HierarchicalEdge.EdgeType type, Point srcPortPos, Point srcPortSize,
                                    Point trgPortPos, Point trgPortSize) {
        var edge = new HierarchicalEdge(edgeId, srcVertex, trgVertex, type, srcPortPos, srcPortSize, trgPortPos, trgPortSize);
        // Both end vertices record the edge; the sorted edge queries below read these lists.
        srcVertex.outputEdges.add(edge);
        trgVertex.inputEdges.add(edge);
        edges.add(edge);
        return edge;
    }

    /**
     * Replaces the order of a row by the given one.
     */
    public void setRowOrder(int row, List<HierarchicalVertex> orderedVertices) {
        var rowVertices = rows.get(row);
        // The same row list is cleared and refilled rather than replaced, and every vertex then
        // gets its index in the given list as its order.
        rowVertices.clear();
        rowVertices.addAll(orderedVertices);
        for (int order = 0; order < rowVertices.size(); order++) {
            rowVertices.get(order).order = order;
        }
    }

    public List<HierarchicalEdge> getOutputEdgesSortedByOutputVertices(HierarchicalVertex vertex) {
        // Returns a sorted copy; the stream sort is stable, so edges to targets of equal order
        // keep their adding order.
        return vertex.outputEdges.stream()
                .sorted(Comparator.comparingInt(it -> it.getTrgVertex().order))
                .toList();
    }

    public List<HierarchicalEdge> getInputEdges(HierarchicalVertex vertex) {
        return vertex.inputEdges.stream()
                .sorted(Comparator.comparingInt(it -> it.getSrcVertex().order))
                .toList();
    }

    /**
     * Joins the vertices that an edge links, and all ports, into groups numbered in the order of
     * their first vertex.
     */
    public void assignGroups() {
        // Union-find over the positions of the vertices in the vertex list; the map finds the
        // position of an edge's end vertex.
        int[] parent = new int[vertices.size()];
        var indices = new IdentityHashMap<HierarchicalVertex, Integer>();
        for (int i = 0; i < parent.length; i++) {
            parent[i] = i;
            indices.put(vertices.get(i), i);
        }
        // Every port is joined to the first port, so ports share one group even without edges
        // between them.
        int firstPort = -1;
        for (int i = 0; i < parent.length; i++) {
            if (vertices.get(i).isPort()) {
                if (firstPort < 0) {
                    firstPort = i;
                } else {
                    union(parent, firstPort, i);
                }
            }
        }
        for (var edge : edges) {
            union(parent, indices.get(edge.getSrcVertex()), indices.get(edge.getTrgVertex()));
        }
        // Scanning indices in ascending order gives ids in order of each group's first vertex. For
        // example, with four vertices and one edge 1–3, the roots are 0, 1, 2, 1 and the groups 0,
        // 1, 2, 1.
        var rootToGroupId = new TreeMap<Integer, Integer>();
        for (int i = 0; i < parent.length; i++) {
            int root = find(parent, i);
            Integer groupId = rootToGroupId.get(root);
            if (groupId == null) {
                groupId = rootToGroupId.size();
                rootToGroupId.put(root, groupId);
            }
            vertices.get(i).setGroupId(groupId);
        }
        // Both ends of an edge were joined above, so the source's group is also the target's.
        for (var edge : edges) {
            edge.levelGroupId = edge.getSrcVertex().getGroupId();
        }
    }

    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            // Path halving: each visited entry is pointed at its grandparent, which shortens later
            // searches.
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    private static void union(int[] parent, int a, int b) {
        int rootA = find(parent, a);
        int rootB = find(parent, b);
        if (rootA != rootB) {
            // The smaller index always becomes the root, so every root is the smallest index of
            // its set.
            parent[Math.max(rootA, rootB)] = Math.min(rootA, rootB);
        }
    }

    /**
     * @return group id -> row -> the vertices of the group in that row, in their order
     */
    public Map<Integer, TreeMap<Integer, List<HierarchicalVertex>>> getDetailedGroups() {
        // Nested TreeMaps give ascending group ids and rows, and each list follows the row order.
        var result = new TreeMap<Integer, TreeMap<Integer, List<HierarchicalVertex>>>();
        for (int row = 0; row < rows.size(); row++) {
            for (var vertex : rows.get(row)) {
                result.computeIfAbsent(vertex.getGroupId(), k -> new TreeMap<>())
                        .computeIfAbsent(row, k -> new ArrayList<>())
                        .add(vertex);
            }
        }
        return result;
    }

    public int[] getGroupIds() {
        return getDetailedGroups().keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Moves the group so that it starts at {@code prevGroupPosX}.
     *
     * @return where the next group starts
     */
    public static int shiftPosXForDetailedGroup(int prevGroupPosX, TreeMap<Integer, List<HierarchicalVertex>> group) {
        var groupVertices = group.values().stream().flatMap(List::stream).toList();
        // An empty group moves nothing and the next group starts at the same x.
        if (groupVertices.isEmpty()) {
            return prevGroupPosX;
        }
        // For example, vertices at x 30 and 50 of width 20, with prevGroupPosX 100, move to 100
        // and 120. The group ends at 140, and the result is 140 plus the minimum horizontal space.
        float minX = Float.MAX_VALUE;
        for (var vertex : groupVertices) {
            minX = Math.min(minX, vertex.getPosX());
        }
        float maxX = -Float.MAX_VALUE;
        for (var vertex : groupVertices) {
            vertex.setPosX(vertex.getPosX() - minX + prevGroupPosX);
            maxX = Math.max(maxX, vertex.getPosX() + vertex.getWidthWithoutBorder());
        }
        // The spacing setting is read through the graph of the first vertex.
        return Math.round(maxX) + groupVertices.get(0).graph.settings.minHSpaceBetweenVertices;
    }
}
