/*
 * Keeps graph models, with their vertices, edges and attributes, entirely in memory and serves the
 * GraphStorage create, find, edit and delete calls from maps. Each public storage method looks up
 * the GraphModel for the given graph model id and delegates to it. Create methods fail with a
 * NullPointerException for an unknown model id, while find, edit and delete methods return empty
 * results or do nothing. Every model hands out its own ids from per-model counters starting at 1,
 * and the maps keep insertion order, so list results come back in creation order. Records returned
 * by the finders are the stored objects themselves, except for the attribute lists built by owner
 * lookup.
 */
package vg.lib.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.NonNull;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vg.lib.model.record.AttributeOwnerType;
import vg.lib.model.record.AttributeRecord;
import vg.lib.model.record.EdgeRecord;
import vg.lib.model.record.GraphModelRecord;
import vg.lib.model.record.VertexRecord;

/**
 * Holds no resources beyond its maps, so close has nothing to release and the state lives only as
 * long as the instance.
 */
public class MemoryGraphStorage implements GraphStorage {

    private static final Logger log = LoggerFactory.getLogger(MemoryGraphStorage.class);

    /**
     * Next graph model id to hand out; it starts at 1 and only grows, so ids are never reused
     * within one storage instance.
     */
    private int graphModelIdCounter;
    /**
     * Insertion-ordered so findGraphModelRecords lists models in the order they were created.
     */
    private final Map<Integer, GraphModel> graphModels = new LinkedHashMap<>();

    public MemoryGraphStorage() {
        this.graphModelIdCounter = 1;
    }

    @Override
    public void close() {
        // do nothing
    }

    @Override
    public int createGraphModel(String name) {
        // The post-increment gives the first model id 1, the second id 2, and so on.
        var graphModelRecord = new GraphModelRecord(graphModelIdCounter++);
        graphModelRecord.setName(name);

        var graphModel = new GraphModel(graphModelRecord);
        graphModels.put(graphModelRecord.getId(), graphModel);

        return graphModelRecord.getId();
    }

    @Override
    public List<Integer> doCreateVertices(int graphModelId, @NonNull List<Integer> parentIds) {
        // Draws one fresh global id per parent id, so both lists passed on have the same size,
        // which createVertices requires.
        return doCreateVertices(graphModelId, parentIds, GraphStorage.generateGlobalIds(parentIds.size()));
    }

    @Override
    public List<Integer> doCreateVertices(
            int graphModelId,
            @NonNull List<Integer> parentIds,
            @NonNull List<UUID> globalIds
    ) {
        // A missing model makes get return null, and the call then throws a NullPointerException
        // instead of returning an empty list.
        return graphModels.get(graphModelId).createVertices(parentIds, globalIds);
    }

    @Override
    public int doCreateEdge(int graphModelId, int parentId, int sourceVertexId, int targetVertexId, boolean visible) {
        // Generates the edge's global id here and passes it to the overload that takes an explicit
        // one.
        return doCreateEdge(graphModelId, parentId, GraphStorage.generateGlobalId(), sourceVertexId, targetVertexId, visible);
    }

    @Override
    public int doCreateEdge(int graphModelId, int parentId, UUID globalId, int sourceVertexId, int targetVertexId, boolean visible) {
        return graphModels.get(graphModelId).createEdge(parentId, globalId, sourceVertexId, targetVertexId, visible);
    }

    @Override
    public List<Integer> doCreateAttributes(int graphModelId, @NonNull List<AttributeRecord> attributeRecords) {
        return graphModels.get(graphModelId).createAttributes(attributeRecords);
    }

    @Override
    public int findTotalNumberOfVertices(int graphModelId) {
        return graphModels.get(graphModelId).findTotalNumberOfVertices();
    }

    @Override
    public int findTotalNumberOfEdges(int graphModelId, boolean includeInvisible) {
        return graphModels.get(graphModelId).findTotalNumberOfEdges(includeInvisible);
    }

    @Override
    public List<GraphModelRecord> findGraphModelRecords() {
        // Maps each model to its stored record object, not a copy, in creation order.
        return graphModels.values().stream().map(GraphModel::getGraphModelRecord).toList();
    }

    @Override
    public Optional<GraphModelRecord> findGraphModelRecord(int graphModelId) {
        return Optional.ofNullable(graphModels.get(graphModelId)).map(GraphModel::getGraphModelRecord);
    }

    @Override
    public List<VertexRecord> findRootRecords(int graphModelId) {
        // An unknown graph model id gives an empty list rather than an exception, as do the other
        // list finders below.
        return Optional.ofNullable(graphModels.get(graphModelId)).map(GraphModel::findRootRecords).orElse(Collections.emptyList());
    }

    @Override
    public Optional<VertexRecord> findVertexRecord(int graphModelId, int vertexId) {
        return Optional.ofNullable(graphModels.get(graphModelId)).flatMap(it -> it.findVertexRecord(vertexId));
    }

    @Override
    public Optional<VertexRecord> findVertexRecord(int graphModelId, UUID globalId) {
        return Optional.ofNullable(graphModels.get(graphModelId)).flatMap(it -> it.findVertexRecord(globalId));
    }

    @Override
    public List<VertexRecord> findVertexRecordsByParentId(int graphModelId, int parentId) {
        return Optional.ofNullable(graphModels.get(graphModelId)).map(it -> it.findVertexRecordsByParentId(parentId)).orElse(Collections.emptyList());
    }

    @Override
    public List<EdgeRecord> findAllEdgeRecordsByGraphModelId(int graphModelId) {
        return Optional.ofNullable(graphModels.get(graphModelId)).map(GraphModel::findAllEdgeRecords).orElse(Collections.emptyList());
    }

    @Override
    public Optional<EdgeRecord> findEdgeRecord(int graphModelId, int edgeId) {
        return Optional.ofNullable(graphModels.get(graphModelId)).flatMap(it -> it.findEdgeRecord(edgeId));
    }

    @Override
    public Optional<EdgeRecord> findEdgeRecord(int graphModelId, UUID edgeGlobalId) {
        return Optional.ofNullable(graphModels.get(graphModelId)).flatMap(it -> it.findEdgeRecord(edgeGlobalId));
    }

    @Override
    public List<EdgeRecord> findEdgeRecordsByParentId(int graphModelId, int parentId, boolean includeInvisible) {
        return Optional.ofNullable(graphModels.get(graphModelId)).map(it -> it.findEdgeRecordsByParentId(parentId, includeInvisible)).orElse(Collections.emptyList());
    }

    @Override
    public List<EdgeRecord> findEdgeRecordsByVertexId(int graphModelId, int vertexId) {
        return Optional.ofNullable(graphModels.get(graphModelId)).map(it -> it.findEdgeRecordsByVertexId(vertexId)).orElse(Collections.emptyList());
    }

    @Override
    public Optional<AttributeRecord> findAttributeRecord(int graphModelId, int attributeId) {
        return Optional.ofNullable(graphModels.get(graphModelId)).flatMap(it -> it.findAttributeRecord(attributeId));
    }

    @Override
    public Optional<AttributeRecord> findAttributeRecordByOwnerAndName(int graphModelId, int ownerId, AttributeOwnerType ownerType, String name) {
        return Optional.ofNullable(graphModels.get(graphModelId)).flatMap(it -> it.findAttributeRecordByOwnerAndName(ownerId, ownerType, name));
    }

    @Override
    public Map<Integer, List<AttributeRecord>> findAttributeRecordsByOwners(int graphModelId, Set<Integer> ownerIds, AttributeOwnerType ownerType) {
        // For an unknown model the result is an empty map with no keys, whereas a known model
        // gives an entry for every requested owner id.
        return Optional.ofNullable(graphModels.get(graphModelId)).map(it -> it.findAttributeRecordsByOwners(ownerIds, ownerType)).orElse(Collections.emptyMap());
    }

    @Override
    public List<AttributeRecord> findAttributeRecordsByNameAndValue(int graphModelId, String name, String value) {
        return Optional.ofNullable(graphModels.get(graphModelId)).map(it -> it.findAttributeRecordsByNameAndValue(name, value)).orElse(Collections.emptyList());
    }

    @Override
    public void editGraphModelRecord(GraphModelRecord graphModelRecord) {
        // The model is chosen by the id inside the passed record; an unknown id is ignored
        // silently.
        Optional.ofNullable(graphModels.get(graphModelRecord.getId())).ifPresent(it -> it.editGraphModelRecord(graphModelRecord));
    }

    @Override
    public void editAttributeRecords(int graphModelId, @NonNull List<AttributeRecord> attributeRecords) {
        Optional.ofNullable(graphModels.get(graphModelId)).ifPresent(it -> it.editAttributeRecords(attributeRecords));
    }

    @Override
    public void doDeleteVertexRecordById(int graphModelId, int vertexId) {
        Optional.ofNullable(graphModels.get(graphModelId)).ifPresent(it -> it.deleteVertexRecordById(vertexId));
    }

    @Override
    public void doDeleteEdgeRecordById(int graphModelId, int edgeId) {
        Optional.ofNullable(graphModels.get(graphModelId)).ifPresent(it -> it.deleteEdgeRecordById(edgeId));
    }


    /**
     * One graph model's contents: vertex and edge records by id, attribute records by id, plus a
     * second attribute index by owner type id, then owner id, then attribute id. Both attribute
     * maps point to the same record objects, so in-place edits show through either path.
     */
    private static class GraphModel {

        /**
         * Each counter starts at 1 and is separate per model, so vertex 1 can exist in several
         * models at once.
         */
        private int vertexIdCounter;
        private int edgeIdCounter;
        private int attributeIdCounter;

        private final Map<Integer, VertexRecord> vertices;
        private final Map<Integer, EdgeRecord> edges;
        private final Map<Integer, AttributeRecord> attributes;
        /**
         * The outer key is the owner type's id and the middle key the owner id; inner maps keep
         * attribute creation order.
         */
        private final Map<Integer, Map<Integer, Map<Integer, AttributeRecord>>> attributesByOwnerAndId;

        private final GraphModelRecord graphModelRecord;

        public GraphModel(GraphModelRecord graphModelRecord) {
            this.graphModelRecord = graphModelRecord;
            this.vertices = new LinkedHashMap<>();
            this.edges = new LinkedHashMap<>();
            this.attributes = new LinkedHashMap<>();
            this.attributesByOwnerAndId = new LinkedHashMap<>();

            this.vertexIdCounter = 1;
            this.edgeIdCounter = 1;
            this.attributeIdCounter = 1;
        }

        /**
         * Returns the new vertex ids in the same order as the input lists; parentIds.get(i) is
         * paired with globalIds.get(i).
         */
        public List<Integer> createVertices(@NonNull List<Integer> parentIds, @NonNull List<UUID> globalIds) {
            // Rejects empty lists and lists of unequal size before any vertex is stored, so a bad
            // call creates nothing.
            if (parentIds.isEmpty() || globalIds.isEmpty() || parentIds.size() != globalIds.size()) {
                throw new IllegalArgumentException("Parent IDs and Global IDs must be non-empty and of equal size.");
            }

            var result = new ArrayList<Integer>(parentIds.size());
            for (int index = 0; index < parentIds.size(); index ++) {
                var parentId = parentIds.get(index);
                var globalId = globalIds.get(index);

                // New vertices start as non-composite; they become composite only when a later
                // vertex names them as its parent.
                var vertexRecord = new VertexRecord(
                        vertexIdCounter++,
                        graphModelRecord.getId(),
                        globalId,
                        parentId,
                        false
                );
                vertices.put(vertexRecord.getId(), vertexRecord);

                // A parent id with no stored vertex, such as one used for top-level vertices,
                // marks nothing. For example, creating vertex 1 under parent 0 and then vertex 2
                // under parent 1 sets vertex 1 composite. A parent created earlier in the same
                // batch is already in the map and is marked too.
                var parent = vertices.get(parentId);
                if (parent != null) {
                    parent.setComposite(true);
                }

                result.add(vertexRecord.getId());
            }
            return result;
        }

        /**
         * Both endpoint vertices must exist in this model; the parent and visibility checks apply
         * only to visible edges.
         */
        public int createEdge(int parentId, UUID globalId, int sourceVertexId, int targetVertexId, boolean visible) {
            VertexRecord sourceVertexRecord = vertices.get(sourceVertexId);
            VertexRecord targetVertexRecord = vertices.get(targetVertexId);

            // Validate.notNull throws a NullPointerException when an endpoint id has no vertex,
            // before any edge id is consumed.
            Validate.notNull(sourceVertexRecord);
            Validate.notNull(targetVertexRecord);

            // Not allowing cross graph-model vertex edges
            if (sourceVertexRecord.getGraphModelId() != targetVertexRecord.getGraphModelId())
                throw new IllegalArgumentException(String.format("Source graph model id is '%d', target graph model id is '%d'. But they should have same graph model id.", sourceVertexRecord.getGraphModelId(), targetVertexRecord.getGraphModelId()));

            // Visible edges require source and target to share a parent
            if (sourceVertexRecord.getParentId() != targetVertexRecord.getParentId() && visible)
                throw new IllegalArgumentException(String.format("Source parent id is '%d', target parent id is '%d'. But they should have same parent id.", sourceVertexRecord.getParentId(), targetVertexRecord.getParentId()));

            // Not allowing visible edges across parent levels
            if (parentId != targetVertexRecord.getParentId() && visible)
                throw new IllegalArgumentException(String.format("Parent id is '%d', source parent id is '%d', target parent id is '%d'.", parentId, sourceVertexRecord.getParentId(), targetVertexRecord.getParentId()));

            // For example, a visible edge between two vertices whose parent is 3 must be given
            // parentId 3, while an invisible edge may join vertices under different parents. New
            // edges start as not deleted.
            var edgeRecord = new EdgeRecord(edgeIdCounter ++, graphModelRecord.getId(), globalId, parentId,
                    sourceVertexId, targetVertexId, visible, false);
            edges.put(edgeRecord.getId(), edgeRecord);
            return edgeRecord.getId();
        }

        /**
         * Builds new records from the inputs with fresh ids, so the id on each input record is
         * ignored and the caller's objects are not stored.
         */
        public List<Integer> createAttributes(@NonNull List<AttributeRecord> attributeRecords) {
            var result = new ArrayList<Integer>(attributeRecords.size());
            attributeRecords.forEach(it -> {
                int attributeId = attributeIdCounter ++;
                // Attribute ids come from this model's counter in list order; for example, with
                // the counter at 5, two inputs get ids 5 and 6.
                var attributeRecord = new AttributeRecord(it.getGraphModelId(), attributeId, it.getOwnerId(), it.getOwnerType(), it.getName(), it.getStringValue(), it.getType(), it.isVisible());
                attributes.put(attributeId, attributeRecord);
                // Adds the same record to the owner index, creating the owner type map and the
                // owner map on first use.
                attributesByOwnerAndId.computeIfAbsent(it.getOwnerType().getId(), k -> new LinkedHashMap<>())
                        .computeIfAbsent(it.getOwnerId(), k -> new LinkedHashMap<>())
                        .put(attributeId, attributeRecord);

                result.add(attributeId);
            });
            return result;
        }

        public int findTotalNumberOfVertices() {
            return vertices.size();
        }

        /**
         * Skips edges flagged deleted; without includeInvisible it also drops invisible ones. The
         * long count is narrowed to int.
         */
        public int findTotalNumberOfEdges(boolean includeInvisible) {
            if (includeInvisible) {
                return (int) edges.values().stream().filter(it -> !it.isDeleted()).count();
            }
            else {
                return (int) edges.values().stream().filter(it -> !it.isDeleted()).filter(EdgeRecord::isVisible).count();
            }
        }

        public List<VertexRecord> findAllVertexRecords() {
            return vertices.values().stream().toList();
        }

        /**
         * Root status is whatever VertexRecord::isRoot reports; this filter scans all vertices.
         */
        public List<VertexRecord> findRootRecords() {
            return vertices.values().stream().filter(VertexRecord::isRoot).toList();
        }

        public Optional<VertexRecord> findVertexRecord(int vertexId) {
            return Optional.ofNullable(vertices.get(vertexId));
        }

        public Optional<VertexRecord> findVertexRecord(UUID vertexGlobalId) {
            // Global ids are not indexed, so this is a linear scan that returns the first match in
            // creation order.
            return vertices.values().stream().filter(it -> it.getGlobalId().equals(vertexGlobalId)).findFirst();
        }

        public List<VertexRecord> findVertexRecordsByParentId(int parentId) {
            return vertices.values().stream().filter(it -> it.getParentId() == parentId).toList();
        }

        public List<EdgeRecord> findAllEdgeRecords() {
            return edges.values().stream().toList();
        }

        public Optional<EdgeRecord> findEdgeRecord(int edgeId) {
            return Optional.ofNullable(edges.get(edgeId));
        }

        public Optional<EdgeRecord> findEdgeRecord(UUID edgeGlobalId) {
            return edges.values().stream().filter(it -> it.getGlobalId().equals(edgeGlobalId)).findFirst();
        }

        public List<EdgeRecord> findEdgeRecordsByParentId(int parentId, boolean includeInvisible) {
            return edges.values().stream()
                    .filter(it -> it.getParentId() == parentId)
                    .filter(it -> includeInvisible || it.isVisible())
                    .toList();
        }

        public List<EdgeRecord> findEdgeRecordsByVertexId(int vertexId) {
            // Matches edges where the vertex is either endpoint, and keeps only visible ones
            // whatever their deleted flag.
            return edges.values().stream()
                    .filter(it -> it.getSourceId() == vertexId || it.getTargetId() == vertexId)
                    .filter(EdgeRecord::isVisible)
                    .toList();
        }

        public Optional<AttributeRecord> findAttributeRecord(int attributeId) {
            return Optional.ofNullable(attributes.get(attributeId));
        }

        /**
         * Every requested owner id gets an entry, with an empty list when that owner type or owner
         * has no attributes. Found lists hold the results of AttributeRecord::clone rather than
         * the stored records.
         */
        public Map<Integer, List<AttributeRecord>> findAttributeRecordsByOwners(Set<Integer> ownerIds, AttributeOwnerType ownerType) {
            var result = new HashMap<Integer, List<AttributeRecord>>();
            ownerIds.forEach(ownerId -> {
                // The owner type lookup does not depend on ownerId, so its result is the same on
                // every pass of the loop.
                var resultsByOwnerIdAndId = this.attributesByOwnerAndId.get(ownerType.getId());
                if (resultsByOwnerIdAndId == null) {
                    result.put(ownerId, Collections.emptyList());
                    return;
                }
                var resultsById = resultsByOwnerIdAndId.get(ownerId);
                if (resultsById == null) {
                    result.put(ownerId, Collections.emptyList());
                    return;
                }
                var copiedValues = resultsById.values().stream().map(AttributeRecord::clone).toList();
                result.put(ownerId, copiedValues);
            });
            return result;
        }

        public Optional<AttributeRecord> findAttributeRecordByOwnerAndName(int ownerId, AttributeOwnerType ownerType, String name) {
            // Uses the owner index, so only that owner's attributes are scanned rather than all of
            // them.
            var resultsByOwnerIdAndId = this.attributesByOwnerAndId.get(ownerType.getId());
            if (resultsByOwnerIdAndId == null) {
                return Optional.empty();
            }
            var resultsById = resultsByOwnerIdAndId.get(ownerId);
            if (resultsById == null) {
                return Optional.empty();
            }
            // A null name matches attributes whose name is null; if several attributes share a
            // name, the first created wins.
            return resultsById.values().stream().filter(ar -> Objects.equals(name, ar.getName())).findFirst();
        }

        public List<AttributeRecord> findAttributeRecordsByNameAndValue(String name, String value) {
            // Full scan over all attributes of the model; Objects.equals lets null name or value
            // match null fields.
            return attributes.values().stream()
                    .filter(it -> Objects.equals(name, it.getName()))
                    .filter(it -> Objects.equals(value, it.getStringValue()))
                    .toList();
        }

        public void editGraphModelRecord(@NonNull GraphModelRecord graphModelRecord) {
            // Only the name is copied onto the stored record, which keeps its id and any other
            // fields.
            this.graphModelRecord.setName(graphModelRecord.getName());
        }

        public void editAttributeRecords(@NonNull List<AttributeRecord> attributeRecords) {
            attributeRecords.forEach(attributeRecord  -> {
                // Records are matched by id; ids not in this model are skipped without error.
                var existingAttributeRecord = attributes.get(attributeRecord.getId());
                if (existingAttributeRecord != null) {
                    // Value, type and visibility are updated in place on the shared object, so the
                    // owner index sees the change too; owner and name stay as they were.
                    existingAttributeRecord.setValue(attributeRecord.getStringValue(), attributeRecord.getType());
                    existingAttributeRecord.setVisible(attributeRecord.isVisible());
                }
            });
        }

        /**
         * After this call findVertexRecord and findTotalNumberOfVertices still report the vertex.
         */
        public void deleteVertexRecordById(int vertexId) {
            // vertices are never removed from memory
        }

        public void deleteEdgeRecordById(int edgeId) {
            // Once removed, lookups by this id return empty and counts drop; removing an unknown
            // id changes nothing.
            edges.remove(edgeId); // edges are removed outright
        }

        public GraphModelRecord getGraphModelRecord() {
            // Returns the live record, so changes made by a caller alter what later finds return.
            return graphModelRecord;
        }
    }
}
