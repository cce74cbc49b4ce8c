/*
 * Base listener for graph view events whose callbacks do nothing until a subclass overrides them.
 * Each static fire method queues one task on the Swing event thread, and that task calls the
 * matching callback on every listener in list order. An exception from one listener is logged and
 * does not stop the remaining listeners.
 */
package vg.lib.view;

import java.util.List;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphViewListener {
    private static final Logger log = LoggerFactory.getLogger(GraphViewListener.class);

    public void onSelectElements() {}
    public void onRepaint() {}
    public void onImageScale() {}

    public static void fireSelectElements(List<GraphViewListener> listeners) {
        // invokeLater returns at once, so callbacks run later even when fired from the event
        // thread, and the list is read only when the task runs.
        SwingUtilities.invokeLater(() -> {
            for (var l : listeners) {
                try {
                    l.onSelectElements();
                } catch (Exception e) {
                    log.error("Error in onSelectElements.", e);
                }
            }
        });
    }

    public static void fireRepaint(List<GraphViewListener> listeners) {
        SwingUtilities.invokeLater(() -> {
            for (var l : listeners) {
                try {
                    l.onRepaint();
                } catch (Exception e) {
                    log.error("Error in onRepaint.", e);
                }
            }
        });
    }

    public static void fireImageScale(List<GraphViewListener> listeners) {
        SwingUtilities.invokeLater(() -> {
            for (var l : listeners) {
                try {
                    l.onImageScale();
                } catch (Exception e) {
                    log.error("Error in onImageScale.", e);
                }
            }
        });
    }
}
