package vg.lib.layout.hierarchical.data;

import java.awt.Point;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Segment of an edge between two neighbouring rows: the source is the vertex of the upper row,
 * the target the one of the lower row, whatever the direction of the edge it belongs to.
 */
@Getter
public class HierarchicalEdge {

    public enum EdgeType {
        // edge between neighbouring rows
        REAL,
        // segment of an edge that passes through fake vertices
        FAKE,
        // backward edge: from the source down to its bottom companion
        BOTTOM_BACK,
        // backward edge: from the bottom companion up to the lowest main back vertex
        BOTTOM_MAIN_BACK,
        // backward edge: between main back vertices
        MAIN_BACK,
        // backward edge: from the highest main back vertex up to the top companion
        TOP_MAIN_BACK,
        // backward edge: from the top companion down to the target
        TOP_BACK
    }

    private final UUID edgeId;
    private final HierarchicalVertex srcVertex;
    private final HierarchicalVertex trgVertex;
    private final EdgeType type;
    // boxes of the ports of the source/target vertex, relative to that vertex, or null
    private final Point srcPortPos;
    private final Point srcPortSize;
    private final Point trgPortPos;
    private final Point trgPortSize;

    @Setter
    private int srcPosX;
    @Setter
    private int trgPosX;
    @Setter
    private boolean srcBetweenRealVertices;
    @Setter
    private boolean trgBetweenRealVertices;

    public int levelGroupId;

    HierarchicalEdge(UUID edgeId, HierarchicalVertex srcVertex, HierarchicalVertex trgVertex, EdgeType type,
                     Point srcPortPos, Point srcPortSize, Point trgPortPos, Point trgPortSize) {
        this.edgeId = edgeId;
        this.srcVertex = srcVertex;
        this.trgVertex = trgVertex;
        this.type = type;
        this.srcPortPos = srcPortPos;
        this.srcPortSize = srcPortSize;
        this.trgPortPos = trgPortPos;
        this.trgPortSize = trgPortSize;
    }

    public boolean hasSrcPort() {
        return srcPortPos != null;
    }

    public boolean hasTrgPort() {
        return trgPortPos != null;
    }

    public int getSrcPortPosX() {
        return srcPortPos.x;
    }

    public int getSrcPortSizeX() {
        return srcPortSize.x;
    }

    public int getTrgPortPosX() {
        return trgPortPos.x;
    }

    public int getTrgPortSizeX() {
        return trgPortSize.x;
    }

    public int getRoundSrcPortCenterX() {
        return Math.round(srcPortPos.x + srcPortSize.x / 2f);
    }

    public int getRoundTrgPortCenterX() {
        return Math.round(trgPortPos.x + trgPortSize.x / 2f);
    }

    public boolean isFakeEdge() {
        return type == EdgeType.FAKE;
    }

    public boolean isMainBackEdge() {
        return type == EdgeType.MAIN_BACK;
    }

    public boolean isTopMainBackEdge() {
        return type == EdgeType.TOP_MAIN_BACK;
    }

    public boolean isBottomMainBackEdge() {
        return type == EdgeType.BOTTOM_MAIN_BACK;
    }

    public boolean isTopBackEdge() {
        return type == EdgeType.TOP_BACK;
    }

    public boolean isBottomBackEdge() {
        return type == EdgeType.BOTTOM_BACK;
    }
}
