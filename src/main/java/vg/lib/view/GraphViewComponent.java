/*
 * Shows a graph canvas as a zoomable, scrollable image with a rubber-band selection layer and zoom
 * buttons, all stacked in a layered pane. Painting asks the canvas only for the visible window of
 * the scaled image, then draws highlighting for the elements caught by the current drag. A
 * left-button drag feeds the selection overlay, which turns the pointer into a rectangle in scaled
 * canvas coordinates and hands it to a background worker; the worker divides by the scale and asks
 * the canvas for matching elements, and the result flows back to the overlay for highlighting. On
 * release a second worker takes the result of the last lookup, waiting for it if it has not
 * arrived yet, and commits it through selectElements. Zoom,
 * grid and scroll-to-element do their canvas work in SwingWorkers and touch Swing state only in
 * done(). Viewport offset and size are shared fields, written by the viewport and scroll-bar
 * listeners and read by painting and scrollToElement.
 */
package vg.lib.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import vg.lib.common.JsonUtils;
import vg.lib.config.VGConfigSettings;
import vg.lib.config.VGModifierKeyConfig;
import vg.lib.model.graphics.EdgeGraphics;
import vg.lib.model.graphics.VertexGraphics;
import vg.lib.model.record.AttributeOwnerType;
import vg.lib.model.record.ElementType;
import vg.lib.storage.GraphStorage;

/**
 * Swing panel that owns one canvas and one random id; canvas work starts from listeners or public
 * methods, and its results are applied on the event dispatch thread.
 */
@Slf4j
public class GraphViewComponent extends JPanel {

    /**
     * Source of the scaled image, canvas size, scale percent and element lookup; background
     * workers call it off the event thread as well.
     */
    private final GraphViewCanvas canvas;
    /**
     * Its preferred size is the whole scaled canvas, so the scroll bars span the zoomed image
     * while painting draws only the visible part.
     */
    private final JComponent canvasView; // Image of the canvas
    private final JScrollPane canvasViewScrollPane;
    /**
     * Transparent layer above the scroll pane that tracks the drag rectangle and holds the latest
     * lookup result used for highlighting.
     */
    private final SelectionOverlay canvasViewSelectionOverlay;

    /**
     * Container with null layout that stacks the scroll pane, the overlay and the controls;
     * updateBounds sets every child's bounds by hand.
     */
    private final JLayeredPane layeredPane;
    private final JPanel controlsPanel;
    /**
     * Top-left corner of the visible region in scaled canvas coordinates; written only through
     * setViewport and read by painting and scrollToElement.
     */
    private volatile Point viewportOffset;
    /**
     * Extent of the visible region, taken from the viewport together with the offset.
     */
    private volatile Dimension viewportSize;

    /**
     * Random per-instance identifier, exposed through getId.
     */
    private final UUID id;

    /**
     * Convenience constructor that builds a cached canvas for the named graph.
     */
    public GraphViewComponent(@NonNull String graphName) {
        this(new GraphViewCachedCanvas(graphName));
    }

    /**
     * Wires the painted view, the scroll pane, the selection overlay with its two asynchronous
     * callbacks, the viewport, scroll-bar and mouse listeners and the zoom buttons, then stacks
     * them in the layered pane.
     */
    public GraphViewComponent(@NonNull GraphViewCachedCanvas graphViewCanvas) {
        id = UUID.randomUUID();

        this.canvas = graphViewCanvas;
        // Painting and sizing both read the current scale percent, so they agree with each other
        // after a zoom.
        this.canvasView = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                // Only a viewport-sized window of the scaled image is requested, not the whole
                // zoomed canvas.
                var scaledCanvasImage = canvas.getScaledCanvasImage(
                        viewportOffset.x, viewportOffset.y,
                        viewportSize.width, viewportSize.height
                );

                // The image covers at most the viewport, so its origin is drawn at the viewport
                // offset. It stops at the canvas edge, so the viewport rectangle is cleared first and
                // the image is drawn at its own size: no drawing of an earlier scale stays beside it.
                g.setColor(Color.WHITE);
                g.fillRect(viewportOffset.x, viewportOffset.y, viewportSize.width, viewportSize.height);
                g.drawImage(scaledCanvasImage, viewportOffset.x, viewportOffset.y, this);

                // The result when there is no selection yet
                var selectedElements = canvasViewSelectionOverlay.getSelectedElements();
                // Null while no drag is active and until the first lookup result arrives, so
                // highlighting appears only during a drag.
                if (selectedElements == null) {
                    return;
                }

                // Element geometry is stored unscaled and is multiplied by this percent before it
                // is drawn.
                int imageScalePercent = canvas.getOrSetImageScalePercent();

                var g2 = (Graphics2D) g;
                // Stroke and antialias hint are saved here and restored after the loops, so the
                // highlight settings do not leak into later painting with the same Graphics.
                var oldStroke = g2.getStroke();
                var oldHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                // Vertices are highlighted by their bounding box, scaled into view coordinates.
                for (var vertex : selectedElements.getSortedVertices().values()) {
                    var screenBounds = toScreen(vertex.getBoundingBox(), imageScalePercent);
                    GraphViewCanvas.drawVertexHighlighting(g2, screenBounds, VGConfigSettings.GRAPH_VIEW_VERTEX_DEFAULT_SELECT_HIGHLIGHTING_COLOR);
                }
                // Edges are highlighted along their polyline points; an edge with a null point
                // list draws from an empty list.
                for (var edge : selectedElements.getSortedEdges().values()) {
                    var screenPoints = toScreen(edge.getPoints(), imageScalePercent);
                    GraphViewCanvas.drawEdgeHighlighting(g2, screenPoints, VGConfigSettings.GRAPH_VIEW_EDGE_DEFAULT_SELECT_HIGHLIGHTING_COLOR);
                }

                g2.setStroke(oldStroke);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
            }

            // Recomputed on every call from the current scale, which is why the zoom handlers
            // revalidate the view afterwards.
            @Override
            public Dimension getPreferredSize() {
                // Size of the scaled canvas; defines the scrollable area

                int imageScalePercent = canvas.getOrSetImageScalePercent();
                return GraphViewCanvas.getScaledCanvasSize(canvas.getCanvasSize(), imageScalePercent);
            }

            // Scales a model rectangle into view coordinates, truncating each part; at 150% the
            // box (10,20,31,40) becomes (15,30,46,60).
            private Rectangle toScreen(Rectangle rectangle, int imageScalePercent) {
                var scale = imageScalePercent / 100.0;
                int screenX = (int) (rectangle.x * scale);
                int screenY = (int) (rectangle.y * scale);
                int screenW = (int) (rectangle.width * scale);
                int screenH = (int) (rectangle.height * scale);

                return new Rectangle(screenX, screenY, screenW, screenH);
            }

            // Scales each point the same way; null input gives an empty list, so the highlight
            // loop needs no null check.
            private List<Point> toScreen(List<Point> points, int imageScalePercent) {
                if (points == null) {
                    return List.of();
                }

                var scale = imageScalePercent / 100.0;
                var screenPoints = new ArrayList<Point>(points.size());
                for (var point : points) {
                    int screenX = (int) (point.x * scale);
                    int screenY = (int) (point.y * scale);
                    screenPoints.add(new Point(screenX, screenY));
                }

                return screenPoints;
            }
        };

        this.canvasViewScrollPane = new JScrollPane(canvasView);
        // Scroll step sizes in pixels: 18 vertically, 24 horizontally.
        this.canvasViewScrollPane.getVerticalScrollBar().setUnitIncrement(18);
        this.canvasViewScrollPane.getHorizontalScrollBar().setUnitIncrement(24);

        // Element selection
        var latestTaskIdOnSelectRef = new AtomicReference<>();
        // The newest lookup, so that the commit on release can wait for the final rectangle's result.
        var latestFindTaskRef = new AtomicReference<Future<GraphViewCanvas.FindElementsResult>>();
        // The first callback runs on every rectangle update and tags its worker with a fresh id
        // held in the shared reference, so only the newest request takes effect; the second
        // callback runs once on release and commits the final result.
        this.canvasViewSelectionOverlay = new SelectionOverlay(canvasView, canvasViewScrollPane,
                selectionRectangle -> {
                    var taskId = UUID.randomUUID();
                    // The id is published before the worker starts, so any older worker still
                    // running sees that it has been superseded.
                    latestTaskIdOnSelectRef.set(taskId);
                    var findTask = new SwingWorker<GraphViewCanvas.FindElementsResult, Void>() {
                        protected GraphViewCanvas.FindElementsResult doInBackground() {
                            // A worker that is already superseded skips the canvas lookup, which
                            // saves work during fast drags.
                            if (!Objects.equals(latestTaskIdOnSelectRef.get(), taskId)) {
                                logSkipSelectionTask();
                                return null;
                            }

                            var imageScalePercent = canvas.getOrSetImageScalePercent();

                            // Divides the view-space rectangle by the scale to get unscaled canvas
                            // coordinates; at 200%, x=100 becomes 50 and width 41 becomes 20 after
                            // truncation.
                            var normalizedScale = imageScalePercent / 100.0;
                            int originalX = (int) (selectionRectangle.x / normalizedScale);
                            int originalY = (int) (selectionRectangle.y / normalizedScale);
                            int originalWidth = (int) (selectionRectangle.width / normalizedScale);
                            int originalHeight = (int) (selectionRectangle.height / normalizedScale);

                            // Modifier keys choose how the found elements combine with the
                            // existing selection; Shift is checked last, so Shift wins when it is
                            // held together with Ctrl or Command.
                            GraphViewCanvas.SelectionMode selectionMode = GraphViewCanvas.SelectionMode.REPLACE;
                            if (VGModifierKeyConfig.getInstance().isCtrlPressed() || VGModifierKeyConfig.getInstance().isCommandPressed()) {
                                selectionMode = GraphViewCanvas.SelectionMode.ADD_OR_REMOVE;
                            }
                            if (VGModifierKeyConfig.getInstance().isShiftPressed()) {
                                selectionMode = GraphViewCanvas.SelectionMode.ADD;
                            }

                            return canvas.findElements(
                                    originalX, originalY, originalWidth, originalHeight, selectionMode
                            );
                        }

                        // SneakyThrows lets get() rethrow the worker's checked exceptions without
                        // a throws clause.
                        @SneakyThrows
                        protected void done() {
                            // Checked again on the event thread, because a newer drag update may
                            // have arrived during the lookup; a stale result is dropped so it
                            // cannot overwrite a newer one.
                            if (!Objects.equals(latestTaskIdOnSelectRef.get(), taskId)) {
                                logSkipSelectionTask();
                                return;
                            }

                            // Null when doInBackground returned early.
                            var selectedElements = get();

                            // The overlay ignores this if the drag has already finished.
                            canvasViewSelectionOverlay.updateSelectedElements(selectedElements);
                        }

                        private void logSkipSelectionTask() {
                            // Logged only in diagnostic mode, since skips happen on almost every
                            // fast drag.
                            if (VGConfigSettings.DIAGNOSTIC_MODE) {
                                log.debug("Skip selection task: outdated \u2014 rectangle[x={}, y={}, w={}, h={}].",
                                        selectionRectangle.x, selectionRectangle.y, selectionRectangle.width, selectionRectangle.height);
                            }
                        }
                    };
                    latestFindTaskRef.set(findTask);
                    findTask.execute();
                },
                lastFindElementsResult -> {
                    // Taken on release, before a new drag can start another lookup.
                    var finalFindTask = latestFindTaskRef.get();
                    // Update state and paint GraphViewComponent
                    new SwingWorker<Void, Void>() {
                        // Runs the commit off the event thread; the canvas records which elements
                        // are selected.
                        @SneakyThrows
                        protected Void doInBackground() {
                            // The lookup of the final rectangle may still run after a quick release.
                            var findElementsResult = finalFindTask != null ? finalFindTask.get() : lastFindElementsResult;
                            // A null result is passed on as null for both id sets rather than
                            // throwing.
                            var selectedVertexGlobalIds = Optional.ofNullable(findElementsResult).map(GraphViewCanvas.FindElementsResult::getVertexGlobalIds).orElse(null);
                            var selectedEdgeGlobalIds = Optional.ofNullable(findElementsResult).map(GraphViewCanvas.FindElementsResult::getEdgeGlobalIds).orElse(null);
                            canvas.selectElements(selectedVertexGlobalIds, selectedEdgeGlobalIds);
                            return null;
                        }

                        @SneakyThrows
                        protected void done() {
                            // A failed commit is rethrown here instead of being shown as done.
                            get();
                            // done() runs on the event thread; updateUI re-applies the look and
                            // feel and re-lays out the children, so the committed selection is
                            // repainted.
                            GraphViewComponent.this.updateUI();
                        }
                    }.execute();
                }
        );

        // On a viewport resize the bar maxima are set to the scaled canvas size and the visible
        // amounts to the viewport extent; then the viewport is recorded for painting.
        canvasViewScrollPane.getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                var viewportOffset = canvasViewScrollPane.getViewport().getViewPosition();
                var viewportSize = canvasViewScrollPane.getViewport().getExtentSize();

                var viewportWidth = viewportSize.width;
                var viewportHeight = viewportSize.height;

                var hBar = canvasViewScrollPane.getHorizontalScrollBar();
                var vBar = canvasViewScrollPane.getVerticalScrollBar();

                var imageScalePercent = canvas.getOrSetImageScalePercent();
                var preferredSize = GraphViewCanvas.getScaledCanvasSize(canvas.getCanvasSize(), imageScalePercent);
                // A 2000x1000 canvas at 50% gives maxima of 1000 and 500.
                hBar.setMaximum(preferredSize.width);
                vBar.setMaximum(preferredSize.height);

                hBar.setVisibleAmount(viewportWidth);
                vBar.setVisibleAmount(viewportHeight);

                setViewport(viewportOffset, viewportSize);
            }
        });

        // A scroll moves the visible window: it is recorded, the new image window is repainted,
        // and the drag rectangle is recomputed because the same pointer now lies over a different
        // canvas point.
        canvasViewScrollPane.getHorizontalScrollBar().addAdjustmentListener(e -> {
            var viewportOffset = canvasViewScrollPane.getViewport().getViewPosition();
            var viewportSize = canvasViewScrollPane.getViewport().getExtentSize();
            setViewport(viewportOffset, viewportSize);
            repaint();
            canvasViewSelectionOverlay.updateSelection();
        });
        // Same handling for vertical scrolling.
        canvasViewScrollPane.getVerticalScrollBar().addAdjustmentListener(e -> {
            var viewportOffset = canvasViewScrollPane.getViewport().getViewPosition();
            var viewportSize = canvasViewScrollPane.getViewport().getExtentSize();
            setViewport(viewportOffset, viewportSize);
            repaint();
            canvasViewSelectionOverlay.updateSelection();
        });

        // The left button drives selection; other buttons are converted into this panel's
        // coordinates and re-dispatched, so listeners on GraphViewComponent itself receive them.
        canvasView.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e)) {
                    var converted = SwingUtilities.convertMouseEvent(canvasView, e, GraphViewComponent.this); // forward to this component's own listeners
                    GraphViewComponent.this.dispatchEvent(converted);
                    return;
                }

                // The point is in canvasView coordinates, the whole scaled canvas, which is what
                // the overlay's "InCanvas" fields hold.
                canvasViewSelectionOverlay.startSelection(e.getPoint());
            }

            public void mouseReleased(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e)) {
                    var converted = SwingUtilities.convertMouseEvent(canvasView, e, GraphViewComponent.this); // forward to this component's own listeners
                    GraphViewComponent.this.dispatchEvent(converted);
                    return;
                }

                // Release hands the last lookup result to the commit callback and ends the drag.
                canvasViewSelectionOverlay.finishSelection();
            }
        });
        canvasView.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e)) {
                    var converted = SwingUtilities.convertMouseEvent(canvasView, e, GraphViewComponent.this); // forward to this component's own listeners
                    GraphViewComponent.this.dispatchEvent(converted);
                    return;
                }

                // Each drag event moves the rectangle's free corner and starts a new lookup.
                canvasViewSelectionOverlay.updateSelection(e.getPoint());
            }
        });

        // Control panel

        controlsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // Transparent, so the canvas shows around the buttons.
        controlsPanel.setOpaque(false);

        // Fixed 32x32 size shared by all three buttons.
        var controlPanelButtonSize = new Dimension(32, 32);

        JButton controlPanelZoomIn = new JButton("+");
        controlPanelZoomIn.setPreferredSize(controlPanelButtonSize);
        controlPanelZoomIn.addActionListener(e -> zoomIn());

        JButton controlPanelZoomOut = new JButton("-");
        controlPanelZoomOut.setPreferredSize(controlPanelButtonSize);
        controlPanelZoomOut.addActionListener(e -> zoomOut());

        // Resets the scale to 100%.
        JButton controlPanelReset = new JButton("\u27F3");
        controlPanelReset.setPreferredSize(controlPanelButtonSize);
        controlPanelReset.addActionListener(e -> zoomReset());

        controlsPanel.add(controlPanelZoomIn);
        controlsPanel.add(controlPanelZoomOut);
        controlsPanel.add(controlPanelReset);

        layeredPane = new JLayeredPane();
        layeredPane.setLayout(null); // Manual component positioning

        // The null layout never sizes children, so updateBounds runs on every resize of this
        // panel.
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                updateBounds();
            }
        });
        // Controls sit above the overlay, which sits above the scroll pane; the overlay registers
        // no mouse listeners, so Swing delivers presses and drags to the view beneath it.
        layeredPane.add(canvasViewScrollPane, JLayeredPane.DEFAULT_LAYER);
        layeredPane.add(canvasViewSelectionOverlay, JLayeredPane.PALETTE_LAYER);
        layeredPane.add(controlsPanel, JLayeredPane.MODAL_LAYER);

        // BorderLayout center makes the layered pane follow this panel's size.
        setLayout(new BorderLayout());
        add(layeredPane, BorderLayout.CENTER);
    }

    /**
     * Overridden so that a look-and-feel change, or the explicit calls after zoom, grid or
     * selection changes, also re-lays out the layered children.
     */
    @Override
    public void updateUI() {
        super.updateUI();

        updateBounds();
    }

    /**
     * Makes the layered pane, scroll pane and overlay fill the panel and pins the controls 15
     * pixels from the top and right edges.
     */
    private void updateBounds() {
        // updateUI() is already called by the JPanel constructor, before the fields are set
        if (layeredPane == null) {
            return;
        }

        var componentWidth = getWidth();
        var componentHeight = getHeight();

        layeredPane.setBounds(0, 0, componentWidth, componentHeight);
        canvasViewScrollPane.setBounds(0, 0, componentWidth, componentHeight);
        canvasViewSelectionOverlay.setBounds(0, 0, componentWidth, componentHeight);

        // A 400-wide panel with 110-wide controls puts them at x=275; Math.max keeps them at 0
        // when the panel is narrower than the controls.
        var controlPanelX = Math.max(0, componentWidth - controlsPanel.getPreferredSize().width - 15);
        controlsPanel.setBounds(
                controlPanelX, 15,
                controlsPanel.getPreferredSize().width, controlsPanel.getPreferredSize().height
        );

        // Makes the scroll pane re-read the view's preferred size, which depends on the scale.
        canvasView.revalidate();
    }

    /**
     * Stores the given objects as they are; painting and scrollToElement read these fields.
     */
    private void setViewport(Point viewportOffset, Dimension viewportSize) {
        this.viewportOffset = viewportOffset;
        this.viewportSize = viewportSize;
    }

    /**
     * Reads the element's bounding box from storage in the background, computes a view position
     * that centers it, and applies it on the event thread; an unknown type or a missing record,
     * attribute or box leaves the view unchanged.
     */
    public void scrollToElement(UUID elementId, ElementType elementType) {
        new SwingWorker<Point, Void>() {
            protected Point doInBackground() {
                var graphModelId = canvas.getGraphModelId();
                GraphStorage graphStorage = canvas.getGraphStorage();

                Rectangle boundingBox = null;
                // The box comes from the JSON value of a system graphics attribute attached to the
                // vertex or edge record.
                if (elementType == ElementType.VERTEX) {
                    boundingBox = canvas.getGraphStorage().findVertexRecord(graphModelId, elementId)
                            .flatMap(it -> graphStorage.findAttributeRecordByOwnerAndName(graphModelId, it.getId(), AttributeOwnerType.VERTEX, GraphStorage.SYSTEM_VERTEX_GRAPHICS_NAME))
                            .map(it -> JsonUtils.fromJson(it.getStringValue(), VertexGraphics.class))
                            .map(VertexGraphics::getBoundingBox)
                            .orElse(null);
                } else if (elementType == ElementType.EDGE) {
                    boundingBox = canvas.getGraphStorage().findEdgeRecord(graphModelId, elementId)
                            .flatMap(it -> graphStorage.findAttributeRecordByOwnerAndName(graphModelId, it.getId(), AttributeOwnerType.EDGE, GraphStorage.SYSTEM_EDGE_GRAPHICS_NAME))
                            .map(it -> JsonUtils.fromJson(it.getStringValue(), EdgeGraphics.class))
                            .map(EdgeGraphics::getBoundingBox)
                            .orElse(null);
                }
                // Null as well before the first layout, when the viewport has no size yet.
                if (boundingBox == null || viewportSize == null) {
                    return null;
                }

                int originalVertexX = boundingBox.x;
                int originalVertexY = boundingBox.y;
                int originalVertexWidth = boundingBox.width;
                int originalVertexHeight = boundingBox.height;
                // Center in unscaled coordinates; the box (1000,600,60,20) gives (1030,610).
                int originalCenterX = originalVertexX + (originalVertexWidth / 2);
                int originalCenterY = originalVertexY + (originalVertexHeight / 2);
                int imageScalePercent = canvas.getOrSetImageScalePercent();
                double normalizedScale = imageScalePercent / 100.0;
                // At 150% that center becomes (1545,915); with a 400x300 viewport the position is
                // (1345,765).
                int x = (int) (originalCenterX * normalizedScale);
                int y = (int) (originalCenterY * normalizedScale);
                int scrollX = x - (viewportSize.width / 2);
                int scrollY = y - (viewportSize.height / 2);
                // Negative values, from elements near the top or left edge, are clamped to 0.
                scrollX = Math.max(scrollX, 0);
                scrollY = Math.max(scrollY, 0);
                log.debug("Scroll viewport to {}: {}, scrollX={}, scrollY={}.", elementType, elementId, scrollX, scrollY);

                return new Point(scrollX, scrollY);
            }

            @SneakyThrows
            protected void done() {
                // Null when no bounding box was found.
                var scroll = get();
                if (scroll == null) {
                    return;
                }

                canvasViewScrollPane.getViewport().setViewPosition(scroll);
            }
        }.execute();
    }

    /**
     * Raises the scale by 10 percentage points in the background, e.g. 100 to 110, then refreshes
     * the scroll range and layout on the event thread.
     */
    public void zoomIn() {
        new SwingWorker<Void, Void>() {
            protected Void doInBackground() {
                int zoomStep = 10;

                // One step at a time, so that quick clicks each count.
                synchronized (canvas) {
                    var imageScalePercent = canvas.getOrSetImageScalePercent();
                    canvas.updateImageScalePercent(imageScalePercent + zoomStep);
                }
                return null;
            }

            protected void done() {
                // Important prevent caching preferredSize

                // Trigger recalculation of maximum and visibility of the scroll bars
                canvasView.revalidate();
                // Recalculate layout
                updateUI();
            }
        }.execute();
    }

    /**
     * Lowers the scale by 10 percentage points, e.g. 110 to 100, with the same refresh afterwards.
     */
    public void zoomOut() {
        new SwingWorker<Void, Void>() {
            protected Void doInBackground() {
                int zoomStep = 10;

                synchronized (canvas) {
                    var imageScalePercent = canvas.getOrSetImageScalePercent();
                    canvas.updateImageScalePercent(imageScalePercent - zoomStep);
                }
                return null;
            }

            protected void done() {
                // Important prevent caching preferredSize

                // Trigger recalculation of maximum and visibility of the scroll bars
                canvasView.revalidate();
                // Recalculate layout
                updateUI();
            }
        }.execute();
    }

    /**
     * Sets the scale back to 100 with the same refresh.
     */
    public void zoomReset() {
        new SwingWorker<Void, Void>() {
            protected Void doInBackground() {
                canvas.updateImageScalePercent(100);
                return null;
            }

            protected void done() {
                // Important prevent caching preferredSize

                // Trigger recalculation of maximum and visibility of the scroll bars
                canvasView.revalidate();
                // Recalculate layout
                updateUI();
            }
        }.execute();
    }

    /**
     * Uses a grid size of 20.
     */
    public void showGrid() {
        showGrid(20);
    }

    /**
     * Passes the grid size to the canvas in the background, then revalidates and re-lays out on
     * the event thread.
     */
    public void showGrid(int gridSize) {
        new SwingWorker<Void, Void>() {
            protected Void doInBackground() {
                canvas.updateGridSize(gridSize);
                return null;
            }

            protected void done() {
                // Important prevent caching preferredSize

                // Trigger recalculation of maximum and visibility of the scroll bars
                canvasView.revalidate();
                // Recalculate layout
                updateUI();
            }
        }.execute();
    }

    /**
     * Passes a grid size of 0 to the canvas, then refreshes like showGrid.
     */
    public void hideGrid() {
        new SwingWorker<Void, Void>() {
            protected Void doInBackground() {
                canvas.updateGridSize(0);
                return null;
            }

            protected void done() {
                // Important prevent caching preferredSize

                // Trigger recalculation of maximum and visibility of the scroll bars
                canvasView.revalidate();
                // Recalculate layout
                updateUI();
            }
        }.execute();
    }

    /**
     * Returns the same canvas instance this component paints.
     */
    public GraphViewCanvas getCanvas() {
        return canvas;
    }

    public UUID getId() {
        return id;
    }

    /**
     * Tracks one rubber-band drag: its start and end in scaled canvas coordinates, the rectangle
     * clipped to the visible area in overlay coordinates for drawing, and the latest lookup
     * result; it also auto-scrolls when the pointer nears an edge.
     */
    private static class SelectionOverlay extends JComponent {
        private final JComponent canvasView; // Image of the canvas
        private final JScrollPane canvasViewScrollPane;

        /**
         * Non-null only while a drag is in progress; every public method checks it first.
         */
        private Point startPointInCanvas;
        private Point finishPointInCanvas;
        /**
         * Rectangle in canvasView coordinates, sent to the lookup callback.
         */
        private Rectangle selectionRectangleInCanvas;
        /**
         * Pointer in overlay coordinates, clamped to the visible area.
         */
        private Point currentMousePosition;
        /**
         * Rectangle in overlay coordinates, used only for painting.
         */
        private Rectangle selectionRectangle;
        /**
         * Latest lookup result for the current drag; cleared on finish.
         */
        private GraphViewCanvas.FindElementsResult selectedElements;

        /**
         * Called with each new canvas-space rectangle; the owner runs the lookup asynchronously.
         */
        private final Consumer<Rectangle> asyncFindSelectedElements;
        /**
         * Called once on finish with the last result.
         */
        private final Consumer<GraphViewCanvas.FindElementsResult> asyncSelectElements;
        /**
         * Auto-scroll; runs only during a drag.
         */
        private final Timer timer;

        public SelectionOverlay(JComponent canvasView, JScrollPane canvasViewScrollPane,
                                Consumer<Rectangle> asyncFindSelectedElements,
                                Consumer<GraphViewCanvas.FindElementsResult> asyncSelectElements) {
            this.canvasView = canvasView;
            this.canvasViewScrollPane = canvasViewScrollPane;
            this.asyncFindSelectedElements = asyncFindSelectedElements;
            this.asyncSelectElements = asyncSelectElements;
            setOpaque(false);

            // Auto-scroll while the selection is dragged near the edges
            timer = new Timer(30, e -> {
                // Every 30 ms during a drag, scrolls 45 pixels when the pointer is within 20
                // pixels of an edge of the visible area; the scroll-bar listeners then call
                // updateSelection() so the rectangle follows the content.
                if (startPointInCanvas == null) {
                    return;
                }

                var max = getMax();
                int margin = 20;
                int shift = 45;
                var hBar = canvasViewScrollPane.getHorizontalScrollBar();
                var vBar = canvasViewScrollPane.getVerticalScrollBar();
                // With max.x 780, x at 20 or less scrolls left and x at 760 or more scrolls right.
                if (currentMousePosition.x <= margin) {
                    hBar.setValue(hBar.getValue() - shift);
                } else if (currentMousePosition.x >= max.x - margin) {
                    hBar.setValue(hBar.getValue() + shift);
                }
                if (currentMousePosition.y <= margin) {
                    vBar.setValue(vBar.getValue() - shift);
                } else if (currentMousePosition.y >= max.y - margin) {
                    vBar.setValue(vBar.getValue() + shift);
                }
            });
        }

        /**
         * Returns null outside a drag, so highlighting is painted only mid-drag.
         */
        public GraphViewCanvas.FindElementsResult getSelectedElements() {
            // Is selection started?
            if (startPointInCanvas == null) {
                return null;
            }

            return selectedElements;
        }

        /**
         * The start is set first so the guard in updateSelection passes; the first update yields a
         * zero-size rectangle and starts a lookup.
         */
        public void startSelection(Point startPointInCanvas) {
            this.startPointInCanvas = startPointInCanvas;
            timer.start();
            updateSelection(startPointInCanvas);
        }

        /**
         * The last result is handed over before the state is cleared; clearing the start makes
         * late lookup results and timer ticks no-ops.
         */
        public void finishSelection() {
            timer.stop();
            asyncSelectElements.accept(selectedElements);

            startPointInCanvas = null;
            finishPointInCanvas = null;
            selectionRectangleInCanvas = null;
            selectionRectangle = null;
            selectedElements = null;

            repaint();
        }

        /**
         * After a scroll the pointer has not moved, but converting it into canvasView coordinates
         * picks up the new scroll offset, giving a new canvas end point.
         */
        public void updateSelection() {
            // Is selection started?
            if (startPointInCanvas == null) {
                return;
            }

            var finishPointInCanvas = SwingUtilities.convertPoint(this, currentMousePosition, canvasView);
            updateSelection(finishPointInCanvas);
        }

        /**
         * Stores the new end, maps it into overlay coordinates, clamps it to the visible area,
         * rebuilds both rectangles, repaints and requests a lookup.
         */
        public void updateSelection(Point newFinishPointInCanvas) {
            // Is selection started?
            if (startPointInCanvas == null) {
                return;
            }

            // New state recalculations

            finishPointInCanvas = newFinishPointInCanvas;
            // The conversion accounts for the view's scroll offset inside the viewport.
            currentMousePosition = SwingUtilities.convertPoint(canvasView, finishPointInCanvas, this);

            // Validate and adjust coordinates
            var max = getMax();

            boolean needToRepaint = true;

            // A pointer outside [0, max] on either axis is clamped onto the edge, e.g. x=900 with
            // max.x 780 becomes 780, and the canvas end is recomputed from it so the selection
            // stops at the visible border.
            if (!extendedContains(currentMousePosition, max)) {
                needToRepaint = false;

                if (currentMousePosition.x > max.x) {
                    currentMousePosition.x = max.x;
                    needToRepaint = true;
                }
                if (currentMousePosition.y > max.y) {
                    currentMousePosition.y = max.y;
                    needToRepaint = true;
                }
                if (currentMousePosition.x < 0) {
                    currentMousePosition.x = 0;
                    needToRepaint = true;
                }
                if (currentMousePosition.y < 0) {
                    currentMousePosition.y = 0;
                    needToRepaint = true;
                }

                // Update finish position
                finishPointInCanvas = SwingUtilities.convertPoint(this, currentMousePosition, canvasView);
            }

            if (!needToRepaint) {
                return;
            }

            // Generate new state

            var width = Math.abs(startPointInCanvas.x - finishPointInCanvas.x);
            var height = Math.abs(startPointInCanvas.y - finishPointInCanvas.y);

            // x1 is the pointer corner in overlay coordinates; x2 steps back by the width toward
            // the start and is clamped into [0, max]; with width 300 and pointer x 250, x2 becomes
            // max(0,-50)=0, so the drawn part is clipped where the start has scrolled away.
            int x1 = Math.min(currentMousePosition.x, max.x);
            int y1 = Math.min(currentMousePosition.y, max.y);
            int x2 = 0;
            if (finishPointInCanvas.x >= startPointInCanvas.x) {
                // calculate as "finish.x <--- start"
                x2 = Math.max(0, x1 - width);
            } else {
                // calculate as "finish.x --> start"
                x2 = Math.min(max.x, x1 + width);
            }
            int y2 = 0;
            if (finishPointInCanvas.y >= startPointInCanvas.y) {
                // calculate as "finish.y <--- start"
                y2 = Math.max(0, y1 - height);
            } else {
                // calculate as "finish.y --> start"
                y2 = Math.min(max.y, y1 + height);
            }

            // Normalized canvas rectangle, independent of drag direction.
            selectionRectangleInCanvas = buildSelectionRectangle(startPointInCanvas.x, startPointInCanvas.y, finishPointInCanvas.x, finishPointInCanvas.y);
            selectionRectangle = buildSelectionRectangle(x1, y1, x2, y2);

            repaint();

            // A lookup is requested on every update; the task ids in the owner make stale ones
            // harmless.
            asyncFindSelectedElements.accept(selectionRectangleInCanvas);
        }

        /**
         * Results arriving after the drag has finished are ignored.
         */
        public void updateSelectedElements(GraphViewCanvas.FindElementsResult selectedElements) {
            // Is selection started?
            if (startPointInCanvas == null) {
                return;
            }

            this.selectedElements = selectedElements;

            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Draws a translucent fill and then an opaque border over the clipped rectangle.
            super.paintComponent(g);

            if (selectionRectangle == null) {
                return;
            }

            // Background
            g.setColor(new Color(0, 120, 215, 50)); // alpha = 50
            g.fillRect(
                    selectionRectangle.x, selectionRectangle.y,
                    selectionRectangle.width, selectionRectangle.height
            );

            // Border
            g.setColor(new Color(0, 120, 215));
            g.drawRect(
                    selectionRectangle.x, selectionRectangle.y,
                    selectionRectangle.width, selectionRectangle.height
            );
        }

        /**
         * Bounds are inclusive, so a point lying exactly on 0 or max counts as inside.
         */
        private boolean extendedContains(Point point, Point max) {
            if (point.x > max.x) {
                return false;
            }
            if (point.y > max.y) {
                return false;
            }
            if (point.x < 0) {
                return false;
            }
            if (point.y < 0) {
                return false;
            }
            return true;
        }

        /**
         * Visible area size minus each visible scroll bar plus a 3-pixel gap; an 800-wide overlay
         * with a 17-pixel vertical bar gives xMax 780.
         */
        private Point getMax() {
            var verticalBar = canvasViewScrollPane.getVerticalScrollBar();
            var horizontalBar = canvasViewScrollPane.getHorizontalScrollBar();
            int verticalScrollWidth = verticalBar.isVisible() ? verticalBar.getWidth() + 3 : 0;
            int horizontalScrollHeight = horizontalBar.isVisible() ? horizontalBar.getHeight() + 3 : 0;

            int xMax = getWidth() - verticalScrollWidth;
            int yMax = getHeight() - horizontalScrollHeight;
            return new Point(xMax, yMax);
        }

        /**
         * Normalizes two corners into a rectangle; (250,40) and (0,90) give (0,40,250,50).
         */
        private Rectangle buildSelectionRectangle(int x1, int y1, int x2, int y2) {
            int x = Math.min(x1, x2);
            int y = Math.min(y1, y2);
            int width = Math.abs(x2 - x1);
            int height = Math.abs(y2 - y1);

            return new Rectangle(x, y, width, height);
        }
    }
}
