/*
 * Reads vertex and edge graphics from attribute records of a storage, visited by a depth-first
 * walk, into a snapshot held in one volatile field, then renders any region of it to an RGB image.
 * The snapshot is rebuilt only by repaint, which updateGridSize and selectElements also call.
 * draw, findElements and selectElements each read the field once into a local, so a concurrent
 * swap cannot mix two loads. Selection, scale percent and grid size are stored as graph-model
 * attributes, and listeners are told of repaints, scale changes and selection changes.
 */
package vg.lib.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vg.lib.common.JsonUtils;
import vg.lib.common.X11Colors;
import vg.lib.config.VGConfigSettings;
import vg.lib.model.graphics.EdgeGraphics;
import vg.lib.model.graphics.GraphModelSelectedElements;
import vg.lib.model.graphics.VertexGraphics;
import vg.lib.model.record.AttributeOwnerType;
import vg.lib.model.record.AttributeRecord;
import vg.lib.model.record.AttributeRecordType;
import vg.lib.storage.GraphStorage;
import vg.lib.storage.MemoryGraphStorage;

/**
 * Draws a graph model from the vertex and edge graphics held in its store, at 100% or at the
 * scale percent of the model, with the grid of the model under it. It keeps what it draws until
 * {@link #repaint()} reloads the model, and selects elements by rectangle.
 */
public class GraphViewCanvas {

    private static final Logger log = LoggerFactory.getLogger(GraphViewCanvas.class);

    /**
     * Light grey for the grid lines, which are drawn before any element so they stay underneath.
     */
    private static final Color GRID_COLOR = new Color(225, 225, 225);

    /**
     * REPLACE drops the current selection. ADD keeps it and adds what was found. ADD_OR_REMOVE
     * keeps it and toggles each found element.
     */
    public enum SelectionMode {REPLACE, ADD, ADD_OR_REMOVE}

    private final GraphStorage graphStorage;
    private final int graphModelId;
    /**
     * A copy-on-write list lets a listener be added while an event is being fired without a
     * ConcurrentModificationException.
     */
    private final List<GraphViewListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Replaced as a whole by repaint. Being volatile, a model built on one thread is seen fully
     * built on another.
     */
    private volatile Model model;

    /**
     * What is drawn: vertices in depth first order, so that a composite is under its children, then edges.
     */
    private record Model(Map<UUID, VertexGraphics> vertices, Map<UUID, Integer> vertexIds,
                         Map<UUID, EdgeGraphics> edges, Map<UUID, Integer> edgeIds, Dimension size, int gridSize) {
    }

    /**
     * The two maps hold only ids that have graphics in the model, ordered by UUID. The two id
     * lists hold every combined id in selection order, including ids without graphics.
     */
    @Getter
    @AllArgsConstructor
    public static class FindElementsResult {
        private final Map<UUID, VertexGraphics> sortedVertices;
        private final Map<UUID, EdgeGraphics> sortedEdges;
        private final List<UUID> vertexGlobalIds;
        private final List<UUID> edgeGlobalIds;
    }

    /**
     * The model is loaded right away, so the canvas can draw as soon as it is built.
     */
    public GraphViewCanvas(@NonNull GraphStorage graphStorage, int graphModelId) {
        this.graphStorage = graphStorage;
        this.graphModelId = graphModelId;
        this.model = load();
    }

    /**
     * A new empty graph model of that name in a new memory store.
     */
    public GraphViewCanvas(@NonNull String graphName) {
        this.graphStorage = new MemoryGraphStorage();
        // The model id comes from the new store, so load below finds that model.
        this.graphModelId = graphStorage.createGraphModel(graphName);
        this.model = load();
    }

    public GraphStorage getGraphStorage() {
        return graphStorage;
    }

    public int getGraphModelId() {
        return graphModelId;
    }

    public void addListener(GraphViewListener listener) {
        listeners.add(listener);
    }

    /**
     * The first callback receives vertices in depth-first order, and LinkedHashMap keeps that
     * order for drawing. Vertices lacking a graphics attribute or a bounding box, and edges
     * lacking points, are left out of the model.
     */
    private Model load() {
        var vertices = new LinkedHashMap<UUID, VertexGraphics>();
        var vertexIds = new LinkedHashMap<UUID, Integer>();
        var edges = new LinkedHashMap<UUID, EdgeGraphics>();
        var edgeIds = new LinkedHashMap<UUID, Integer>();
        // size[0] and size[1] grow to cover everything kept. A lambda cannot assign a local
        // variable, so an array holds them.
        int[] size = new int[2];
        graphStorage.dfs(graphModelId,
                vertexRecord -> graphStorage.findAttributeRecordByOwnerAndName(graphModelId, vertexRecord.getId(),
                                AttributeOwnerType.VERTEX, GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME)
                        .map(it -> JsonUtils.fromJson(it.getStringValue(), VertexGraphics.class))
                        .filter(it -> it.getBoundingBox() != null)
                        .ifPresent(it -> {
                            vertices.put(vertexRecord.getGlobalId(), it);
                            vertexIds.put(vertexRecord.getGlobalId(), vertexRecord.getId());
                            extend(size, it.getBoundingBox());
                        }),
                vertexRecord -> {
                },
                edgeRecord -> graphStorage.findAttributeRecordByOwnerAndName(graphModelId, edgeRecord.getId(),
                                AttributeOwnerType.EDGE, GraphStorage.SYSTEM_EDGE_GRAPHICS_NAME)
                        .map(it -> JsonUtils.fromJson(it.getStringValue(), EdgeGraphics.class))
                        .filter(it -> it.getPoints() != null && !it.getPoints().isEmpty())
                        .ifPresent(it -> {
                            edges.put(edgeRecord.getGlobalId(), it);
                            edgeIds.put(edgeRecord.getGlobalId(), edgeRecord.getId());
                            // An edge without a bounding box is covered point by point, each point
                            // being a zero-size rectangle. Example: the point (10, 20) makes the
                            // size at least 11 x 21.
                            if (it.getBoundingBox() != null) {
                                extend(size, it.getBoundingBox());
                            } else {
                                it.getPoints().forEach(point -> extend(size, new Rectangle(point)));
                            }
                        }));
        // A missing grid attribute, or one with no value, gives 0, which draw treats as no grid.
        int gridSize = findGraphModelAttribute(GraphStorage.SYSTEM_GRAPH_MODEL_GRID_SIZE_NAME)
                .map(AttributeRecord::getIntegerValue).orElse(0);
        log.debug("Loaded {} vertices and {} edges of graph model {}.", vertices.size(), edges.size(), graphModelId);
        // Size starts at 0 x 0, so an empty model has an empty canvas.
        return new Model(vertices, vertexIds, edges, edgeIds, new Dimension(size[0], size[1]), gridSize);
    }

    /**
     * Example: a box at (10, 20) of 30 x 40 needs a canvas of at least 41 x 61.
     */
    private static void extend(int[] size, Rectangle box) {
        // the right and bottom border lines of a box are drawn on x + width and y + height
        size[0] = Math.max(size[0], box.x + box.width + 1);
        size[1] = Math.max(size[1], box.y + box.height + 1);
    }

    private Optional<AttributeRecord> findGraphModelAttribute(String name) {
        // The model's own id serves as the owner id of its attributes.
        return graphStorage.findAttributeRecordByOwnerAndName(graphModelId, graphModelId,
                AttributeOwnerType.GRAPH_MODEL, name);
    }

    /**
     * Reloads what the model holds and redraws it.
     */
    public void repaint() {
        // The model is reloaded before listeners are told, so any listener that draws sees the new
        // model.
        model = load();
        GraphViewListener.fireRepaint(listeners);
    }

    public Dimension getCanvasSize() {
        // Returns a copy, so callers cannot change the model's size.
        return new Dimension(model.size());
    }

    public static Dimension getScaledCanvasSize(Dimension canvasSize, int imageScalePercent) {
        // Rounds up so a partly covered last pixel is kept. Example: 101 x 50 at 150% gives 152 x
        // 75.
        return new Dimension((int) Math.ceil(canvasSize.width * imageScalePercent / 100.0),
                (int) Math.ceil(canvasSize.height * imageScalePercent / 100.0));
    }

    /**
     * Returns the stored percent, or stores 100 and returns it when none exists.
     */
    public int getOrSetImageScalePercent() {
        var attributeRecord = findGraphModelAttribute(GraphStorage.SYSTEM_GRAPH_MODEL_IMAGE_SCALE_PERCENT_NAME);
        if (attributeRecord.isPresent()) {
            return attributeRecord.get().getIntegerValue();
        }
        graphStorage.createOrUpdateGraphModelAttribute(graphModelId, GraphStorage.SYSTEM_GRAPH_MODEL_IMAGE_SCALE_PERCENT_NAME,
                "100", AttributeRecordType.INTEGER, false);
        return 100;
    }

    public void updateImageScalePercent(int imageScalePercent) {
        graphStorage.createOrUpdateGraphModelAttribute(graphModelId, GraphStorage.SYSTEM_GRAPH_MODEL_IMAGE_SCALE_PERCENT_NAME,
                Integer.toString(imageScalePercent), AttributeRecordType.INTEGER, false);
        // The model is not reloaded, because the scale is read afresh on each scaled draw.
        GraphViewListener.fireImageScale(listeners);
    }

    public void updateGridSize(int gridSize) {
        graphStorage.createOrUpdateGraphModelAttribute(graphModelId, GraphStorage.SYSTEM_GRAPH_MODEL_GRID_SIZE_NAME,
                Integer.toString(gridSize), AttributeRecordType.INTEGER, false);
        repaint();
    }

    /**
     * @return that region of the canvas at 100%
     */
    public BufferedImage getCanvasImage(int x, int y, int width, int height) {
        return draw(x, y, width, height, 1.0);
    }

    /**
     * @return that region of the canvas scaled by the scale percent of the model
     */
    public BufferedImage getScaledCanvasImage(int scaledX, int scaledY, int scaledWidth, int scaledHeight) {
        // Reads, and on first use creates, the scale attribute on every call. The region is given
        // in scaled pixels.
        return draw(scaledX, scaledY, scaledWidth, scaledHeight, getOrSetImageScalePercent() / 100.0);
    }

    /**
     * Translation comes before scaling, so x and y are in output pixels. Example: at scale 2 with
     * x = 100, model x 50 lands at image column 0.
     */
    private BufferedImage draw(int x, int y, int width, int height, double scale) {
        // Read once so the whole image comes from one model even if repaint swaps it during
        // drawing.
        Model drawn = model;
        // At least 1 x 1, because BufferedImage rejects zero or negative sizes.
        var image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.translate(-x, -y);
        g.scale(scale, scale);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Lines every gridSize units from 0 up to and including the canvas size. Example: size 100
        // and grid 25 give lines at 0, 25, 50, 75 and 100.
        if (drawn.gridSize() > 0) {
            g.setColor(GRID_COLOR);
            for (int lineX = 0; lineX <= drawn.size().width; lineX += drawn.gridSize()) {
                g.drawLine(lineX, 0, lineX, drawn.size().height);
            }
            for (int lineY = 0; lineY <= drawn.size().height; lineY += drawn.gridSize()) {
                g.drawLine(0, lineY, drawn.size().width, lineY);
            }
        }
        // Vertices go first so that edges are drawn over them.
        drawn.vertices().values().forEach(it -> drawVertex(g, it));
        drawn.edges().values().forEach(it -> drawEdge(g, it));
        g.dispose();
        return image;
    }

    /**
     * A leading # is parsed by Color.decode as a hex number, which throws NumberFormatException if
     * malformed. Other names are looked up in X11Colors, and unknown ones fall back to the
     * default.
     */
    private static Color toColor(String color, Color defaultColor) {
        if (color == null) {
            return defaultColor;
        }
        if (color.startsWith("#")) {
            return Color.decode(color);
        }
        Color x11Color = X11Colors.get(color);
        return x11Color != null ? x11Color : defaultColor;
    }

    private static void drawVertex(Graphics2D g, VertexGraphics graphics) {
        Rectangle box = graphics.getBoundingBox();
        // A missing shape type draws as a rectangle, and so does any type other than CIRCLE and
        // DIAMOND.
        Shape shape = switch (graphics.getShapeType() == null ? VertexGraphics.ShapeType.RECTANGLE : graphics.getShapeType()) {
            case CIRCLE -> new Ellipse2D.Float(box.x, box.y, box.width, box.height);
            // Corners sit at the middle of each side of the box: top, right, bottom, left. The
            // integer halves round down.
            case DIAMOND -> new Polygon(
                    new int[]{box.x + box.width / 2, box.x + box.width, box.x + box.width / 2, box.x},
                    new int[]{box.y, box.y + box.height / 2, box.y + box.height, box.y + box.height / 2}, 4);
            default -> box;
        };
        g.setColor(toColor(graphics.getColor(), Color.WHITE));
        g.fill(shape);
        // A border of 0 or less draws no outline. The old stroke is put back so later shapes are
        // not drawn with this width.
        if (graphics.getBorder() > 0) {
            Stroke stroke = g.getStroke();
            g.setStroke(new BasicStroke(graphics.getBorder()));
            g.setColor(Color.BLACK);
            g.draw(shape);
            g.setStroke(stroke);
        }
        var label = graphics.getLabel();
        // Labels are drawn only when visible and non-null, placed at an offset from the box's top
        // left corner, with no offset when none is given.
        if (label != null && label.isVisible() && label.getContent() != null) {
            Point offset = graphics.getLabelOffset() != null ? graphics.getLabelOffset() : new Point();
            drawText(g, label.getContent(), label.getFontSize(), toColor(label.getFontColor(), Color.BLACK),
                    box.x + offset.x, box.y + offset.y);
        }
        // Selected and highlighted vertices get the same outline.
        if (graphics.isSelected() || graphics.isHighlighted()) {
            drawVertexHighlighting(g, box, VGConfigSettings.GRAPH_VIEW_VERTEX_DEFAULT_SELECT_HIGHLIGHTING_COLOR);
        }
    }

    private static void drawEdge(Graphics2D g, EdgeGraphics graphics) {
        List<Point> points = graphics.getPoints();
        Stroke stroke = g.getStroke();
        g.setColor(Color.BLACK);
        // Dashes are 6 on and 4 off. The old stroke is put back after the segments, so arrow heads
        // and labels are not dashed.
        if (graphics.getLineType() == EdgeGraphics.LineType.DASHED) {
            g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{6, 4}, 0));
        }
        // Draws one segment per pair of consecutive points, so a single point draws nothing.
        for (int i = 1; i < points.size(); i++) {
            g.drawLine(points.get(i - 1).x, points.get(i - 1).y, points.get(i).x, points.get(i).y);
        }
        g.setStroke(stroke);
        // The end arrow points along the last segment, and the start arrow along the first segment
        // reversed. Both need at least two points.
        if (points.size() > 1 && graphics.getLineEndType() == EdgeGraphics.LineEndpointType.ARROW) {
            drawArrow(g, points.get(points.size() - 2), points.get(points.size() - 1));
        }
        if (points.size() > 1 && graphics.getLineStartType() == EdgeGraphics.LineEndpointType.ARROW) {
            drawArrow(g, points.get(1), points.get(0));
        }
        var label = graphics.getLabel();
        // An edge label is placed from the edge's bounding box, so an edge without one shows no
        // label.
        if (label != null && label.getContent() != null && graphics.getBoundingBox() != null) {
            Point offset = graphics.getLabelOffset() != null ? graphics.getLabelOffset() : new Point();
            drawText(g, label.getContent(), label.getFontSize(), toColor(label.getFontColor(), Color.BLACK),
                    graphics.getBoundingBox().x + offset.x, graphics.getBoundingBox().y + offset.y);
        }
        if (graphics.isSelected() || graphics.isHighlighted()) {
            drawEdgeHighlighting(g, points, VGConfigSettings.GRAPH_VIEW_EDGE_DEFAULT_SELECT_HIGHLIGHTING_COLOR);
        }
    }

    /**
     * A filled triangle with its tip on the end point and sides 10 long, at pi/7 either side of
     * the segment. Example: from (0, 0) to (10, 0) gives the other corners (1, 4) and (1, -4).
     */
    private static void drawArrow(Graphics2D g, Point from, Point to) {
        double angle = Math.atan2(to.y - from.y, to.x - from.x);
        int length = 10;
        var arrow = new Polygon();
        arrow.addPoint(to.x, to.y);
        arrow.addPoint((int) Math.round(to.x - length * Math.cos(angle - Math.PI / 7)),
                (int) Math.round(to.y - length * Math.sin(angle - Math.PI / 7)));
        arrow.addPoint((int) Math.round(to.x - length * Math.cos(angle + Math.PI / 7)),
                (int) Math.round(to.y - length * Math.sin(angle + Math.PI / 7)));
        g.fill(arrow);
    }

    /**
     * Draws the text with its top left corner at (x, y), a line per line of the text.
     */
    private static void drawText(Graphics2D g, String text, int fontSize, Color color, int x, int y) {
        g.setColor(color);
        // A font size of 0 or less falls back to 12.
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, fontSize > 0 ? fontSize : 12));
        var metrics = g.getFontMetrics();
        // The baseline sits one ascent below y, so y is the top of the first line. Each further
        // line drops by the font height.
        int lineY = y + metrics.getAscent();
        for (String line : text.split("\n")) {
            g.drawString(line, x, lineY);
            lineY += metrics.getHeight();
        }
    }

    /**
     * A 3-wide rectangle 2 pixels outside the box, so it surrounds the shape's own border rather
     * than covering it.
     */
    public static void drawVertexHighlighting(Graphics2D g, Rectangle box, Color color) {
        Stroke stroke = g.getStroke();
        g.setColor(color);
        g.setStroke(new BasicStroke(3));
        g.drawRect(box.x - 2, box.y - 2, box.width + 4, box.height + 4);
        g.setStroke(stroke);
    }

    public static void drawEdgeHighlighting(Graphics2D g, List<Point> points, Color color) {
        Stroke stroke = g.getStroke();
        g.setColor(color);
        // Round caps and joins keep the wide line smooth at the bends.
        g.setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 1; i < points.size(); i++) {
            g.drawLine(points.get(i - 1).x, points.get(i - 1).y, points.get(i).x, points.get(i).y);
        }
        g.setStroke(stroke);
    }

    /**
     * Finds the vertices and edges that the rectangle (canvas coordinates at 100%) touches and
     * combines them with the current selection as the mode says.
     */
    public FindElementsResult findElements(int x, int y, int width, int height, SelectionMode selectionMode) {
        // Read once so the search and the result come from one model.
        Model drawn = model;
        // A zero or negative size, as from a click, is widened to 1, because Rectangle.intersects
        // never matches an empty rectangle.
        var area = new Rectangle(x, y, Math.max(1, width), Math.max(1, height));
        Set<UUID> foundVertices = new LinkedHashSet<>();
        drawn.vertices().forEach((globalId, graphics) -> {
            // Every bounding box here is non-null, since load keeps only vertices that have one.
            if (area.intersects(graphics.getBoundingBox())) {
                foundVertices.add(globalId);
            }
        });
        Set<UUID> foundEdges = new LinkedHashSet<>();
        drawn.edges().forEach((globalId, graphics) -> {
            List<Point> points = graphics.getPoints();
            for (int i = 1; i < points.size(); i++) {
                // An edge is found as soon as any segment crosses or lies inside the area, so a
                // one-point edge is never found.
                if (area.intersectsLine(new Line2D.Float(points.get(i - 1), points.get(i)))) {
                    foundEdges.add(globalId);
                    break;
                }
            }
        });

        // The current selection is read from the stored attribute, not from the selected flags of
        // the graphics.
        var selected = findSelectedElements();
        List<UUID> vertexGlobalIds = combine(selected.getSelectedVertexGlobalIds(), foundVertices, selectionMode);
        List<UUID> edgeGlobalIds = combine(selected.getSelectedEdgeGlobalIds(), foundEdges, selectionMode);
        // TreeMap orders by UUID. Ids that are no longer drawn stay in the lists but are left out
        // of the maps.
        var sortedVertices = new TreeMap<UUID, VertexGraphics>();
        vertexGlobalIds.stream().filter(drawn.vertices()::containsKey).forEach(it -> sortedVertices.put(it, drawn.vertices().get(it)));
        var sortedEdges = new TreeMap<UUID, EdgeGraphics>();
        edgeGlobalIds.stream().filter(drawn.edges()::containsKey).forEach(it -> sortedEdges.put(it, drawn.edges().get(it)));
        return new FindElementsResult(sortedVertices, sortedEdges, vertexGlobalIds, edgeGlobalIds);
    }

    /**
     * LinkedHashSet keeps first-seen order and drops duplicates. Example: selected [A, B] and
     * found {B, C} give [B, C] for REPLACE, [A, B, C] for ADD and [A, C] for ADD_OR_REMOVE.
     */
    private static List<UUID> combine(List<UUID> selected, Set<UUID> found, SelectionMode selectionMode) {
        var result = new LinkedHashSet<UUID>();
        if (selectionMode != SelectionMode.REPLACE && selected != null) {
            result.addAll(selected);
        }
        for (UUID globalId : found) {
            if (selectionMode == SelectionMode.ADD_OR_REMOVE && selected != null && selected.contains(globalId)) {
                result.remove(globalId);
            } else {
                result.add(globalId);
            }
        }
        return new ArrayList<>(result);
    }

    private GraphModelSelectedElements findSelectedElements() {
        // With no stored selection this is an empty object from the no-argument constructor, and
        // combine accepts null id lists from it.
        return findGraphModelAttribute(GraphStorage.SYSTEM_GRAPH_MODEL_SELECTED_ELEMENTS_NAME)
                .map(it -> JsonUtils.fromJson(it.getStringValue(), GraphModelSelectedElements.class))
                .orElseGet(GraphModelSelectedElements::new);
    }

    /**
     * Makes these elements the selection (null: none), in the model and in the selected flags of
     * the elements' graphics, and redraws.
     */
    public void selectElements(List<UUID> vertexGlobalIds, List<UUID> edgeGlobalIds) {
        // Read once so the ids and the graphics come from one model.
        Model drawn = model;
        var vertexIds = vertexGlobalIds != null ? vertexGlobalIds : List.<UUID>of();
        var edgeIds = edgeGlobalIds != null ? edgeGlobalIds : List.<UUID>of();
        // The selection is stored first. Then only the graphics whose selected flag differs are
        // rewritten, leaving unchanged records untouched.
        graphStorage.createOrUpdateGraphModelAttribute(graphModelId, GraphStorage.SYSTEM_GRAPH_MODEL_SELECTED_ELEMENTS_NAME,
                JsonUtils.toJson(new GraphModelSelectedElements(vertexIds, edgeIds)), AttributeRecordType.JSON, false);
        drawn.vertices().forEach((globalId, graphics) -> {
            if (graphics.isSelected() != vertexIds.contains(globalId)) {
                graphics.setSelected(vertexIds.contains(globalId));
                // The changed graphics is written back under its storage id, so the next load
                // keeps the flag.
                graphStorage.createOrUpdateVertexAttribute(graphModelId, drawn.vertexIds().get(globalId),
                        GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME, JsonUtils.toJson(graphics), AttributeRecordType.JSON, false);
            }
        });
        drawn.edges().forEach((globalId, graphics) -> {
            if (graphics.isSelected() != edgeIds.contains(globalId)) {
                graphics.setSelected(edgeIds.contains(globalId));
                graphStorage.createOrUpdateEdgeAttribute(graphModelId, drawn.edgeIds().get(globalId),
                        GraphStorage.SYSTEM_EDGE_GRAPHICS_NAME, JsonUtils.toJson(graphics), AttributeRecordType.JSON, false);
            }
        });
        // repaint reloads from the store, so the graphics just flagged are replaced by freshly
        // read copies.
        repaint();
        // Listeners hear of the repaint before the selection change.
        GraphViewListener.fireSelectElements(listeners);
    }
}
