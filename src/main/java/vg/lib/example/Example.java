/*
 * Shows the path from storage to view. Main fills an in-memory storage with named vertices, a
 * composite vertex with children, a vertex with ports, and edges. It then walks the model to
 * attach serialized graphics to every vertex and edge, runs one layout over the storage, and
 * builds the canvas and its window on the Swing thread. The helpers share the name attribute:
 * vertex and edge write it, and the graphics writers read it back to size shapes and labels.
 */
package vg.lib.example;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import vg.lib.common.JsonUtils;
import vg.lib.layout.hierarchical.HierarchicalLayout;
import vg.lib.layout.hierarchical.HierarchicalLayoutSettings;
import vg.lib.layout.random.RandomLayout;
import vg.lib.model.graphics.EdgeGraphics;
import vg.lib.model.graphics.VertexGraphics;
import vg.lib.model.record.AttributeOwnerType;
import vg.lib.model.record.AttributeRecord;
import vg.lib.model.record.AttributeRecordType;
import vg.lib.model.record.VertexRecord;
import vg.lib.storage.GraphStorage;
import vg.lib.storage.MemoryGraphStorage;
import vg.lib.view.GraphViewFactory;
import vg.lib.view.GraphViewUtils;

/**
 * Builds a small graph model in memory, lays it out (hierarchically, or at random with the
 * argument {@code random}) and shows it in a window.
 */
public class Example {

    private static final String NAME = "name";
    private static final int BORDER = 2;
    private static final int FONT_SIZE = 12;
    /**
     * A 1x1 off-screen image supplies font metrics, so labels can be measured before any window
     * exists. Every label width and height below comes from these metrics.
     */
    private static final FontMetrics FONT_METRICS = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)
            .createGraphics().getFontMetrics(new Font(Font.SANS_SERIF, Font.PLAIN, FONT_SIZE));

    public static void main(String[] args) {
        GraphStorage storage = new MemoryGraphStorage();
        // The id returned here scopes every later storage call.
        int graphModelId = storage.createGraphModel("example");

        // labelled vertices with a cycle: parse -> check -> emit -> parse
        int source = vertex(storage, graphModelId, VertexRecord.NO_PARENT_ID, "source");
        int parse = vertex(storage, graphModelId, VertexRecord.NO_PARENT_ID, "parse");
        int check = vertex(storage, graphModelId, VertexRecord.NO_PARENT_ID, "check");
        int emit = vertex(storage, graphModelId, VertexRecord.NO_PARENT_ID, "emit");
        // -1 for both port ids attaches the edge to the vertices themselves, unlike the printer
        // edges further down.
        edge(storage, graphModelId, source, parse, -1, -1, "text");
        edge(storage, graphModelId, parse, check, -1, -1, "tree");
        edge(storage, graphModelId, check, emit, -1, -1, "ok");
        edge(storage, graphModelId, emit, parse, -1, -1, "retry");

        // a composite vertex with an inner graph, reached from the outside
        int library = vertex(storage, graphModelId, VertexRecord.NO_PARENT_ID, "library");
        // Passing library as the parent puts lexer and tables inside the composite vertex rather
        // than at the top level.
        int lexer = vertex(storage, graphModelId, library, "lexer");
        int tables = vertex(storage, graphModelId, library, "tables");
        edge(storage, graphModelId, lexer, tables, -1, -1, "reads");
        // This edge runs from a top-level vertex into the inner graph of the composite vertex.
        edge(storage, graphModelId, check, lexer, -1, -1, "calls");

        // a vertex with an input and an output port
        int printer = vertex(storage, graphModelId, VertexRecord.NO_PARENT_ID, "printer");
        // Both ports are created with the same arguments. Only their names and the edges attached
        // below tell input from output.
        int input = storage.createPort(graphModelId, printer, false);
        int output = storage.createPort(graphModelId, printer, false);
        // A port id goes where a vertex id is expected, so ports carry their names the same way
        // vertices do.
        storage.createVertexAttribute(graphModelId, input, NAME, "in", AttributeRecordType.STRING, true);
        storage.createVertexAttribute(graphModelId, output, NAME, "out", AttributeRecordType.STRING, true);
        int sink = vertex(storage, graphModelId, VertexRecord.NO_PARENT_ID, "sink");
        // The target port is input, so this edge ends at the printer's in port and not at the
        // vertex itself.
        edge(storage, graphModelId, emit, printer, -1, input, "code");
        edge(storage, graphModelId, printer, sink, output, -1, "file");

        // graphics for every vertex and edge, the ports and chain edges made by createEdge included
        storage.dfs(graphModelId,
                vertexRecord -> writeVertexGraphics(storage, graphModelId, vertexRecord.getId()),
                vertexRecord -> {
                },
                edgeRecord -> writeEdgeGraphics(storage, graphModelId, edgeRecord.getId()));

        // Only an exact first argument of random picks the random layout. Any other argument, or
        // none, runs the hierarchical one.
        if (args.length > 0 && args[0].equals("random")) {
            new RandomLayout(storage).execute();
        } else {
            // execute returns the number of crossings that remain, which is printed below.
            int crosses = new HierarchicalLayout(storage, HierarchicalLayoutSettings.builder()
                    .minVSpaceBetweenRows(40)
                    .minVSpaceBetweenPorts(20)
                    .minHSpaceBetweenVertices(30)
                    .build()).execute();
            System.out.println("Crossings: " + crosses);
        }

        // Swing components are created on the event dispatch thread, after the layout has finished
        // with the storage.
        SwingUtilities.invokeLater(() -> {
            // the look and feel's button margins leave no room for the labels of the 32x32 zoom buttons
            UIManager.put("Button.margin", new Insets(0, 0, 0, 0));
            // The canvas is built from the storage and model id. The frame shows the component
            // built around that canvas.
            var canvas = GraphViewFactory.buildGraphViewCachedCanvas(storage, graphModelId);
            var frame = new JFrame("vg-lib example");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(GraphViewFactory.buildGraphViewComponent(canvas));
            frame.setSize(800, 600);
            frame.setVisible(true);
        });
    }

    /**
     * Creates a vertex under parentId and gives it a visible string name attribute. The returned
     * id is what edges and child vertices refer to.
     */
    private static int vertex(GraphStorage storage, int graphModelId, int parentId, String name) {
        int vertexId = storage.createVertex(graphModelId, parentId);
        storage.createVertexAttribute(graphModelId, vertexId, NAME, name, AttributeRecordType.STRING, true);
        return vertexId;
    }

    private static void edge(GraphStorage storage, int graphModelId, int sourceId, int targetId, int sourcePortId,
                             int targetPortId, String name) {
        int edgeId = storage.createEdge(graphModelId, sourceId, targetId, sourcePortId, targetPortId, true);
        storage.createEdgeAttribute(graphModelId, edgeId, NAME, name, AttributeRecordType.STRING, true);
    }

    /**
     * A missing name yields the empty string, which measures 0 wide, so graphics are still written
     * for unnamed elements.
     */
    private static String name(GraphStorage storage, int graphModelId, int ownerId, AttributeOwnerType ownerType) {
        return storage.findAttributeRecordByOwnerAndName(graphModelId, ownerId, ownerType, NAME)
                .map(AttributeRecord::getStringValue).orElse("");
    }

    private static void writeVertexGraphics(GraphStorage storage, int graphModelId, int vertexId) {
        String name = name(storage, graphModelId, vertexId, AttributeOwnerType.VERTEX);
        // The bounding box and label offset are derived from the shape, the border and the
        // measured label size. The label below repeats the same width and height, so the two stay
        // consistent.
        var placement = GraphViewUtils.calculateVertexBoundingBoxAndLabelOffset(VertexGraphics.ShapeType.RECTANGLE,
                BORDER, FONT_METRICS.stringWidth(name), FONT_METRICS.getHeight(), VertexGraphics.LabelAlignment.CENTER,
                new Rectangle(0, 0, 12, 12));
        // The fill colour depends on the name length: longer than three characters gives
        // lightsteelblue, otherwise wheat. In this graph only the ports named in and out come out
        // wheat; even emit and sink, at four characters, are lightsteelblue.
        var graphics = VertexGraphics.builder()
                .boundingBox(placement.boundingBox())
                .labelOffset(placement.labelOffset())
                .border(BORDER)
                .shapeType(VertexGraphics.ShapeType.RECTANGLE)
                .color(name.length() > 3 ? "lightsteelblue" : "wheat")
                .label(VertexGraphics.VertexLabel.builder()
                        .content(name)
                        .fontSize(FONT_SIZE)
                        .fontColor("black")
                        .visible(true)
                        .width(FONT_METRICS.stringWidth(name))
                        .height(FONT_METRICS.getHeight())
                        .alignment(VertexGraphics.LabelAlignment.CENTER)
                        .build())
                .build();
        // The graphics are serialized with JsonUtils and stored as a JSON attribute under the
        // storage's reserved vertex graphics name. Because the attribute is created or updated, a
        // second visit replaces it instead of adding another.
        storage.createOrUpdateVertexAttribute(graphModelId, vertexId, GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME,
                JsonUtils.toJson(graphics), AttributeRecordType.JSON, false);
    }

    private static void writeEdgeGraphics(GraphStorage storage, int graphModelId, int edgeId) {
        // Edges reuse the same name lookup and font metrics. Their label offset starts at the
        // origin, and every edge gets a solid line with an arrow at its end.
        String name = name(storage, graphModelId, edgeId, AttributeOwnerType.EDGE);
        var graphics = EdgeGraphics.builder()
                .lineType(EdgeGraphics.LineType.SOLID)
                .lineStartType(EdgeGraphics.LineEndpointType.NONE)
                .lineEndType(EdgeGraphics.LineEndpointType.ARROW)
                .label(EdgeGraphics.EdgeLabel.builder()
                        .content(name)
                        .fontSize(FONT_SIZE)
                        .fontColor("dimgray")
                        .width(FONT_METRICS.stringWidth(name))
                        .height(FONT_METRICS.getHeight())
                        .build())
                .labelOffset(new Point())
                .build();
        // The edge graphics go under the reserved edge graphics name, just as vertex graphics do.
        storage.createOrUpdateEdgeAttribute(graphModelId, edgeId, GraphStorage.SYSTEM_EDGE_GRAPHICS_NAME,
                JsonUtils.toJson(graphics), AttributeRecordType.JSON, false);
    }
}
