/*
 * Builds one nested model through the GraphStorage API and runs the same checks on memory and
 * SQLite storage. build creates a model where c1 -> a leaves the composite c. checkModel checks
 * type flags, port attributes and the split of that edge into chain segments through an added port
 * of c. It also checks dfs order, the Graph view, an attribute update and an edge deletion.
 * checkModel changes the model, so the copy in the SQLite test must come after it. A last test
 * round-trips graphics through JSON.
 */
package vg.lib.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vg.lib.TestGraphics;
import vg.lib.common.JsonUtils;
import vg.lib.model.graph.Edge;
import vg.lib.model.graph.Graph;
import vg.lib.model.graph.Vertex;
import vg.lib.model.graphics.EdgeGraphics;
import vg.lib.model.graphics.GraphModelSummary;
import vg.lib.model.graphics.VertexGraphics;
import vg.lib.model.record.AttributeOwnerType;
import vg.lib.model.record.AttributeRecord;
import vg.lib.model.record.AttributeRecordType;
import vg.lib.model.record.EdgeRecord;
import vg.lib.model.record.VertexRecord;

class GraphStorageTest {

    /**
     * JUnit creates this directory for each test and removes it afterwards; it holds the SQLite
     * file.
     */
    @TempDir
    Path tempDir;

    /** a, b (with input port p), c (composite of c1, c2); a -> b:p, c1 -> c2, c1 -> a across levels */
    private record Model(int gm, int a, int b, int c, int c1, int c2, int p, int edgeToPort, int innerEdge, int chainEdge) {}

    /**
     * Creation order matters: checkModel expects the roots as a, b, c and c's children as c1, c2,
     * then the added port.
     */
    private static Model build(GraphStorage storage) {
        int gm = storage.createGraphModel("model");
        int a = storage.createVertex(gm, -1);
        int b = storage.createVertex(gm, -1);
        int c = storage.createVertex(gm, -1);
        int c1 = storage.createVertex(gm, c);
        int c2 = storage.createVertex(gm, c);
        int p = storage.createPort(gm, b, false);
        int edgeToPort = storage.createEdge(gm, a, b, -1, p, true);
        // The last argument false makes the edge undirected, which checkModel reads back as
        // "false".
        int innerEdge = storage.createEdge(gm, c1, c2, -1, -1, false);
        int chainEdge = storage.createEdge(gm, c1, a, -1, -1, true);
        storage.createVertexAttribute(gm, a, "name", "A", AttributeRecordType.STRING, true);
        return new Model(gm, a, b, c, c1, c2, p, edgeToPort, innerEdge, chainEdge);
    }

    /**
     * The type is a set of bit flags joined with |; a missing attribute throws.
     */
    private static int vertexType(GraphStorage storage, int gm, int vertexId) {
        return storage.findAttributeRecordByOwnerAndName(gm, vertexId, AttributeOwnerType.VERTEX,
                GraphStorage.SYSTEM_VERTEX_TYPE_NAME).orElseThrow().getIntegerValue();
    }

    /**
     * Returns null for a missing attribute, so a failed assertEquals shows the absence.
     */
    private static String edgeAttribute(GraphStorage storage, int gm, int edgeId, String name) {
        return storage.findAttributeRecordByOwnerAndName(gm, edgeId, AttributeOwnerType.EDGE, name)
                .map(AttributeRecord::getStringValue).orElse(null);
    }

    private static void checkModel(GraphStorage storage, Model m) {
        int gm = m.gm();
        // p is a child of b, so it is not among the roots.
        assertEquals(List.of(m.a(), m.b(), m.c()),
                storage.findVertexRecordsByParentId(gm, -1).stream().map(VertexRecord::getId).toList());
        assertTrue(storage.findVertexRecord(gm, m.c()).orElseThrow().isComposite());
        // Having a port sets CONTAINS_PORTS on b; the port itself carries PORT and INPUT_PORT.
        assertEquals(GraphStorage.SYSTEM_VERTEX_TYPE_VALUE_VERTEX | GraphStorage.SYSTEM_VERTEX_TYPE_VALUE_CONTAINS_PORTS,
                vertexType(storage, gm, m.b()));
        assertEquals(GraphStorage.SYSTEM_VERTEX_TYPE_VALUE_VERTEX | GraphStorage.SYSTEM_VERTEX_TYPE_VALUE_PORT
                | GraphStorage.SYSTEM_VERTEX_TYPE_VALUE_INPUT_PORT, vertexType(storage, gm, m.p()));
        UUID portGlobalId = storage.findVertexRecord(gm, m.p()).orElseThrow().getGlobalId();
        // An edge ending at a port stores that port's global id on the edge.
        assertEquals(portGlobalId.toString(),
                edgeAttribute(storage, gm, m.edgeToPort(), GraphStorage.SYSTEM_EDGE_STORAGE_TARGET_PORT_GLOBAL_ID));
        assertEquals("false", edgeAttribute(storage, gm, m.innerEdge(), GraphStorage.SYSTEM_EDGE_IS_DIRECTED_NAME));

        // c1 -> a: c1 -> fake output port of c inside c, then c -> a at the root through that port
        VertexRecord fakePort = storage.findVertexRecordsByParentId(gm, m.c()).get(2);
        assertEquals(GraphStorage.SYSTEM_VERTEX_TYPE_VALUE_VERTEX | GraphStorage.SYSTEM_VERTEX_TYPE_VALUE_PORT
                        | GraphStorage.SYSTEM_VERTEX_TYPE_VALUE_FAKE_PORT | GraphStorage.SYSTEM_VERTEX_TYPE_VALUE_OUTPUT_PORT,
                vertexType(storage, gm, fakePort.getId()));
        // c gets CONTAINS_PORTS as well, since the added port is its child.
        assertEquals(GraphStorage.SYSTEM_VERTEX_TYPE_VALUE_VERTEX | GraphStorage.SYSTEM_VERTEX_TYPE_VALUE_CONTAINS_NESTED_GRAPH
                | GraphStorage.SYSTEM_VERTEX_TYPE_VALUE_CONTAINS_PORTS, vertexType(storage, gm, m.c()));
        // Index 0 is c1 -> c2, created first; index 1 is the inner segment c1 -> port.
        EdgeRecord inner = storage.findEdgeRecordsByParentId(gm, m.c(), false).get(1);
        // The id returned for c1 -> a names the outer segment c -> a at the root.
        EdgeRecord outer = storage.findEdgeRecord(gm, m.chainEdge()).orElseThrow();
        assertEquals(List.of(m.c1(), fakePort.getId(), m.c(), m.a()),
                List.of(inner.getSourceId(), inner.getTargetId(), outer.getSourceId(), outer.getTargetId()));
        assertEquals(-1, outer.getParentId());
        assertEquals(fakePort.getGlobalId().toString(),
                edgeAttribute(storage, gm, outer.getId(), GraphStorage.SYSTEM_EDGE_STORAGE_SOURCE_PORT_GLOBAL_ID));
        for (EdgeRecord segment : List.of(inner, outer)) {
            // Both segments carry the outer segment's global id as their chain id, and the type
            // bit of a chain segment.
            assertEquals(outer.getGlobalId().toString(),
                    edgeAttribute(storage, gm, segment.getId(), GraphStorage.SYSTEM_EDGE_STORAGE_CHAIN_GLOBAL_ID));
            int type = Integer.parseInt(edgeAttribute(storage, gm, segment.getId(), GraphStorage.SYSTEM_EDGE_TYPE_NAME));
            assertTrue((type & GraphStorage.SYSTEM_EDGE_TYPE_VALUE_CHAIN_SEGMENT) > 0);
        }

        // depth first: each vertex ends after its children, the edges of a level at its end
        List<String> events = new ArrayList<>();
        storage.dfs(gm, v -> events.add("+" + v.getId()), v -> events.add("-" + v.getId()),
                e -> events.add(e.getSourceId() + ">" + e.getTargetId()));
        int f = fakePort.getId();
        assertEquals(List.of("+" + m.a(), "-" + m.a(), "+" + m.b(), "+" + m.p(), "-" + m.p(), "-" + m.b(),
                "+" + m.c(), "+" + m.c1(), "-" + m.c1(), "+" + m.c2(), "-" + m.c2(), "+" + f, "-" + f,
                m.c1() + ">" + m.c2(), m.c1() + ">" + f, "-" + m.c(),
                m.a() + ">" + m.b(), m.c() + ">" + m.a()), events);

        // Three roots; all vertices are a, b, p, c, c1, c2 and the added port, seven in total.
        Graph graph = storage.findGraph(gm, -1, true);
        assertEquals(3, graph.getVertices().size());
        assertEquals(7, graph.getAllVertices().size());
        Vertex c = graph.getVertices().get(2);
        assertEquals(List.of(m.c1(), m.c2(), f),
                graph.getChildren().get(c).stream().map(it -> it.getLinkToVertexRecord().getId()).toList());
        // Both chain segments appear as edges of their own, beside a -> b and c1 -> c2.
        assertEquals(Set.of(m.a() + ">" + m.b(), m.c() + ">" + m.a(), m.c1() + ">" + m.c2(), m.c1() + ">" + f),
                graph.getEdges().stream().map(GraphStorageTest::edgeName).collect(Collectors.toSet()));
        assertEquals("A", storage.findVertex(gm, m.a()).orElseThrow().getAttributes().stream()
                .filter(it -> it.getName().equals("name")).findFirst().orElseThrow().getStringValue());
        // The edge to port p still names b as its target vertex.
        assertEquals(m.b(), storage.findEdge(gm, m.edgeToPort()).orElseThrow().getTarget().getLinkToVertexRecord().getId());

        // Updating an existing attribute replaces its value instead of adding a second one.
        storage.createOrUpdateVertexAttribute(gm, m.a(), "name", "A2", AttributeRecordType.STRING, true);
        assertEquals("A2", storage.findAttributeRecordByOwnerAndName(gm, m.a(), AttributeOwnerType.VERTEX, "name")
                .orElseThrow().getStringValue());

        int edges = storage.findTotalNumberOfEdges(gm, false);
        storage.deleteEdgeRecordById(gm, m.innerEdge());
        assertEquals(edges - 1, storage.findTotalNumberOfEdges(gm, false));
        // Passes whether the deleted record is gone or kept with its deleted flag set.
        assertTrue(storage.findEdgeRecord(gm, m.innerEdge()).map(EdgeRecord::isDeleted).orElse(true));
    }

    private static String edgeName(Edge edge) {
        return edge.getSource().getLinkToVertexRecord().getId() + ">" + edge.getTarget().getLinkToVertexRecord().getId();
    }

    @Test
    void memoryStorageHoldsANestedModel() {
        var storage = new MemoryGraphStorage();
        checkModel(storage, build(storage));
    }

    @Test
    void sqliteStorageHoldsTheSameModelAndCopiesIt() {
        var sqlite = new SQLiteGraphStorage(tempDir.resolve("model.db").toString());
        Model m = build(sqlite);
        // checkModel renames a to A2 and deletes c1 -> c2 in SQLite, and the copy below sees both
        // changes.
        checkModel(sqlite, m);

        var memory = new MemoryGraphStorage();
        int copy = memory.createGraphModel("copy");
        memory.copyGraphFrom(m.gm(), -1, null, sqlite, copy, false, true);

        assertEquals(sqlite.findTotalNumberOfVertices(m.gm()), memory.findTotalNumberOfVertices(copy));
        assertEquals(sqlite.findTotalNumberOfEdges(m.gm(), true), memory.findTotalNumberOfEdges(copy, true));
        // Equal global ids in the same order show that the copy keeps global ids and the order of
        // roots.
        assertEquals(sqlite.findVertexRecordsByParentId(m.gm(), -1).stream().map(VertexRecord::getGlobalId).toList(),
                memory.findVertexRecordsByParentId(copy, -1).stream().map(VertexRecord::getGlobalId).toList());
        // Records are matched by global id, since local ids in the copy need not match.
        VertexRecord copiedC1 = memory.findVertexRecord(copy,
                sqlite.findVertexRecord(m.gm(), m.c1()).orElseThrow().getGlobalId()).orElseThrow();
        VertexRecord copiedC = memory.findVertexRecord(copy,
                sqlite.findVertexRecord(m.gm(), m.c()).orElseThrow().getGlobalId()).orElseThrow();
        // The parent link of c1 points at the copied c, not at c's id in SQLite.
        assertEquals(copiedC.getId(), copiedC1.getParentId());
        int copiedA = memory.findVertexRecordsByParentId(copy, -1).get(0).getId();
        assertEquals("A2", memory.findAttributeRecordByOwnerAndName(copy, copiedA, AttributeOwnerType.VERTEX, "name")
                .orElseThrow().getStringValue());
        // The summary is an attribute owned by the graph model itself, so the owner id is the
        // model id.
        var summary = JsonUtils.fromJson(memory.findAttributeRecordByOwnerAndName(copy, copy, AttributeOwnerType.GRAPH_MODEL,
                GraphStorage.SYSTEM_GRAPH_MODEL_SUMMARY_NAME).orElseThrow().getStringValue(), GraphModelSummary.class);
        assertEquals(memory.findTotalNumberOfVertices(copy), summary.getTotalNumberOfVertices());

        int vertices = sqlite.findTotalNumberOfVertices(m.gm());
        sqlite.deleteVertexRecordById(m.gm(), m.c2());
        // Deleting a vertex lowers the count by one.
        assertEquals(vertices - 1, sqlite.findTotalNumberOfVertices(m.gm()));
        sqlite.createVertexAttribute(m.gm(), m.b(), "data", "{}", AttributeRecordType.JSON, false);
        assertEquals(AttributeRecordType.JSON, sqlite.findAttributeRecordByOwnerAndName(m.gm(), m.b(),
                AttributeOwnerType.VERTEX, "data").orElseThrow().getType());
        // Closing releases the database file before the temporary directory is removed.
        sqlite.close();
    }

    @Test
    void graphicsComeBackEqualFromTheStore() {
        var storage = new MemoryGraphStorage();
        int gm = storage.createGraphModel("g");
        int v = storage.createVertex(gm, -1);
        int e = storage.createEdge(gm, v, v, -1, -1, true);
        VertexGraphics vertexGraphics = TestGraphics.vertexGraphics("#ff0000");
        // Non-default values, the shape, points, a negative label offset and a dashed line, show
        // that they survive JSON and not just defaults.
        vertexGraphics.setShapeType(VertexGraphics.ShapeType.DIAMOND);
        EdgeGraphics edgeGraphics = TestGraphics.edgeGraphics();
        edgeGraphics.setPoints(List.of(new Point(1, 2), new Point(3, 4)));
        edgeGraphics.setBoundingBox(new Rectangle(1, 2, 2, 2));
        edgeGraphics.setLabelOffset(new Point(-5, 7));
        edgeGraphics.setLineType(EdgeGraphics.LineType.DASHED);
        storage.createOrUpdateVertexAttribute(gm, v, GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME,
                JsonUtils.toJson(vertexGraphics), AttributeRecordType.JSON, false);
        storage.createOrUpdateEdgeAttribute(gm, e, GraphStorage.SYSTEM_EDGE_GRAPHICS_NAME,
                JsonUtils.toJson(edgeGraphics), AttributeRecordType.JSON, false);

        // Relies on the graphics classes comparing field by field through equals.
        assertEquals(vertexGraphics, TestGraphics.readVertexGraphics(storage, gm, v));
        assertEquals(edgeGraphics, TestGraphics.readEdgeGraphics(storage, gm, e));
    }
}
