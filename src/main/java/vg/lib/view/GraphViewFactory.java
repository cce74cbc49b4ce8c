/*
 * Creates graph view canvases and components. The canvas builders only call the matching
 * constructors, while the component builders make sure each GraphViewComponent is constructed on
 * the Swing event thread: directly when the caller is already on it, otherwise through
 * invokeAndWait, which blocks the caller until construction finishes.
 */
package vg.lib.view;

import javax.swing.SwingUtilities;

import lombok.NonNull;

import vg.lib.storage.GraphStorage;

public class GraphViewFactory {

    public static GraphViewCanvas buildGraphViewCanvas(@NonNull String graphName) {
        return new GraphViewCanvas(graphName);
    }

    public static GraphViewCanvas buildGraphViewCanvas(@NonNull GraphStorage graphStorage, int graphModelId) {
        return new GraphViewCanvas(graphStorage, graphModelId);
    }

    /**
     * Returns the caching subclass, which serves image requests from a larger pre-rendered area.
     */
    public static GraphViewCachedCanvas buildGraphViewCachedCanvas(@NonNull GraphStorage graphStorage, int graphModelId) {
        return new GraphViewCachedCanvas(graphStorage, graphModelId);
    }

    /**
     * Builds a graph view component for the given graph name.
     *
     * @throws RuntimeException if creation on the Swing event thread fails.
     */
    public static GraphViewComponent buildGraphViewComponent(@NonNull String graphName) {
        // Initialize Graph view on the Swing event thread
        if (SwingUtilities.isEventDispatchThread()) {
            return new GraphViewComponent(graphName);
        } else {
            try {
                // A one-element array holds the result because a lambda cannot assign a local
                // variable; invokeAndWait returns only after the runnable has run, so the slot is
                // filled when it is read.
                GraphViewComponent[] graphViewHolder = new GraphViewComponent[1];
                SwingUtilities.invokeAndWait(() -> graphViewHolder[0] = new GraphViewComponent(graphName));
                return graphViewHolder[0];
            } catch (Exception e) {
                // An interruption while waiting, or a failure inside the constructor, is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    public static GraphViewComponent buildGraphViewComponent(@NonNull GraphViewCachedCanvas graphViewCanvas) {
        // Initialize Graph view on the Swing event thread
        if (SwingUtilities.isEventDispatchThread()) {
            return new GraphViewComponent(graphViewCanvas);
        } else {
            try {
                GraphViewComponent[] graphViewHolder = new GraphViewComponent[1];
                SwingUtilities.invokeAndWait(() -> graphViewHolder[0] = new GraphViewComponent(graphViewCanvas));
                return graphViewHolder[0];
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

}
