/*
 * Gives every edge an attach x on its source and on its target vertex, then aligns each detailed
 * group in turn, and ends with port alignment. An edge with a port is pinned to the rounded centre
 * of that port. A run of portless edges is spread evenly across the free gap between the previous
 * port's right end and the next port's left end. When no port follows, the gap reaches the vertex
 * width minus the fragment text size, and every result is offset by that text size. The same pass
 * flags edges that lie strictly between the first and last edge whose far end is a real vertex.
 */
package vg.lib.layout.hierarchical.step3.legacy;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vg.lib.layout.hierarchical.data.HierarchicalEdge;
import vg.lib.layout.hierarchical.data.HierarchicalGraph;
import vg.lib.layout.hierarchical.data.HierarchicalVertex;
import vg.lib.operation.Procedure;

/**
 * Third-step procedure. Assign coordinates to edge source (srcPosX) and
 * edge target (trgPosX).
 */
public class ForceDirectedAlignmentProcedure implements Procedure {

    private static final Logger log = LoggerFactory.getLogger(ForceDirectedAlignmentProcedure.class);

    private final HierarchicalGraph graph;

    /**
     * When set, every portless edge in a run shares one x at the middle of its gap instead of
     * being spread out.
     */
    private final boolean collapseEdgeSrc;
    private final boolean collapseEdgeTrg;

    public ForceDirectedAlignmentProcedure(boolean collapseEdgeSrc, boolean collapseEdgeTrg, HierarchicalGraph graph) {
        this.graph = graph;
        this.collapseEdgeSrc = collapseEdgeSrc;
        this.collapseEdgeTrg = collapseEdgeTrg;
    }

    @Override
    public void execute() {
        log.debug("Use force directed alignment...");
        calcEdgesPosX();
        // The value returned by shiftPosXForDetailedGroup feeds the next group's call, so the
        // groups are shifted in the iteration order of getDetailedGroups.
        int prevGroupPosX = 0;
        for (Map.Entry<Integer, TreeMap<Integer, List<HierarchicalVertex>>> detailedGroupsEntry : graph.getDetailedGroups().entrySet()) {
            new ForceDirectedGroupAlignmentProcedure(detailedGroupsEntry.getValue(), graph).execute();
            prevGroupPosX = HierarchicalGraph.shiftPosXForDetailedGroup(prevGroupPosX, detailedGroupsEntry.getValue());
        }
        new ForceDirectedAlignmentForPortsProcedure(graph).execute();
    }

    /**
     * Attach points of the edges on their sources and targets; every alignment takes them from here.
     */
    public void calcEdgesPosX() {
        for (HierarchicalVertex vertex : graph.getVertices()) {
            // Output edges are placed in the order sorted by their target vertices, while input
            // edges keep the order returned by getInputEdges.
            List<HierarchicalEdge> outputEdges = graph.getOutputEdgesSortedByOutputVertices(vertex);
            calcEdgeSrcPosX(outputEdges, vertex.getWidthWithoutBorder(), vertex.getFragmentTextSize().x);
            calcEdgeTrgPosX(graph.getInputEdges(vertex), vertex.getWidthWithoutBorder(), vertex.getFragmentTextSize().x);
        }
    }

    private void calcEdgeSrcPosX(List<HierarchicalEdge> outputEdges,
                                 int width,
                                 int fragmentTextSize) {
        // The pair holds the first and last index whose target is a real vertex. If there is none,
        // it stays (MAX_VALUE, MIN_VALUE) and no edge is flagged.
        Pair<Integer, Integer> borders =
                findRealBorders(outputEdges, (edge) -> edge.getTrgVertex().isRealVertex());
        int i = 0;
        // posI and sizeI describe the left limit of the current gap: the last port met, or 0 with
        // size 0 before any port.
        float posI = 0;
        float posJ = 0;
        float sizeI = 0;
        float sizeJ = 0;
        while (i < outputEdges.size()) {
            int j = i;
            // Scans forward to the next edge with a port; j stops at that edge or at the list
            // size.
            for (; j < outputEdges.size(); j++) {
                HierarchicalEdge outputEdge = outputEdges.get(j);
                if (outputEdge.hasSrcPort()) {
                    posJ = outputEdge.getSrcPortPosX();
                    sizeJ = outputEdge.getSrcPortSizeX();
                    break;
                }
            }
            // When i == j, edge i itself has a port, so it is pinned to that port and becomes the
            // new left limit.
            if (i == j) {
                HierarchicalEdge outputEdge = outputEdges.get(i);
                outputEdge.setSrcPosX(outputEdge.getRoundSrcPortCenterX());
                posI = outputEdge.getSrcPortPosX();
                sizeI = outputEdge.getSrcPortSizeX();
                // The strict comparisons leave the first and last real-target edges unflagged.
                if (borders.getLeft() < i && i < borders.getRight()) {
                    outputEdge.setTrgBetweenRealVertices(true);
                }
                i++;
            } else {
                if (j == outputEdges.size()) {
                    posJ = width - fragmentTextSize;
                    sizeJ = 0;
                }
                // w is the slot width per edge. For example, with no ports, width 100, text size
                // 20 and three edges: posJ = 80 and w ≈ 26.67, so the spread positions are 33, 60
                // and 87. Collapsed, all three get 20 + round(1.5 × 26.67) = 60.
                float w = (posJ - posI - sizeI) / (j - i);
                int initI = i;
                for (; i < j; i++) {
                    HierarchicalEdge outputEdge = outputEdges.get(i);
                    if (collapseEdgeSrc || outputEdge.getSrcVertex().isCompanionVertex()) {
                        outputEdge.setSrcPosX(fragmentTextSize + Math.round(posI + sizeI + (j - initI) / 2f * w));
                    } else {
                        outputEdge.setSrcPosX(fragmentTextSize + Math.round(posI + sizeI + (i - initI) * w + w / 2));
                    }
                    if (borders.getLeft() < i && i < borders.getRight()) {
                        outputEdge.setTrgBetweenRealVertices(true);
                    }
                }
                // After the run, i equals j, so the next pass of the outer loop pins the port edge
                // at j, or ends if j was the list size.
                posI = posJ;
                sizeI = sizeJ;
            }
        }
    }

    /**
     * Mirrors calcEdgeSrcPosX for input edges: it uses target ports, the collapseEdgeTrg flag and
     * real source vertices, and it sets srcBetweenRealVertices.
     */
    private void calcEdgeTrgPosX(List<HierarchicalEdge> inputEdges,
                                 int width,
                                 int fragmentTextSize) {
        Pair<Integer, Integer> borders =
                findRealBorders(inputEdges, (edge) -> edge.getSrcVertex().isRealVertex());
        int i = 0;
        float posI = 0;
        float posJ = 0;
        float sizeI = 0;
        float sizeJ = 0;
        while (i < inputEdges.size()) {
            int j = i;
            for (; j < inputEdges.size(); j++) {
                HierarchicalEdge inputEdge = inputEdges.get(j);
                if (inputEdge.hasTrgPort()) {
                    posJ = inputEdge.getTrgPortPosX();
                    sizeJ = inputEdge.getTrgPortSizeX();
                    break;
                }
            }
            if (i == j) {
                HierarchicalEdge inputEdge = inputEdges.get(i);
                inputEdge.setTrgPosX(inputEdge.getRoundTrgPortCenterX());
                posI = inputEdge.getTrgPortPosX();
                sizeI = inputEdge.getTrgPortSizeX();
                if (borders.getLeft() < i && i < borders.getRight()) {
                    inputEdge.setSrcBetweenRealVertices(true);
                }
                i++;
            } else {
                if (j == inputEdges.size()) {
                    posJ = width - fragmentTextSize;
                    sizeJ = 0;
                }
                // Same slot-width formula as the source side: the gap from the right end of the
                // left limit to the next port, divided by the number of edges in the run.
                float w = (posJ - posI - sizeI) / (j - i);
                int initI = i;
                for (; i < j; i++) {
                    HierarchicalEdge inputEdge = inputEdges.get(i);
                    if (collapseEdgeTrg || inputEdge.getTrgVertex().isCompanionVertex()) {
                        inputEdge.setTrgPosX(fragmentTextSize + Math.round(posI + sizeI + (j - initI) / 2f * w));
                    } else {
                        inputEdge.setTrgPosX(fragmentTextSize + Math.round(posI + sizeI + (i - initI) * w + w / 2f));
                    }
                    if (borders.getLeft() < i && i < borders.getRight()) {
                        inputEdge.setSrcBetweenRealVertices(true);
                    }
                }
                posI = posJ;
                sizeI = sizeJ;
            }
        }
    }

    private Pair<Integer, Integer> findRealBorders(List<HierarchicalEdge> edges,
                                                   Predicate<HierarchicalEdge> func) {
        // The sentinels make the first match replace both sides. Because index only rises, left is
        // set at the first match and right ends at the last match.
        MutablePair<Integer, Integer> pair = new MutablePair<>(Integer.MAX_VALUE, Integer.MIN_VALUE);
        int index = 0;
        for (HierarchicalEdge edge : edges) {
            if (func.test(edge)) {
                if (index < pair.getLeft()) {
                    pair.setLeft(index);
                }
                if (index > pair.getRight()) {
                    pair.setRight(index);
                }
            }
            index++;
        }
        return pair;
    }

}
