package vg.lib.layout.hierarchical.data;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Vertex of one level of the hierarchical layout: a vertex of the model or a helper vertex that
 * routes an edge through a row.
 */
@Getter
public class HierarchicalVertex {

    private final UUID vertexId;
    private final VertexType type;
    // width and height; the height of a helper vertex is the height of its row
    private final Point size;
    private final Point fragmentTextSize;
    // order of a real port, null for every other vertex
    private final Integer portIndex;
    final HierarchicalGraph graph;

    final List<HierarchicalEdge> inputEdges = new ArrayList<>();
    final List<HierarchicalEdge> outputEdges = new ArrayList<>();

    @Setter
    private int row;
    int order;
    @Setter
    private int groupId;
    @Setter
    private float posX;
    @Setter
    private int posY;

    HierarchicalVertex(HierarchicalGraph graph, UUID vertexId, VertexType type, Point size, Point fragmentTextSize,
                       Integer portIndex, int row) {
        this.graph = graph;
        this.vertexId = vertexId;
        this.type = type;
        this.size = size;
        this.fragmentTextSize = fragmentTextSize;
        this.portIndex = portIndex;
        this.row = row;
    }

    public int getWidthWithoutBorder() {
        return size.x;
    }

    public List<UUID> getOutputVertexIds() {
        return outputEdges.stream().map(it -> it.getTrgVertex().getVertexId()).toList();
    }

    public boolean isRealVertex() {
        return type == VertexType.VERTEX_TYPE || isPort();
    }

    public boolean isPort() {
        return type == VertexType.REAL_INPUT_PORT_TYPE || type == VertexType.REAL_OUTPUT_PORT_TYPE
                || type == VertexType.FAKE_INPUT_PORT_TYPE || type == VertexType.FAKE_OUTPUT_PORT_TYPE;
    }

    public boolean isFakeVertex() {
        return type == VertexType.FAKE_VERTEX_TYPE;
    }

    public boolean isCompanionVertex() {
        return type == VertexType.TOP_COMPANION_VERTEX_TYPE || type == VertexType.BOTTOM_COMPANION_VERTEX_TYPE;
    }
}
