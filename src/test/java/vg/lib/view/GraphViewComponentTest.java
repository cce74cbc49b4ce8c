package vg.lib.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.function.Supplier;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import vg.lib.TestGraphics;
import vg.lib.config.VGModifierKeyConfig;
import vg.lib.model.record.AttributeOwnerType;
import vg.lib.model.record.ElementType;
import vg.lib.storage.GraphStorage;

class GraphViewComponentTest {

    private static void await(Supplier<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.get()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            SwingUtilities.invokeAndWait(() -> {
            });
            Thread.sleep(20);
        }
    }

    private static void layOut(Component component) {
        if (component instanceof Container container) {
            container.doLayout();
            for (Component child : container.getComponents()) {
                layOut(child);
            }
        }
    }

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

    @Test
    void zoomsShowsTheGridAndScrollsToAVertex() throws Exception {
        var model = new GraphViewCanvasTest();
        int middle = model.vertex(new Rectangle(400, 300, 60, 30), "white");
        var canvas = GraphViewFactory.buildGraphViewCachedCanvas(model.storage, model.gm);
        var component = GraphViewFactory.buildGraphViewComponent(canvas);
        SwingUtilities.invokeAndWait(() -> component.setSize(300, 200));
        SwingUtilities.invokeAndWait(() -> layOut(component));
        JViewport viewport = findViewport(component);
        await(() -> viewport.getExtentSize().width > 0);

        component.zoomIn();
        await(() -> canvas.getOrSetImageScalePercent() == 110);
        component.zoomOut();
        component.zoomOut();
        await(() -> canvas.getOrSetImageScalePercent() == 90);
        component.zoomReset();
        await(() -> canvas.getOrSetImageScalePercent() == 100);

        Supplier<Integer> gridSize = () -> model.storage.findAttributeRecordByOwnerAndName(model.gm, model.gm,
                AttributeOwnerType.GRAPH_MODEL, GraphStorage.SYSTEM_GRAPH_MODEL_GRID_SIZE_NAME)
                .map(it -> it.getIntegerValue()).orElse(-1);
        component.showGrid();
        await(() -> gridSize.get() == 20);
        component.hideGrid();
        await(() -> gridSize.get() == 0);

        Rectangle box = TestGraphics.readVertexGraphics(model.storage, model.gm, middle).getBoundingBox();
        Dimension extent = viewport.getExtentSize();
        var expected = new Point((int) box.getCenterX() - extent.width / 2, (int) box.getCenterY() - extent.height / 2);
        component.scrollToElement(model.globalId(middle), ElementType.VERTEX);
        await(() -> viewport.getViewPosition().equals(expected));
        assertEquals(expected, viewport.getViewPosition());

        // the modifier keys that choose the selection mode are followed through the events the program dispatches
        var keys = VGModifierKeyConfig.getInstance();
        SwingUtilities.invokeAndWait(() -> component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_MOVED,
                System.currentTimeMillis(), InputEvent.SHIFT_DOWN_MASK, 10, 10, 0, false)));
        assertTrue(keys.isShiftPressed() && !keys.isCtrlPressed());
        SwingUtilities.invokeAndWait(() -> component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_MOVED,
                System.currentTimeMillis(), 0, 12, 10, 0, false)));
        assertTrue(!keys.isShiftPressed());
    }
}
