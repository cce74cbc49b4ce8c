/*
 * Computes a randomized layout for a stored graph model and writes the resulting vertex and edge
 * graphics back to the graph storage. execute walks the graph with GraphStorage.dfs and calls
 * executePlainLayout for the top level and for each composite vertex, each call working in
 * coordinates local to that level; afterwards it shifts the children of every recorded composite
 * by the parent's position plus border. executePlainLayout reads sizes, port flags and edge
 * endpoints from storage and hands them to doExecutePlainLayout, which scatters vertices over a
 * sparse shuffled grid and routes edges with pickCellsCoords. It then stores the positions,
 * resizes the parent and clips edge ends to vertex outlines with handleEdge, while port boxes
 * collect in maps shared by every call of one run.
 */
package vg.lib.layout.random;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vg.lib.common.JsonUtils;
import vg.lib.layout.LayoutResult;
import vg.lib.model.graphics.EdgeGraphics;
import vg.lib.model.graphics.VertexGraphics;
import vg.lib.model.record.AttributeOwnerType;
import vg.lib.model.record.AttributeRecord;
import vg.lib.model.record.AttributeRecordType;
import vg.lib.model.record.VertexRecord;
import vg.lib.storage.GraphStorage;
import vg.lib.view.GraphViewUtils;

/**
 * Places vertices in randomly chosen, jittered cells of a sparse grid and routes
 * edges through anchor cells next to their end vertices. Composite vertices are
 * laid out from the inside out and their children are moved into the parent's frame.
 */
public class RandomLayout {

    private static final Logger log = LoggerFactory.getLogger(RandomLayout.class);

    /**
     * All reads and writes of vertex and edge graphics in this class go through this storage.
     */
    private final GraphStorage graphStorage;

    /**
     * Cell size is the largest vertex size times this factor, so a widest vertex of 80 gives cells
     * 100 wide.
     */
    private static final double PADDING_FACTOR = 1.25;
    /**
     * Each vertex is pushed right and down by a random amount from 0 up to this fraction of the
     * cell size; staying below one cell keeps a vertex inside its own cell-sized unit, which
     * pickCellsCoords relies on.
     */
    private static final double JITTER_FACTOR = 0.20;
    /**
     * The grid has ceil(sqrt(n)) times this factor columns and as many rows, which gives at least
     * four cells per vertex.
     */
    private static final double SPARSENESS_FACTOR = 2.0;
    /**
     * Edge control points are shifted randomly by up to this fraction of the smaller cell side in
     * each direction.
     */
    private static final double EDGE_OFFSET_FACTOR = 0.20;

    public RandomLayout(GraphStorage graphStorage) {
        this.graphStorage = graphStorage;
    }


    /**
     * Runs the whole layout for the first graph model in storage; the two port maps live for this
     * one run and are filled by each executePlainLayout call in turn, so ports recorded by one
     * call stay visible to calls made later in the run.
     */
    public void execute() {
        HashMap<UUID, Point> portIdToPos = new HashMap<>();
        HashMap<UUID, Point> portIdToSize = new HashMap<>();
        ArrayList<Integer> parentIds = new ArrayList<>();
        // get(0) takes only the first graph model record, and an empty result makes this line
        // throw.
        int graphModelId = graphStorage.findGraphModelRecords().get(0).getId();
        // Of the callbacks passed here, the graph model one lays out the top level, the first
        // vertex callback records each composite vertex for the later shift, and the second lays
        // out that composite's children; non-composite vertices and edges need nothing.
        graphStorage.dfs(graphModelId,
                VertexRecord.NO_PARENT_ID,
                graphModelRecord -> {},
                graphModelRecord ->
                        executePlainLayout(
                                graphModelId,
                                VertexRecord.NO_PARENT_ID,
                                graphStorage,
                                portIdToPos,
                                portIdToSize
                        ),
                vertexRecord -> {
                    if (!vertexRecord.isComposite()) return;
                    // Store the composite vertices that will be treated as nodes and move their children.
                    parentIds.add(vertexRecord.getId());
                },
                vertexRecord -> {
                    if (!vertexRecord.isComposite()) return;
                    // The composite's own graphics are resized inside this call to fit the layout
                    // of its children.
                    executePlainLayout(
                            graphModelId,
                            vertexRecord.getId(),
                            graphStorage,
                            portIdToPos,
                            portIdToSize
                    );
                },
                edgeRecord -> {}
        );
        // Children were placed in coordinates local to their parent; this pass moves them into the
        // parent's frame. Each child is offset by the parent position stored when this loop
        // reaches that parent, so whether offsets of nested composites add up depends on the order
        // in which composites were added to parentIds.
        parentIds.forEach(parentId -> {
            List<AttributeRecord> parentAttributeRecords = graphStorage.findAttributeRecordsByOwner(graphModelId, parentId, AttributeOwnerType.VERTEX);
            VertexGraphics parentVertexGraphics = GraphStorage.findVertexGraphicsAttributeRecord(parentAttributeRecords)
                    .map(it -> JsonUtils.fromJson(it.getStringValue(), VertexGraphics.class))
                    .orElseThrow(IllegalArgumentException::new);
            Rectangle parentBoundingBox = parentVertexGraphics.getBoundingBox();
            int parentX = parentBoundingBox.x;
            int parentY = parentBoundingBox.y;
            // The border is added on both axes so children start inside the frame; a parent at
            // (200, 50) with border 10 moves a child at (130, 130) to (340, 190).
            int border = parentVertexGraphics.getBorder();

            // Set the actual position of every vertex. Child bounding box is calculated from the parent's position.
            graphStorage.findVertexRecordsByParentId(graphModelId, parentId).forEach(vertexRecord -> {
                VertexGraphics vertexGraphics = graphStorage.findAttributeRecordByOwnerAndName(graphModelId,
                                vertexRecord.getId(),
                                AttributeOwnerType.VERTEX,
                                GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME)
                        .map(it -> JsonUtils.fromJson(it.getStringValue(), VertexGraphics.class))
                        .orElseThrow(IllegalArgumentException::new);
                Rectangle vertexBoundingBox = vertexGraphics.getBoundingBox();
                int vertexX = vertexBoundingBox.x + parentX + border;
                int vertexY = vertexBoundingBox.y + parentY + border;
                vertexBoundingBox.x = vertexX;
                vertexBoundingBox.y = vertexY;
                graphStorage.createOrUpdateVertexAttribute(graphModelId,
                        vertexRecord.getId(),
                        GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME,
                        JsonUtils.toJson(vertexGraphics),
                        AttributeRecordType.JSON,
                        false);
            });
            graphStorage.findEdgeRecordsByParentId(graphModelId, parentId, false).forEach(edgeRecord -> {
                EdgeGraphics edgeGraphics = graphStorage.findAttributeRecordByOwnerAndName(graphModelId,
                                edgeRecord.getId(), AttributeOwnerType.EDGE,
                                GraphStorage.SYSTEM_EDGE_GRAPHICS_NAME)
                        .map(it -> JsonUtils.fromJson(it.getStringValue(), EdgeGraphics.class))
                        .orElseThrow(IllegalArgumentException::new);
                // Edge points get the same offset as the vertices, so routes clipped against the
                // parent-local outlines still touch the shifted shapes.
                edgeGraphics.getPoints().forEach(point -> {
                    point.x = point.x + parentX + border;
                    point.y = point.y + parentY + border;
                });
                // The edge bounding box is shifted rather than recomputed, since a pure
                // translation keeps its size.
                edgeGraphics.getBoundingBox().x = edgeGraphics.getBoundingBox().x + parentX + border;
                edgeGraphics.getBoundingBox().y = edgeGraphics.getBoundingBox().y + parentY + border;
                graphStorage.createOrUpdateEdgeAttribute(graphModelId,
                        edgeRecord.getId(),
                        GraphStorage.SYSTEM_EDGE_GRAPHICS_NAME,
                        JsonUtils.toJson(edgeGraphics),
                        AttributeRecordType.JSON,
                        false);
            });
        });
    }


    /**
     * Lays out the direct children of parentId (NO_PARENT_ID for the top level) and stores the
     * results: it gathers sizes, port kinds and edge endpoints keyed by global id, runs
     * doExecutePlainLayout, then writes vertex positions, the parent size and edge routes back.
     * Positions stay local to the parent until execute adds the parent offset. A vertex or edge
     * lacking its type or graphics attribute makes the call throw IllegalArgumentException.
     */
    private void executePlainLayout(
            int graphModelId,
            int parentId,
            GraphStorage graphStorage,
            Map<UUID, Point> portIdToPos,
            Map<UUID, Point> portIdToSize
    ) {
        // Prepare data needed for the layout
        ArrayList<UUID> vertexIds = new ArrayList<>();
        ArrayList<UUID> inputPortIds = new ArrayList<>();
        ArrayList<UUID> outputPortIds = new ArrayList<>();
        LinkedHashMap<UUID, Point> vertexIdToSize = new LinkedHashMap<>();
        Map<UUID, Point> edgeControlPointOffsets = new LinkedHashMap<>();
        LinkedHashMap<UUID, String> vertexIdToName = new LinkedHashMap<>();
        // Storage ids and global ids are mapped both ways because the layout works on global ids
        // while storage calls need the integer ids.
        HashMap<Integer, UUID> vertexIdToGlobalId = new HashMap<>();
        HashMap<UUID, Integer> vertexGlobalIdToId = new HashMap<>();
        HashSet<UUID> portIds = new HashSet<>();
        graphStorage.findVertexRecordsByParentId(graphModelId, parentId).forEach(vertexRecord -> {
            vertexIdToGlobalId.put(vertexRecord.getId(), vertexRecord.getGlobalId());
            vertexGlobalIdToId.put(vertexRecord.getGlobalId(), vertexRecord.getId());
            vertexIds.add(vertexRecord.getGlobalId());
            List<AttributeRecord> vertexAttributeRecords = graphStorage.findAttributeRecordsByOwner(graphModelId, vertexRecord.getId(), AttributeOwnerType.VERTEX);
            Integer vertexType = GraphStorage.findVertexTypeAttributeRecord(vertexAttributeRecords)
                    .map(AttributeRecord::getIntegerValue)
                    .orElseThrow(IllegalArgumentException::new);
            // The vertex type is a bit set; a port without the output bit counts as an input port.
            boolean isPort = (vertexType & GraphStorage.SYSTEM_VERTEX_TYPE_VALUE_PORT) > 0;
            boolean isOutputPort = (vertexType & GraphStorage.SYSTEM_VERTEX_TYPE_VALUE_OUTPUT_PORT) > 0;
            if (isPort) {
                portIds.add(vertexRecord.getGlobalId());
                if (isOutputPort) {
                    outputPortIds.add(vertexRecord.getGlobalId());
                } else {
                    inputPortIds.add(vertexRecord.getGlobalId());
                }
            }
            VertexGraphics vertexGraphics = GraphStorage.findVertexGraphicsAttributeRecord(vertexAttributeRecords)
                    .map(it -> JsonUtils.fromJson(it.getStringValue(), VertexGraphics.class))
                    .orElseThrow(IllegalArgumentException::new);
            Rectangle vertexBoundingBox = vertexGraphics.getBoundingBox();
            // Only the width and height of the stored box feed the layout; its old position is
            // ignored.
            vertexIdToSize.put(
                    vertexRecord.getGlobalId(),
                    new Point(vertexBoundingBox.width, vertexBoundingBox.height)
            );
            vertexIdToName.put(vertexRecord.getGlobalId(), "");
        });
        // When parentId has no vertex record, as at the top level, the parent handling here and
        // below is skipped and the overall layout size is not stored anywhere.
        VertexRecord parentVertexRecord = graphStorage.findVertexRecord(graphModelId, parentId).orElse(null);
        boolean isVertexWithPorts = false;
        if (parentVertexRecord != null) {
            List<AttributeRecord> parentAttributeRecords = graphStorage.findAttributeRecordsByOwner(graphModelId, parentId, AttributeOwnerType.VERTEX);
            Integer parentType = GraphStorage.findVertexTypeAttributeRecord(parentAttributeRecords)
                    .map(AttributeRecord::getIntegerValue)
                    .orElseThrow(IllegalArgumentException::new);
            boolean containsPorts = (parentType & GraphStorage.SYSTEM_VERTEX_TYPE_VALUE_CONTAINS_PORTS) > 0;
            boolean containsNestedGraph = (parentType & GraphStorage.SYSTEM_VERTEX_TYPE_VALUE_CONTAINS_NESTED_GRAPH) > 0;
            // A port-holding vertex that is not a nested-graph container joins its own layout as
            // an extra node sized by its label, so the label gets a cell among its ports; its id
            // mappings are added so edges ending at it resolve.
            if (containsPorts && !containsNestedGraph) {
                VertexGraphics parentVertexGraphics = GraphStorage.findVertexGraphicsAttributeRecord(parentAttributeRecords)
                        .map(it -> JsonUtils.fromJson(it.getStringValue(), VertexGraphics.class))
                        .orElseThrow(IllegalArgumentException::new);
                isVertexWithPorts = true;
                int width = parentVertexGraphics.getLabel().getWidth();
                int height = parentVertexGraphics.getLabel().getHeight();
                vertexIdToGlobalId.put(parentVertexRecord.getId(), parentVertexRecord.getGlobalId());
                vertexGlobalIdToId.put(parentVertexRecord.getGlobalId(), parentVertexRecord.getId());
                vertexIds.add(parentVertexRecord.getGlobalId());
                vertexIdToSize.put(parentVertexRecord.getGlobalId(), new Point(width, height));
                vertexIdToName.put(parentVertexRecord.getGlobalId(), "");
            }
        }
        LinkedHashMap<UUID, Map.Entry<UUID, UUID>> edgeToNodes = new LinkedHashMap<>();
        LinkedHashMap<UUID, UUID> edgeToSrcPort = new LinkedHashMap<>();
        LinkedHashMap<UUID, UUID> edgeToTrgPort = new LinkedHashMap<>();
        HashMap<UUID, Integer> edgeGlobalIdToId = new HashMap<>();
        // Every edge under this parent must join two vertices known at this level (its children or
        // the port-holding parent); otherwise a lookup below yields null and the call throws
        // before any layout is computed.
        graphStorage.findEdgeRecordsByParentId(graphModelId, parentId, false).forEach(edgeRecord -> {
            edgeGlobalIdToId.put(edgeRecord.getGlobalId(), edgeRecord.getId());
            List<AttributeRecord> edgeAttributeRecords = graphStorage.findAttributeRecordsByOwner(graphModelId, edgeRecord.getId(), AttributeOwnerType.EDGE);
            // Port ids are optional attributes; edges without them simply get no entry in the port
            // maps.
            UUID sourcePortGlobalId = GraphStorage.findEdgeStorageSourcePortGlobalIdAttributeRecord(edgeAttributeRecords)
                    .map(AttributeRecord::getUUIDValue)
                    .orElse(null);
            UUID targetPortGlobalId = GraphStorage.findEdgeStorageTargetPortGlobalIdAttributeRecord(edgeAttributeRecords)
                    .map(AttributeRecord::getUUIDValue)
                    .orElse(null);
            if (sourcePortGlobalId != null) {
                edgeToSrcPort.put(edgeRecord.getGlobalId(), sourcePortGlobalId);
            }
            if (targetPortGlobalId != null) {
                edgeToTrgPort.put(edgeRecord.getGlobalId(), targetPortGlobalId);
            }
            UUID sourceId = vertexIdToGlobalId.get(edgeRecord.getSourceId());
            UUID targetId = vertexIdToGlobalId.get(edgeRecord.getTargetId());
            if (sourceId == null)  {
                throw new IllegalArgumentException("Source id is null");
            }
            if (targetId == null)  {
                throw new IllegalArgumentException("Target id is null");
            }
            edgeToNodes.put(edgeRecord.getGlobalId(), new AbstractMap.SimpleEntry<>(
                    sourceId,
                    targetId
            ));
        });

        log.debug("Prepare data and execute hierarchical layout, number of vertices {}, number of edges {}.", vertexIds.size(), edgeToNodes.size());
        LayoutResult result = doExecutePlainLayout(
                vertexIds,
                inputPortIds,
                outputPortIds,
                edgeToNodes, edgeToSrcPort, edgeToTrgPort, portIdToPos, portIdToSize, vertexIdToName,
                vertexIdToSize
        );

        // Apply layout result
        int parentLabelWidth = 0;
        // parentLabelWidth stays 0 here, so the parent width and the child x positions below are
        // the plain layout values.
        if (parentVertexRecord != null) {
            VertexGraphics parentVertexGraphics =
                    graphStorage.findAttributeRecordByOwnerAndName(graphModelId, parentId, AttributeOwnerType.VERTEX, GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME)
                            .map(it -> JsonUtils.fromJson(it.getStringValue(), VertexGraphics.class))
                            .orElseThrow(IllegalArgumentException::new);
            parentVertexGraphics.setShapeType(VertexGraphics.ShapeType.RECTANGLE);
            if (!isVertexWithPorts) {
                parentVertexGraphics.getLabel().setAlignment(VertexGraphics.LabelAlignment.LEFT);
            }
            // The parent grows to the full grid plus its border on each side; a grid 13 cells of
            // 100 wide with border 5 gives a width of 1310.
            int parentWidth = result.getBoundingBoxSize().width + 2 * parentVertexGraphics.getBorder() + parentLabelWidth;
            int parentHeight = result.getBoundingBoxSize().height + 2 * parentVertexGraphics.getBorder();
            parentVertexGraphics.getBoundingBox().width = parentWidth;
            parentVertexGraphics.getBoundingBox().height = parentHeight;
            graphStorage.createOrUpdateVertexAttribute(graphModelId,
                    parentId,
                    GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME,
                    JsonUtils.toJson(parentVertexGraphics),
                    AttributeRecordType.JSON,
                    false
            );
        }
        // Vertex graphics are written before the edge loop, which reads them back so handleEdge
        // clips routes against the new boxes.
        for (LayoutResult.Vertex vertex : result.getVertices().values()) {
            int x = vertex.position().x;
            int y = vertex.position().y;
            Integer vertexId = vertexGlobalIdToId.get(vertex.globalId());
            VertexGraphics vertexGraphics =
                    graphStorage.findAttributeRecordByOwnerAndName(graphModelId, vertexId, AttributeOwnerType.VERTEX, GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME)
                            .map(it -> JsonUtils.fromJson(it.getStringValue(), VertexGraphics.class))
                            .orElseThrow(IllegalArgumentException::new);
            // For the port-holding parent only the label is placed: it is centred horizontally in
            // the parent's width and takes the y the layout chose, while the parent box keeps the
            // size set above.
            if (isVertexWithPorts && vertexId == parentId) {
                int border = vertexGraphics.getBorder();
                int width = result.getBoundingBoxSize().width + border * 2;
                int vertexLabelWidth = vertexGraphics.getLabel().getWidth();
                // Layout width 500 with border 10 gives width 520, so a label 100 wide gets
                // offsetX 210; a label wider than 500 would give a negative value and is clamped
                // to the border.
                int offsetX = (width - vertexLabelWidth) / 2;
                if (offsetX < border) {
                    offsetX = border;
                }
                int offsetY = vertex.position().y;
                vertexGraphics.getLabelOffset().x = offsetX;
                vertexGraphics.getLabelOffset().y = offsetY;
            } else {
                vertexGraphics.getBoundingBox().x = x + parentLabelWidth;
                vertexGraphics.getBoundingBox().y = y;
            }
            graphStorage.createOrUpdateVertexAttribute(graphModelId,
                    vertexId,
                    GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME,
                    JsonUtils.toJson(vertexGraphics),
                    AttributeRecordType.JSON,
                    false);
            // Port boxes go into the shared maps in parent-local coordinates, because execute's
            // shift runs only after all layouts.
            if (portIds.contains(vertex.globalId())) {
                Rectangle vertexBoundingBox = vertexGraphics.getBoundingBox();
                Point pos = new Point(vertexBoundingBox.x, vertexBoundingBox.y);
                Point size = new Point(vertexBoundingBox.width, vertexBoundingBox.height);
                portIdToPos.put(vertex.globalId(), pos);
                portIdToSize.put(vertex.globalId(), size);
            }
        }
        // Each edge gets a solid line, a route from handleEdge, and a bounding box and label
        // offset derived from those points.
        for (LayoutResult.Edge edge : result.getEdges().values()) {
            LayoutResult.Vertex sourceVertex = result.getVertices().get(edge.sourceGlobalId());
            LayoutResult.Vertex targetVertex = result.getVertices().get(edge.targetGlobalId());
            Integer edgeId = edgeGlobalIdToId.get(edge.globalId());
            EdgeGraphics edgeGraphics = graphStorage.findAttributeRecordByOwnerAndName(graphModelId, edgeId, AttributeOwnerType.EDGE, GraphStorage.SYSTEM_EDGE_GRAPHICS_NAME)
                    .map(it -> JsonUtils.fromJson(it.getStringValue(), EdgeGraphics.class))
                    .orElseThrow(IllegalArgumentException::new);
            Integer srcVertexId = vertexGlobalIdToId.get(edge.sourceGlobalId());
            VertexGraphics srcVertexGraphics = graphStorage.findAttributeRecordByOwnerAndName(graphModelId, srcVertexId, AttributeOwnerType.VERTEX, GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME)
                    .map(it -> JsonUtils.fromJson(it.getStringValue(), VertexGraphics.class))
                    .orElseThrow(IllegalArgumentException::new);
            Integer trgVertexId = vertexGlobalIdToId.get(edge.targetGlobalId());
            VertexGraphics trgVertexGraphics = graphStorage.findAttributeRecordByOwnerAndName(graphModelId, trgVertexId, AttributeOwnerType.VERTEX, GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME)
                    .map(it -> JsonUtils.fromJson(it.getStringValue(), VertexGraphics.class))
                    .orElseThrow(IllegalArgumentException::new);
            edgeGraphics.setLineType(EdgeGraphics.LineType.SOLID);
            edgeGraphics.setPoints(handleEdge(edge, sourceVertex, targetVertex, srcVertexGraphics, trgVertexGraphics));
            GraphViewUtils.EdgeLabelPlacement edgeBoundingBoxAndLabelOffset = GraphViewUtils.calculateEdgeBoundingBoxAndLabelOffset(
                    edgeGraphics.getPoints(),
                    edgeGraphics.getLabel().getWidth(),
                    edgeGraphics.getLabel().getHeight()
            );
            edgeGraphics.setBoundingBox(edgeBoundingBoxAndLabelOffset.boundingBox());
            edgeGraphics.setLabelOffset(edgeBoundingBoxAndLabelOffset.labelOffset());
            graphStorage.createOrUpdateEdgeAttribute(graphModelId, edgeId,
                    GraphStorage.SYSTEM_EDGE_GRAPHICS_NAME,
                    JsonUtils.toJson(edgeGraphics),
                    AttributeRecordType.JSON,
                    false
            );
        }
    }

    /**
     * Builds the random layout from plain maps without touching storage: it sizes grid cells from
     * the largest vertex, gives each vertex its own shuffled cell with jitter, then routes each
     * edge through one midpoint or through anchor points from pickCellsCoords. Vertex positions
     * are top-left corners, and the returned bounding box covers the whole grid whether or not its
     * cells are used.
     */
    private LayoutResult doExecutePlainLayout(
            List<UUID> vertices,
            List<UUID> inputPortIds,
            List<UUID> outputPortIds,
            Map<UUID, Map.Entry<UUID, UUID>> edgeToNodes,
            Map<UUID, UUID> edgeToSrcPort,
            Map<UUID, UUID> edgeToTrgPort,
            Map<UUID, Point> portIdToPos,
            Map<UUID, Point> portIdToSize,
            Map<UUID, String> vertexIdToName,
            Map<UUID, Point> vertexIdToSize) {
        LinkedHashMap<UUID, LayoutResult.Vertex> vertexMap = new LinkedHashMap<>();
        LinkedHashMap<UUID, LayoutResult.Edge> edgeMap = new LinkedHashMap<>();

        // 1) Calculate the maximum size of vertices (in order to minimize collisions)
        int maxWidth = 0;
        int maxHeight = 0;
        for (UUID v : vertices) {
            Point size = vertexIdToSize.get(v);
            if (size != null) {
                maxWidth = Math.max(maxWidth, size.x);
                maxHeight = Math.max(maxHeight, size.y);
            }
        }
        // With no sizes (no vertices, or all zero) the defaults 100 by 60 apply, giving cells of
        // 125 by 75.
        if (maxWidth == 0) maxWidth = 100;
        if (maxHeight == 0) maxHeight = 60;
        int cellWidth = (int) Math.ceil(maxWidth * PADDING_FACTOR);
        int cellHeight = (int) Math.ceil(maxHeight * PADDING_FACTOR);
        // With cellWidth 100 the jitter bound is 20, so nextInt below adds 0 to 20 inclusive.
        int jitterX = (int) (cellWidth * JITTER_FACTOR);
        int jitterY = (int) (cellHeight * JITTER_FACTOR);

        // 2) Prepare the grid
        Random rnd = new Random();
        final int n = vertices.size();
        // n = 5 gives sqrtN 3 and a 6 by 6 grid of 36 cells; n = 0 gives an empty grid.
        final int sqrtN = (int) Math.ceil(Math.sqrt(n));
        final int cols = (int) Math.ceil(sqrtN * SPARSENESS_FACTOR);
        final int rows = (int) Math.ceil(sqrtN * SPARSENESS_FACTOR);
        ArrayList<Point> cells = new ArrayList<>(rows * cols);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Cells sit at odd multiples of the cell size, leaving one empty cell-sized gap
                // before each column and row; pickCellsCoords puts edge anchors in these gaps.
                int baseX = (c * 2 + 1) * cellWidth;
                int baseY = (r * 2 + 1) * cellHeight;
                cells.add(new Point(baseX, baseY));
            }
        }
        // Taking the first n shuffled cells gives each vertex a distinct cell; the grid holds 4 *
        // sqrtN * sqrtN cells, at least 4n, so get(i) stays in range.
        Collections.shuffle(cells, rnd);

        // 3) Assign random (but unique) cells for vertices
        for (int i = 0; i < vertices.size(); i++) {
            UUID v = vertices.get(i);
            Point base = cells.get(i);
            // nextInt needs a bound above zero, which jitter + 1 always is.
            int x = base.x + rnd.nextInt(jitterX + 1);
            int y = base.y + rnd.nextInt(jitterY + 1);
            Point position = new Point(x, y);
            Point size = vertexIdToSize.getOrDefault(v, new Point(maxWidth, maxHeight));
            Dimension dimension = new Dimension(size.x, size.y);
            vertexMap.put(v, new LayoutResult.Vertex(v, position, dimension));
        }

        // 4) Evaluate edges (simplified orthogonal polyline)
        for (Map.Entry<UUID, Map.Entry<UUID, UUID>> entry : edgeToNodes.entrySet()) {
            UUID edgeId = entry.getKey();
            UUID src = entry.getValue().getKey();
            UUID trg = entry.getValue().getValue();
            LayoutResult.Vertex srcV = vertexMap.get(src);
            LayoutResult.Vertex trgV = vertexMap.get(trg);
            if (srcV == null || trgV == null) continue;
            CellsCoords anchor = pickCellsCoords(srcV, trgV, cellWidth, cellHeight);
            // Null means the two vertices are grid neighbours, so a single randomly shifted
            // midpoint between their centres is enough.
            if (anchor == null) {
                // Single control point near the middle between both vertex centers
                int offsetRange = (int) (Math.min(cellWidth, cellHeight) * EDGE_OFFSET_FACTOR);
                // Evaluate a random offset between -offsetRange and +offsetRange
                int offsetX = rnd.nextInt(offsetRange * 2 + 1) - offsetRange;
                int offsetY = rnd.nextInt(offsetRange * 2 + 1) - offsetRange;
                Point srcCenter = new Point(srcV.position().x + srcV.size().width / 2, srcV.position().y + srcV.size().height / 2);
                Point trgCenter = new Point(trgV.position().x + trgV.size().width / 2, trgV.position().y + trgV.size().height / 2);
                Point mid = new Point((srcCenter.x + trgCenter.x) / 2 + offsetX, (srcCenter.y + trgCenter.y) / 2 + offsetY);
                edgeMap.put(edgeId, new LayoutResult.Edge(edgeId, src, trg, new Point[]{mid}));
                continue;
            }
            // Anchor indices count cell-sized units, so index * cell size + half a cell is that
            // unit's centre; both anchors share one random offset, which keeps aligned anchors
            // aligned.
            int offsetRange = (int) (Math.min(cellWidth, cellHeight) * EDGE_OFFSET_FACTOR);
            // Evaluate a random offset between -offsetRange and +offsetRange
            int offsetX = rnd.nextInt(offsetRange * 2 + 1) - offsetRange;
            int offsetY = rnd.nextInt(offsetRange * 2 + 1) - offsetRange;
            // In center
            Point srcAnchor = new Point(
                    anchor.srcCol() * cellWidth + cellWidth / 2 + offsetX,
                    anchor.srcRow() * cellHeight + cellHeight / 2 + offsetY);
            Point trgAnchor = new Point(
                    anchor.trgCol() * cellWidth + cellWidth / 2 + offsetX,
                    anchor.trgRow() * cellHeight + cellHeight / 2 + offsetY);
            if (anchor.srcRow() != anchor.trgRow() && anchor.srcCol() != anchor.trgCol()) {
                // Anchors differ in row and column, add a bend between them
                Point bend = new Point(trgAnchor.x, srcAnchor.y);
                // The bend takes the target anchor's x and the source anchor's y, so the route
                // runs horizontally first and then vertically.
                edgeMap.put(edgeId, new LayoutResult.Edge(edgeId, src, trg, new Point[]{srcAnchor, bend, trgAnchor}));
            } else {
                // Anchors are aligned, connect them directly
                edgeMap.put(edgeId, new LayoutResult.Edge(edgeId, src, trg, new Point[]{srcAnchor, trgAnchor}));
            }
        }

        // 5) Set up the output bounds
        int width = (cols * 2 + 1) * cellWidth;
        int height = (rows * 2 + 1) * cellHeight;
        // The extent covers every grid column and gap plus the closing gap: 6 columns of width 100
        // give (6 * 2 + 1) * 100 = 1300.
        return LayoutResult.builder()
                .vertices(vertexMap)
                .edges(edgeMap)
                .boundingBoxSize(new Dimension(width, height))
                .build();
    }

    /**
     * Chooses anchor units for an edge, counted in cell sizes: each vertex lies in an odd unit,
     * grid neighbours differ by 2 units, and the anchors are the even gap units beside each vertex
     * on the side facing the other. A source in unit (1, 1) and a target in (7, 5) is bottom right
     * and gets anchors (2, 2) and (6, 4).
     */
    private CellsCoords pickCellsCoords(LayoutResult.Vertex src, LayoutResult.Vertex trg, int cellWidth, int cellHeight) {
        // Distance between the cells of the src & trg vertices
        int dx = Math.abs(src.position().x / cellWidth - trg.position().x / cellWidth);
        int dy = Math.abs(src.position().y / cellHeight - trg.position().y / cellHeight);
        // If both cells are close to each other, no anchor cells are needed
        if (dx <= 2 && dy <= 2) {
            return null;
        }
        int srcCol = src.position().x / cellWidth;
        int srcRow = src.position().y / cellHeight;
        int trgCol = trg.position().x / cellWidth;
        int trgRow = trg.position().y / cellHeight;
        // With equal columns both anchors use the same neighbouring gap column, so the route
        // becomes a straight vertical line.
        if (dx == 0) {
            // Vertical
            if (src.position().y < trg.position().y) {
                // Downwards
                return new CellsCoords(srcCol + 1, srcRow + 1, trgCol + 1, trgRow - 1);
            } else {
                // Upwards
                return new CellsCoords(srcCol - 1, srcRow - 1, trgCol - 1, trgRow + 1);
            }
        }
        // Equal rows put both anchors in the gap row above (going right) or below (going left),
        // giving a straight horizontal route.
        if (dy == 0) {
            // Horizontal
            if (src.position().x < trg.position().x) {
                // To right
                return new CellsCoords(srcCol + 1, srcRow - 1, trgCol - 1, trgRow - 1);
            } else {
                // To left
                return new CellsCoords(srcCol - 1, srcRow + 1, trgCol + 1, trgRow + 1);
            }
        }
        // Diagonal
        if (trgCol > srcCol && trgRow < srcRow) {
            // Top Right
            return new CellsCoords(srcCol + 1, srcRow - 1, trgCol - 1, trgRow + 1);
        }
        if (trgCol < srcCol && trgRow < srcRow) {
            // Top Left
            return new CellsCoords(srcCol - 1, srcRow - 1, trgCol + 1, trgRow + 1);
        }
        // The three tests cover every diagonal direction but one, so the final return handles a
        // target left of and below the source.
        if (trgCol > srcCol && trgRow > srcRow) {
            // Bottom Right
            return new CellsCoords(srcCol + 1, srcRow + 1, trgCol - 1, trgRow - 1);
        }
        // Bottom Left
        return new CellsCoords(srcCol - 1, srcRow + 1, trgCol + 1, trgRow - 1);
    }

    /**
     * Column and row indices of the two anchor units, counted in whole cell widths and heights
     * from the origin.
     */
    private record CellsCoords(int srcCol, int srcRow, int trgCol, int trgRow) {}

    /**
     * Adds points on the outlines of the source and the target vertices to the edge points.
     *
     * @return a new edge points list
     */
    private List<Point> handleEdge(
            LayoutResult.Edge edge, LayoutResult.Vertex sourceVertex, LayoutResult.Vertex targetVertex, VertexGraphics srcVertexGraphics, VertexGraphics trgVertexGraphics) {
        // Start and end the edge on the outline of the source & target vertices
        ArrayList<Point> points = new ArrayList<>();
        // The route is copied into a new list so that the inserts below leave the layout result's
        // array untouched.
        for (Point point : edge.points()) {
            points.add(point);
        }
        // findPointOnVertexShape gets each vertex's shape and stored box with the first or last
        // route point; prepending and appending its results turns a route of 1, 2 or 3 points into
        // 3, 4 or 5.
        Point startPoint = GraphViewUtils.findPointOnVertexShape(
                GraphViewUtils.DirectionType.FROM_CENTER,
                srcVertexGraphics.getShapeType(),
                srcVertexGraphics.getBoundingBox(),
                points.get(0));
        Point endPoint = GraphViewUtils.findPointOnVertexShape(
                GraphViewUtils.DirectionType.FROM_CENTER,
                trgVertexGraphics.getShapeType(),
                trgVertexGraphics.getBoundingBox(),
                points.get(points.size() - 1));
        points.add(0, startPoint);
        points.add(endPoint);
        return points;
    }

}
