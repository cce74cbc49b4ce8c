/*
 * Layered layout of one level of a graph model. Vertices are put in rows (input ports first, output
 * ports last, the others by longest path), every edge is cut into segments between neighbouring
 * rows through helper vertices, the rows are ordered to reduce crossings, and step 3 gives every
 * vertex its x and every segment its attach points; the settings choose the algorithm of each
 * step. Backward edges leave their source's bottom down to a bottom companion, climb through main
 * back vertices and come down from a top companion into their target's top.
 */
package vg.lib.layout.hierarchical;

import java.awt.Point;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vg.lib.layout.hierarchical.data.Direction;
import vg.lib.layout.hierarchical.data.HierarchicalEdge;
import vg.lib.layout.hierarchical.data.HierarchicalEdge.EdgeType;
import vg.lib.layout.hierarchical.data.HierarchicalGraph;
import vg.lib.layout.hierarchical.data.HierarchicalVertex;
import vg.lib.layout.hierarchical.data.VertexType;
import vg.lib.layout.hierarchical.step2.custom.CustomCrossingReductionOperation;
import vg.lib.layout.hierarchical.step2.data.CrossingReductionOperationResult;
import vg.lib.layout.hierarchical.step2.legacy.CalcCrossesOperation;
import vg.lib.layout.hierarchical.step2.legacy.LegacyCrossingReductionProcedure;
import vg.lib.layout.hierarchical.step2.legacy.data.Edge;
import vg.lib.layout.hierarchical.step2.legacy.data.Row;
import vg.lib.layout.hierarchical.step3.custom.CustomCoordinateAlignmentProcedure;
import vg.lib.layout.hierarchical.step3.legacy.ForceDirectedAlignmentProcedure;
import vg.lib.operation.Operation;

public class HierarchicalPlainLayout implements Operation<HierarchicalPlainLayout.Result> {

    private static final Logger log = LoggerFactory.getLogger(HierarchicalPlainLayout.class);

    /**
     * Width of every fake, back and companion vertex, so routed edges take room in their rows.
     * Helpers start with height 0; placeRows stretches fake and main back vertices to the row
     * height.
     */
    private static final int HELPER_VERTEX_WIDTH = 10;
    /**
     * Upper bound on barycentre sweeps. The loop also stops at zero crossings or after four sweeps
     * in a row without a gain.
     */
    private static final int MAX_SWEEPS = 24;

    /**
     * All vertex ids of the level, ports included. Their order is kept in result.vertices and
     * settles ties in the layering.
     */
    private final List<UUID> vertexIds;
    private final List<UUID> inputPortIds;
    private final List<UUID> outputPortIds;
    /**
     * Edge id to its (source vertex id, target vertex id) pair.
     */
    private final Map<UUID, Map.Entry<UUID, UUID>> edgeToNodes;
    /**
     * Edge id to the port it leaves from. The next map holds the port it enters, for edges that
     * use one.
     */
    private final Map<UUID, UUID> edgeToSrcPort;
    private final Map<UUID, UUID> edgeToTrgPort;
    /**
     * A port without an entry here becomes a fake port, which keepPortOrder leaves unordered.
     */
    private final Map<UUID, Integer> portIdToIndex;
    /**
     * Position and size of a port, used for the first or last segment. A port counts only if it
     * has a size entry.
     */
    private final Map<UUID, Point> portIdToPos;
    private final Map<UUID, Point> portIdToSize;
    private final Map<UUID, Point> vertexIdToSize;
    private final Map<UUID, Point> vertexIdToFragmentTextSize;
    private final HierarchicalLayoutSettings settings;

    /**
     * Stores the given collections as they are, without copying them.
     */
    public HierarchicalPlainLayout(List<UUID> vertexIds, List<UUID> inputPortIds, List<UUID> outputPortIds,
                                   Map<UUID, Map.Entry<UUID, UUID>> edgeToNodes, Map<UUID, UUID> edgeToSrcPort,
                                   Map<UUID, UUID> edgeToTrgPort, Map<UUID, Integer> portIdToIndex,
                                   Map<UUID, Point> portIdToPos, Map<UUID, Point> portIdToSize,
                                   Map<UUID, String> vertexIdToName, Map<UUID, Point> vertexIdToSize,
                                   Map<UUID, Point> vertexIdToFragmentTextSize, HierarchicalLayoutSettings settings) {
        this.vertexIds = vertexIds;
        this.inputPortIds = inputPortIds;
        this.outputPortIds = outputPortIds;
        this.edgeToNodes = edgeToNodes;
        this.edgeToSrcPort = edgeToSrcPort;
        this.edgeToTrgPort = edgeToTrgPort;
        this.portIdToIndex = portIdToIndex;
        this.portIdToPos = portIdToPos;
        this.portIdToSize = portIdToSize;
        this.vertexIdToSize = vertexIdToSize;
        this.vertexIdToFragmentTextSize = vertexIdToFragmentTextSize;
        this.settings = settings;
    }

    @Override
    public Result execute() {
        // A fresh graph is built on every call, so all layout state lives in this method and its
        // helpers.
        var graph = new HierarchicalGraph(settings);

        // step 1: rows
        Map<UUID, Integer> rows = calcRows();
        // -1 marks a missing input or output row. No row index ever equals it, so placeRows never
        // applies the port gap for that side.
        int inputRow = inputPortIds.isEmpty() ? -1 : 0;
        // calcRows puts output ports one row below every other vertex, so the largest row is the
        // output row.
        int outputRow = outputPortIds.isEmpty() ? -1 : rows.values().stream().max(Integer::compare).orElse(0);
        // a backward edge needs a row above its target (the row below its source is added with
        // its bottom companion)
        boolean rowAbove = false;
        for (var nodes : edgeToNodes.values()) {
            int trgRow = rows.get(nodes.getValue());
            // A backward edge into row 0 would need its top companion in row -1. trgRow <= srcRow
            // holds for every source, so any edge ending in row 0 counts. For example, an edge
            // from row 2 to row 0 moves every row down by one.
            rowAbove |= trgRow == 0 && trgRow <= rows.get(nodes.getKey());
        }
        if (rowAbove) {
            // Shifting every row keeps their distances, and the port rows move along with them.
            rows.replaceAll((id, row) -> row + 1);
            inputRow = inputRow < 0 ? -1 : inputRow + 1;
            outputRow = outputRow < 0 ? -1 : outputRow + 1;
        }

        // Linked map, so result.vertices later lists the vertices in vertexIds order.
        var vertices = new LinkedHashMap<UUID, HierarchicalVertex>();
        for (UUID vertexId : vertexIds) {
            boolean isInputPort = inputPortIds.contains(vertexId);
            boolean isOutputPort = outputPortIds.contains(vertexId);
            // portIndex stays null for non-ports. For ports it is null when portIdToIndex has no
            // entry.
            Integer portIndex = isInputPort || isOutputPort ? portIdToIndex.get(vertexId) : null;
            VertexType type = VertexType.VERTEX_TYPE;
            if (isInputPort) {
                type = portIndex != null ? VertexType.REAL_INPUT_PORT_TYPE : VertexType.FAKE_INPUT_PORT_TYPE;
            } else if (isOutputPort) {
                type = portIndex != null ? VertexType.REAL_OUTPUT_PORT_TYPE : VertexType.FAKE_OUTPUT_PORT_TYPE;
            }
            // Missing sizes become 0x0. The graph gets its own copy of the size, so placeRows can
            // change it without touching the input map.
            Point size = vertexIdToSize.getOrDefault(vertexId, new Point());
            Point fragmentTextSize = vertexIdToFragmentTextSize.getOrDefault(vertexId, new Point());
            vertices.put(vertexId, graph.addVertex(vertexId, type, new Point(size), fragmentTextSize, portIndex,
                    rows.get(vertexId)));
        }

        // edges through helper vertices
        var edgeRoutes = new LinkedHashMap<UUID, EdgeRoute>();
        // Edges are cut only after every vertex exists, because addEdge needs both end vertices
        // from the map.
        edgeToNodes.forEach((edgeId, nodes) -> edgeRoutes.put(edgeId,
                addEdge(graph, edgeId, vertices.get(nodes.getKey()), vertices.get(nodes.getValue()))));
        graph.assignGroups();

        // step 2: order of the rows, starting from the given one
        for (int row = 0; row < graph.getRows().size(); row++) {
            // Real ports are put in index order first, so every crossing reduction algorithm
            // starts from that order.
            graph.setRowOrder(row, keepPortOrder(new ArrayList<>(graph.getRows().get(row))));
        }
        // The default-order choice keeps the order just set. Any unknown value falls back to the
        // barycentre sweeps.
        switch (settings.crossingReductionAlgorithm) {
            case HierarchicalLayoutSettings.LEGACY_CROSSING_REDUCTION_ALGORITHM ->
                    new LegacyCrossingReductionProcedure(graph).execute();
            case HierarchicalLayoutSettings.CROSSING_REDUCTION_WITH_DEFAULT_ORDER_ALGORITHM -> {
            }
            // The custom operation returns one order value per vertex index, and applyOrders sorts
            // each row by it.
            case HierarchicalLayoutSettings.CUSTOM_CROSSING_REDUCTION_ALGORITHM ->
                    applyOrders(graph, new CustomCrossingReductionOperation(graph).execute());
            default -> reduceCrossingsByBarycenters(graph);
        }

        // step 3: x of every vertex, attach points of every edge
        var forceDirectedAlignment = new ForceDirectedAlignmentProcedure(settings.collapseEdgeSrc,
                settings.collapseEdgeTrg, graph);
        // The force-directed procedure is built for every choice. The left and general alignments
        // use it only for the edges' x attach points and then pack the rows themselves.
        switch (settings.alignment) {
            case HierarchicalLayoutSettings.LEFT_ALIGNMENT_ALGORITHM -> {
                forceDirectedAlignment.calcEdgesPosX();
                packRows(graph, false);
            }
            case HierarchicalLayoutSettings.GENERAL_ALIGNMENT_ALGORITHM -> {
                forceDirectedAlignment.calcEdgesPosX();
                packRows(graph, true);
            }
            // The custom alignment runs after a full force-directed pass.
            case HierarchicalLayoutSettings.ALIGNMENT_CUSTOM -> {
                forceDirectedAlignment.execute();
                new CustomCoordinateAlignmentProcedure(graph).execute();
            }
            default -> forceDirectedAlignment.execute();
        }

        // placeRows fills this with the top y of each row, indexed by row number.
        List<Integer> rowPosY = new ArrayList<>();
        Point graphSize = placeRows(graph, inputRow, outputRow, rowPosY);
        // countFinalCrosses re-sorts the rows by their final x before counting, so the number
        // matches the drawing rather than the step 2 order.
        var result = new Result(new LinkedHashMap<>(), new LinkedHashMap<>(), graphSize, countFinalCrosses(graph));
        var outputVertices = new HashMap<HierarchicalVertex, Result.OutputVertex>();
        // Every graph vertex, helpers included, gets an output vertex, so edge routes can look up
        // their helper points.
        for (HierarchicalVertex vertex : graph.getVertices()) {
            outputVertices.put(vertex, new Result.OutputVertex(vertex.getVertexId(),
                    new Point(Math.round(vertex.getPosX()), vertex.getPosY()), new Point(vertex.getSize()),
                    rowPosY.get(vertex.getRow())));
        }
        // Only the level's own vertices go into result.vertices, in input order. Helper vertices
        // appear only inside the edges.
        vertices.values().forEach(it -> result.vertices.put(it.getVertexId(), outputVertices.get(it)));
        edgeRoutes.forEach((edgeId, route) -> result.edges.put(edgeId, route.toOutputEdge(edgeId, outputVertices)));
        log.debug("Hierarchical plain layout: {} vertices, {} edges, {} crosses.", result.vertices.size(),
                result.edges.size(), result.crosses);
        return result;
    }

    /**
     * Input ports in the first row, output ports in the last one, every other vertex in between by
     * the longest path from the sources (or, for the custom layering, from the sinks), edges that
     * close a cycle left out.
     */
    private Map<UUID, Integer> calcRows() {
        // Ports are left out here because they get fixed rows at the end.
        List<UUID> others = vertexIds.stream()
                .filter(it -> !inputPortIds.contains(it) && !outputPortIds.contains(it))
                .toList();
        // Edges that point backwards in this order are ignored for layering, which breaks every
        // cycle.
        List<UUID> order = orderAgainstCycles(others);
        Map<UUID, Integer> positions = new HashMap<>();
        // Each vertex's position is its index in the order, since the map grows by one per vertex.
        order.forEach(it -> positions.put(it, positions.size()));
        // edges that run forward in that order, self-loops left out
        Map<UUID, List<UUID>> successors = new LinkedHashMap<>();
        others.forEach(it -> successors.put(it, new ArrayList<>()));
        edgeToNodes.values().forEach(nodes -> {
            Integer srcPosition = positions.get(nodes.getKey());
            Integer trgPosition = positions.get(nodes.getValue());
            // Edges touching a port, running backwards in the order, or looping on one vertex are
            // skipped.
            if (srcPosition != null && trgPosition != null && srcPosition < trgPosition) {
                successors.get(nodes.getKey()).add(nodes.getValue());
            }
        });

        Map<UUID, Integer> rows = new HashMap<>();
        others.forEach(it -> rows.put(it, 0));
        // The default layering starts each vertex at row 0 and pushes successors down. The custom
        // one pulls each vertex down as far as its successors allow.
        if (settings.layeringAlgorithm == HierarchicalLayoutSettings.CUSTOM_LAYERING_ALGORITHM) {
            // longest path from the sinks: every vertex as low as its successors allow
            Map<UUID, Integer> heights = new HashMap<>(rows);
            // Walking the order backwards finishes every successor's height before its
            // predecessors read it, because successors always come later in the order.
            for (int i = order.size() - 1; i >= 0; i--) {
                UUID vertexId = order.get(i);
                for (UUID successor : successors.get(vertexId)) {
                    heights.put(vertexId, Math.max(heights.get(vertexId), heights.get(successor) + 1));
                }
            }
            int maxHeight = heights.values().stream().max(Integer::compare).orElse(0);
            // Heights are turned into rows. For a chain a→b→c the heights are 2, 1, 0 and the rows
            // 0, 1, 2. A vertex without edges has height 0 and lands in the bottom row.
            heights.forEach((vertexId, height) -> rows.put(vertexId, maxHeight - height));
        } else {
            // Walking the order forwards fixes each vertex's row before its successors are raised.
            // For example, a→b, a→c and b→c give a row 0, b row 1 and c row 2.
            for (UUID vertexId : order) {
                for (UUID successor : successors.get(vertexId)) {
                    rows.put(successor, Math.max(rows.get(successor), rows.get(vertexId) + 1));
                }
            }
        }

        // Row 0 is reserved for input ports only when there are any.
        int firstRow = inputPortIds.isEmpty() ? 0 : 1;
        rows.replaceAll((id, row) -> row + firstRow);
        // Output ports go one row below the lowest vertex. With input ports but no other vertices,
        // they land in row 1.
        int outputRow = rows.values().stream().max(Integer::compare).map(it -> it + 1).orElse(firstRow);
        inputPortIds.forEach(it -> rows.put(it, 0));
        outputPortIds.forEach(it -> rows.put(it, outputRow));
        return rows;
    }

    /**
     * Orders the vertices so that few edges run backwards (greedy feedback arc set): sinks go to
     * the end and sources to the front while there are any, otherwise the vertex with the most
     * outgoing over incoming edges goes to the front.
     */
    private List<UUID> orderAgainstCycles(List<UUID> vertices) {
        // A linked map, so ties between candidates go to the earliest vertex in input order.
        var remaining = new LinkedHashMap<UUID, int[]>();
        vertices.forEach(it -> remaining.put(it, new int[2]));
        // Only edges between two different non-port vertices count.
        List<Map.Entry<UUID, UUID>> edges = edgeToNodes.values().stream()
                .filter(it -> remaining.containsKey(it.getKey()) && remaining.containsKey(it.getValue())
                        && !it.getKey().equals(it.getValue()))
                .toList();
        // [incoming, outgoing] among the remaining vertices
        edges.forEach(it -> {
            remaining.get(it.getKey())[1]++;
            remaining.get(it.getValue())[0]++;
        });
        List<UUID> front = new ArrayList<>();
        var back = new ArrayDeque<UUID>();
        while (!remaining.isEmpty()) {
            // A vertex with no remaining outgoing edges is a sink. Each sink is added to the front
            // of back, so sinks removed later end up earlier.
            UUID next = remaining.entrySet().stream().filter(it -> it.getValue()[1] == 0).map(Map.Entry::getKey)
                    .findFirst().orElse(null);
            if (next != null) {
                back.addFirst(next);
            } else {
                // Otherwise a source is taken. Failing that, the vertex whose outgoing count
                // exceeds its incoming count the most is taken: out 3 and in 1 beats out 2 and in
                // 1. orElseThrow cannot fire, because remaining is not empty inside the loop.
                next = remaining.entrySet().stream().filter(it -> it.getValue()[0] == 0).map(Map.Entry::getKey)
                        .findFirst()
                        .orElseGet(() -> remaining.entrySet().stream()
                                .max(Comparator.comparingInt(it -> it.getValue()[1] - it.getValue()[0]))
                                .orElseThrow().getKey());
                front.add(next);
            }
            remaining.remove(next);
            // Removing next lowers the counts of its remaining neighbours, which can turn them
            // into new sinks or sources. Parallel edges are each counted and each removed.
            for (var edge : edges) {
                if (edge.getKey().equals(next) && remaining.containsKey(edge.getValue())) {
                    remaining.get(edge.getValue())[0]--;
                }
                if (edge.getValue().equals(next) && remaining.containsKey(edge.getKey())) {
                    remaining.get(edge.getKey())[1]--;
                }
            }
        }
        // Front vertices in the order picked, then the sinks. For a two-vertex cycle, one vertex
        // goes to the front and the other then becomes a sink, so exactly one of the two edges
        // points backwards.
        front.addAll(back);
        return front;
    }

    /**
     * A helper gets a random id, a fixed width, zero height, no port index and no text size.
     */
    private HierarchicalVertex addHelperVertex(HierarchicalGraph graph, VertexType type, int row) {
        return graph.addVertex(UUID.randomUUID(), type, new Point(HELPER_VERTEX_WIDTH, 0), new Point(), null, row);
    }

    /**
     * Cuts the edge into segments between neighbouring rows.
     */
    private EdgeRoute addEdge(HierarchicalGraph graph, UUID edgeId, HierarchicalVertex src, HierarchicalVertex trg) {
        UUID srcPort = edgeToSrcPort.get(edgeId);
        UUID trgPort = edgeToTrgPort.get(edgeId);
        // A port is used as an attach point only when it has a size entry. Otherwise the segment
        // ends at the vertex itself.
        Point srcPortPos = srcPort != null && portIdToSize.containsKey(srcPort) ? portIdToPos.get(srcPort) : null;
        Point srcPortSize = srcPortPos != null ? portIdToSize.get(srcPort) : null;
        Point trgPortPos = trgPort != null && portIdToSize.containsKey(trgPort) ? portIdToPos.get(trgPort) : null;
        Point trgPortSize = trgPortPos != null ? portIdToSize.get(trgPort) : null;

        var route = new EdgeRoute(src, trg);
        // A forward edge gets one segment per row it crosses.
        if (trg.getRow() > src.getRow()) {
            // Edges longer than one row have only FAKE segments, and a one-row edge is REAL. For
            // example, rows 1 to 4 add fake vertices in rows 2 and 3 and three FAKE segments.
            EdgeType type = trg.getRow() - src.getRow() > 1 ? EdgeType.FAKE : EdgeType.REAL;
            HierarchicalVertex prev = src;
            for (int row = src.getRow() + 1; row <= trg.getRow(); row++) {
                HierarchicalVertex next = row < trg.getRow() ? addHelperVertex(graph, VertexType.FAKE_VERTEX_TYPE, row) : trg;
                // Only the first segment carries the source port, and only the last carries the
                // target port.
                route.lastSegment = graph.addEdge(edgeId, prev, next, type, prev == src ? srcPortPos : null,
                        prev == src ? srcPortSize : null, next == trg ? trgPortPos : null, next == trg ? trgPortSize : null);
                if (route.firstSegment == null) {
                    route.firstSegment = route.lastSegment;
                }
                if (next != trg) {
                    route.additionalPoints.add(next);
                }
                prev = next;
            }
            return route;
        }

        // Same-row edges also take this path, since trg.row <= src.row.
        route.backward = true;
        route.srcCompanion = addHelperVertex(graph, VertexType.BOTTOM_COMPANION_VERTEX_TYPE, src.getRow() + 1);
        route.firstSegment = graph.addEdge(edgeId, src, route.srcCompanion, EdgeType.BOTTOM_BACK,
                srcPortPos, srcPortSize, null, null);
        // One main back vertex per row from the target's row to the source's, inclusive, listed
        // top to bottom. Target row 1 and source row 3 give three vertices, in rows 1, 2 and 3.
        for (int row = trg.getRow(); row <= src.getRow(); row++) {
            route.additionalPoints.add(addHelperVertex(graph, VertexType.MAIN_BACK_VERTEX_TYPE, row));
        }
        List<HierarchicalVertex> mainBackVertices = route.additionalPoints;
        // Every segment points from an upper row to the next row down, even though the edge climbs
        // overall. Here the source-row main back vertex links down to the bottom companion.
        graph.addEdge(edgeId, mainBackVertices.get(mainBackVertices.size() - 1), route.srcCompanion,
                EdgeType.BOTTOM_MAIN_BACK, null, null, null, null);
        for (int i = 0; i < mainBackVertices.size() - 1; i++) {
            graph.addEdge(edgeId, mainBackVertices.get(i), mainBackVertices.get(i + 1), EdgeType.MAIN_BACK,
                    null, null, null, null);
        }
        // Row -1 cannot happen here, because execute shifts the rows when a target sits in row 0.
        route.trgCompanion = addHelperVertex(graph, VertexType.TOP_COMPANION_VERTEX_TYPE, trg.getRow() - 1);
        graph.addEdge(edgeId, route.trgCompanion, mainBackVertices.get(0), EdgeType.TOP_MAIN_BACK,
                null, null, null, null);
        // The last segment is the only one that carries the target port.
        route.lastSegment = graph.addEdge(edgeId, route.trgCompanion, trg, EdgeType.TOP_BACK,
                null, null, trgPortPos, trgPortSize);
        return route;
    }

    /**
     * Orders every row by the barycentres of its neighbours, sweeping down and up, and keeps the
     * order with the fewest crossings.
     */
    private void reduceCrossingsByBarycenters(HierarchicalGraph graph) {
        var rows = graph.getRows();
        // The current order is the best one known at the start.
        List<List<HierarchicalVertex>> best = copyRows(rows);
        int bestCrosses = countCrosses(graph);
        int sweepsWithoutGain = 0;
        for (int sweep = 0; sweep < MAX_SWEEPS && bestCrosses > 0 && sweepsWithoutGain < 4; sweep++) {
            // Even sweeps go down and sort each row by the row above. Odd sweeps go up and sort by
            // the row below. So row 0 is never re-sorted on the way down, nor the last row on the
            // way up.
            boolean down = sweep % 2 == 0;
            for (int i = 1; i < rows.size(); i++) {
                int row = down ? i : rows.size() - 1 - i;
                sortByBarycenters(graph, row, down);
            }
            int crosses = countCrosses(graph);
            // Only a strict gain resets the count. Four sweeps in a row without one end the loop.
            if (crosses < bestCrosses) {
                bestCrosses = crosses;
                best = copyRows(rows);
                sweepsWithoutGain = 0;
            } else {
                sweepsWithoutGain++;
            }
        }
        // The best order found is restored, not the last one.
        for (int row = 0; row < rows.size(); row++) {
            graph.setRowOrder(row, best.get(row));
        }
    }

    private static void applyOrders(HierarchicalGraph graph, CrossingReductionOperationResult result) {
        // Every graph vertex must appear in the result's index arrays. Otherwise orders.get
        // returns null, and the unboxing in the sort throws.
        Map<UUID, Integer> orders = new HashMap<>();
        for (int i = 0; i < result.numberOfVertices; i++) {
            orders.put(result.vertexIndexToId[i], result.vertexIndexToOrder[i]);
        }
        for (int row = 0; row < graph.getRows().size(); row++) {
            List<HierarchicalVertex> sorted = new ArrayList<>(graph.getRows().get(row));
            sorted.sort(Comparator.comparingInt(it -> orders.get(it.getVertexId())));
            graph.setRowOrder(row, sorted);
        }
    }

    /**
     * Places every row in its order from x 0, or centred on the widest row.
     */
    private void packRows(HierarchicalGraph graph, boolean centred) {
        int space = settings.minHSpaceBetweenVertices;
        // A row's width is the sum of its vertex widths plus one gap between neighbours. Widths 20
        // and 30 with a space of 30 give 80.
        var widths = graph.getRows().stream()
                .map(row -> row.stream().mapToInt(it -> it.getWidthWithoutBorder() + space).sum() - space)
                .toList();
        int maxWidth = widths.stream().max(Integer::compare).orElse(0);
        for (int row = 0; row < graph.getRows().size(); row++) {
            // Centring shifts a row by half its difference to the widest: widest 100 and row 80
            // give x = 10.
            int x = centred ? (maxWidth - widths.get(row)) / 2 : 0;
            for (HierarchicalVertex vertex : graph.getRows().get(row)) {
                vertex.setPosX(x);
                x += vertex.getWidthWithoutBorder() + space;
            }
        }
    }

    private static List<List<HierarchicalVertex>> copyRows(List<List<HierarchicalVertex>> rows) {
        // Each row is copied, so reordering the live rows leaves a saved order as it was.
        return rows.stream().map(it -> (List<HierarchicalVertex>) new ArrayList<>(it)).toList();
    }

    private static void sortByBarycenters(HierarchicalGraph graph, int row, boolean byUpperRow) {
        List<HierarchicalVertex> vertices = graph.getRows().get(row);
        Map<HierarchicalVertex, Double> barycenters = new HashMap<>();
        for (HierarchicalVertex vertex : vertices) {
            List<HierarchicalVertex> neighbours = byUpperRow
                    ? vertex.getInputEdges().stream().map(HierarchicalEdge::getSrcVertex).toList()
                    : vertex.getOutputEdges().stream().map(HierarchicalEdge::getTrgVertex).toList();
            // The key is the mean order of the neighbours in the adjacent row; parents at orders 1
            // and 4 give 2.5. A vertex without neighbours keeps its own order as its key.
            barycenters.put(vertex, neighbours.isEmpty() ? vertex.getOrder()
                    : neighbours.stream().mapToInt(HierarchicalVertex::getOrder).average().orElse(0));
        }
        List<HierarchicalVertex> sorted = new ArrayList<>(vertices);
        // List.sort is stable, so equal keys keep their current relative order.
        sorted.sort(Comparator.comparingDouble(barycenters::get));
        graph.setRowOrder(row, keepPortOrder(sorted));
    }

    /**
     * Puts the real ports of a row back in the order of their indices, on the places they hold.
     */
    private static List<HierarchicalVertex> keepPortOrder(List<HierarchicalVertex> row) {
        // Ports keep the slots they hold but are refilled in index order, so [p2, v, p0] becomes
        // [p0, v, p2]. Fake ports have no index and stay where they are.
        List<HierarchicalVertex> ports = row.stream()
                .filter(it -> it.getPortIndex() != null)
                .sorted(Comparator.comparingInt(HierarchicalVertex::getPortIndex))
                .toList();
        if (ports.isEmpty()) {
            // Without real ports, the given list itself is returned.
            return row;
        }
        List<HierarchicalVertex> result = new ArrayList<>(row);
        int next = 0;
        for (int i = 0; i < result.size(); i++) {
            if (result.get(i).getPortIndex() != null) {
                result.set(i, ports.get(next++));
            }
        }
        return result;
    }

    /**
     * Number of crossings between every two neighbouring rows in their current order.
     */
    private static int countCrosses(HierarchicalGraph graph) {
        var rows = graph.getRows();
        int crosses = 0;
        // Each Row is built once and reused as the upper row of the next pair. No rows, or a
        // single row, give 0.
        Row upper = rows.isEmpty() ? null : new Row(rows.get(0));
        for (int row = 0; row + 1 < rows.size(); row++) {
            Row lower = new Row(rows.get(row + 1));
            crosses += new CalcCrossesOperation(Edge.between(upper, lower), Direction.ALL).execute().amount;
            upper = lower;
        }
        return crosses;
    }

    private static int countFinalCrosses(HierarchicalGraph graph) {
        // The row orders themselves are changed to follow x, so afterwards the graph's order
        // matches the placed positions.
        for (int row = 0; row < graph.getRows().size(); row++) {
            List<HierarchicalVertex> sorted = new ArrayList<>(graph.getRows().get(row));
            sorted.sort(Comparator.comparingDouble(HierarchicalVertex::getPosX));
            graph.setRowOrder(row, sorted);
        }
        return countCrosses(graph);
    }

    /**
     * Moves the level to start at x 0 and gives every row its y, collected in {@code rowPosY}.
     *
     * @return width and height of everything placed
     */
    private Point placeRows(HierarchicalGraph graph, int inputRow, int outputRow, List<Integer> rowPosY) {
        // Everything shifts so the leftmost vertex starts at x 0. Each x is rounded to a whole
        // pixel, and the width is the largest right edge.
        float minX = (float) graph.getVertices().stream().mapToDouble(HierarchicalVertex::getPosX).min().orElse(0);
        int width = 0;
        for (HierarchicalVertex vertex : graph.getVertices()) {
            vertex.setPosX(Math.round(vertex.getPosX() - minX));
            width = Math.max(width, Math.round(vertex.getPosX()) + vertex.getSize().x);
        }
        int y = 0;
        var rows = graph.getRows();
        for (int row = 0; row < rows.size(); row++) {
            if (row > 0) {
                // The gap above a row is the port gap when the previous row is the input row or
                // this row is the output row. Otherwise it is the row gap.
                y += row - 1 == inputRow || row == outputRow
                        ? settings.minVSpaceBetweenPorts : settings.minVSpaceBetweenRows;
            }
            rowPosY.add(y);
            // Only vertices for which isRealVertex holds set the row height. A row without any is
            // 0 high.
            int rowHeight = rows.get(row).stream()
                    .filter(HierarchicalVertex::isRealVertex)
                    .mapToInt(it -> it.getSize().y)
                    .max().orElse(0);
            // vertices hang from the top of their row, fake and main back vertices span it,
            // companions keep to its border next to the edge's end
            for (HierarchicalVertex vertex : rows.get(row)) {
                if (vertex.isFakeVertex() || vertex.getType() == VertexType.MAIN_BACK_VERTEX_TYPE) {
                    vertex.getSize().y = rowHeight;
                }
                // A row at y 100 that is 40 high puts a top companion at 140 and every other
                // vertex at 100.
                vertex.setPosY(vertex.getType() == VertexType.TOP_COMPANION_VERTEX_TYPE ? y + rowHeight : y);
            }
            // Row tops accumulate, so the final y is the total height of the level.
            y += rowHeight;
        }
        return new Point(width, y);
    }

    /**
     * Helper vertices and segments of one edge.
     */
    private static class EdgeRoute {
        private final HierarchicalVertex src;
        private final HierarchicalVertex trg;
        private boolean backward;
        /**
         * The first segment leaves the source and the last enters the target. Their x attach
         * values become srcPosX and trgPosX.
         */
        private HierarchicalEdge firstSegment;
        private HierarchicalEdge lastSegment;
        // fake vertices of a forward edge, main back vertices of a backward one, top to bottom
        private final List<HierarchicalVertex> additionalPoints = new ArrayList<>();
        /**
         * Set only for backward edges. When null, the lookup in toOutputEdge yields a null output
         * companion.
         */
        private HierarchicalVertex srcCompanion;
        private HierarchicalVertex trgCompanion;

        private EdgeRoute(HierarchicalVertex src, HierarchicalVertex trg) {
            this.src = src;
            this.trg = trg;
        }

        /**
         * Call this only after every graph vertex has an output vertex, because helpers are looked
         * up in outputVertices.
         */
        private Result.OutputEdge toOutputEdge(UUID edgeId, Map<HierarchicalVertex, Result.OutputVertex> outputVertices) {
            var points = additionalPoints.stream().map(outputVertices::get).toList();
            // The bottom and top point lists stay empty, and the four x values start at 0.
            var edge = new Result.OutputEdge(edgeId, src.getVertexId(), trg.getVertexId(), backward,
                    firstSegment.getSrcPosX(), lastSegment.getTrgPosX(), points, List.of(), List.of(),
                    outputVertices.get(srcCompanion), outputVertices.get(trgCompanion), 0, 0, 0, 0);
            if (backward) {
                // A backward edge always has at least one main back vertex, since its target row
                // is not below its source row. So points is never empty here, and its last entry
                // sits in the source's row.
                edge.bottomPointX = edge.srcCompanion.roundCenterX();
                edge.topPointX = edge.trgCompanion.roundCenterX();
                edge.bottomAdditionalPointX = points.get(points.size() - 1).roundCenterX();
                edge.topAdditionalPointX = points.get(0).roundCenterX();
            }
            return edge;
        }
    }

    /**
     * Output of one run: positions and routes keyed by the caller's ids, the size of the level and
     * the final crossing count.
     */
    @Getter
    @AllArgsConstructor
    public static class Result {
        // one per vertex id of the level
        private final Map<UUID, OutputVertex> vertices;
        // one per edge id of the level
        private final Map<UUID, OutputEdge> edges;
        private final Point graphSize;
        /**
         * Crossings counted after the rows are sorted by final x.
         */
        private final int crosses;

        @Getter
        @AllArgsConstructor
        public static class OutputVertex {
            private final UUID vertexId;
            // top left, from the origin of the level
            private final Point pos;
            private final Point size;
            // top y of the row of the vertex
            private final int rowPosY;

            /**
             * Float centre: x 10 and width 15 give 17.5, which roundCenterX turns into 18.
             */
            public float centerX() {
                return pos.x + size.x / 2f;
            }

            public int roundCenterX() {
                return Math.round(centerX());
            }

            public int roundCenterY() {
                return Math.round(pos.y + size.y / 2f);
            }

            public int yTop() {
                return pos.y;
            }

            public int yBottom() {
                return pos.y + size.y;
            }
        }

        @Getter
        @AllArgsConstructor
        public static class OutputEdge {
            private final UUID edgeId;
            private final UUID srcId;
            private final UUID trgId;
            private final boolean backward;
            // where the edge leaves the bottom of its source / enters the top of its target
            private final int srcPosX;
            private final int trgPosX;
            private final List<OutputVertex> additionalPoints;
            private final List<OutputVertex> bottomAdditionalPoints;
            private final List<OutputVertex> topAdditionalPoints;
            private final OutputVertex srcCompanion;
            private final OutputVertex trgCompanion;
            /**
             * The four x values stay 0 for forward edges and are set in toOutputEdge for backward
             * ones.
             */
            private int bottomPointX;
            private int bottomAdditionalPointX;
            private int topPointX;
            private int topAdditionalPointX;
        }
    }
}
