/*
 * Defines a storage contract for graph models made of nested vertices, edges and named, typed
 * attributes. Implementations supply the record-level primitives (the doCreate*, find*, edit* and
 * doDelete* methods), and the default methods build higher-level operations on top of them.
 * Creating vertices, ports and edges also writes invisible system attributes: bit-flag type values
 * on vertices and edges, directedness and port global ids on edges, and flags OR-ed into the
 * parent vertex. An edge between vertices in different branches of the hierarchy is stored as a
 * chain of segments through ports on each ancestor in between, and the segments are tied together
 * by a shared chain global id. The read methods assemble Graph, Vertex and Edge objects from
 * records plus attributes, and dfs walks a model with start and end callbacks; copyGraphFrom
 * replays that walk from another storage into this one and then rewrites the model summary.
 */
package vg.lib.storage;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.NonNull;

import org.apache.commons.lang3.Validate;

import vg.lib.common.JsonUtils;
import vg.lib.common.VGUtils;
import vg.lib.model.graph.Attribute;
import vg.lib.model.graph.Edge;
import vg.lib.model.graph.Graph;
import vg.lib.model.graph.Vertex;
import vg.lib.model.graphics.GraphModelSummary;
import vg.lib.model.record.AttributeOwnerType;
import vg.lib.model.record.AttributeRecord;
import vg.lib.model.record.AttributeRecordType;
import vg.lib.model.record.EdgeRecord;
import vg.lib.model.record.GraphModelRecord;
import vg.lib.model.record.VertexRecord;

public interface GraphStorage {

    /**
     * Names of graph-model-level system attributes; of these, only SYSTEM_GRAPH_MODEL_SUMMARY_NAME
     * is written by the methods in this interface, by copyGraphFrom after a copy.
     */
    String SYSTEM_GRAPH_MODEL_DEFAULT_VERTEX_FONT_SIZE_NAME = "system_graph_model_default_vertex_font_size";
    String SYSTEM_GRAPH_MODEL_DEFAULT_EDGE_FONT_SIZE_NAME = "system_graph_model_default_edge_font_size";

    String SYSTEM_GRAPH_MODEL_DEFAULT_VERTEX_COLOR_NAME = "system_graph_model_default_vertex_color";
    String SYSTEM_GRAPH_MODEL_DEFAULT_VERTEX_SHAPE_NAME = "system_graph_model_default_vertex_shape";
    String SYSTEM_GRAPH_MODEL_DEFAULT_VERTEX_VISIBLE_ATTRIBUTES_PATTERN_NAME = "system_graph_model_default_vertex_visible_attributes_pattern";
    String SYSTEM_GRAPH_MODEL_DEFAULT_EDGE_VISIBLE_ATTRIBUTES_PATTERN_NAME = "system_graph_model_default_edge_visible_attributes_pattern";

    String SYSTEM_GRAPH_MODEL_DEFAULT_ATTRIBUTES_MAPPING_NAME = "system_graph_model_default_attributes_mapping";

    String SYSTEM_GRAPH_MODEL_GRID_SIZE_NAME = "system_graph_model_grid_size";

    String SYSTEM_GRAPH_MODEL_SELECTED_ELEMENTS_NAME = "system_graph_model_selected_elements";

    String SYSTEM_GRAPH_MODEL_SUMMARY_NAME = "system_graph_model_summary";

    String SYSTEM_GRAPH_MODEL_IMAGE_SCALE_PERCENT_NAME = "system_graph_model_image_scale_percent";

    String SYSTEM_GRAPH_MODEL_VIEW_SUMMARY_NAME = "system_graph_model_view_summary";

    /**
     * When the default methods here create vertex or edge system attributes themselves they mark
     * them invisible; copyGraphFrom instead carries over whatever visibility the source record
     * had.
     */
    String SYSTEM_VERTEX_ORIGINAL_ID_NAME = "system_vertex_original_id";
    String SYSTEM_VERTEX_NESTED_GRAPH_ORIGINAL_ID_NAME = "system_vertex_nested_graph_original_id";

    /**
     * The vertex type is a bit mask stored as an INTEGER attribute, and flags are only ever OR-ed
     * in here, never cleared. A plain vertex is 8, a real port 128|8 = 136 and a fake port
     * 128|64|8 = 200. A parent later gains 4 (nested graph) or 2 (ports), and a port used by a
     * visible edge gains 16 (output) or 32 (input).
     */
    String SYSTEM_VERTEX_TYPE_NAME = "system_vertex_type";
    int SYSTEM_VERTEX_TYPE_VALUE_VERTEX = 0b1000;
    int SYSTEM_VERTEX_TYPE_VALUE_CONTAINS_NESTED_GRAPH = 0b0100;
    int SYSTEM_VERTEX_TYPE_VALUE_CONTAINS_PORTS = 0b0010;
    int SYSTEM_VERTEX_TYPE_VALUE_PORT = 0b10000000;
    int SYSTEM_VERTEX_TYPE_VALUE_FAKE_PORT = 0b01000000;
    int SYSTEM_VERTEX_TYPE_VALUE_INPUT_PORT = 0b00100000;
    int SYSTEM_VERTEX_TYPE_VALUE_OUTPUT_PORT = 0b00010000;

    String SYSTEM_VERTEX_GRAPHICS_NAME = "system_vertex_graphics";

    String SYSTEM_EDGE_ORIGINAL_ID_NAME = "system_edge_original_id";
    String SYSTEM_EDGE_TYPE_NAME = "system_edge_type";
    /**
     * The edge type is also a bit mask: a plain edge gets 2048, and chain segments have 512 OR-ed
     * in, giving 2048|512 = 2560.
     */
    int SYSTEM_EDGE_TYPE_VALUE_EDGE = 0b100000000000;
    int SYSTEM_EDGE_TYPE_VALUE_CHAIN_SEGMENT = 0b001000000000;

    /**
     * Per-edge system attributes: directedness as BOOLEAN, the global ids of the source and target
     * port vertices as UUID, and, on every segment of a chain, the global id of the chain's last
     * segment.
     */
    String SYSTEM_EDGE_IS_DIRECTED_NAME = "system_edge_is_directed";
    String SYSTEM_EDGE_STORAGE_SOURCE_PORT_GLOBAL_ID = "system_edge_storage_source_port_global_id";
    String SYSTEM_EDGE_STORAGE_TARGET_PORT_GLOBAL_ID = "system_edge_storage_target_port_global_id";
    String SYSTEM_EDGE_STORAGE_CHAIN_GLOBAL_ID = "system_edge_storage_chain_global_id";

    String SYSTEM_EDGE_GRAPHICS_NAME = "system_edge_graphics";

    /*
        START_DO_CREATE
     */

    void close();

    int createGraphModel(String graphModelName);

    // todo add JavaDoc
    List<Integer> doCreateVertices(int graphModelId, @NonNull List<Integer> parentIds);

    // todo add JavaDoc
    List<Integer> doCreateVertices(int graphModelId, @NonNull List<Integer> parentIds, @NonNull List<UUID> globalIds);

    /**
     * The default create methods treat these primitives as record-only and add every system
     * attribute themselves afterwards; copyGraphFrom calls them directly so that the new element
     * receives only the attributes copied from the source.
     */
    int doCreateEdge(int graphModelId, int parentId, int sourceVertexId, int targetVertexId, boolean isVisible);

    /**
     * This overload takes a caller-supplied global id; copyGraphFrom uses it so the copied edge
     * keeps the source edge's global id.
     */
    int doCreateEdge(int graphModelId, int parentId, UUID globalId, int sourceVertexId, int targetVertexId, boolean isVisible);

    /**
     * createAttribute reads the id of its single record from index 0 of the returned list.
     */
    List<Integer> doCreateAttributes(int graphModelId, @NonNull List<AttributeRecord> attributeRecords);

    /*
        FINISH_DO_CREATE
     */

    // todo add JavaDoc
    default List<Integer> createVertices(int graphModelId, @NonNull List<Integer> parentIds) {
        // Each new vertex gets the plain vertex type flag (8) as an invisible INTEGER attribute
        // before its parents are flagged.
        List<Integer> result = doCreateVertices(graphModelId, parentIds);

        // vertex type
        List<AttributeRecord> vertexTypeAttributeRecords = result.stream()
                .map(it -> new AttributeRecord(
                        graphModelId,
                        it,
                        AttributeOwnerType.VERTEX,
                        SYSTEM_VERTEX_TYPE_NAME,
                        Integer.toString(SYSTEM_VERTEX_TYPE_VALUE_VERTEX),
                        AttributeRecordType.INTEGER,
                        false))
                .toList();
        createAttributes(graphModelId, vertexTypeAttributeRecords);

        // set "contains nested graph" flag
        HashSet<Integer> parentIdsSet = new HashSet<>(parentIds);
        // Duplicate parents collapse in the set. Top-level creations are dropped because there is
        // no parent vertex to flag. Example: parentIds [5, 5, NO_PARENT_ID] flags only vertex 5.
        parentIdsSet.remove(VertexRecord.NO_PARENT_ID);

        // One batch read loads the attributes of all affected parents, grouped by parent id.
        Map<Integer, List<AttributeRecord>> vertexIdToAttributeRecords = findAttributeRecordsByOwners(graphModelId, parentIdsSet, AttributeOwnerType.VERTEX);

        ArrayList<AttributeRecord> vertexAttributeRecordsForUpdating = new ArrayList<>();

        vertexIdToAttributeRecords.forEach((vertexId, attributeRecords) -> {
            // If a parent's attribute group has no type record, the whole call fails with
            // IllegalArgumentException, even though the children and their type records have
            // already been written by then.
            AttributeRecord vertexTypeAttributeRecord = findVertexTypeAttributeRecord(attributeRecords).orElse(null);

            if (vertexTypeAttributeRecord != null) {
                Integer value = vertexTypeAttributeRecord.getIntegerValue();
                // Example: a parent typed 8 becomes 8|4 = 12, while one already at 12 stays 12 and
                // is left out of the update list.
                value |= GraphStorage.SYSTEM_VERTEX_TYPE_VALUE_CONTAINS_NESTED_GRAPH;

                if (!Objects.equals(value, vertexTypeAttributeRecord.getIntegerValue())) {
                    vertexTypeAttributeRecord.setIntegerValue(value);

                    vertexAttributeRecordsForUpdating.add(vertexTypeAttributeRecord);
                }
            } else {
                throw new IllegalArgumentException("Can't find vertex type attribute record for vertex id " + vertexId + ".");
            }
        });
        // All changed parent records are saved in one edit call; when nothing changed, an empty
        // list is passed.
        editAttributeRecords(graphModelId, vertexAttributeRecordsForUpdating);

        return result;
    }

    // todo add JavaDoc
    default int createVertex(int graphModelId, int parentId) {
        // Single-parent convenience that returns the id of the only vertex created.
        return createVertices(graphModelId, List.of(parentId)).get(0);
    }

    // todo add JavaDoc
    default int createPort(int graphModelId, int vertexId, boolean isFake) {
        return createPort(graphModelId, vertexId, isFake, -1);
    }

    // todo add JavaDoc
    default int createPort(int graphModelId, int vertexId, boolean isFake, int index) {
        // create port vertex
        List<Integer> result = doCreateVertices(graphModelId, List.of(vertexId));

        // The port is created with doCreateVertices rather than createVertices, so it gets the
        // port type instead of the plain type. The owning vertex then gains the "contains ports"
        // flag (2), not the "contains nested graph" flag (4). Example: a fake port is typed
        // 128|64|8 = 200 and a real one 128|8 = 136.
        int vertexType = isFake
                ? SYSTEM_VERTEX_TYPE_VALUE_PORT | SYSTEM_VERTEX_TYPE_VALUE_FAKE_PORT | SYSTEM_VERTEX_TYPE_VALUE_VERTEX
                : SYSTEM_VERTEX_TYPE_VALUE_PORT | SYSTEM_VERTEX_TYPE_VALUE_VERTEX;

        // vertex type
        List<AttributeRecord> vertexTypeAttributeRecords = result.stream()
                .map(it -> new AttributeRecord(
                        graphModelId,
                        it,
                        AttributeOwnerType.VERTEX,
                        SYSTEM_VERTEX_TYPE_NAME,
                        Integer.toString(vertexType),
                        AttributeRecordType.INTEGER,
                        false))
                .toList();
        createAttributes(graphModelId, vertexTypeAttributeRecords);

        // set "contains ports" flag
        HashSet<Integer> parentIdsSet = new HashSet<>();
        parentIdsSet.add(vertexId);
        // If vertexId is NO_PARENT_ID, the set ends up empty, so no owner is looked up or flagged.
        parentIdsSet.remove(VertexRecord.NO_PARENT_ID);

        Map<Integer, List<AttributeRecord>> vertexIdToAttributeRecords = findAttributeRecordsByOwners(graphModelId, parentIdsSet, AttributeOwnerType.VERTEX);

        ArrayList<AttributeRecord> vertexAttributeRecordsForUpdating = new ArrayList<>();

        // This is the same update as in createVertices but OR-ing in 2: an owner typed 12 becomes
        // 14, and adding a second port to the same vertex causes no further write.
        vertexIdToAttributeRecords.forEach((it, attributeRecords) -> {
            AttributeRecord vertexTypeAttributeRecord = findVertexTypeAttributeRecord(attributeRecords).orElse(null);

            if (vertexTypeAttributeRecord != null) {
                Integer value = vertexTypeAttributeRecord.getIntegerValue();
                value |= SYSTEM_VERTEX_TYPE_VALUE_CONTAINS_PORTS;

                if (!Objects.equals(value, vertexTypeAttributeRecord.getIntegerValue())) {
                    vertexTypeAttributeRecord.setIntegerValue(value);

                    vertexAttributeRecordsForUpdating.add(vertexTypeAttributeRecord);
                }
            } else {
                throw new IllegalArgumentException("Can't find vertex type attribute record for vertex id " + it + ".");
            }
        });
        editAttributeRecords(graphModelId, vertexAttributeRecordsForUpdating);

        // Returns the id of the single port vertex created above.
        return result.get(0);
    }

    /**
     * Vertex type attribute value will be updated with value {@link #SYSTEM_VERTEX_TYPE_VALUE_OUTPUT_PORT} or {@link #SYSTEM_VERTEX_TYPE_VALUE_INPUT_PORT}.
     *
     * @param graphModelId graph model id
     * @param parentId     parent vertex id
     * @return result
     */
    default int createEdge(int graphModelId, int parentId, int sourceVertexId, int targetVertexId, int sourcePortId, int targetPortId, boolean isDirected, boolean visible) {
        // A port id greater than zero selects a port; any other value attaches the edge to the
        // vertex itself. The edge record is created first, so a port id with no record throws
        // IllegalStateException after the edge, its type and its directedness attribute are
        // already stored.
        int edgeId = doCreateEdge(graphModelId, parentId, sourceVertexId, targetVertexId, visible);

        // edge type
        createOrUpdateEdgeTypeAttributeRecord(graphModelId, edgeId, SYSTEM_EDGE_TYPE_VALUE_EDGE);

        // is directed
        createEdgeAttribute(graphModelId, edgeId, SYSTEM_EDGE_IS_DIRECTED_NAME, Boolean.toString(isDirected), AttributeRecordType.BOOLEAN, false);

        // port type
        if (sourcePortId > 0) {
            // The port is referenced by global id, not local id, so the reference still resolves
            // after copyGraphFrom recreates the port vertex with the same global id in another
            // model.
            UUID sourcePortGlobalId = findVertexRecord(graphModelId, sourcePortId)
                    .orElseThrow(() -> new IllegalStateException("Source port not found."))
                    .getGlobalId();

            createEdgeAttribute(graphModelId, edgeId, SYSTEM_EDGE_STORAGE_SOURCE_PORT_GLOBAL_ID, sourcePortGlobalId.toString(),
                    AttributeRecordType.UUID, false);

            // Only visible edges mark their ports. The source port gains the output flag (136
            // becomes 152), and the target port below gains the input flag (136 becomes 168).
            if (visible) {
                createOrUpdateVertexTypeAttributeRecord(graphModelId, sourcePortId, SYSTEM_VERTEX_TYPE_VALUE_OUTPUT_PORT);
            }
        }
        if (targetPortId > 0) {
            UUID targetPortIdGlobalId = findVertexRecord(graphModelId, targetPortId)
                    .orElseThrow(() -> new IllegalStateException("Target port not found."))
                    .getGlobalId();

            createEdgeAttribute(graphModelId, edgeId, SYSTEM_EDGE_STORAGE_TARGET_PORT_GLOBAL_ID, targetPortIdGlobalId.toString(),
                    AttributeRecordType.UUID, false);

            if (visible) {
                createOrUpdateVertexTypeAttributeRecord(graphModelId, targetPortId, SYSTEM_VERTEX_TYPE_VALUE_INPUT_PORT);
            }
        }
        return edgeId;
    }

    /**
     * Vertex type attribute value will be updated with value {@link #SYSTEM_VERTEX_TYPE_VALUE_OUTPUT_PORT} or {@link #SYSTEM_VERTEX_TYPE_VALUE_INPUT_PORT}.
     * Edge type attribute value will be calculated.
     *
     * @param graphModelId host graph model id
     * @param sourceId     source vertex id
     * @param targetId     target vertex id
     * @return result
     */
    @SuppressWarnings("DuplicatedCode")
    default int createEdge(int graphModelId, int sourceId, int targetId, int sourcePortId, int targetPortId, boolean isDirected) {
        // For each endpoint, findParents returns its ancestors from the direct parent up to and
        // including the deepest ancestor shared with the other endpoint, with NO_PARENT_ID
        // standing for the top level. Example: r1.1.1 and r1.2 give [r1.1, r1] and [r1].
        Map<Integer, List<Integer>> parentIds = findParents(graphModelId, Arrays.asList(sourceId, targetId));
        // A self-loop collapses to one map key because both ids are equal. Its list holds only the
        // direct parent, so a self-loop always takes the single-edge branch below.
        Validate.isTrue(parentIds.size() == 2 || (parentIds.size() == 1 && sourceId == targetId)); // todo handle exception

        List<Integer> sourceParentIds = parentIds.get(sourceId);
        List<Integer> targetParentIds = parentIds.get(targetId);

        // it is impossible if we have port vertices for cases like v1 -> v1.1
        if (sourceParentIds.size() == 1 && targetParentIds.size() == 1) {
            // Both endpoints sit directly under the shared ancestor, so one visible edge parented
            // there is enough; two top-level vertices both get [NO_PARENT_ID] and land here.
            return createEdge(graphModelId, sourceParentIds.get(0), sourceId, targetId, sourcePortId, targetPortId, isDirected, true);
        }

        // create chain of edges:
        //  - e.g. for root vertices r1 and r2 the simple case without ports
        //      r1 --> r2
        //  - hierarchy case without ports
        //      r1.1.1 --> r1.2 => r1.1.1 --> ... --> r1.1 --> (common parent) r1 --> ... --> r1.2
        //  - hierarchy case without ports also
        //      r1.1 --> r1.1.2.1 => r1.1 --> (common parent found impossible, so the source vertex id becomes common parent) r1.1 --> ... --> r1.1.2.1
        //  - case with ports
        //      r1.1.1 --out--> in--r1.2 => r1.1.1 --out1--> in1--r1.1 --out2--> in2--r1 --out3--> in3--r1.2
        //                                                  intermediate vertices                      ports
        ArrayList<Integer> edgeIds = new ArrayList<>();

        // edgeId ends up holding the last segment created, whose record later supplies both the
        // chain global id and the return value.
        int edgeId = -1;
        // The buf variables hold the current loose end of the chain on each side: the vertex to
        // connect next and the port on it. They move one ancestor outward on each pass of the
        // loops below.
        int bufSourceVertexId = sourceId;
        int bufDestVertexId = targetId;
        int bufSourceEdgePortId = sourcePortId;
        int bufDestEdgePortId = targetPortId;
        // This loop runs once for each source-side ancestor except the shared one at the end of
        // the list. Each pass creates an edge inside that ancestor from the loose end to a port of
        // the ancestor, then makes the ancestor and that port the new loose end. For [r1.1, r1] it
        // runs once, inside r1.1.
        for (int i = 0; i < sourceParentIds.size() - 1; i++) {
            int sourceParentId = sourceParentIds.get(i);
            int portId;
            // When the target is an ancestor of the source, the last pass runs inside the target
            // itself, because sourceParentIds at size-2 equals targetId. The segment then ends on
            // the given targetPortId instead of a new fake port. Seen from inside the target, that
            // port is an exit, so it is flagged output (16).
            if (sourceParentIds.contains(targetId) && i == sourceParentIds.size() - 2 && targetPortId >= 0) {
                // it is required to add additional edge between r1.1 and r1.2 in the example above
                portId = targetPortId;
                createOrUpdateVertexTypeAttributeRecord(graphModelId, targetPortId, SYSTEM_VERTEX_TYPE_VALUE_OUTPUT_PORT);
            } else {
                // In every other case a new fake port (type 200) is made on the ancestor to carry
                // the edge across its boundary.
                portId = createPort(graphModelId, sourceParentId, true);
            }
            // Here the port vertex itself is the edge target, with target port -1. The next outer
            // segment uses this port as its source port, and that is what marks the port as
            // output.
            edgeId = createEdge(graphModelId, sourceParentId, bufSourceVertexId, portId, bufSourceEdgePortId,
                    -1, isDirected, true);
            bufSourceVertexId = sourceParentId;
            bufSourceEdgePortId = portId;

            edgeIds.add(edgeId);
        }
        // This mirrors the source side and is also built innermost first: each pass creates an
        // edge inside the ancestor from one of its ports to the current loose end on the target
        // side. The target port is set only on the edge, so that port is flagged input.
        for (int i = 0; i < targetParentIds.size() - 1; i++) {
            int targetParentId = targetParentIds.get(i);
            int portId;
            // When the source is an ancestor of the target, the last pass runs inside the source
            // itself and starts from sourcePortId. From inside the source that port is an entry,
            // so it is flagged input (32). A negative sourcePortId creates a fake port on the
            // source instead.
            if (targetParentIds.contains(sourceId) && i == targetParentIds.size() - 2 && sourcePortId >= 0) {
                // it is required to add additional edge between r1.1 and r1.1.2.1 in the example above
                portId = sourcePortId;
                createOrUpdateVertexTypeAttributeRecord(graphModelId, sourcePortId, SYSTEM_VERTEX_TYPE_VALUE_INPUT_PORT);
            } else {
                portId = createPort(graphModelId, targetParentId, true);
            }
            edgeId = createEdge(graphModelId, targetParentId, portId, bufDestVertexId, -1,
                    bufDestEdgePortId, isDirected, true);
            bufDestVertexId = targetParentId;
            bufDestEdgePortId = portId;

            edgeIds.add(edgeId);
        }
        // A joining segment at the shared ancestor is needed only when neither endpoint is an
        // ancestor of the other; otherwise the loops already reached the endpoint's own port. It
        // links both loose ends with both ports, so a fake port on each side gets its output or
        // input flag here.
        if (!sourceParentIds.contains(targetId) && !targetParentIds.contains(sourceId)) {
            edgeId = createEdge(graphModelId, sourceParentIds.get(sourceParentIds.size() - 1), bufSourceVertexId, bufDestVertexId,
                    bufSourceEdgePortId, bufDestEdgePortId, isDirected, true);

            edgeIds.add(edgeId);
        }

        // create global chain id which connects all chain edges through an attribute
        EdgeRecord chainEdgeRecord = findEdgeRecord(graphModelId, edgeId)
                .orElse(null);
        // The last created segment names the whole chain: its global id becomes every segment's
        // chain id, and its local id is returned.
        if (chainEdgeRecord == null) {
            throw new IllegalArgumentException(String.format("Edge record %s not found.", edgeId));
        }

        // Each segment already has edge type 2048 from the inner createEdge, so the OR turns it
        // into 2560. Every segment, the last one included, gets the chain id as a new UUID
        // attribute.
        edgeIds.forEach(it -> {
            createOrUpdateEdgeTypeAttributeRecord(graphModelId, it, SYSTEM_EDGE_TYPE_VALUE_CHAIN_SEGMENT);

            createEdgeAttribute(graphModelId, it, SYSTEM_EDGE_STORAGE_CHAIN_GLOBAL_ID,
                    chainEdgeRecord.getGlobalId().toString(), AttributeRecordType.UUID, false);
        });

        return chainEdgeRecord.getId();
    }

    // todo add JavaDoc
    default List<Integer> createAttributes(int graphModelId, @NonNull List<AttributeRecord> attributeRecords) {
        // Every single-attribute helper below, as well as createVertices and createPort, writes
        // attributes through this method.
        return doCreateAttributes(graphModelId, attributeRecords);
    }

    // todo add JavaDoc
    default int createAttribute(int graphModelId, int elementId, AttributeOwnerType elementType, String name,
                                String strValue, AttributeRecordType valueType, boolean visible) {
        return createAttributes(graphModelId, List.of(
                new AttributeRecord(
                        graphModelId,
                        -1,
                        elementId,
                        elementType,
                        name,
                        strValue, valueType,
                        visible)))
                .get(0);
    }

    /**
     * A graph model owns its own attributes, so the model id is passed both as the host model and
     * as the owner id.
     */
    default int createGraphModelAttribute(int graphModelId, String name, String strValue,
                                          AttributeRecordType valueType, boolean visible) {
        return createAttribute(graphModelId, graphModelId, AttributeOwnerType.GRAPH_MODEL, name, strValue, valueType, visible);
    }

    /**
     * If an attribute with this owner and name exists, its value, type and visibility are
     * overwritten and saved, and the existing id is kept; otherwise a new attribute is created.
     * Either way, the returned id is that of the record now holding the value.
     */
    default int createOrUpdateGraphModelAttribute(int graphModelId, String name, String newStrValue,
                                                  AttributeRecordType newValueType, boolean visible) {
        AttributeRecord attributeRecord = findAttributeRecordByOwnerAndName(graphModelId, graphModelId, AttributeOwnerType.GRAPH_MODEL, name).orElse(null);
        if (attributeRecord == null) {
            return createGraphModelAttribute(graphModelId, name, newStrValue, newValueType, visible);
        } else {
            attributeRecord.setValue(newStrValue, newValueType);
            attributeRecord.setVisible(visible);
            editAttributeRecords(graphModelId, List.of(attributeRecord));
            return attributeRecord.getId();
        }
    }

    default int createVertexAttribute(int graphModelId, int vertexId, String name, String strValue,
                                      AttributeRecordType valueType, boolean visible) {
        return createAttribute(graphModelId, vertexId, AttributeOwnerType.VERTEX, name, strValue, valueType, visible);
    }

    /**
     * This uses the same create-or-update rule as for graph model attributes, keyed by vertex id
     * and attribute name.
     */
    default int createOrUpdateVertexAttribute(int graphModelId, int vertexId, String name, String newStrValue,
                                              AttributeRecordType newValueType, boolean visible) {
        AttributeRecord attributeRecord = findAttributeRecordByOwnerAndName(graphModelId, vertexId, AttributeOwnerType.VERTEX, name).orElse(null);
        if (attributeRecord == null) {
            return createVertexAttribute(graphModelId, vertexId, name, newStrValue, newValueType, visible);
        } else {
            attributeRecord.setValue(newStrValue, newValueType);
            attributeRecord.setVisible(visible);
            editAttributeRecords(graphModelId, List.of(attributeRecord));
            return attributeRecord.getId();
        }
    }

    default int createEdgeAttribute(int graphModelId, int edgeId, String name, String strValue,
                                    AttributeRecordType valueType, boolean visible) {
        return createAttribute(graphModelId, edgeId, AttributeOwnerType.EDGE, name, strValue, valueType, visible);
    }

    /**
     * The same create-or-update rule applies, keyed by edge id and attribute name.
     */
    default int createOrUpdateEdgeAttribute(int graphModelId, int edgeId, String name, String newStrValue,
                                            AttributeRecordType newValueType, boolean visible) {
        AttributeRecord attributeRecord = findAttributeRecordByOwnerAndName(graphModelId, edgeId, AttributeOwnerType.EDGE, name).orElse(null);
        if (attributeRecord == null) {
            return createEdgeAttribute(graphModelId, edgeId, name, newStrValue, newValueType, visible);
        } else {
            attributeRecord.setValue(newStrValue, newValueType);
            attributeRecord.setVisible(visible);
            editAttributeRecords(graphModelId, List.of(attributeRecord));
            return attributeRecord.getId();
        }
    }

    /*
        START_FIND
     */

    int findTotalNumberOfVertices(int graphModelId);

    /**
     * copyGraphFrom passes false here when it writes the model summary.
     */
    int findTotalNumberOfEdges(int graphModelId, boolean includeInvisible);

    List<GraphModelRecord> findGraphModelRecords();

    Optional<GraphModelRecord> findGraphModelRecord(int graphModelId);

    List<VertexRecord> findRootRecords(int graphModelId);

    Optional<VertexRecord> findVertexRecord(int graphModelId, int vertexId);

    Optional<VertexRecord> findVertexRecord(int graphModelId, UUID globalId);

    List<VertexRecord> findVertexRecordsByParentId(int graphModelId, int parentId);

    /**
     * Children are filtered with a bitwise AND against the mask, so sharing any one flag is
     * enough. Example: mask 128 (port) matches children typed 136 or 200 but not one typed 12. A
     * child with no type record is dropped. One attribute lookup is made per child.
     */
    default List<VertexRecord> findVertexRecordsByParentIdAndVertexType(int graphModelId, int parentId, int vertexType) {
        return findVertexRecordsByParentId(graphModelId, parentId).stream()
                .filter(it -> {
                    AttributeRecord vertexTypeAttributeRecord = findAttributeRecordByOwnerAndName(it.getGraphModelId(), it.getId(),
                            AttributeOwnerType.VERTEX, GraphStorage.SYSTEM_VERTEX_TYPE_NAME).orElse(null);

                    if (vertexTypeAttributeRecord == null) {
                        return false;
                    }

                    return (vertexTypeAttributeRecord.getIntegerValue() & vertexType) > 0;
                })
                .toList();
    }

    /**
     * findEdges reads this full list on every call and filters it in memory.
     */
    List<EdgeRecord> findAllEdgeRecordsByGraphModelId(int graphModelId);

    Optional<EdgeRecord> findEdgeRecord(int graphModelId, int edgeId);

    Optional<EdgeRecord> findEdgeRecord(int graphModelId, UUID globalId);

    /**
     * dfs passes true here, so invisible edges are visited and copied as well.
     */
    List<EdgeRecord> findEdgeRecordsByParentId(int graphModelId, int parentId, boolean includeInvisible);

    List<EdgeRecord> findEdgeRecordsByVertexId(int graphModelId, int vertexId);

    Optional<AttributeRecord> findAttributeRecord(int graphModelId, int attributeRecordId);

    /**
     * @param graphModelId hosting graph model id
     * @param ownerId      id of owner
     * @param ownerType    type of owner
     * @param name         attribute name
     */
    Optional<AttributeRecord> findAttributeRecordByOwnerAndName(int graphModelId, int ownerId, AttributeOwnerType ownerType, String name);

    /**
     * Returns attribute records of the given owners of type {@code ownerType}, grouped by owner id.
     */
    Map<Integer, List<AttributeRecord>> findAttributeRecordsByOwners(int graphModelId, Set<Integer> ownerIds, AttributeOwnerType ownerType);

    /**
     * @param graphModelId   graph model id
     * @param ownerId        owner id
     * @param ownerType      owner type
     * @return returns attribute records by owner id and owner type
     */
    default List<AttributeRecord> findAttributeRecordsByOwner(int graphModelId, int ownerId, AttributeOwnerType ownerType) {
        // An owner with no entry in the grouped map yields an empty list rather than null.
        return findAttributeRecordsByOwners(graphModelId, Set.of(ownerId), ownerType)
                .getOrDefault(ownerId, List.of());
    }

    List<AttributeRecord> findAttributeRecordsByNameAndValue(int graphModelId, String name, String value);

    /**
     * Returns the graph of direct children of {@code parentId}, without nested graphs.
     *
     * @param graphModelId graph model id
     * @param parentId     parent vertex id
     * @return returns graph
     */
    default Graph findGraph(int graphModelId, int parentId) {
        return findGraph(graphModelId, parentId, false);
    }

    // todo add JavaDoc
    default Graph findGraph(int graphModelId, int parentId, boolean withChildren) {
        // The vertices are the direct children of parentId, each loaded with all of its
        // attributes.
        List<Vertex> vertices = findVertexRecordsByParentId(graphModelId, parentId).stream()
                .map(it -> new Vertex(
                        findAttributesByOwner(graphModelId, it.getId(), AttributeOwnerType.VERTEX),
                        it))
                .toList();

        // The key holds edges with both ends among these children; the value holds edges with
        // exactly one end among them.
        var entryEdges = findEdges(graphModelId, vertices);

        // The graph's own attributes are those of the parent vertex. For NO_PARENT_ID this is
        // whatever the storage returns for that owner id.
        List<AttributeRecord> attributeRecords = findAttributeRecordsByOwner(graphModelId, parentId, AttributeOwnerType.VERTEX);
        List<Attribute> attributes = VGUtils.convertToAttributes(attributeRecords);

        Graph result = new Graph(vertices, entryEdges.getKey(), entryEdges.getValue(), attributes);

        // Nested children are loaded only on request, because enrichGraph issues further queries
        // for every vertex.
        if (withChildren) {
            enrichGraph(result);
        }
        return result;
    }

    default void enrichGraph(Graph graph) {
        // The traversal is breadth-first: the queue starts with a copy of the graph's current
        // vertices, and each processed vertex appends its children. The walk ends once every
        // enqueued vertex has been checked for children.
        ArrayDeque<Vertex> vertices = new ArrayDeque<>(graph.getAllVertices());

        while (!vertices.isEmpty()) {
            Vertex vertex = vertices.poll();

            if (vertex.getLinkToVertexRecord() == null) { // fake vertices
                continue;
            }

            int graphModelId = vertex.getLinkToVertexRecord().getGraphModelId();

            // find all children of poll vertex
            List<Vertex> childVertices = findVerticesByParentId(graphModelId, vertex.getLinkToVertexRecord().getId());

            // join it in one composite vertex
            for (Vertex childVertex : childVertices) {
                // Each child is nested under its parent in the graph before the child's own
                // children are fetched on a later pass.
                graph.insertVertex(childVertex, vertex);
            }
            vertices.addAll(childVertices);

            // Only edges with both ends among the new children are added; edges leaving this level
            // are discarded here.
            graph.addEdges(findEdges(graphModelId, childVertices).getKey());
        }
    }

    /**
     * Includes all attributes.
     *
     * @return returns vertex by id if exists, otherwise empty optional
     */
    default Optional<Vertex> findVertex(int graphModelId, int vertexId) {
        // Attributes are loaded only when the vertex record exists; otherwise the empty optional
        // is returned without further queries.
        return findVertexRecord(graphModelId, vertexId).map(it -> new Vertex(findAttributesByOwner(graphModelId, vertexId, AttributeOwnerType.VERTEX), it));
    }

    /**
     * @param graphModelId graph model id
     * @param edgeId       edge id
     * @return edge by id if exists, otherwise empty optional
     */
    default Optional<Edge> findEdge(int graphModelId, int edgeId) {
        // A missing endpoint vertex becomes null in the Edge instead of failing the lookup.
        return findEdgeRecord(graphModelId, edgeId).map(it -> new Edge(
                findVertex(graphModelId, it.getSourceId()).orElse(null),
                findVertex(graphModelId, it.getTargetId()).orElse(null),
                findAttributesByOwner(graphModelId, edgeId, AttributeOwnerType.EDGE), it));
    }

    // todo add JavaDoc
    default List<Attribute> findAttributesByOwner(int graphModelId, int ownerId, AttributeOwnerType ownerType) {
        return findAttributeRecordsByOwner(graphModelId, ownerId, ownerType).stream()
                .map(VGUtils::convertToAttribute)
                .collect(Collectors.toList());
    }

    /*
        FINISH_FIND
     */

    // todo add JavaDoc
    void editGraphModelRecord(GraphModelRecord graphModelRecord);

    // todo add JavaDoc
    void editAttributeRecords(int graphModelId, @NonNull List<AttributeRecord> attributeRecords);

    /*
        START_DO_DELETE
     */

    void doDeleteVertexRecordById(int graphModelId, int vertexId);

    void doDeleteEdgeRecordById(int graphModelId, int edgeId);

    /*
        FINISH_DO_DELETE
     */

    /**
     * Removes vertex by vertex id.
     *
     * @param graphModelId graph model id
     * @param vertexId     vertex id
     */
    default void deleteVertexRecordById(int graphModelId, int vertexId) {
        doDeleteVertexRecordById(graphModelId, vertexId);
    }

    default void deleteEdgeRecordById(int graphModelId, int edgeId) {
        doDeleteEdgeRecordById(graphModelId, edgeId);
    }

    /**
     * This is the same vertex assembly as at the start of findGraph, and enrichGraph calls it once
     * for each parent.
     */
    private List<Vertex> findVerticesByParentId(int graphModelId, int parentId) {
        return findVertexRecordsByParentId(graphModelId, parentId).stream()
                .map(it -> new Vertex(
                        findAttributesByOwner(graphModelId, it.getId(), AttributeOwnerType.VERTEX),
                        it
                ))
                .toList();
    }

    @SuppressWarnings("DuplicatedCode")
    private Map.Entry<List<Edge>, Set<Edge>> findEdges(int graphModelId, List<Vertex> vertices) {
        // Validate.isTrue throws IllegalArgumentException. The model id must be positive, and
        // every vertex must be backed by a record of that model, because the matching below
        // compares record ids.
        Validate.isTrue(graphModelId > 0);
        boolean precondition = vertices.stream().allMatch(vertex -> {
            VertexRecord vertexRecord = vertex.getLinkToVertexRecord();
            return vertexRecord != null && vertexRecord.getGraphModelId() == graphModelId;
        });
        Validate.isTrue(precondition);

        ArrayList<Edge> edges = new ArrayList<>();
        LinkedHashSet<Edge> outsideEdges = new LinkedHashSet<>();

        // Every edge of the model is checked against every given vertex, so the cost grows with
        // edges times vertices.
        List<EdgeRecord> edgeRecords = findAllEdgeRecordsByGraphModelId(graphModelId);
        for (EdgeRecord edgeRecord : edgeRecords) {
            Vertex src = null;
            Vertex trg = null;
            // There is no early break, so the same vertex can match both ends; that is how a
            // self-loop gets both src and trg set.
            for (Vertex vertex : vertices) {
                if (vertex.getLinkToVertexRecord().getId() == edgeRecord.getSourceId()) {
                    src = vertex;
                }
                if (vertex.getLinkToVertexRecord().getId() == edgeRecord.getTargetId()) {
                    trg = vertex;
                }
            }

            // Edges touching none of the vertices are skipped before their attributes are loaded.
            if (src == null && trg == null) {
                continue;
            }

            List<Attribute> attributes = findAttributesByOwner(graphModelId, edgeRecord.getId(), AttributeOwnerType.EDGE);

            Edge edge = new Edge(src, trg, attributes, edgeRecord);

            // An edge with one end outside the list keeps null for that end and goes into the
            // boundary set. LinkedHashSet keeps the order of the model's edge list.
            if (src == null || trg == null) {
                outsideEdges.add(edge);
            } else {
                edges.add(edge);
            }
        }

        return new AbstractMap.SimpleEntry<>(edges, outsideEdges);
    }

    /**
     * Unlike the loops in createVertices and createPort, this always saves the record, even when
     * the OR changed nothing. A vertex without a type record gets a new one holding only the given
     * flag, such as 16 or 32 alone.
     */
    private void createOrUpdateVertexTypeAttributeRecord(int graphModelId, int ownerId, int vertexTypeValueForPatching) {
        AttributeRecord attributeRecord = findAttributeRecordByOwnerAndName(graphModelId, ownerId, AttributeOwnerType.VERTEX,
                SYSTEM_VERTEX_TYPE_NAME).orElse(null);

        if (attributeRecord == null) {
            createVertexAttribute(graphModelId, ownerId, SYSTEM_VERTEX_TYPE_NAME,
                    Integer.toString(vertexTypeValueForPatching), AttributeRecordType.INTEGER, false);
        } else {
            Integer value = attributeRecord.getIntegerValue();

            value |= vertexTypeValueForPatching;

            attributeRecord.setIntegerValue(value);

            editAttributeRecords(graphModelId, List.of(attributeRecord));
        }
    }

    /**
     * This applies the same create-or-OR rule to the edge type: a fresh edge gets 2048, and a
     * later 512 turns it into 2560.
     */
    private void createOrUpdateEdgeTypeAttributeRecord(int graphModelId, int ownerId, int edgeTypeValueForPatching) {
        AttributeRecord attributeRecord = findAttributeRecordByOwnerAndName(graphModelId, ownerId, AttributeOwnerType.EDGE,
                SYSTEM_EDGE_TYPE_NAME).orElse(null);

        if (attributeRecord == null) {
            createEdgeAttribute(graphModelId, ownerId, SYSTEM_EDGE_TYPE_NAME,
                    Integer.toString(edgeTypeValueForPatching), AttributeRecordType.INTEGER, false);
        } else {
            Integer value = attributeRecord.getIntegerValue();

            value |= edgeTypeValueForPatching;

            attributeRecord.setIntegerValue(value);

            editAttributeRecords(graphModelId, List.of(attributeRecord));
        }
    }

    /**
     * This is create-or-update, so repeated calls update the original-id attribute found by name
     * instead of adding another.
     */
    default void setVertexOriginalIdAttribute(int graphModelId, int vertexId, String originalId) {
        createOrUpdateVertexAttribute(graphModelId, vertexId, SYSTEM_VERTEX_ORIGINAL_ID_NAME, originalId, AttributeRecordType.STRING, false);
    }

    /**
     * Unlike the vertex variant, this always creates a new attribute and never looks for an
     * existing one.
     */
    default void setEdgeOriginalIdAttribute(int graphModelId, int dbEdgeId, String originalId) {
        createEdgeAttribute(graphModelId, dbEdgeId, SYSTEM_EDGE_ORIGINAL_ID_NAME, originalId, AttributeRecordType.STRING, false);
    }

    /**
     * Walks the whole model, starting from its top-level vertices.
     */
    default void dfs(int graphModelId,
                     Consumer<VertexRecord> vertexRecordStartConsumer,
                     Consumer<VertexRecord> vertexRecordEndConsumer,
                     Consumer<EdgeRecord> edgeRecordConsumer) {
        dfs(graphModelId, VertexRecord.NO_PARENT_ID, vertexRecordStartConsumer, vertexRecordEndConsumer, edgeRecordConsumer);
    }

    /**
     * Subtree walk without graph-model callbacks and without attribute caches.
     */
    default void dfs(int graphModelId,
                     int parentId,
                     Consumer<VertexRecord> vertexRecordStartConsumer,
                     Consumer<VertexRecord> vertexRecordEndConsumer,
                     Consumer<EdgeRecord> edgeRecordConsumer) {
        dfs(graphModelId, parentId,
                it -> {},
                it -> {},
                vertexRecordStartConsumer,
                vertexRecordEndConsumer,
                edgeRecordConsumer,
                null,
                null,
                null);
    }

    /**
     * Adds graph-model start and end callbacks, still without attribute caches.
     */
    default void dfs(int graphModelId,
                     int parentId,
                     Consumer<GraphModelRecord> graphModelRecordStartConsumer,
                     Consumer<GraphModelRecord> graphModelRecordEndConsumer,
                     Consumer<VertexRecord> vertexRecordStartConsumer,
                     Consumer<VertexRecord> vertexRecordEndConsumer,
                     Consumer<EdgeRecord> edgeRecordConsumer) {
        dfs(graphModelId, parentId,
                graphModelRecordStartConsumer,
                graphModelRecordEndConsumer,
                vertexRecordStartConsumer,
                vertexRecordEndConsumer,
                edgeRecordConsumer,
                null,
                null,
                null);
    }

    /**
     * The graph-model start callback runs first and the graph-model end callback last. Each
     * vertex's start callback runs before those of its descendants, and its end callback after
     * theirs. A composite vertex's own edges are reported after its last descendant ends and just
     * before its own end. The three maps are optional and owned by the caller; they are filled
     * with putAll.
     */
    default void dfs(int graphModelId,
                     int parentId,
                     Consumer<GraphModelRecord> graphModelRecordStartConsumer,
                     Consumer<GraphModelRecord> graphModelRecordEndConsumer,
                     Consumer<VertexRecord> vertexRecordStartConsumer,
                     Consumer<VertexRecord> vertexRecordEndConsumer,
                     Consumer<EdgeRecord> edgeRecordConsumer,
                     Map<Integer, List<AttributeRecord>> cachedGraphModelAttributeRecords,
                     Map<Integer, List<AttributeRecord>> cachedVertexAttributeRecords,
                     Map<Integer, List<AttributeRecord>> cachedEdgeAttributeRecords) {
        // An unknown graph model id throws IllegalArgumentException before any callback runs.
        GraphModelRecord graphModelRecord = findGraphModelRecord(graphModelId)
                .orElseThrow(IllegalArgumentException::new);

        graphModelRecordStartConsumer.accept(graphModelRecord);

        // stack element value is true when the vertex was already started and waits for its end processing
        Stack<Map.Entry<VertexRecord, Boolean>> stack = new Stack<>();
        // With NO_PARENT_ID, every top-level vertex is a starting point. Otherwise only the given
        // vertex is, and that vertex is itself reported to the start and end callbacks.
        if (parentId == VertexRecord.NO_PARENT_ID) {
            // pushed in reverse, as the children are, so that the roots are visited in their order
            List<VertexRecord> rootVertexRecords = new ArrayList<>(findVertexRecordsByParentId(graphModelId, VertexRecord.NO_PARENT_ID));
            Collections.reverse(rootVertexRecords);
            stack.addAll(rootVertexRecords.stream()
                    .map(it -> new AbstractMap.SimpleEntry<>(it, false))
                    .toList());
        } else {
            // A parentId with no record throws IllegalArgumentException after the graph-model
            // start callback has already run.
            VertexRecord parentVertexRecord = findVertexRecord(graphModelId, parentId)
                    .orElseThrow(IllegalArgumentException::new);

            stack.add(new AbstractMap.SimpleEntry<>(parentVertexRecord, false));
        }

        while (!stack.isEmpty()) {
            // peek, not pop: a vertex stays on the stack beneath its children until it comes up a
            // second time.
            Map.Entry<VertexRecord, Boolean> vertexRecordWithState = stack.peek();
            VertexRecord vertexRecord = vertexRecordWithState.getKey();
            Boolean state = vertexRecordWithState.getValue();

            // Second visit: every child pushed on the first visit has been fully processed and
            // popped by now.
            if (state) {
                if (vertexRecord.isComposite()) {
                    List<EdgeRecord> edgeRecords = findEdgeRecordsByParentId(graphModelId, vertexRecord.getId(), true);

                    // Edge attributes are fetched in one batch per composite vertex, before its
                    // edges reach the consumer.
                    if (cachedEdgeAttributeRecords != null && !edgeRecords.isEmpty()) {
                        cachedEdgeAttributeRecords.putAll(findAttributeRecordsByOwners(graphModelId,
                                edgeRecords.stream().map(EdgeRecord::getId).collect(Collectors.toSet()),
                                AttributeOwnerType.EDGE));
                    }

                    edgeRecords.forEach(edgeRecordConsumer);
                }
                // Popped before the end callback, so the callback runs after this vertex is off
                // the stack.
                stack.pop();
                vertexRecordEndConsumer.accept(vertexRecord);
            } else {
                // The entry is marked before the children are pushed, so the next time it is on
                // top it is treated as finished. Example: A with children B and C yields start A,
                // start B, end B, start C, end C, A's edges, end A.
                vertexRecordWithState.setValue(true);
                vertexRecordStartConsumer.accept(vertexRecord);

                if (vertexRecord.isComposite()) {
                    List<VertexRecord> vertexRecords = findVertexRecordsByParentId(graphModelId, vertexRecord.getId());

                    // Child attributes are cached when the parent starts, so they are available
                    // before each child's start callback. The starting vertices themselves are
                    // never cached by this method.
                    if (cachedVertexAttributeRecords != null && !vertexRecords.isEmpty()) {
                        cachedVertexAttributeRecords.putAll(findAttributeRecordsByOwners(graphModelId,
                                vertexRecords.stream().map(VertexRecord::getId).collect(Collectors.toSet()),
                                AttributeOwnerType.VERTEX));
                    }

                    // Children are pushed last to first, so the first child is on top and is
                    // visited first.
                    for (int vertexRecordIndex = vertexRecords.size() - 1; vertexRecordIndex >= 0; vertexRecordIndex--) {
                        stack.add(new AbstractMap.SimpleEntry<>(vertexRecords.get(vertexRecordIndex), false));
                    }
                }
            }
        }
        // Top-level edges have no composite vertex to report them, so a whole-model walk reports
        // them after every vertex has ended. A subtree walk skips them, and their attributes are
        // not cached.
        if (parentId == VertexRecord.NO_PARENT_ID) {
            findEdgeRecordsByParentId(graphModelId, VertexRecord.NO_PARENT_ID, true).forEach(edgeRecordConsumer);
        }

        graphModelRecordEndConsumer.accept(graphModelRecord);
    }

    /**
     * Reads the source through sourceGraphStorage.dfs and writes into this storage's
     * targetGraphModelId. Without sourceVertexGlobalIds, sourceParentId itself is copied only when
     * includeParent is set, and vertices below its direct children only when
     * includeAllNestedGraphs is set. With the set, exactly the listed vertices are copied at any
     * depth, and both flags are ignored.
     */
    default void copyGraphFrom(
            int sourceGraphModelId,
            int sourceParentId,
            Set<UUID> sourceVertexGlobalIds,
            GraphStorage sourceGraphStorage,
            int targetGraphModelId,
            boolean includeParent,
            boolean includeAllNestedGraphs) {

        // Maps each copied source vertex id to its new id here. dfs starts a parent before its
        // children, so a child's parent entry is already present when the child is handled.
        HashMap<Integer, Integer> sourceVertexIdToTargetVertexId = new HashMap<>();

        sourceGraphStorage.dfs(sourceGraphModelId,
                sourceParentId,
                it -> sourceGraphStorage.findAttributeRecordsByOwner(sourceGraphModelId, it.getId(), AttributeOwnerType.GRAPH_MODEL)
                        .forEach(attributeRecord -> createGraphModelAttribute(
                                targetGraphModelId,
                                attributeRecord.getName(),
                                attributeRecord.getStringValue(),
                                attributeRecord.getType(),
                                attributeRecord.isVisible())),
                it -> {
                },
                it -> {
                    // A filtered-out vertex is never mapped, so its children attach at the target
                    // top level and edges touching it are dropped.
                    if (sourceVertexGlobalIds == null) {
                        if (!includeParent && it.getId() == sourceParentId) {
                            return;
                        }

                        // Only sourceParentId and its direct children pass this check. Example:
                        // with parent 5, vertex 7 under 5 is copied, but vertex 9 under 7 is not.
                        if (!includeAllNestedGraphs && it.getId() != sourceParentId && it.getParentId() != sourceParentId) {
                            return;
                        }
                    } else {
                        if (!sourceVertexGlobalIds.contains(it.getGlobalId())) {
                            return;
                        }
                    }

                    UUID sourceGlobalId = it.getGlobalId();

                    // A parent that was not copied is missing from the map, so the copy lands at
                    // the target top level.
                    Integer targetParentId = sourceVertexIdToTargetVertexId.getOrDefault(it.getParentId(), VertexRecord.NO_PARENT_ID);
                    // doCreateVertices keeps the source global id, and the type and other system
                    // attributes arrive through the attribute copy below rather than being
                    // generated.
                    Integer targetVertexId = doCreateVertices(targetGraphModelId, List.of(targetParentId),
                            List.of(sourceGlobalId))
                            .get(0);

                    // Recorded before dfs starts this vertex's children, so their parent lookups
                    // and this vertex's edges can find it.
                    sourceVertexIdToTargetVertexId.put(it.getId(), targetVertexId);

                    List<AttributeRecord> sourceVertexAttributeRecords = sourceGraphStorage.findAttributeRecordsByOwner(
                            sourceGraphModelId, it.getId(), AttributeOwnerType.VERTEX);

                    // Attributes are copied one record at a time with the same name, string value,
                    // type and visibility. Port and chain references are stored as global ids, and
                    // the copies keep the source global ids, so those references still point at
                    // the copied elements.
                    for (AttributeRecord sourceVertexAttributeRecord : sourceVertexAttributeRecords) {
                        createVertexAttribute(
                                targetGraphModelId,
                                targetVertexId,
                                sourceVertexAttributeRecord.getName(),
                                sourceVertexAttributeRecord.getStringValue(),
                                sourceVertexAttributeRecord.getType(),
                                sourceVertexAttributeRecord.isVisible());
                    }
                },
                it -> {
                },
                it -> {
                    // An edge whose parent vertex was not copied goes to the target top level.
                    Integer targetParentId = sourceVertexIdToTargetVertexId.getOrDefault(it.getParentId(), VertexRecord.NO_PARENT_ID);
                    Integer targetSourceVertexId = sourceVertexIdToTargetVertexId.get(it.getSourceId());
                    Integer targetTargetVertexId = sourceVertexIdToTargetVertexId.get(it.getTargetId());

                    // An edge is copied only when both of its endpoints were copied.
                    if (targetSourceVertexId == null || targetTargetVertexId == null) {
                        return;
                    }

                    UUID sourceGlobalId = it.getGlobalId();

                    // The copied edge keeps the source edge's global id and visibility flag.
                    int targetEdgeId = doCreateEdge(targetGraphModelId, targetParentId, sourceGlobalId,
                            targetSourceVertexId, targetTargetVertexId, it.isVisible());

                    List<AttributeRecord> sourceEdgeAttributeRecords = sourceGraphStorage.findAttributeRecordsByOwner(
                            sourceGraphModelId, it.getId(), AttributeOwnerType.EDGE);

                    for (AttributeRecord sourceEdgeAttributeRecord : sourceEdgeAttributeRecords) {
                        createEdgeAttribute(
                                targetGraphModelId,
                                targetEdgeId,
                                sourceEdgeAttributeRecord.getName(),
                                sourceEdgeAttributeRecord.getStringValue(),
                                sourceEdgeAttributeRecord.getType(),
                                sourceEdgeAttributeRecord.isVisible());
                    }
                },
                null,
                null,
                null);

        // update model summary after model copying
        int totalNumberOfVertices = findTotalNumberOfVertices(targetGraphModelId);
        // The summary counts the whole target model after the copy, including anything it already
        // held, and leaves invisible edges out.
        int totalNumberOfEdges = findTotalNumberOfEdges(targetGraphModelId, false);

        // The summary is written as invisible JSON. An existing summary attribute, for example one
        // copied from the source model above, is updated in place.
        createOrUpdateGraphModelAttribute(
                targetGraphModelId,
                GraphStorage.SYSTEM_GRAPH_MODEL_SUMMARY_NAME,
                JsonUtils.toJson(GraphModelSummary.builder()
                        .totalNumberOfVertices(totalNumberOfVertices)
                        .totalNumberOfEdges(totalNumberOfEdges)
                        .build()),
                AttributeRecordType.JSON,
                false);
    }

    /**
     * These static lookups work on an already loaded list: a null list counts as empty, and the
     * first record with the matching name wins.
     */
    static Optional<AttributeRecord> findVertexNestedGraphOriginalIdAttributeRecord(List<AttributeRecord> attributeRecords) {
        return Optional.ofNullable(attributeRecords).orElse(Collections.emptyList()).stream()
                .filter(it -> SYSTEM_VERTEX_NESTED_GRAPH_ORIGINAL_ID_NAME.equals(it.getName()))
                .findFirst();
    }

    static Optional<AttributeRecord> findVertexOriginalIdAttributeRecord(List<AttributeRecord> attributeRecords) {
        return Optional.ofNullable(attributeRecords).orElse(Collections.emptyList()).stream()
                .filter(it -> SYSTEM_VERTEX_ORIGINAL_ID_NAME.equals(it.getName()))
                .findFirst();
    }

    /**
     * createVertices and createPort use this lookup to pick the type record out of each parent's
     * batch of attributes.
     */
    static Optional<AttributeRecord> findVertexTypeAttributeRecord(List<AttributeRecord> attributeRecords) {
        return Optional.ofNullable(attributeRecords).orElse(Collections.emptyList()).stream()
                .filter(it -> SYSTEM_VERTEX_TYPE_NAME.equals(it.getName()))
                .findFirst();
    }

    static Optional<AttributeRecord> findVertexGraphicsAttributeRecord(List<AttributeRecord> attributeRecords) {
        return Optional.ofNullable(attributeRecords).orElse(Collections.emptyList()).stream()
                .filter(it -> SYSTEM_VERTEX_GRAPHICS_NAME.equals(it.getName()))
                .findFirst();
    }

    static Optional<AttributeRecord> findEdgeOriginalIdAttributeRecord(List<AttributeRecord> attributeRecords) {
        return Optional.ofNullable(attributeRecords).orElse(Collections.emptyList()).stream()
                .filter(it -> SYSTEM_EDGE_ORIGINAL_ID_NAME.equals(it.getName()))
                .findFirst();
    }

    static Optional<AttributeRecord> findEdgeTypeAttributeRecord(List<AttributeRecord> attributeRecords) {
        return Optional.ofNullable(attributeRecords).orElse(Collections.emptyList()).stream()
                .filter(it -> SYSTEM_EDGE_TYPE_NAME.equals(it.getName()))
                .findFirst();
    }

    static Optional<AttributeRecord> findEdgeIsDirectedAttributeRecord(List<AttributeRecord> attributeRecords) {
        return Optional.ofNullable(attributeRecords).orElse(Collections.emptyList()).stream()
                .filter(it -> SYSTEM_EDGE_IS_DIRECTED_NAME.equals(it.getName()))
                .findFirst();
    }

    static Optional<AttributeRecord> findEdgeStorageSourcePortGlobalIdAttributeRecord(List<AttributeRecord> attributeRecords) {
        return Optional.ofNullable(attributeRecords).orElse(Collections.emptyList()).stream()
                .filter(it -> SYSTEM_EDGE_STORAGE_SOURCE_PORT_GLOBAL_ID.equals(it.getName()))
                .findFirst();
    }

    static Optional<AttributeRecord> findEdgeStorageTargetPortGlobalIdAttributeRecord(List<AttributeRecord> attributeRecords) {
        return Optional.ofNullable(attributeRecords).orElse(Collections.emptyList()).stream()
                .filter(it -> SYSTEM_EDGE_STORAGE_TARGET_PORT_GLOBAL_ID.equals(it.getName()))
                .findFirst();
    }

    static Optional<AttributeRecord> findEdgeGraphicsAttributeRecord(List<AttributeRecord> attributeRecords) {
        return Optional.ofNullable(attributeRecords).orElse(Collections.emptyList()).stream()
                .filter(it -> SYSTEM_EDGE_GRAPHICS_NAME.equals(it.getName()))
                .findFirst();
    }

    /**
     * Returns a random version 4 UUID.
     */
    static UUID generateGlobalId() {
        return UUID.randomUUID();
    }

    /**
     * A count of zero or less yields an empty list.
     */
    static List<UUID> generateGlobalIds(int count) {
        return IntStream.range(0, count)
                .mapToObj(i -> generateGlobalId())
                .toList();
    }

    /**
     * Each vertex's ancestor chain is built top-down starting at NO_PARENT_ID, the longest shared
     * prefix is found, and each chain is cut at the last shared entry and reversed. The first
     * vertex's chain bounds the comparison, so vertexIds must not be empty.
     */
    private Map<Integer, List<Integer>> findParents(int graphModelId, List<Integer> vertexIds) {
        HashMap<Integer, List<Integer>> hierarchies = new HashMap<>();
        for (int vertexId : vertexIds) {
            ArrayList<Integer> hierarchy = new ArrayList<>();

            int ancestorId = vertexId;
            // The walk records each parent and stops after the first id that is not above
            // NO_PARENT_ID. A vertex without a record counts as top-level, so the chain ends
            // there.
            do {
                ancestorId = findVertexRecord(graphModelId, ancestorId)
                        .map(VertexRecord::getParentId)
                        .orElse(VertexRecord.NO_PARENT_ID);
                hierarchy.add(ancestorId);
            } while (ancestorId > VertexRecord.NO_PARENT_ID);
            // Reversed so that index 0 holds the top-level marker and deeper ancestors follow.
            // Example: r1.1.1 gives [NO_PARENT_ID, r1, r1.1].
            Collections.reverse(hierarchy);

            hierarchies.put(vertexId, hierarchy);
        }

        List<Integer> parentIds = hierarchies.get(vertexIds.get(0));
        int index;
        // index stops at the first position where some chain differs or runs out, or at the first
        // chain's length if none does.
        for (index = 0; index < parentIds.size(); index++) {
            int currentParentId = parentIds.get(index);

            boolean diverged = false;

            for (List<Integer> hierarchy : hierarchies.values()) {
                if (index >= hierarchy.size() || hierarchy.get(index) != currentParentId) {
                    diverged = true;
                    break;
                }
            }

            if (diverged) {
                break;
            }
        }
        // Stepped back to the last shared position, the deepest common ancestor. Example: [N, r1,
        // r1.1] and [N, r1] stop at 2, so index becomes 1, which is r1.
        index--;

        HashMap<Integer, List<Integer>> result = new HashMap<>();
        for (int vertexId : vertexIds) {
            List<Integer> hierarchy = hierarchies.get(vertexId);

            ArrayList<Integer> newHierarchy = new ArrayList<>();
            // Keeps the common ancestor and everything below it on this chain, such as [r1, r1.1].
            // The reversal then gives [r1.1, r1], running from the direct parent upward.
            for (int i = index; i < hierarchy.size(); i++) {
                newHierarchy.add(hierarchy.get(i));
            }
            Collections.reverse(newHierarchy);

            result.put(vertexId, newHierarchy);
        }
        return result;
    }

    /**
     * Walks both root-first ancestor arrays in step and returns the deepest id they share.
     * Example: [N, r1, r1.1] and [N, r1] give r1, and two top-level vertices give NO_PARENT_ID.
     */
    private int findCommonParentId(int graphModelId, int sourceVertexId, int targetVertexId) {
        int[] sourceParentIds = findParents(graphModelId, sourceVertexId);
        int[] targetParentIds = findParents(graphModelId, targetVertexId);

        int min = Math.min(sourceParentIds.length, targetParentIds.length);
        if (min == 0) {
            throw new IllegalArgumentException(String.format("No parents found for vertices. Arguments: graphModelId=%d, sourceVertexId=%d, " +
                            "targetVertexId=%d. Data: sourceParents=%s, targetParents=%s.",
                    graphModelId, sourceVertexId, targetVertexId,
                    Arrays.toString(sourceParentIds), Arrays.toString(targetParentIds)));
        }

        // Index 0 holds each chain's topmost value; if they differ, the call fails with
        // IllegalArgumentException.
        if (sourceParentIds[0] != targetParentIds[0]) {
            throw new IllegalArgumentException(String.format("The vertices have different root parents. Arguments: graphModelId=%d, sourceVertexId=%d, " +
                            "targetVertexId=%d. Root parents: root source parent=%d, root target parent=%d. Data: sourceParents=%s, targetParents=%s.",
                    graphModelId, sourceVertexId, targetVertexId, sourceParentIds[0], targetParentIds[0],
                    Arrays.toString(sourceParentIds), Arrays.toString(targetParentIds)));
        }

        int commonParentId = sourceParentIds[0];

        int index = 1;
        while (index < min && sourceParentIds[index] == targetParentIds[index]) {
            commonParentId = sourceParentIds[index];
            index++;
        }

        return commonParentId;
    }

    /**
     * This is the array form of the ancestor walk: root-first, ending with the direct parent. It
     * always holds at least one entry, because the do-while adds a value before it tests the loop
     * condition.
     */
    private int[] findParents(int graphModelId, int vertexId) {
        ArrayList<Integer> result = new ArrayList<>();

        do {
            vertexId = findVertexRecord(graphModelId, vertexId)
                    .map(VertexRecord::getParentId)
                    .orElse(VertexRecord.NO_PARENT_ID);
            result.add(vertexId);
        } while (vertexId > VertexRecord.NO_PARENT_ID);
        Collections.reverse(result);

        return result.stream().mapToInt(i -> i).toArray();
    }
}
