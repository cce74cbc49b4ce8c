/*
 * Computes a hierarchical (layered) layout for a whole graph model held in GraphStorage and writes
 * the resulting vertex and edge graphics back as JSON attributes. execute makes three passes. It
 * numbers the ports, then lays out the root level and the inside of every composite vertex through
 * executePlainLayout, then shifts each composite's contents by that composite's position and
 * border. executePlainLayout gathers one level's vertices, ports and edges into maps and runs
 * HierarchicalPlainLayout on them. It resizes the enclosing vertex and stores the new boxes and
 * edge polylines, which handleForwardEdge and handleBackwardEdge build from the layout result. The
 * port order, position and size maps are shared by every level's layout call.
 */
package vg.lib.layout.hierarchical;

import java.awt.Point;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vg.lib.common.JsonUtils;
import vg.lib.model.graphics.EdgeGraphics;
import vg.lib.model.graphics.VertexGraphics;
import vg.lib.model.record.AttributeOwnerType;
import vg.lib.model.record.AttributeRecord;
import vg.lib.model.record.AttributeRecordType;
import vg.lib.model.record.VertexRecord;
import vg.lib.operation.Operation;
import vg.lib.storage.GraphStorage;
import vg.lib.view.GraphViewUtils;

/**
 * Hierarchical layout.
 */
public class HierarchicalLayout implements Operation<Integer> {

  private static final Logger log = LoggerFactory.getLogger(HierarchicalLayout.class);

  /**
   * Read and written by every method; all graphics changes are persisted through it immediately
   * rather than returned.
   */
  private final GraphStorage graphStorage;
  /**
   * Only fragmentLabel (label placement of the enclosing vertex) and routingStyle (spline
   * smoothing when SPLINE_ROUTING_STYLE) are read here; the whole object is also passed on to
   * HierarchicalPlainLayout.
   */
  private final HierarchicalLayoutSettings settings;


  /**
   * No work is done until execute is called; the storage is expected to already hold vertex type
   * and graphics attributes for every vertex.
   */
  public HierarchicalLayout(GraphStorage graphStorage, HierarchicalLayoutSettings settings) {
    this.graphStorage = graphStorage;
    this.settings = settings;
  }


  /**
   * Execute hierarchical layout on graph model.
   * Layout is applied to every composite vertex and to the root level.
   *
   * @return number of crosses
   */
  @Override
  public Integer execute() {
    // find or create all necessary structure
    HashMap<UUID, Integer> portIdToOrder = new HashMap<>();
    // These two maps start empty and are filled by each executePlainLayout call with the box of
    // every port it placed. Later calls receive the same maps, so a level laid out afterwards can
    // see port positions computed earlier.
    HashMap<UUID, Point> portIdToPos = new HashMap<>();
    HashMap<UUID, Point> portIdToSize = new HashMap<>();
    // Storage ids of composite vertices in the order the traversal starts them; step 2 walks this
    // list to convert inner coordinates to global ones.
    ArrayList<Integer> parentIds = new ArrayList<>();

    // get the graph model record
    var graphModelId = graphStorage.findGraphModelRecords().get(0).getId();

    // ------------------------------
    // 0. calculate port order
    AtomicInteger order = new AtomicInteger(1);
    // Pass 0 only assigns each non-fake port a sequence number in traversal order; the counter is
    // an AtomicInteger because a lambda can only capture an effectively final variable.
    graphStorage.dfs(graphModelId, VertexRecord.NO_PARENT_ID,
      graphModelRecord -> {
      }, // start model
      graphModelRecord -> {
      }, // end model
      vertexRecord -> {
      }, // start vertex
      vertexRecord -> {
        // order of the ports
        var vertexAttributeRecords = graphStorage.findAttributeRecordsByOwner(graphModelId,
          vertexRecord.getId(), AttributeOwnerType.VERTEX);

        // Every vertex, not only ports, must carry a type attribute, otherwise the whole execute
        // call fails with IllegalArgumentException.
        var vertexTypeAttributeRecord = GraphStorage.findVertexTypeAttributeRecord(
          vertexAttributeRecords).orElseThrow(IllegalArgumentException::new);

        // Port and fake-port flags are single bits of the integer type value; a vertex can have
        // both set, and such vertices get no order.
        var isPort = (vertexTypeAttributeRecord.getIntegerValue()
          & GraphStorage.SYSTEM_VERTEX_TYPE_VALUE_PORT) > 0;
        var isFakePort = (vertexTypeAttributeRecord.getIntegerValue()
          & GraphStorage.SYSTEM_VERTEX_TYPE_VALUE_FAKE_PORT) > 0;

        // filter only ports that are not fake ports
        if (isPort && !isFakePort) {
          // getAndIncrement hands out the current value before increasing it, so the first real
          // port gets 1, the second 2, and so on.
          portIdToOrder.put(vertexRecord.getGlobalId(), order.getAndIncrement());
        }
      },
      edgeRecord -> {
      } // at edge
    );

    // ------------------------------
    // 1. lay out the inside of every composite vertex and the root level,
    // collecting the composite vertices and the sum of all crosses
    var crosses = new AtomicLong();
    // Pass 1 calls executePlainLayout once per composite vertex, in the end-vertex callback, and
    // once for the root level with parentId NO_PARENT_ID, in the end-model callback, summing the
    // crosses each call reports.
    graphStorage.dfs(graphModelId, VertexRecord.NO_PARENT_ID,
      graphModelRecord -> {
      }, // start model
      graphModelRecord -> {
        // lay out the root level
        int crossCount = executePlainLayout(graphModelId, VertexRecord.NO_PARENT_ID, graphStorage,
          portIdToOrder, portIdToPos, portIdToSize);
        // AtomicLong is used so the lambda can accumulate; the total is narrowed to int when
        // execute returns.
        crosses.addAndGet(crossCount);
      }, // end model
      vertexRecord -> {
        // Non-composite vertices have no inner level, so they are neither recorded nor laid out.
        if (!vertexRecord.isComposite()) {
          return;
        }
        parentIds.add(vertexRecord.getId());
      }, // start vertex
      vertexRecord -> {
        // lay out the inside of the composite vertex
        if (!vertexRecord.isComposite()) {
          return;
        }
        // Lays out only the direct children of this composite; the call also resizes the composite
        // to fit them and stores coordinates relative to its inner area.
        int crossCount = executePlainLayout(graphModelId, vertexRecord.getId(), graphStorage,
          portIdToOrder, portIdToPos, portIdToSize);
        crosses.addAndGet(crossCount);
      }, // end vertex
      edgeRecord -> {
      } // at edge
    );

    // ------------------------------
    // 2. move inner vertices and edges of every composite vertex by the position and border
    // of that vertex
    parentIds.forEach(parentId -> {
      // Runs after every level is laid out, so the parent's box read here already has the size and
      // position written in pass 1.
      List<AttributeRecord> parentAttributeRecords = graphStorage.findAttributeRecordsByOwner(
        graphModelId, parentId, AttributeOwnerType.VERTEX);

      // find parent vertex graphics
      VertexGraphics parentVertexGraphics = GraphStorage.findVertexGraphicsAttributeRecord(
          parentAttributeRecords).map(it -> JsonUtils.fromJson(it.getStringValue(),
          VertexGraphics.class)).orElseThrow(IllegalArgumentException::new);

      // The order of parentIds matters: if a composite is itself nested, its own box must already
      // be global before its children are shifted by it.
      var parentBoundingBox = parentVertexGraphics.getBoundingBox();
      int parentX = parentBoundingBox.x;
      int parentY = parentBoundingBox.y;
      // Children were positioned inside the parent's border, so the border width is added on both
      // axes.
      int border = parentVertexGraphics.getBorder();

      // find all vertices
      graphStorage.findVertexRecordsByParentId(graphModelId, parentId).forEach(vertexRecord -> {
        // find vertex graphics
        VertexGraphics vertexGraphics = graphStorage.findAttributeRecordByOwnerAndName(graphModelId,
            vertexRecord.getId(), AttributeOwnerType.VERTEX,
            GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME).map(
            it -> JsonUtils.fromJson(it.getStringValue(), VertexGraphics.class)).orElseThrow(
            IllegalArgumentException::new);

        var vertexBoundingBox = vertexGraphics.getBoundingBox();
        // Example: child at (10, 20), parent at (100, 50), border 4 gives global (114, 74).
        int vertexX = vertexBoundingBox.x + parentX + border;
        int vertexY = vertexBoundingBox.y + parentY + border;

        // update bounding box of the vertex - get global coordinates of the vertex
        // (vertex coordinates + parent vertex coordinates + parent border offset)
        vertexBoundingBox.x = vertexX;
        // The mutated box belongs to the deserialized graphics object, so it must be serialized
        // again to take effect.
        vertexBoundingBox.y = vertexY;

        // store new bounding box
        graphStorage.createOrUpdateVertexAttribute(graphModelId, vertexRecord.getId(),
          GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME, JsonUtils.toJson(vertexGraphics),
          AttributeRecordType.JSON, false);
      });

      // find all edges
      graphStorage.findEdgeRecordsByParentId(graphModelId, parentId, false)
        .forEach(edgeRecord -> {
          // find edge graphics
          EdgeGraphics edgeGraphics = graphStorage.findAttributeRecordByOwnerAndName(graphModelId,
              edgeRecord.getId(), AttributeOwnerType.EDGE,
              GraphStorage.SYSTEM_EDGE_GRAPHICS_NAME).map(
              it -> JsonUtils.fromJson(it.getStringValue(), EdgeGraphics.class)).orElseThrow(
              IllegalArgumentException::new);

          // translate each point in the edge
          edgeGraphics.getPoints().forEach(point -> {
            // Every polyline point gets the same offset as the vertices, keeping edges attached to
            // their shifted endpoints.
            point.x = point.x + parentX + border;
            point.y = point.y + parentY + border;
          });

          // translate edge bounding box
          edgeGraphics.getBoundingBox().x = edgeGraphics.getBoundingBox().x + parentX + border;
          // The edge's bounding box is shifted too, without recomputing it, since a pure
          // translation does not change its size.
          edgeGraphics.getBoundingBox().y = edgeGraphics.getBoundingBox().y + parentY + border;

          // save edge graphics
          graphStorage.createOrUpdateEdgeAttribute(graphModelId, edgeRecord.getId(),
            GraphStorage.SYSTEM_EDGE_GRAPHICS_NAME, JsonUtils.toJson(edgeGraphics),
            AttributeRecordType.JSON, false);
        });
    });

    // ------------------------------
    // end of the layout
    return (int) crosses.longValue();
  }


  /**
   * Execute plain hierarchical layout over input graph store.
   *
   * @param graphModelId graph model id to work with
   * @param parentId     parent id that is used to apply layout - it calculated only inside of the
   *                     parent vertex
   * @param graphStorage input ready-to-calculate graph store
   * @return number of crosses
   */
  private int executePlainLayout(int graphModelId, int parentId, GraphStorage graphStorage,
    Map<UUID, Integer> portIdToIndex, Map<UUID, Point> portIdToPos,
    Map<UUID, Point> portIdToSize) {

    // PREPARE DATA ---------------------------------------------------------------------------------------------------
    // prepare data for hierarchical layout
    var vertexIds = new ArrayList<UUID>();
    // Ports are split by the output bit; any port without that bit is treated as an input port.
    var inputPortIds = new ArrayList<UUID>();
    var outputPortIds = new ArrayList<UUID>();
    // Insertion-ordered maps keep vertices in the order the storage returned them when handed to
    // the layout algorithm.
    var vertexIdToSize = new LinkedHashMap<UUID, Point>();
    var vertexIdToFragmentTextSize = new LinkedHashMap<UUID, Point>();
    var vertexIdToName = new LinkedHashMap<UUID, String>();
    // Maps storage ids to global ids so edge endpoints, which are stored as ids, can be expressed
    // in the UUIDs the layout works with.
    var vertexIdToGlobalId = new HashMap<Integer, UUID>();
    var vertexGlobalIdToId = new HashMap<UUID, Integer>();
    // Used in postprocessing to decide which placed vertices must report their box into
    // portIdToPos and portIdToSize.
    var portIds = new HashSet<UUID>();

    // find all vertices
    graphStorage.findVertexRecordsByParentId(graphModelId, parentId).forEach(vertexRecord -> {
      // vertexGlobalIdToId is the reverse lookup used after the layout to find which storage
      // record to update.
      vertexIdToGlobalId.put(vertexRecord.getId(), vertexRecord.getGlobalId());
      vertexGlobalIdToId.put(vertexRecord.getGlobalId(), vertexRecord.getId());

      vertexIds.add(vertexRecord.getGlobalId());

      var vertexAttributeRecords = graphStorage.findAttributeRecordsByOwner(graphModelId,
        vertexRecord.getId(), AttributeOwnerType.VERTEX);

      // check vertex type
      Integer vertexType = GraphStorage.findVertexTypeAttributeRecord(vertexAttributeRecords).map(
        AttributeRecord::getIntegerValue).orElseThrow(IllegalArgumentException::new);
      // A type value with the port bit set marks a port; the output port bit then picks output
      // over input.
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

      // find vertex graphics
      var vertexGraphics = GraphStorage.findVertexGraphicsAttributeRecord(vertexAttributeRecords)
        .map(it -> JsonUtils.fromJson(it.getStringValue(), VertexGraphics.class)).orElseThrow(
          IllegalArgumentException::new);

      var vertexBoundingBox = vertexGraphics.getBoundingBox();
      // Only width and height are passed on; the stored position is ignored because the layout
      // computes new positions.
      var size = new Point(vertexBoundingBox.width, vertexBoundingBox.height);
      vertexIdToSize.put(vertexRecord.getGlobalId(), size);
      // Names are empty, so the layout receives no text per vertex.
      vertexIdToName.put(vertexRecord.getGlobalId(), "");
    });

    // special case - add shapes that present themselves as "groups of ports"
    VertexRecord parentVertexRecord = graphStorage.findVertexRecord(graphModelId, parentId)
      .orElse(null);
    // Becomes true only when the enclosing vertex takes part in its own inner layout, in the
    // special case below.
    boolean isVertexWithPorts = false;

    // Null at the root level, where parentId is NO_PARENT_ID and no enclosing vertex is resized.
    if (parentVertexRecord != null) {
      var parentAttributeRecords = graphStorage.findAttributeRecordsByOwner(graphModelId, parentId,
        AttributeOwnerType.VERTEX);

      // check parent vertex type
      Integer parentType = GraphStorage.findVertexTypeAttributeRecord(
        parentAttributeRecords).map(AttributeRecord::getIntegerValue).orElseThrow(
        IllegalArgumentException::new);

      // Two type bits of the enclosing vertex select the special case below: the one the code
      // calls containsPorts set and the one it calls containsNestedGraph clear.
      boolean containsPorts =
        (parentType & GraphStorage.SYSTEM_VERTEX_TYPE_VALUE_CONTAINS_PORTS) > 0;
      boolean containsNestedGraph =
        (parentType & GraphStorage.SYSTEM_VERTEX_TYPE_VALUE_CONTAINS_NESTED_GRAPH) > 0;

      // The enclosing vertex itself is added as a node of its own inner layout, so that edges
      // whose endpoint is that vertex resolve within this level.
      if (containsPorts && !containsNestedGraph) { // special case for vertices with ports
        // find vertex graphics
        var parentVertexGraphics = GraphStorage.findVertexGraphicsAttributeRecord(
          parentAttributeRecords).map(
          it -> JsonUtils.fromJson(it.getStringValue(), VertexGraphics.class)).orElseThrow(
          IllegalArgumentException::new);

        isVertexWithPorts = true;

        // The node's size is taken from the label, not from the bounding box, because the box will
        // be resized to fit the whole inner layout.
        int width = parentVertexGraphics.getLabel().getWidth();
        int height = parentVertexGraphics.getLabel().getHeight();

        vertexIdToGlobalId.put(parentVertexRecord.getId(), parentVertexRecord.getGlobalId());
        vertexGlobalIdToId.put(parentVertexRecord.getGlobalId(), parentVertexRecord.getId());

        vertexIds.add(parentVertexRecord.getGlobalId());
        vertexIdToSize.put(parentVertexRecord.getGlobalId(), new Point(width, height));
        vertexIdToName.put(parentVertexRecord.getGlobalId(), "");
      }
    }

    // find all edges
    var edgeToNodes = new LinkedHashMap<UUID, Map.Entry<UUID, UUID>>();
    // Port maps get an entry only when the edge carries the corresponding port attribute; edges
    // without one attach to the vertex directly.
    var edgeToSrcPort = new LinkedHashMap<UUID, UUID>();
    var edgeToTrgPort = new LinkedHashMap<UUID, UUID>();
    var edgeGlobalIdToId = new HashMap<UUID, Integer>();

    // Only edges registered under this parent are taken; findEdgeRecordsByParentId is called with
    // false both here and in step 2.
    graphStorage.findEdgeRecordsByParentId(graphModelId, parentId, false).forEach(edgeRecord -> {
      edgeGlobalIdToId.put(edgeRecord.getGlobalId(), edgeRecord.getId());

      var edgeAttributeRecords = graphStorage.findAttributeRecordsByOwner(graphModelId,
        edgeRecord.getId(), AttributeOwnerType.EDGE);
      var sourcePortGlobalId = GraphStorage.findEdgeStorageSourcePortGlobalIdAttributeRecord(
        edgeAttributeRecords).map(AttributeRecord::getUUIDValue).orElse(null);
      var targetPortGlobalId = GraphStorage.findEdgeStorageTargetPortGlobalIdAttributeRecord(
        edgeAttributeRecords).map(AttributeRecord::getUUIDValue).orElse(null);

      if (sourcePortGlobalId != null) {
        edgeToSrcPort.put(edgeRecord.getGlobalId(), sourcePortGlobalId);
      }
      if (targetPortGlobalId != null) {
        edgeToTrgPort.put(edgeRecord.getGlobalId(), targetPortGlobalId);
      }

      // Both endpoints must be vertices of this level, or the enclosing vertex in the special
      // case; otherwise the lookup yields null and the whole layout aborts.
      var sourceId = vertexIdToGlobalId.get(edgeRecord.getSourceId());
      var targetId = vertexIdToGlobalId.get(edgeRecord.getTargetId());

      if (sourceId == null) {
        throw new IllegalArgumentException("Source id is null");
      }
      if (targetId == null) {
        throw new IllegalArgumentException("Target id is null");
      }
      // The pair is ordered (source, target), which the layout uses for edge direction.
      edgeToNodes.put(edgeRecord.getGlobalId(), new AbstractMap.SimpleEntry<>(sourceId, targetId));
    });

    // EXECUTE LAYOUT -------------------------------------------------------------------------------------------------
    log.debug(
      "Prepare data and execute hierarchical layout, number of vertices {}, number of edges {}.",
      vertexIds.size(), edgeToNodes.size());

    // run algorithm by constructor data
    // The result holds positions relative to this level's origin, the overall graph size, the
    // routed edges and the crossing count.
    var result = new HierarchicalPlainLayout(vertexIds, inputPortIds, outputPortIds, edgeToNodes,
      edgeToSrcPort, edgeToTrgPort, portIdToIndex, portIdToPos, portIdToSize, vertexIdToName,
      vertexIdToSize, vertexIdToFragmentTextSize, settings).execute();

    // POSTPROCESSING -------------------------------------------------------------------------------------------------
    // change coordinates of the vertices and edges
    // also, resize vertex that is the parent of all this data if it is not the root level
    int parentLabelWidth = 0;

    // The enclosing vertex is updated before its children so that, in the special case, the child
    // loop reloads the already resized graphics and does not overwrite the new size.
    if (parentVertexRecord != null) {
      // find vertex graphics
      var parentVertexGraphics = graphStorage.findAttributeRecordByOwnerAndName(graphModelId,
        parentId, AttributeOwnerType.VERTEX, GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME).map(
        it -> JsonUtils.fromJson(it.getStringValue(), VertexGraphics.class)).orElseThrow(
        IllegalArgumentException::new);

      // change shape type to the rectangle
      parentVertexGraphics.setShapeType(VertexGraphics.ShapeType.RECTANGLE);

      // With FRAGMENT_LABEL_SHOW the label is shown and content is pushed right by its width plus
      // border; with FRAGMENT_LABEL_HIDE it is hidden and no room is reserved.
      if (settings.fragmentLabel == HierarchicalLayoutSettings.FRAGMENT_LABEL_SHOW
        && !isVertexWithPorts) {
        parentLabelWidth =
          parentVertexGraphics.getLabel().getWidth() + parentVertexGraphics.getBorder();
        parentVertexGraphics.getLabel().setVisible(true);
      }
      if (settings.fragmentLabel == HierarchicalLayoutSettings.FRAGMENT_LABEL_HIDE
        && !isVertexWithPorts) {
        parentVertexGraphics.getLabel().setVisible(false);
      }
      // Left alignment suits a label placed beside the content; in the special case the label
      // offset is instead centered in the child loop below.
      if (!isVertexWithPorts) {
        parentVertexGraphics.getLabel().setAlignment(VertexGraphics.LabelAlignment.LEFT);
      }

      // recollect the layout size from the result
      int parentWidth = result.getGraphSize().x + 2 * parentVertexGraphics.getBorder() + parentLabelWidth;
      // Example: graph size 300 by 200, border 4, label width 60 gives parentLabelWidth 64, a
      // width of 300 + 8 + 64 = 372 and a height of 200 + 8 = 208.
      int parentHeight = result.getGraphSize().y + 2 * parentVertexGraphics.getBorder();

      // update resize for the parent vertex
      parentVertexGraphics.getBoundingBox().width = parentWidth;
      // Only the size changes here; the enclosing vertex's position is left for its own level's
      // layout to set.
      parentVertexGraphics.getBoundingBox().height = parentHeight;

      // store new size for the container
      graphStorage.createOrUpdateVertexAttribute(graphModelId, parentId,
        GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME, JsonUtils.toJson(parentVertexGraphics),
        AttributeRecordType.JSON, false);
    }

    // update vertices
    for (var outputVertex : result.getVertices().values()) {
      // Positions are relative to the inner area of the enclosing vertex; step 2 of execute later
      // adds its position and border.
      int x = outputVertex.getPos().x;
      int y = outputVertex.getPos().y;

      // get vertex
      Integer vertexId = vertexGlobalIdToId.get(outputVertex.getVertexId());

      // find vertex graphics
      var vertexGraphics = graphStorage.findAttributeRecordByOwnerAndName(graphModelId, vertexId,
        AttributeOwnerType.VERTEX, GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME).map(
        it -> JsonUtils.fromJson(it.getStringValue(), VertexGraphics.class)).orElseThrow(
        IllegalArgumentException::new);

      // vertexId is an Integer and parentId an int, so == unboxes and compares values. This branch
      // is reached only for the enclosing vertex in the special case.
      if (isVertexWithPorts && vertexId == parentId) {
        int border = vertexGraphics.getBorder();
        int width = result.getGraphSize().x + border * 2;
        int vertexLabelWidth = vertexGraphics.getLabel().getWidth();
        // Centers the label in the new width: graph width 200, border 5 gives width 210; a label
        // of 50 gives offset 80, while a label of 250 gives -20, which is raised to the border
        // value 5.
        int offsetX = (width - vertexLabelWidth) / 2;
        if (offsetX < border) {
          offsetX = border;
        }
        // The vertical label offset is the row position the layout gave to the label node.
        int offsetY = outputVertex.getPos().y;

        vertexGraphics.getLabelOffset().x = offsetX;
        vertexGraphics.getLabelOffset().y = offsetY;
      } else {
        // Shifting by parentLabelWidth leaves room for the left-hand label of the enclosing
        // vertex; edge points receive the same shift in the two edge helpers.
        vertexGraphics.getBoundingBox().x = x + parentLabelWidth;
        vertexGraphics.getBoundingBox().y = y;
      }

      // store new bounding box
      graphStorage.createOrUpdateVertexAttribute(graphModelId, vertexId,
        GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME, JsonUtils.toJson(vertexGraphics),
        AttributeRecordType.JSON, false);

      // get port pos and store them in the map
      if (portIds.contains(outputVertex.getVertexId())) {
        // Stored after the shift, so recorded port positions include parentLabelWidth and are
        // relative to this level.
        var vertexBoundingBox = vertexGraphics.getBoundingBox();
        var pos = new Point(vertexBoundingBox.x, vertexBoundingBox.y);
        var size = new Point(vertexBoundingBox.width, vertexBoundingBox.height);
        portIdToPos.put(outputVertex.getVertexId(), pos);
        portIdToSize.put(outputVertex.getVertexId(), size);
      }
    }

    // update edges
    for (var outputEdge : result.getEdges().values()) {
      // Layout-side vertex data gives positions and sizes for routing; storage graphics, read
      // after the vertex loop above, give the updated boxes and shapes for snapping endpoints.
      var outputSrcVertex = result.getVertices().get(outputEdge.getSrcId());
      var outputTrgVertex = result.getVertices().get(outputEdge.getTrgId());

      // get edge
      Integer edgeId = edgeGlobalIdToId.get(outputEdge.getEdgeId());

      // find edge graphics
      var edgeGraphics = graphStorage.findAttributeRecordByOwnerAndName(graphModelId, edgeId,
        AttributeOwnerType.EDGE, GraphStorage.SYSTEM_EDGE_GRAPHICS_NAME).map(
        it -> JsonUtils.fromJson(it.getStringValue(), EdgeGraphics.class)).orElseThrow(
        IllegalArgumentException::new);

      // source vertex
      Integer srcVertexId = vertexGlobalIdToId.get(outputEdge.getSrcId());

      // find source vertex graphics
      var srcVertexGraphics = graphStorage.findAttributeRecordByOwnerAndName(graphModelId,
        srcVertexId, AttributeOwnerType.VERTEX, GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME).map(
        it -> JsonUtils.fromJson(it.getStringValue(), VertexGraphics.class)).orElseThrow(
        IllegalArgumentException::new);

      // target vertex
      Integer trgVertexId = vertexGlobalIdToId.get(outputEdge.getTrgId());

      // find target vertex graphics
      var trgVertexGraphics = graphStorage.findAttributeRecordByOwnerAndName(graphModelId,
        trgVertexId, AttributeOwnerType.VERTEX, GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME).map(
        it -> JsonUtils.fromJson(it.getStringValue(), VertexGraphics.class)).orElseThrow(
        IllegalArgumentException::new);

      // set point for the edge
      if (outputEdge.isBackward()) {
        // backward edges are drawn dashed
        edgeGraphics.setLineType(EdgeGraphics.LineType.DASHED);
        // Backward edges get a separate route built from the companion nodes and three groups of
        // additional points.
        edgeGraphics.setPoints(
          handleBackwardEdge(outputEdge, outputSrcVertex, outputTrgVertex, settings,
            srcVertexGraphics, trgVertexGraphics, parentLabelWidth));
      } else {
        // The line type is set explicitly in both branches so a stored dashed style does not
        // persist once the edge becomes forward.
        edgeGraphics.setLineType(EdgeGraphics.LineType.SOLID);
        edgeGraphics.setPoints(
          handleForwardEdge(outputEdge, outputSrcVertex, outputTrgVertex, settings,
            srcVertexGraphics, trgVertexGraphics, parentLabelWidth));
      }

      // update bounding box of the edge
      GraphViewUtils.EdgeLabelPlacement edgeBoundingBoxAndLabelOffset = GraphViewUtils.calculateEdgeBoundingBoxAndLabelOffset(
        edgeGraphics.getPoints(), edgeGraphics.getLabel().getWidth(),
        edgeGraphics.getLabel().getHeight());

      // update label offset and bounding box
      edgeGraphics.setBoundingBox(edgeBoundingBoxAndLabelOffset.boundingBox());
      // The bounding box and label offset are recalculated from the new polyline because its
      // extent has completely changed.
      edgeGraphics.setLabelOffset(edgeBoundingBoxAndLabelOffset.labelOffset());

      // store new bounding box
      graphStorage.createOrUpdateEdgeAttribute(graphModelId, edgeId,
        GraphStorage.SYSTEM_EDGE_GRAPHICS_NAME, JsonUtils.toJson(edgeGraphics),
        AttributeRecordType.JSON, false);
    }

    // return count of crosses
    return result.getCrosses();
  }


  /**
   * Calculate points for the edge that is forward.
   */
  private List<Point> handleForwardEdge(HierarchicalPlainLayout.Result.OutputEdge outputEdge,
    HierarchicalPlainLayout.Result.OutputVertex outputSrcVertex,
    HierarchicalPlainLayout.Result.OutputVertex outputTrgVertex,
    HierarchicalLayoutSettings settings, VertexGraphics srcVertexGraphics,
    VertexGraphics trgVertexGraphics, int parentLabelWidth) {
    // collect the edge points
    var points = new ArrayList<Point>();

    // we create knots that start at the end of source vertex
    // and end at the beginning of target vertex
    points.add(new Point(outputSrcVertex.getPos().x + outputEdge.getSrcPosX(),
      outputSrcVertex.getPos().y + outputSrcVertex.getSize().y));

    // add additional points to the vertical line
    for (var additionalPoint : outputEdge.getAdditionalPoints()) {
      // Each additional point spans one row: the polyline goes from the row's top y to the point's
      // center to its bottom, all at the rounded center x, so the edge runs vertically through the
      // row.
      points.add(new Point(Math.round(additionalPoint.centerX()), additionalPoint.getRowPosY()));
      points.add(new Point(Math.round(additionalPoint.centerX()), additionalPoint.roundCenterY()));
      points.add(new Point(Math.round(additionalPoint.centerX()),
        additionalPoint.getPos().y + additionalPoint.getSize().y));
    }

    // Ends at the top of the target at the edge's x offset, so forward edges always run from a
    // source's bottom to a target's top.
    points.add(new Point(outputTrgVertex.getPos().x + outputEdge.getTrgPosX(),
      outputTrgVertex.getPos().y));

    // recalculate point by parent label width
    for (var point : points) {
      // Example: source at (10, 20) with height 30 and srcPosX 15 starts at (25, 50); with
      // parentLabelWidth 64 it becomes (89, 50), matching the shifted vertex boxes.
      point.x += parentLabelWidth;
    }

    // by vertex shape
    var startPoint = points.get(0);
    // Moves the first point onto the source's actual shape outline, taken from its bounding box,
    // so edges of non-rectangular vertices touch the drawn border.
    var newStartPoint = GraphViewUtils.findPointOnVertexShape(GraphViewUtils.DirectionType.VERTICAL,
      srcVertexGraphics.getShapeType(), srcVertexGraphics.getBoundingBox(), startPoint);
    startPoint.x = newStartPoint.x;
    startPoint.y = newStartPoint.y;

    // The end point is likewise moved in place rather than added, so the point count stays at 2
    // plus 3 per additional point.
    var endPoint = points.get(points.size() - 1);
    var newEndPoint = GraphViewUtils.findPointOnVertexShape(GraphViewUtils.DirectionType.VERTICAL,
      trgVertexGraphics.getShapeType(), trgVertexGraphics.getBoundingBox(), endPoint);
    endPoint.x = newEndPoint.x;
    endPoint.y = newEndPoint.y;

    // smooth the polyline with spline interpolation
    if (settings.routingStyle == HierarchicalLayoutSettings.SPLINE_ROUTING_STYLE) {
      // With the spline routing style the returned list is the interpolated curve, not the
      // control points built above.
      return GraphViewUtils.splineInterpolation(points);
    }

    // Any other routingStyle returns the raw polyline of straight segments.
    return points;
  }

  /**
   * Calculate points for the edge that is backward - all points.
   */
  private List<Point> handleBackwardEdge(HierarchicalPlainLayout.Result.OutputEdge outputEdge,
    HierarchicalPlainLayout.Result.OutputVertex outputSrcVertex,
    HierarchicalPlainLayout.Result.OutputVertex outputTrgVertex,
    HierarchicalLayoutSettings settings, VertexGraphics srcVertexGraphics,
    VertexGraphics trgVertexGraphics, int parentLabelWidth) {
    // Horizontal control-point offsets are half the width of the relevant companion node.
    final float DX_P = 0.5f;

    // bottom points
    var bottomPoints = new ArrayList<Point>();
    // The route starts, like a forward edge, at the bottom of the source at its x offset.
    bottomPoints.add(new Point(outputSrcVertex.getPos().x + outputEdge.getSrcPosX(),
      outputSrcVertex.getPos().y + outputSrcVertex.getSize().y));

    // Each bottom additional point contributes its top and its center at the rounded center x.
    for (var additionalPoint : outputEdge.getBottomAdditionalPoints()) {
      bottomPoints.add(new Point(additionalPoint.roundCenterX(), additionalPoint.yTop()));
      bottomPoints.add(
        new Point(additionalPoint.roundCenterX(), additionalPoint.roundCenterY()));
    }

    // In spline mode the bottom section ends in a control point shifted by dx beside the last
    // bottom additional point at its bottom y; otherwise it ends at the source companion's center.
    if (!outputEdge.getBottomAdditionalPoints().isEmpty()
      && settings.routingStyle == HierarchicalLayoutSettings.SPLINE_ROUTING_STYLE) {
      var bottomPoint = outputEdge.getBottomAdditionalPoints().get(
        outputEdge.getBottomAdditionalPoints().size() - 1);
      // Example: a companion 40 wide gives dx = round(40 * 0.5) = 20.
      var dx = Math.round(outputEdge.getSrcCompanion().getSize().x * DX_P);
      if (outputEdge.getBottomPointX() < outputEdge.getBottomAdditionalPointX()) {
        bottomPoints.add(new Point(bottomPoint.roundCenterX() + dx, bottomPoint.yBottom()));
      } else {
        bottomPoints.add(new Point(bottomPoint.roundCenterX() - dx, bottomPoint.yBottom()));
      }
    } else {
      // This branch also covers spline mode with no bottom additional points.
      bottomPoints.add(new Point(outputEdge.getSrcCompanion().roundCenterX(),
        outputEdge.getSrcCompanion().roundCenterY()));
    }

    // middle points
    var middlePoints = new ArrayList<Point>();
    // extra Bezier control point next to the first additional point
    if (!outputEdge.getAdditionalPoints().isEmpty()
      && settings.routingStyle == HierarchicalLayoutSettings.SPLINE_ROUTING_STYLE) {
      // The leading control point sits at the top of the first additional point, offset by half
      // the target companion's width, to the side chosen by comparing the top x values.
      var topPoint = outputEdge.getAdditionalPoints().get(0);
      var dx = Math.round(outputEdge.getTrgCompanion().getSize().x * DX_P);
      if (outputEdge.getTopPointX() > outputEdge.getTopAdditionalPointX()) {
        middlePoints.add(new Point(topPoint.roundCenterX() + dx, topPoint.yTop()));
      } else {
        middlePoints.add(new Point(topPoint.roundCenterX() - dx, topPoint.yTop()));
      }
    }

    // regular points
    for (var additionalPoint : outputEdge.getAdditionalPoints()) {
      // Regular points are the centers of the additional points, in the order the result lists
      // them.
      middlePoints.add(new Point(additionalPoint.roundCenterX(),
        additionalPoint.roundCenterY()));
    }

    // extra Bezier control point next to the last additional point
    if (!outputEdge.getAdditionalPoints().isEmpty()
      && settings.routingStyle == HierarchicalLayoutSettings.SPLINE_ROUTING_STYLE) {
      // The trailing control point uses the source companion's width and mirrors the side rule
      // used in the bottom section.
      var bottomPoint = outputEdge.getAdditionalPoints().get(
        outputEdge.getAdditionalPoints().size() - 1);
      var dx = Math.round(outputEdge.getSrcCompanion().getSize().x * DX_P);
      if (outputEdge.getBottomPointX() < outputEdge.getBottomAdditionalPointX()) {
        // to left
        middlePoints.add(new Point(bottomPoint.roundCenterX() - dx, bottomPoint.yBottom()));
      } else {
        // to right
        middlePoints.add(new Point(bottomPoint.roundCenterX() + dx, bottomPoint.yBottom()));
      }
    }

    // reverse the list
    Collections.reverse(middlePoints);

    // top points
    var topPoints = new ArrayList<Point>();

    // extra Bezier control point next to the first top additional point
    if (!outputEdge.getTopAdditionalPoints().isEmpty()
      && settings.routingStyle == HierarchicalLayoutSettings.SPLINE_ROUTING_STYLE) {
      // For the top section the side rule is inverted compared with the middle section's leading
      // control point.
      var topPoint = outputEdge.getTopAdditionalPoints().get(0);
      var dx = Math.round(outputEdge.getTrgCompanion().getSize().x * DX_P);
      if (outputEdge.getTopPointX() > outputEdge.getTopAdditionalPointX()) {
        topPoints.add(new Point(topPoint.roundCenterX() - dx, topPoint.yTop()));
      } else {
        topPoints.add(new Point(topPoint.roundCenterX() + dx, topPoint.yTop()));
      }
    } else {
      // Without spline mode, or with no top additional points, the top section starts at the
      // target companion's center.
      topPoints.add(new Point(outputEdge.getTrgCompanion().roundCenterX(),
        outputEdge.getTrgCompanion().roundCenterY()));
    }

    // regular points
    for (var additionalPoint : outputEdge.getTopAdditionalPoints()) {
      // Each top additional point contributes its center and then its bottom, so the route heads
      // into the target from above.
      topPoints.add(
        new Point(additionalPoint.roundCenterX(), additionalPoint.roundCenterY()));
      topPoints.add(
        new Point(additionalPoint.roundCenterX(), additionalPoint.yBottom()));
    }

    // The final point is the top of the target at the edge's x offset, as for forward edges.
    topPoints.add(new Point(outputTrgVertex.getPos().x + outputEdge.getTrgPosX(),
      outputTrgVertex.getPos().y));

    // The middle list was reversed earlier, so the combined route visits the additional points
    // from the last to the first between the bottom and top sections.
    var points = new ArrayList<Point>();
    points.addAll(bottomPoints);
    points.addAll(middlePoints);
    points.addAll(topPoints);

    // recalculate point by parent label width
    for (var point : points) {
      // Same shift as for forward edges, keeping points aligned with vertex boxes moved by
      // parentLabelWidth.
      point.x += parentLabelWidth;
    }

    // add first point that is on the vertex shape
    var startPoint = points.get(0);
    var newStartPoint = GraphViewUtils.findPointOnVertexShape(GraphViewUtils.DirectionType.VERTICAL,
      srcVertexGraphics.getShapeType(), srcVertexGraphics.getBoundingBox(), startPoint);
    // Unlike forward edges, the shape point is prepended instead of replacing the first point, and
    // only when the two are not already within distance 2 of each other, so no near-duplicate
    // point is created.
    if (!GraphViewUtils.arePointsTooClose(startPoint, newStartPoint, 2)) {
      points.add(0, newStartPoint);
    }

    // add last point that is on the vertex shape
    var endPoint = points.get(points.size() - 1);
    var newEndPoint = GraphViewUtils.findPointOnVertexShape(GraphViewUtils.DirectionType.VERTICAL,
      trgVertexGraphics.getShapeType(), trgVertexGraphics.getBoundingBox(), endPoint);
    // The end is handled the same way: an outline point is appended only when it differs
    // noticeably from the last route point.
    if (!GraphViewUtils.arePointsTooClose(endPoint, newEndPoint, 2)) {
      points.add(newEndPoint);
    }

    // smooth the polyline with spline interpolation
    if (settings.routingStyle == HierarchicalLayoutSettings.SPLINE_ROUTING_STYLE) {
      // With the spline routing style the whole assembled point list, including the control
      // points, is passed to the spline interpolation.
      return GraphViewUtils.splineInterpolation(points);
    }

    return points;
  }

}
