/*
 * Visits each group id that the graph reports and reads that group's detailed map of vertex lists.
 * For each list it builds a level of vertex ids, and it records the output vertex ids of every
 * vertex in a shared id-to-children map. Progress is logged at debug level, both the group count
 * and each group being handled.
 */
package vg.lib.layout.hierarchical.step3.custom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vg.lib.layout.hierarchical.data.HierarchicalGraph;
import vg.lib.layout.hierarchical.data.HierarchicalVertex;

public class CustomCoordinateAlignmentProcedure {

    private static final Logger log = LoggerFactory.getLogger(CustomCoordinateAlignmentProcedure.class);

    private final HierarchicalGraph graph;

    public CustomCoordinateAlignmentProcedure(HierarchicalGraph graph) {
        this.graph = graph;
    }

    public void execute() {
        int[] groupIds = graph.getGroupIds();
        log.debug("Number of groups is '{}'.", groupIds.length);
        int prevMaxGroupOrder = 0;
        for (int groupId : groupIds) {
            log.debug("Handle group {}.", groupId);

            // This lookup assumes every id returned by getGroupIds has an entry in
            // getDetailedGroups. A missing entry gives null, and the values() call below then
            // fails.
            TreeMap<Integer, List<HierarchicalVertex>> detailedGroup = graph.getDetailedGroups().get(groupId);

            List<List<UUID>> levels = new ArrayList<>();

            // LinkedHashMap keeps the order in which vertices were met. A vertex id met twice
            // keeps only the last list put for it.
            Map<UUID, List<UUID>> childMap = new LinkedHashMap<>();

            // TreeMap values come in ascending key order, so the levels list follows that same
            // order.
            for (List<HierarchicalVertex> detailedGroupVertices : detailedGroup.values()) {
                ArrayList<UUID> level = new ArrayList<>();
                detailedGroupVertices.forEach(vertex -> {
                    level.add(vertex.getVertexId());
                    childMap.put(vertex.getVertexId(), vertex.getOutputVertexIds());
                });
                levels.add(level);
            }
        }
    }

}
