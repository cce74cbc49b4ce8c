/*
 * Stores graph models, vertices, edges and attributes in a SQLite database through one JDBC
 * connection, behind the GraphStorage interface. The constructor creates four tables and two
 * indexes, switches off journaling and synchronous writes, and then turns auto-commit off, so
 * every later write stays in one open transaction until close commits it. Ids are not produced by
 * the database: an in-memory counter hands out model ids, and a GraphModelCounter per model hands
 * out vertex, edge and attribute ids. A model id must therefore come from createGraphModel on this
 * same instance before any create method can use it. Vertex records are cached per model when
 * created or first read by id. Deletes only set a flag, which the count queries and the edge-list
 * readers then skip.
 */
package vg.lib.storage;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vg.lib.model.record.AttributeOwnerType;
import vg.lib.model.record.AttributeRecord;
import vg.lib.model.record.AttributeRecordType;
import vg.lib.model.record.EdgeRecord;
import vg.lib.model.record.GraphModelRecord;
import vg.lib.model.record.VertexRecord;

public class SQLiteGraphStorage implements GraphStorage {

    private static final Logger log = LoggerFactory.getLogger(SQLiteGraphStorage.class);

    /**
     * Number of queued statements after which a batch is sent. For 1200 vertices the batches run
     * after items 500 and 1000, and the remaining 200 go out in the final executeBatch after the
     * loop.
     */
    private static final int BATCH_SIZE = 500;
    /**
     * Chunk size for the owner id lists that findAttributeRecordsByOwners writes into the query
     * text as literals. For example, 45000 owner ids become three queries of 20000, 20000 and 5000
     * ids.
     */
    private static final int SQLITE_MAX_VARIABLE_NUMBER = 20000;

    // GRAPH MODEL TABLE
    private static final String GRAPH_MODEL_TABLE = "graph_model";
    /**
     * Column names read back by findGraphModelRecords and findGraphModelRecord when building
     * GraphModelRecord objects.
     */
    private static final String GRAPH_TABLE_ID = "id";
    private static final String GRAPH_TABLE_NAME = "name";

    // VERTEX TABLE
    private static final String TABLE_VERTEX = "vertex";
    private static final String VERTEX_TABLE_ID = "id";
    private static final String VERTEX_TABLE_GRAPH_MODEL_ID = "graph_model_id";
    private static final String VERTEX_TABLE_GLOBAL_ID = "global_id";
    private static final String VERTEX_TABLE_PARENT_ID = "parent_id";
    private static final String VERTEX_TABLE_IS_COMPOSITE = "is_composite";
    private static final String VERTEX_TABLE_DELETED = "deleted";

    // EDGE TABLE
    private static final String EDGE_TABLE_ID = "id";
    private static final String EDGE_TABLE_GRAPH_MODEL_ID = "graph_model_id";
    private static final String EDGE_TABLE_GLOBAL_ID = "global_id";
    private static final String EDGE_TABLE_PARENT_ID = "parent_id";
    private static final String EDGE_TABLE_SOURCE_VERTEX = "source_id";
    private static final String EDGE_TABLE_TARGET_VERTEX = "target_id";
    private static final String EDGE_TABLE_VISIBLE = "visible";
    private static final String EDGE_TABLE_DELETED = "deleted";

    // ATTRIBUTE TABLE
    private static final String ATTRIBUTE_TABLE = "attribute";
    private static final String ATTRIBUTE_TABLE_ID = "id";
    private static final String ATTRIBUTE_TABLE_GRAPH_MODEL_ID = "graph_model_id";
    private static final String ATTRIBUTE_TABLE_OWNER_ID = "owner_id";
    private static final String ATTRIBUTE_TABLE_OWNER_TYPE = "owner_type";
    private static final String ATTRIBUTE_TABLE_NAME = "name";
    private static final String ATTRIBUTE_TABLE_VALUE = "value";
    private static final String ATTRIBUTE_TABLE_VISIBLE = "visible";
    private static final String ATTRIBUTE_TABLE_VALUE_TYPE = "value_type";

    // CREATE
    private static final String CREATE_GRAPH_MODEL_TABLE = "        create table " + GRAPH_MODEL_TABLE + " (\n" +
                                                           "        id INT PRIMARY KEY,\n" +
                                                           "        name VARCHAR);\n";
    /**
     * Positional inserts depend on this column order: INSERT_VERTEX binds graph_model_id, id,
     * global_id, parent_id, is_composite and deleted as parameters 1 to 6. The global id is unique
     * across all models, so SELECT_VERTEX_BY_GLOBAL_ID matches at most one row.
     */
    private static final String CREATE_VERTEX_TABLE = "            CREATE TABLE " + TABLE_VERTEX + " (\n" +
                                                      "            graph_model_id INT NOT NULL,\n" +
                                                      "            id INT NOT NULL,\n" +
                                                      "            global_id BLOB NOT NULL UNIQUE,\n" +
                                                      "            parent_id INT NOT NULL,\n" +
                                                      "            is_composite BOOL NOT NULL,\n" +
                                                      "            deleted BOOL NOT NULL,\n" +
                                                      "            PRIMARY KEY (graph_model_id, id));\n";
    /**
     * Unlike the vertex table, global_id here has no UNIQUE constraint, so a lookup by global id
     * reads only the first matching row. INSERT_EDGE binds the eight columns in exactly this
     * order.
     */
    private static final String CREATE_EDGE_TABLE = "    create table edge (\n" +
                                                    "        graph_model_id INT NOT NULL,\n" +
                                                    "        id INT NOT NULL,\n" +
                                                    "        global_id BLOB NOT NULL,\n" +
                                                    "        parent_id INT NOT NULL,\n" +
                                                    "        source_id INT NOT NULL,\n" +
                                                    "        target_id INT NOT NULL,\n" +
                                                    "        visible BOOL NOT NULL,\n" +
                                                    "        deleted BOOL NOT NULL,\n" +
                                                    "        PRIMARY KEY (graph_model_id, id));\n";
    /**
     * This column order is the order doCreateAttributes binds. value_type comes before visible,
     * name and value, so parameters 5 to 8 must keep that sequence. Only the two key columns are
     * NOT NULL.
     */
    private static final String CREATE_ATTRIBUTE_TABLE = "    create table attribute (\n" +
                                                         "        graph_model_id INT NOT NULL,\n" +
                                                         "        id INT NOT NULL,\n" +
                                                         "        owner_id INT,\n" +
                                                         "        owner_type INT,\n" +
                                                         "        value_type INT,\n" +
                                                         "        visible BOOL,\n" +
                                                         "        name VARCHAR,\n" +
                                                         "        value VARCHAR,\n" +
                                                         "        PRIMARY KEY (graph_model_id, id));\n";
    // Create indexes
    private static final String CREATE_IDX_VERTEX_GRAPH_MODEL_ID_AND_ID =
            "CREATE INDEX idx_vertex_graph_model_id_and_id ON " + TABLE_VERTEX + "(" + VERTEX_TABLE_GRAPH_MODEL_ID + ", " + VERTEX_TABLE_ID +");";

    /**
     * The index columns run model, owner type, owner id, name. This covers the owner-and-name
     * lookup fully, and the owners IN lookup through its first three columns.
     */
    private static final String CREATE_IDX_ATTRIBUTE_GRAPH_MODEL_ID_OWNER_AND_NAME_TABLE =
            "CREATE INDEX idx_attribute_graph_model_id_owner_and_name ON " + ATTRIBUTE_TABLE + "(" +
                    ATTRIBUTE_TABLE_GRAPH_MODEL_ID + ", " + ATTRIBUTE_TABLE_OWNER_TYPE + ", " + ATTRIBUTE_TABLE_OWNER_ID +
                    ", " + ATTRIBUTE_TABLE_NAME +
                    ");";

    // INSERT/UPDATE
    private static final String INSERT_GRAPH_MODEL = "insert into " + GRAPH_MODEL_TABLE + " values(?, ?)";
    /**
     * Placeholders are filled by position, so the column order of the table defines what each one
     * means.
     */
    private static final String INSERT_VERTEX = "insert into " + TABLE_VERTEX + " values(?, ?, ?, ?, ?, ?)";
    private static final String INSERT_EDGE = "insert into edge values(?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String INSERT_ATTRIBUTE = "insert into attribute values(?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Sets is_composite on a single vertex. doCreateVertices uses it to flag a parent as composite
     * once a child is added under it.
     */
    private static final String UPDATE_VERTEX_BY_GRAPH_MODEL_ID_AND_ID =
            "UPDATE " + TABLE_VERTEX + " set " + VERTEX_TABLE_IS_COMPOSITE + "=? where " + VERTEX_TABLE_GRAPH_MODEL_ID + "=? AND " + VERTEX_TABLE_ID + "=?";
    /**
     * Soft delete: the row stays in the table and only its deleted flag changes.
     */
    private static final String UPDATE_VERTEX_DELETED_BY_GRAPH_MODEL_ID_AND_ID =
            "UPDATE " + TABLE_VERTEX + " set " + VERTEX_TABLE_DELETED + "=? where " + VERTEX_TABLE_GRAPH_MODEL_ID + "=? AND " + VERTEX_TABLE_ID + "=?";
    private static final String UPDATE_EDGE_DELETED_BY_GRAPH_MODEL_ID_AND_ID =
            "UPDATE edge SET " + EDGE_TABLE_DELETED + "=? WHERE " + EDGE_TABLE_GRAPH_MODEL_ID + "=? AND " + EDGE_TABLE_ID + "=?";
    /**
     * Rewrites the name, value and value type of one attribute. Owner, owner type and visibility
     * keep their stored values.
     */
    private static final String UPDATE_ATTRIBUTE_BY_GRAPH_MODEL_ID_AND_ID =
            "UPDATE attribute SET name=?, value=?, value_type=? WHERE graph_model_id=? AND id=?";

    // SELECT
    private static final String SELECT_VERTICES_BY_GRAPH_MODEL_ID_AND_PARENT_ID =
            "SELECT * FROM "+ TABLE_VERTEX +" WHERE "+ VERTEX_TABLE_GRAPH_MODEL_ID +"=%d AND "+ VERTEX_TABLE_PARENT_ID +"=%d";
    /**
     * Counts only vertices whose deleted flag is false. Rows flagged by doDeleteVertexRecordById
     * stay in the table but drop out of this count.
     */
    private static final String SELECT_TOTAL_VERTICES_BY_GRAPH_MODEL_ID =
            "SELECT COUNT(*) FROM " + TABLE_VERTEX + " WHERE " + VERTEX_TABLE_GRAPH_MODEL_ID + "=? AND " + VERTEX_TABLE_DELETED + "=false";
    private static final String SELECT_TOTAL_EDGES_BY_GRAPH_MODEL_ID =
            "SELECT COUNT(*) FROM edge WHERE " + EDGE_TABLE_GRAPH_MODEL_ID + "=? AND " + EDGE_TABLE_DELETED + "=false";
    /**
     * Same count as the query above, limited to visible edges. findTotalNumberOfEdges picks
     * between the two.
     */
    private static final String SELECT_TOTAL_VISIBLE_EDGES_BY_GRAPH_MODEL_ID =
            "SELECT COUNT(*) FROM edge WHERE " + EDGE_TABLE_GRAPH_MODEL_ID + "=? AND " + EDGE_TABLE_DELETED + "=false AND " + EDGE_TABLE_VISIBLE + "=true";
    /**
     * There is no deleted filter here, so findEdgeRecord by id also returns an edge that was
     * marked deleted, with its deleted flag set.
     */
    private static final String SELECT_EDGE_BY_GRAPH_MODEL_ID_AND_ID =
            "SELECT * FROM edge WHERE graph_model_id=? AND id=?";
    private static final String SELECT_EDGE_BY_GLOBAL_ID =
            "SELECT * FROM edge WHERE global_id=?";
    /**
     * Returns invisible edges as well. findEdgeRecordsByParentId filters on visibility in Java,
     * and readEdgeRecords drops deleted rows.
     */
    private static final String SELECT_EDGES_BY_GRAPH_MODEL_ID_AND_PARENT_ID =
            "SELECT * FROM edge WHERE graph_model_id=? AND parent_id=?";
    /**
     * Restricts to visible edges. Deleted ones are removed afterwards by readEdgeRecords.
     */
    private static final String SELECT_EDGES_BY_GRAPH_MODEL_ID =
            "SELECT * FROM edge WHERE graph_model_id=? AND visible=true";
    /**
     * The same vertex id is bound to both source and target, so an edge touching the vertex at
     * either end matches once, a self loop included.
     */
    private static final String SELECT_EDGES_BY_GRAPH_MODEL_ID_VERTEX_ID =
            "SELECT * FROM edge WHERE " + EDGE_TABLE_GRAPH_MODEL_ID + "=? AND (" + EDGE_TABLE_SOURCE_VERTEX + "=? or " + EDGE_TABLE_TARGET_VERTEX + "=?) AND " + EDGE_TABLE_VISIBLE + "=true";
    /**
     * Roots are vertices with a negative parent id. A parent id of 0 makes a vertex neither a root
     * nor a child that marks any parent composite.
     */
    private static final String SELECT_ROOTS_BY_GRAPH_MODEL_ID =
            "SELECT * FROM " + TABLE_VERTEX + " WHERE " + VERTEX_TABLE_GRAPH_MODEL_ID + "=%d and " + VERTEX_TABLE_PARENT_ID + " < 0";
    private static final String SELECT_GRAPH_MODEL_BY_ID =
            "SELECT * FROM graph_model s1 WHERE s1.id=%d;";
    private static final String SELECT_GRAPH_MODELS =
            " SELECT *  FROM graph_model s1;";
    private static final String SELECT_VERTEX_BY_GRAPH_MODEL_ID_AND_ID =
            "SELECT * FROM " + TABLE_VERTEX + " WHERE " + VERTEX_TABLE_GRAPH_MODEL_ID + "=? AND " + VERTEX_TABLE_ID + "=?";
    private static final String SELECT_VERTEX_BY_GLOBAL_ID =
            "SELECT * FROM " + TABLE_VERTEX + " WHERE " + VERTEX_TABLE_GLOBAL_ID + "=?";
    /**
     * Templates with %d and %s are filled by String.format and run as plain statements, not as
     * prepared ones. String values pass through escapeSqlLiteral before they are spliced in.
     */
    private static final String SELECT_ATTRIBUTE_BY_GRAPH_MODEL_ID_AND_ID =
            "SELECT * FROM "+ATTRIBUTE_TABLE+" WHERE "+ATTRIBUTE_TABLE_GRAPH_MODEL_ID+"=%d AND "+ATTRIBUTE_TABLE_ID+"=%d;";
    /**
     * The name sits inside single quotes, and escapeSqlLiteral doubles any quote in it. A name
     * such as it's therefore appears as it''s in the query text.
     */
    private static final String SELECT_ATTRIBUTES_BY_GRAPH_MODEL_ID_AND_OWNER_AND_NAME =
            "SELECT * FROM " + ATTRIBUTE_TABLE + " WHERE " +
                    ATTRIBUTE_TABLE_GRAPH_MODEL_ID + "=%d AND " +
                    ATTRIBUTE_TABLE_OWNER_ID + "=%d AND " +
                    ATTRIBUTE_TABLE_OWNER_TYPE + "=%d AND " +
                    ATTRIBUTE_TABLE_NAME + "='%s';";
    /**
     * The IN list is a comma-joined run of owner ids, such as 3,7,9, built per chunk in
     * findAttributeRecordsByOwners.
     */
    private static final String SELECT_ATTRIBUTES_BY_GRAPH_MODEL_ID_AND_OWNERS =
            "SELECT * FROM " + ATTRIBUTE_TABLE + " WHERE " +
                    ATTRIBUTE_TABLE_GRAPH_MODEL_ID + "=%d AND "+
                    ATTRIBUTE_TABLE_OWNER_TYPE + "=%d AND " +
                    ATTRIBUTE_TABLE_OWNER_ID + " in (%s)";
    /**
     * Both name and value are quoted literals and are escaped separately before formatting.
     */
    private static final String SELECT_ATTRIBUTES_BY_GRAPH_MODEL_ID_AND_NAME_AND_VALUE =
            "SELECT * FROM " + ATTRIBUTE_TABLE + " WHERE " +
                    ATTRIBUTE_TABLE_GRAPH_MODEL_ID + "=%d AND " +
                    ATTRIBUTE_TABLE_NAME + "='%s' AND " +
                    ATTRIBUTE_TABLE_VALUE + "='%s';";

    /**
     * A single connection is shared by every method. With auto-commit off after construction, all
     * writes build one open transaction that is committed in close.
     */
    private final Connection connection;

    // Counter for the graph models
    private final AtomicInteger graphModelIdCounter = new AtomicInteger(1);
    // Map to hold counters for each graph model
    private final ConcurrentHashMap<Integer, GraphModelCounter> graphModelCounters = new ConcurrentHashMap<>();
    // Cache for the vertex records per model
    private final ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, VertexRecord>> cachedVertexRecords = new ConcurrentHashMap<>();

    /**
     * Loads the SQLite JDBC driver by class name and opens, or creates, the given file. Table and
     * index creation use plain CREATE statements, so a file that already holds these tables makes
     * setup fail. In that case the connection is closed, any close error is attached as
     * suppressed, and the failure is rethrown unchecked.
     */
    public SQLiteGraphStorage(final String dataBaseFileName) {
        try {
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + dataBaseFileName);
        } catch (ClassNotFoundException | SQLException ex) {
            throw new RuntimeException(ex);
        }
        try (Statement s = connection.createStatement()) {
            s.execute("PRAGMA journal_mode = OFF");
            s.execute("PRAGMA synchronous = OFF");
            s.execute(CREATE_GRAPH_MODEL_TABLE);
            s.execute(CREATE_VERTEX_TABLE);
            s.execute(CREATE_EDGE_TABLE);
            s.execute(CREATE_ATTRIBUTE_TABLE);
            s.execute(CREATE_IDX_VERTEX_GRAPH_MODEL_ID_AND_ID);
            s.execute(CREATE_IDX_ATTRIBUTE_GRAPH_MODEL_ID_OWNER_AND_NAME_TABLE);
            // Auto-commit is turned off only after the DDL has run, so tables and indexes are
            // committed under auto-commit while every later write waits for the commit in close.
            connection.setAutoCommit(false);
        } catch (SQLException ex) {
            // Closing here avoids leaving the connection open when construction fails. An error
            // during close is kept as suppressed rather than replacing the original cause.
            try {
                connection.close();
            } catch (SQLException closeEx) {
                ex.addSuppressed(closeEx);
            }
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void close() {
        // Commits the open transaction, then closes. A failure in either step is only logged at
        // warn level and not rethrown, so the caller cannot tell whether the data reached the
        // file.
        try {
            connection.commit();
            connection.close();
        } catch (SQLException ex) {
            log.warn("Problem with database disconnection.", ex);
        }
    }

    /**
     * Holds three independent counters per model, each starting at 1, so vertex, edge and
     * attribute ids restart at 1 in every model. This matches the (graph_model_id, id) primary
     * keys. The counters live only in memory.
     */
    private static class GraphModelCounter {

        private final AtomicInteger vertexIdCounter = new AtomicInteger(1);
        private final AtomicInteger edgeIdCounter = new AtomicInteger(1);
        private final AtomicInteger attributeIdCounter = new AtomicInteger(1);

        public GraphModelCounter() {
        }

        public AtomicInteger getVertexIdCounter() {
            return vertexIdCounter;
        }

        public AtomicInteger getEdgeIdCounter() {
            return edgeIdCounter;
        }

        public AtomicInteger getAttributeIdCounter() {
            return attributeIdCounter;
        }
    }

    @Override
    public int createGraphModel(String name) {
        // Model ids start at 1 and rise by one per call. The counter entry is registered before
        // the insert, so later create calls for this id find it.
        int graphModelId = graphModelIdCounter.getAndIncrement();
        graphModelCounters.put(graphModelId, new GraphModelCounter());
        try (PreparedStatement preparedStatement = connection.prepareStatement(INSERT_GRAPH_MODEL)) {
            preparedStatement.setInt(1, graphModelId);
            preparedStatement.setString(2, name);
            preparedStatement.executeUpdate();
            return graphModelId;
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public List<Integer> doCreateVertices(int graphModelId, @NonNull List<Integer> parentIds) {
        // One generated global id per parent. The overload below throws IllegalArgumentException
        // if the two list sizes differ.
        return doCreateVertices(graphModelId, parentIds, GraphStorage.generateGlobalIds(parentIds.size()));
    }

    @Override
    public List<Integer> doCreateVertices(int graphModelId, @NonNull List<Integer> parentIds, @NonNull List<UUID> globalIds) {
        // Rejects empty or mismatched lists before any id is taken from the counter, so a bad call
        // consumes no ids.
        if (parentIds.isEmpty() || globalIds.isEmpty() || parentIds.size() != globalIds.size()) {
            throw new IllegalArgumentException("Parent IDs and Global IDs must be non-empty and of equal size.");
        }

        // Creates this model's cache map on first use, so the new records can be stored in it
        // below.
        ConcurrentHashMap<Integer, VertexRecord> localCachedVertexRecords = cachedVertexRecords
                .computeIfAbsent(graphModelId, k -> new ConcurrentHashMap<>());

        List<Integer> result = new ArrayList<>(parentIds.size());
        // No counter exists for a graphModelId that was not created by createGraphModel on this
        // instance, and the get then yields null.
        AtomicInteger counter = graphModelCounters.get(graphModelId).getVertexIdCounter();

        try (PreparedStatement insertPreparedStatement = connection.prepareStatement(INSERT_VERTEX);
             PreparedStatement updatePreparedStatement = connection.prepareStatement(UPDATE_VERTEX_BY_GRAPH_MODEL_ID_AND_ID)) {
            for (int i = 0; i < parentIds.size(); i++) {
                Integer parentId = parentIds.get(i);
                UUID globalId = globalIds.get(i);
                // Ids come straight from the counter in list order. With the counter at 5, three
                // parents produce vertices 5, 6 and 7, returned in that order.
                final int vertexId = counter.getAndIncrement();
                result.add(vertexId);

                insertPreparedStatement.setInt(1, graphModelId);
                insertPreparedStatement.setInt(2, vertexId);
                // The UUID is stored as its 16-byte big-endian form, the same form the global id
                // lookups bind.
                insertPreparedStatement.setBytes(3, globalIdToBytes(globalId));
                insertPreparedStatement.setInt(4, parentId);
                // A new vertex starts as neither composite nor deleted. It only becomes composite
                // when a later child names it as parent.
                insertPreparedStatement.setBoolean(5, false);
                insertPreparedStatement.setBoolean(6, false);
                insertPreparedStatement.addBatch();

                // Only a positive parent id marks a parent as composite. Roots carry a negative id
                // and skip the update.
                if (parentId > 0) {
                    updatePreparedStatement.setBoolean(1, true);
                    updatePreparedStatement.setInt(2, graphModelId);
                    updatePreparedStatement.setInt(3, parentId);
                    updatePreparedStatement.addBatch();
                }

                // Batch execution
                if ((i + 1) % BATCH_SIZE == 0) {
                    insertPreparedStatement.executeBatch();
                    updatePreparedStatement.executeBatch();
                    insertPreparedStatement.clearBatch();
                    updatePreparedStatement.clearBatch();
                }

                // Update cache
                VertexRecord vertexRecord = new VertexRecord(vertexId, graphModelId, globalId, parentId, false);
                // The cache entry is written before any later child in the loop looks it up, so
                // parents created in this same call are found.
                localCachedVertexRecords.put(vertexId, vertexRecord);
                if (parentId > 0) {
                    // The parent must already be in this model's cache, either created through
                    // this instance or read back by findVertexRecord. For example, parentIds [-1,
                    // 1] on a new model creates and caches vertex 1, then creates vertex 2 and
                    // flips vertex 1 to composite.
                    VertexRecord parentVertexRecord = localCachedVertexRecords.get(parentId);
                    parentVertexRecord.setComposite(true);
                }

            }
            // Sends whatever is left after the last full batch. When the size is an exact multiple
            // of 500, these batches are empty.
            insertPreparedStatement.executeBatch();
            updatePreparedStatement.executeBatch();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }

        return result;
    }

    @Override
    public int doCreateEdge(int graphModelId, int parentId, int sourceVertexId, int targetVertexId, boolean visible) {
        // Generates a fresh global id and delegates to the overload below.
        return doCreateEdge(graphModelId, parentId, GraphStorage.generateGlobalId(), sourceVertexId, targetVertexId, visible);
    }

    @Override
    public int doCreateEdge(int graphModelId, int parentId, UUID globalId, int sourceVertexId, int targetVertexId, boolean visible) {
        // The edge id comes from this model's own edge counter, so edge ids also start at 1 per
        // model.
        int edgeId = graphModelCounters.get(graphModelId).getEdgeIdCounter().getAndIncrement();

        try (PreparedStatement preparedStatement = connection.prepareStatement(INSERT_EDGE)) {

            preparedStatement.setInt(1, graphModelId);
            preparedStatement.setInt(2, edgeId);
            preparedStatement.setBytes(3, globalIdToBytes(globalId));
            preparedStatement.setInt(4, parentId);
            // Source and target vertex ids are stored as given. Neither is checked against the
            // vertex table.
            preparedStatement.setInt(5, sourceVertexId);
            preparedStatement.setInt(6, targetVertexId);
            preparedStatement.setBoolean(7, visible);
            // New edges are never marked deleted. Only doDeleteEdgeRecordById sets this flag.
            preparedStatement.setBoolean(8, false);

            preparedStatement.executeUpdate();
            return edgeId;
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public List<Integer> doCreateAttributes(int graphModelId, @NonNull List<AttributeRecord> attributeRecords) {
        // An empty input returns an immutable empty list and consumes no attribute ids.
        if (attributeRecords.isEmpty()) {
            return List.of();
        }
        final List<Integer> result = new ArrayList<>(attributeRecords.size());
        AtomicInteger counter = graphModelCounters.get(graphModelId).getAttributeIdCounter();

        try (PreparedStatement insertPreparedStatement = connection.prepareStatement(INSERT_ATTRIBUTE)) {
            for (int i = 0; i < attributeRecords.size(); i++) {
                final AttributeRecord attributeRecord = attributeRecords.get(i);
                // Attribute ids are assigned in list order, so result.get(i) is the id of
                // attributeRecords.get(i).
                final int attributeId = counter.getAndIncrement();
                result.add(attributeId);

                insertPreparedStatement.setInt(1, graphModelId);
                insertPreparedStatement.setInt(2, attributeId);
                insertPreparedStatement.setInt(3, attributeRecord.getOwnerId());
                // Owner type and value type are stored as numeric ids. The readers convert them
                // back with valueOf.
                insertPreparedStatement.setInt(4, attributeRecord.getOwnerType().getId());
                insertPreparedStatement.setInt(5, attributeRecord.getType().getId());
                insertPreparedStatement.setBoolean(6, attributeRecord.isVisible());
                insertPreparedStatement.setString(7, attributeRecord.getName());
                insertPreparedStatement.setString(8, attributeRecord.getStringValue());
                insertPreparedStatement.addBatch();

                if ((i + 1) % BATCH_SIZE == 0) {
                    insertPreparedStatement.executeBatch();
                    insertPreparedStatement.clearBatch();
                }

            }
            // Flushes the tail that did not fill a whole batch.
            insertPreparedStatement.executeBatch();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        return result;
    }

    @Override
    public void editGraphModelRecord(GraphModelRecord graphModelRecord) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void editAttributeRecords(int graphModelId, @NonNull List<AttributeRecord> attributeRecords) {
        // An empty list returns without preparing a statement.
        if (attributeRecords.isEmpty()) {
            return;
        }

        try (PreparedStatement preparedStatement = connection.prepareStatement(UPDATE_ATTRIBUTE_BY_GRAPH_MODEL_ID_AND_ID)) {
            for (int i = 0; i < attributeRecords.size(); i++) {
                AttributeRecord attributeRecord = attributeRecords.get(i);
                preparedStatement.setString(1, attributeRecord.getName());
                preparedStatement.setString(2, attributeRecord.getStringValue());
                preparedStatement.setInt(3, attributeRecord.getType().getId());
                preparedStatement.setInt(4, graphModelId);
                // The record's own id selects the row. A record whose id has no row in this model
                // updates nothing and raises no error.
                preparedStatement.setInt(5, attributeRecord.getId());
                preparedStatement.addBatch();

                // Execute the batch every BATCH_SIZE records
                if ((i + 1) % BATCH_SIZE == 0) {
                    preparedStatement.executeBatch();
                    preparedStatement.clearBatch();
                }
            }
            // Execute any remaining records in the batch
            preparedStatement.executeBatch();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void doDeleteVertexRecordById(int graphModelId, int vertexId) {
        try (PreparedStatement preparedStatement = connection.prepareStatement(UPDATE_VERTEX_DELETED_BY_GRAPH_MODEL_ID_AND_ID)) {
            preparedStatement.setBoolean(1, true);
            preparedStatement.setInt(2, graphModelId);
            preparedStatement.setInt(3, vertexId);
            preparedStatement.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void doDeleteEdgeRecordById(int graphModelId, int edgeId) {
        try (PreparedStatement preparedStatement = connection.prepareStatement(UPDATE_EDGE_DELETED_BY_GRAPH_MODEL_ID_AND_ID)) {
            preparedStatement.setBoolean(1, true);
            preparedStatement.setInt(2, graphModelId);
            preparedStatement.setInt(3, edgeId);
            preparedStatement.executeUpdate();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public int findTotalNumberOfVertices(int graphModelId) {
        try (PreparedStatement preparedStatement = connection.prepareStatement(SELECT_TOTAL_VERTICES_BY_GRAPH_MODEL_ID)) {
            preparedStatement.setInt(1, graphModelId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                }
                // COUNT(*) always yields a row, so the fallback 0 is only reached if the driver
                // returns none.
                return 0;
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public int findTotalNumberOfEdges(int graphModelId, boolean includeInvisible) {
        // includeInvisible set to true counts every undeleted edge. Set to false, it counts only
        // the visible ones.
        final String sql = includeInvisible ? SELECT_TOTAL_EDGES_BY_GRAPH_MODEL_ID : SELECT_TOTAL_VISIBLE_EDGES_BY_GRAPH_MODEL_ID;
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setInt(1, graphModelId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                }
                return 0;
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public List<GraphModelRecord> findGraphModelRecords() {
        try (Statement statement = connection.createStatement()) {
            ResultSet resultSet = statement.executeQuery(SELECT_GRAPH_MODELS);
            // The counter map size is only a capacity hint. The rows themselves come from the
            // table.
            ArrayList<GraphModelRecord> result = new ArrayList<>(graphModelCounters.size());
            while (resultSet.next()) {
                result.add(new GraphModelRecord(resultSet.getInt(GRAPH_TABLE_ID), resultSet.getString(GRAPH_TABLE_NAME)));
            }
            return result;
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Optional<GraphModelRecord> findGraphModelRecord(int graphModelId) {
        // The model id is formatted into the text as a number. handleSQLException logs the query
        // and then throws, so failures surface as RuntimeException.
        final String query = String.format(SELECT_GRAPH_MODEL_BY_ID, graphModelId);
        try (Statement statement = connection.createStatement()) {
            ResultSet resultSet = statement.executeQuery(query);
            if (!resultSet.next()) {
                return Optional.empty();
            }
            GraphModelRecord result = new GraphModelRecord(resultSet.getInt(GRAPH_TABLE_ID), resultSet.getString(GRAPH_TABLE_NAME));
            return Optional.of(result);
        } catch (SQLException ex) {
            handleSQLException(query, ex);
            return Optional.empty();
        }
    }

    @Override
    public List<VertexRecord> findRootRecords(int graphModelId) {
        final String query = String.format(SELECT_ROOTS_BY_GRAPH_MODEL_ID, graphModelId);
        // Returns every vertex with a negative parent id in the model, as built by
        // doGetVertexRecords.
        return doGetVertexRecords(query);
    }

    @Override
    public Optional<VertexRecord> findVertexRecord(int graphModelId, int vertexId) {
        // Retrieve the local cache for the given graphModelId
        ConcurrentHashMap<Integer, VertexRecord> localCachedVertexRecords =
                cachedVertexRecords.computeIfAbsent(graphModelId, k -> new ConcurrentHashMap<>());

        // A cache hit skips the database. Records enter the cache when created by doCreateVertices
        // or when loaded below.
        VertexRecord vertexRecord = localCachedVertexRecords.get(vertexId);
        if (vertexRecord != null) {
            return Optional.of(vertexRecord);
        }

        try (PreparedStatement preparedStatement = connection.prepareStatement(SELECT_VERTEX_BY_GRAPH_MODEL_ID_AND_ID)) {
            preparedStatement.setInt(1, graphModelId);
            preparedStatement.setInt(2, vertexId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    // The deleted column is not read into the record.
                    VertexRecord result = new VertexRecord(
                            resultSet.getInt(VERTEX_TABLE_ID),
                            resultSet.getInt(VERTEX_TABLE_GRAPH_MODEL_ID),
                            globalIdFromBytes(resultSet.getBytes(VERTEX_TABLE_GLOBAL_ID)),
                            resultSet.getInt(VERTEX_TABLE_PARENT_ID),
                            resultSet.getBoolean(VERTEX_TABLE_IS_COMPOSITE)
                    );
                    // Cache the result
                    localCachedVertexRecords.put(vertexId, result);
                    return Optional.of(result);
                }
                return Optional.empty();
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Optional<VertexRecord> findVertexRecord(int graphModelId, UUID vertexGlobalId) {
        // A null global id returns empty before globalIdToBytes is called.
        if (vertexGlobalId == null) {
            return Optional.empty();
        }

        try (PreparedStatement preparedStatement = connection.prepareStatement(SELECT_VERTEX_BY_GLOBAL_ID)) {
            preparedStatement.setBytes(1, globalIdToBytes(vertexGlobalId));
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return Optional.of(new VertexRecord(
                            resultSet.getInt(VERTEX_TABLE_ID),
                            resultSet.getInt(VERTEX_TABLE_GRAPH_MODEL_ID),
                            globalIdFromBytes(resultSet.getBytes(VERTEX_TABLE_GLOBAL_ID)),
                            resultSet.getInt(VERTEX_TABLE_PARENT_ID),
                            resultSet.getBoolean(VERTEX_TABLE_IS_COMPOSITE)
                    ));
                }
                return Optional.empty();
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public List<VertexRecord> findVertexRecordsByParentId(int graphModelId, int parentId) {
        // Both ids are formatted into the template as numbers. Children are returned whether or
        // not they are flagged deleted.
        final String query = String.format(SELECT_VERTICES_BY_GRAPH_MODEL_ID_AND_PARENT_ID, graphModelId, parentId);
        return doGetVertexRecords(query);
    }

    /**
     * Maps every row of a %d-formatted vertex query to a VertexRecord, in the order SQLite returns
     * them. An empty result gives an empty list.
     */
    private List<VertexRecord> doGetVertexRecords(String query) {
        try (Statement statement = connection.createStatement()) {
            ResultSet resultSet = statement.executeQuery(query);
            ArrayList<VertexRecord> result = new ArrayList<>();
            while (resultSet.next()) {
                result.add(new VertexRecord(
                        resultSet.getInt(VERTEX_TABLE_ID),
                        resultSet.getInt(VERTEX_TABLE_GRAPH_MODEL_ID),
                        globalIdFromBytes(resultSet.getBytes(VERTEX_TABLE_GLOBAL_ID)),
                        resultSet.getInt(VERTEX_TABLE_PARENT_ID),
                        resultSet.getBoolean(VERTEX_TABLE_IS_COMPOSITE)));
            }
            return result;
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public List<EdgeRecord> findAllEdgeRecordsByGraphModelId(int graphModelId) {
        try (PreparedStatement preparedStatement = connection.prepareStatement(SELECT_EDGES_BY_GRAPH_MODEL_ID);) {
            preparedStatement.setInt(1, graphModelId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // Rows come back visible only from the query, and readEdgeRecords then drops the
                // deleted ones.
                return readEdgeRecords(resultSet);
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Optional<EdgeRecord> findEdgeRecord(int graphModelId, int edgeId) {
        try (PreparedStatement preparedStatement = connection.prepareStatement(SELECT_EDGE_BY_GRAPH_MODEL_ID_AND_ID)) {
            preparedStatement.setInt(1, graphModelId);
            preparedStatement.setInt(2, edgeId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // readNextEdgeRecord returns null when no row matches, which ofNullable turns into
                // an empty Optional.
                return Optional.ofNullable(readNextEdgeRecord(resultSet));
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    @SneakyThrows
    public Optional<EdgeRecord> findEdgeRecord(int graphModelId, UUID edgeGlobalId) {
        if (edgeGlobalId == null) {
            return Optional.empty();
        }
        try (PreparedStatement preparedStatement = connection.prepareStatement(SELECT_EDGE_BY_GLOBAL_ID)) {
            preparedStatement.setBytes(1, globalIdToBytes(edgeGlobalId));
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                return Optional.ofNullable(readNextEdgeRecord(resultSet));
            }
        }
    }

    @Override
    public List<EdgeRecord> findEdgeRecordsByParentId(int graphModelId, int parentId, boolean includeInvisible) {
        try (PreparedStatement preparedStatement = connection.prepareStatement(SELECT_EDGES_BY_GRAPH_MODEL_ID_AND_PARENT_ID)) {
            preparedStatement.setInt(1, graphModelId);
            preparedStatement.setInt(2, parentId);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // Deleted edges are already gone here. Visibility is filtered in Java, and
                // Stream.toList returns an unmodifiable list.
                return readEdgeRecords(resultSet).stream()
                        .filter(edge -> includeInvisible || edge.isVisible())
                        .toList();
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public List<EdgeRecord> findEdgeRecordsByVertexId(int graphModelId, int vertexId) {
        try (PreparedStatement preparedStatement = connection.prepareStatement(SELECT_EDGES_BY_GRAPH_MODEL_ID_VERTEX_ID)) {
            preparedStatement.setInt(1, graphModelId);
            preparedStatement.setInt(2, vertexId);
            preparedStatement.setInt(3, vertexId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // Only visible edges come from the query, and deleted ones are dropped while
                // reading.
                return readEdgeRecords(resultSet);
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Optional<AttributeRecord> findAttributeRecord(int graphModelId, int attributeId) {
        try (Statement statement = connection.createStatement()) {
            // The model and attribute ids are numbers formatted into the text. Only the first
            // matching row is read.
            ResultSet resultSet = statement.executeQuery(String.format(SELECT_ATTRIBUTE_BY_GRAPH_MODEL_ID_AND_ID, graphModelId, attributeId));
            if (resultSet.next()) {
                return Optional.of(new AttributeRecord(
                        resultSet.getInt(ATTRIBUTE_TABLE_GRAPH_MODEL_ID),
                        resultSet.getInt(ATTRIBUTE_TABLE_ID),
                        resultSet.getInt(ATTRIBUTE_TABLE_OWNER_ID),
                        AttributeOwnerType.valueOf(resultSet.getInt(ATTRIBUTE_TABLE_OWNER_TYPE)),
                        resultSet.getString(ATTRIBUTE_TABLE_NAME),
                        resultSet.getString(ATTRIBUTE_TABLE_VALUE),
                        AttributeRecordType.valueOf(resultSet.getInt(ATTRIBUTE_TABLE_VALUE_TYPE)),
                        resultSet.getBoolean(ATTRIBUTE_TABLE_VISIBLE)
                ));
            }
            return Optional.empty();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Optional<AttributeRecord> findAttributeRecordByOwnerAndName(int graphModelId, int ownerId, AttributeOwnerType ownerType, String name) {
        try (Statement statement = connection.createStatement()) {
            // A null name stays null after escaping, and String.format writes it as the text null,
            // so the query then matches that literal string.
            ResultSet resultSet = statement.executeQuery(String.format(SELECT_ATTRIBUTES_BY_GRAPH_MODEL_ID_AND_OWNER_AND_NAME, graphModelId, ownerId, ownerType.getId(), escapeSqlLiteral(name)));
            if (resultSet.next()) {
                return Optional.of(new AttributeRecord(
                        resultSet.getInt(ATTRIBUTE_TABLE_GRAPH_MODEL_ID),
                        resultSet.getInt(ATTRIBUTE_TABLE_ID),
                        resultSet.getInt(ATTRIBUTE_TABLE_OWNER_ID),
                        AttributeOwnerType.valueOf(resultSet.getInt(ATTRIBUTE_TABLE_OWNER_TYPE)),
                        resultSet.getString(ATTRIBUTE_TABLE_NAME),
                        resultSet.getString(ATTRIBUTE_TABLE_VALUE),
                        AttributeRecordType.valueOf(resultSet.getInt(ATTRIBUTE_TABLE_VALUE_TYPE)),
                        resultSet.getBoolean(ATTRIBUTE_TABLE_VISIBLE)
                ));
            }
            return Optional.empty();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Map<Integer, List<AttributeRecord>> findAttributeRecordsByOwners(int graphModelId, Set<Integer> ownerIds, AttributeOwnerType ownerType) {
        final HashMap<Integer, List<AttributeRecord>> result = new HashMap<>();
        ownerIds.forEach(ownerId -> result.put(ownerId, Collections.emptyList()));
        List<Integer> ownerIdsList = new ArrayList<>(ownerIds);
        // Ids are processed in chunks of SQLITE_MAX_VARIABLE_NUMBER, so the IN list of one query
        // never exceeds that many entries.
        for (int i = 0; i < ownerIdsList.size(); i += SQLITE_MAX_VARIABLE_NUMBER) {
            final List<Integer> chunk = ownerIdsList.subList(i, Math.min(i + SQLITE_MAX_VARIABLE_NUMBER, ownerIdsList.size()));
            try (Statement statement = connection.createStatement()) {
                final String ownerIdsStr = chunk.stream().map(String::valueOf).collect(Collectors.joining(","));
                ResultSet resultSet = statement.executeQuery(String.format(SELECT_ATTRIBUTES_BY_GRAPH_MODEL_ID_AND_OWNERS, graphModelId, ownerType.getId(), ownerIdsStr));
                // groupingBy keys the rows by owner, and putAll replaces the prefilled empty list
                // only for owners that have rows. Owners in different chunks never collide.
                result.putAll(readAttributeRecords(resultSet).stream()
                        .collect(Collectors.groupingBy(AttributeRecord::getOwnerId, Collectors.toList())));
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
        }
        return result;
    }

    @Override
    public List<AttributeRecord> findAttributeRecordsByNameAndValue(int graphModelId, String name, String value) {
        try (Statement statement = connection.createStatement()) {
            // Both strings are escaped, and the match is exact equality on the stored text of name
            // and value.
            ResultSet resultSet = statement.executeQuery(String.format(SELECT_ATTRIBUTES_BY_GRAPH_MODEL_ID_AND_NAME_AND_VALUE, graphModelId, escapeSqlLiteral(name), escapeSqlLiteral(value)));
            ArrayList<AttributeRecord> result = new ArrayList<>();
            while (resultSet.next()) {
                result.add(new AttributeRecord(
                        resultSet.getInt(ATTRIBUTE_TABLE_GRAPH_MODEL_ID),
                        resultSet.getInt(ATTRIBUTE_TABLE_ID),
                        resultSet.getInt(ATTRIBUTE_TABLE_OWNER_ID),
                        AttributeOwnerType.valueOf(resultSet.getInt(ATTRIBUTE_TABLE_OWNER_TYPE)),
                        resultSet.getString(ATTRIBUTE_TABLE_NAME),
                        resultSet.getString(ATTRIBUTE_TABLE_VALUE),
                        AttributeRecordType.valueOf(resultSet.getInt(ATTRIBUTE_TABLE_VALUE_TYPE)),
                        resultSet.getBoolean(ATTRIBUTE_TABLE_VISIBLE)
                ));
            }
            return result;
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Collects rows until readNextAttributeRecord signals the end with null.
     */
    private List<AttributeRecord> readAttributeRecords(ResultSet resultSet) throws SQLException {
        ArrayList<AttributeRecord> result = new ArrayList<>();
        AttributeRecord attributeRecord;
        while ((attributeRecord = readNextAttributeRecord(resultSet)) != null) {
            result.add(attributeRecord);
        }
        return result;
    }

    /**
     * Advances the cursor by one row. A null return means the result set is exhausted.
     */
    private AttributeRecord readNextAttributeRecord(ResultSet resultSet) throws SQLException {
        if (resultSet.next()) {
            return new AttributeRecord(
                    resultSet.getInt(ATTRIBUTE_TABLE_GRAPH_MODEL_ID),
                    resultSet.getInt(ATTRIBUTE_TABLE_ID),
                    resultSet.getInt(ATTRIBUTE_TABLE_OWNER_ID),
                    AttributeOwnerType.valueOf(resultSet.getInt(ATTRIBUTE_TABLE_OWNER_TYPE)),
                    resultSet.getString(ATTRIBUTE_TABLE_NAME),
                    resultSet.getString(ATTRIBUTE_TABLE_VALUE),
                    AttributeRecordType.valueOf(resultSet.getInt(ATTRIBUTE_TABLE_VALUE_TYPE)),
                    resultSet.getBoolean(ATTRIBUTE_TABLE_VISIBLE)
            );
        }
        return null;
    }


    private List<EdgeRecord> readEdgeRecords(ResultSet resultSet) throws SQLException {
        ArrayList<EdgeRecord> result = new ArrayList<>();
        EdgeRecord edgeRecord;
        while ((edgeRecord = readNextEdgeRecord(resultSet)) != null) {
            // deleted edges are only marked, lists leave them out as the counts do
            if (!edgeRecord.isDeleted()) {
                result.add(edgeRecord);
            }
        }
        return result;
    }

    /**
     * Reads one row, including its deleted flag, or returns null at the end. Single-edge lookups
     * call it once, so they see only the first match.
     */
    private EdgeRecord readNextEdgeRecord(ResultSet resultSet) throws SQLException {
        if (resultSet.next()) {
            return new EdgeRecord(
                    resultSet.getInt(EDGE_TABLE_ID),
                    resultSet.getInt(EDGE_TABLE_GRAPH_MODEL_ID),
                    globalIdFromBytes(resultSet.getBytes(EDGE_TABLE_GLOBAL_ID)),
                    resultSet.getInt(EDGE_TABLE_PARENT_ID),
                    resultSet.getInt(EDGE_TABLE_SOURCE_VERTEX),
                    resultSet.getInt(EDGE_TABLE_TARGET_VERTEX),
                    resultSet.getBoolean(EDGE_TABLE_VISIBLE),
                    resultSet.getBoolean(EDGE_TABLE_DELETED)
            );
        }
        return null;
    }

    /**
     * Logs the failing query text at debug level, then always throws, wrapping the SQLException.
     */
    private void handleSQLException(String query, SQLException ex) {
        log.debug("Problem with execution of following query '{}', message: '{}'.", query, ex.getMessage());
        throw new RuntimeException(ex);
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSqlLiteral(final String value) {
        // A null value passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Writes the most significant 64 bits, then the least, in ByteBuffer's default big-endian
     * order. For example, new UUID(1, 2) becomes seven zero bytes and 01, followed by seven zero
     * bytes and 02.
     */
    private static byte[] globalIdToBytes(final UUID globalId) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(globalId.getMostSignificantBits());
        bb.putLong(globalId.getLeastSignificantBits());
        return bb.array();
    }

    /**
     * Inverse of globalIdToBytes: reads two big-endian longs from the start of the array. Fewer
     * than 16 bytes throws BufferUnderflowException, and a null array throws NullPointerException
     * from wrap.
     */
    public static UUID globalIdFromBytes(final byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        long high = bb.getLong();
        long low = bb.getLong();
        return new UUID(high, low);
    }

}
