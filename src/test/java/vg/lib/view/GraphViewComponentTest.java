/*
 * Drives the scrolling Swing component built around a cached canvas, using the canvas test's graph
 * plus a middle vertex, without showing a window. The helpers lay the component out by hand and
 * poll for effects that arrive asynchronously, flushing the event thread between checks. One test
 * then walks through zoom steps and repainting, grid toggling as stored in the model, scrolling to
 * a vertex, a mouse-drag selection, and modifier-key tracking.
 */
package vg.lib.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import vg.lib.TestGraphics;
import vg.lib.common.JsonUtils;
import vg.lib.config.VGModifierKeyConfig;
import vg.lib.model.graphics.GraphModelSelectedElements;
import vg.lib.model.record.AttributeOwnerType;
import vg.lib.model.record.ElementType;
import vg.lib.storage.GraphStorage;

class GraphViewComponentTest {

    /**
     * Polls for up to 10 seconds. Each round first runs an empty task on the event thread, so
     * events queued ahead of it are handled, then sleeps 20 ms; the test fails once the deadline
     * passes.
     */
    private static void await(Supplier<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.get()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            SwingUtilities.invokeAndWait(() -> {
            });
            Thread.sleep(20);
        }
    }

    /**
     * Calls doLayout on each container before its children, so every child is laid out inside the
     * bounds its parent has just given it.
     */
    private static void layOut(Component component) {
        if (component instanceof Container container) {
            container.doLayout();
            for (Component child : container.getComponents()) {
                layOut(child);
            }
        }
    }

    /**
     * Depth-first search that returns the first viewport found, or null when there is none.
     */
    private static JViewport findViewport(Component component) {
        if (component instanceof JViewport viewport) {
            return viewport;
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                JViewport viewport = findViewport(child);
                if (viewport != null) {
                    return viewport;
                }
            }
        }
        return null;
    }

    private static void resize(Component component, JViewport viewport, int width, int height) throws Exception {
        SwingUtilities.invokeAndWait(() -> component.setSize(width, height));
        SwingUtilities.invokeAndWait(() -> layOut(component));
        // Done once the viewport's extent is at most the requested width and less than 20 pixels
        // narrower.
        await(() -> viewport.getExtentSize().width > width - 20 && viewport.getExtentSize().width <= width);
    }

    @Test
    void zoomsShowsTheGridAndScrollsToAVertex() throws Exception {
        // Builds the other test's fixture only to reuse its storage and graph.
        var model = new GraphViewCanvasTest();
        int middle = model.vertex(new Rectangle(400, 300, 60, 30), "white");
        var canvas = GraphViewFactory.buildGraphViewCachedCanvas(model.storage, model.gm);
        var component = GraphViewFactory.buildGraphViewComponent(canvas);
        JViewport viewport = findViewport(component);
        resize(component, viewport, 1000, 700);

        // the view is painted into the same image at each scale, as the screen keeps what was drawn before
        var image = new BufferedImage(1000, 700, BufferedImage.TYPE_INT_RGB);
        // Each zoom step moves the scale by 10 percent: 100 to 110, then two steps down to 90.
        component.zoomIn();
        await(() -> canvas.getOrSetImageScalePercent() == 110);
        // The same image is painted at 110% and again at 100%, so any part of the wider drawing
        // left unpainted would show up here.
        SwingUtilities.invokeAndWait(() -> viewport.getView().paint(image.getGraphics()));
        component.zoomOut();
        component.zoomOut();
        await(() -> canvas.getOrSetImageScalePercent() == 90);
        component.zoomReset();
        await(() -> canvas.getOrSetImageScalePercent() == 100);
        SwingUtilities.invokeAndWait(() -> viewport.getView().paint(image.getGraphics()));
        // nothing of the 110% drawing stays right of the canvas
        Dimension zoomed = GraphViewCanvas.getScaledCanvasSize(canvas.getCanvasSize(), 110);
        // Checks the columns from the 801-pixel canvas width up to the 110% width.
        for (int x = canvas.getCanvasSize().width; x < zoomed.width; x++) {
            for (int y = 0; y < zoomed.height; y++) {
                assertEquals(Color.WHITE.getRGB(), image.getRGB(x, y), x + "," + y);
            }
        }
        // Shrinking the view below the canvas size leaves room to scroll when centring on a
        // vertex.
        resize(component, viewport, 300, 200);

        Supplier<Integer> gridSize = () -> model.storage.findAttributeRecordByOwnerAndName(model.gm, model.gm,
                AttributeOwnerType.GRAPH_MODEL, GraphStorage.SYSTEM_GRAPH_MODEL_GRID_SIZE_NAME)
                .map(it -> it.getIntegerValue()).orElse(-1);
        // Showing the grid stores a size of 20 in the model, and hiding it stores 0.
        component.showGrid();
        await(() -> gridSize.get() == 20);
        component.hideGrid();
        await(() -> gridSize.get() == 0);

        Rectangle box = TestGraphics.readVertexGraphics(model.storage, model.gm, middle).getBoundingBox();
        Dimension extent = viewport.getExtentSize();
        // The middle box centres at (430, 315), so a 300 by 200 extent would give a view position
        // of (280, 215).
        var expected = new Point((int) box.getCenterX() - extent.width / 2, (int) box.getCenterY() - extent.height / 2);
        component.scrollToElement(model.globalId(middle), ElementType.VERTEX);
        await(() -> viewport.getViewPosition().equals(expected));
        assertEquals(expected, viewport.getViewPosition());

        // a drag released before any lookup has come back commits the final rectangle: the vertex and the edge under it
        var view = viewport.getView();
        // All three events run in one task on the event thread, so the release arrives before any
        // lookup started by the drag has returned.
        SwingUtilities.invokeAndWait(() -> {
            view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, 390, 290, 1, false, MouseEvent.BUTTON1));
            view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, 470, 340, 0, false, MouseEvent.NOBUTTON));
            view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                    0, 470, 340, 1, false, MouseEvent.BUTTON1));
        });
        Supplier<GraphModelSelectedElements> selected = () -> model.storage.findAttributeRecordByOwnerAndName(model.gm,
                model.gm, AttributeOwnerType.GRAPH_MODEL, GraphStorage.SYSTEM_GRAPH_MODEL_SELECTED_ELEMENTS_NAME)
                .map(it -> JsonUtils.fromJson(it.getStringValue(), GraphModelSelectedElements.class)).orElse(null);
        await(() -> selected.get() != null);
        assertEquals(List.of(model.globalId(middle)), selected.get().getSelectedVertexGlobalIds());
        assertEquals(List.of(model.storage.findEdgeRecord(model.gm, model.edge).orElseThrow().getGlobalId()),
                selected.get().getSelectedEdgeGlobalIds());

        // the modifier keys that choose the selection mode are followed through the events the program dispatches
        var keys = VGModifierKeyConfig.getInstance();
        SwingUtilities.invokeAndWait(() -> component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_MOVED,
                System.currentTimeMillis(), InputEvent.SHIFT_DOWN_MASK, 10, 10, 0, false)));
        assertTrue(keys.isShiftPressed() && !keys.isCtrlPressed());
        // A move with no modifier mask clears the shift flag again.
        SwingUtilities.invokeAndWait(() -> component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_MOVED,
                System.currentTimeMillis(), 0, 12, 10, 0, false)));
        assertTrue(!keys.isShiftPressed());
    }
}
