package vg.lib.view;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.NonNull;

import vg.lib.storage.GraphStorage;

/**
 * GraphViewCachedCanvas implements caching for GraphViewCanvas.
 * Renders an area larger than the requested one and serves later requests
 * from that image, refreshing it in the background when a request nears its edge.
 */
public class GraphViewCachedCanvas extends GraphViewCanvas {
    /**
     * Holds the state of the cache with coordinates ('is available' rectangle) for the cached image.
     */
    private record CacheState(BufferedImage scaledImage, Rectangle scaledRegion,
                              Rectangle originalRegion, Rectangle originalSafeRegion) {
    }

    private volatile CacheState cacheState;  // Shared state representing valid cache data (rect & image).
    private volatile int lastScalePercent = -1;  // Currently configured scale for cache.

    private Future<?> futureCache; // Reference to the currently running background task (if any).
    private final AtomicBoolean isUpdateInProgress = new AtomicBoolean(false); // Concurrency flag: set when scheduling, reset by the worker thread
    private final AtomicInteger cacheGeneration = new AtomicInteger(); // Raised on every reset; an update begun before it publishes nothing

    // A shared pool for caching tasks that prevents thread explosion
    private final ExecutorService executor = ForkJoinPool.commonPool();

    public GraphViewCachedCanvas(@NonNull GraphStorage graphStorage, int graphModelId) {
        super(graphStorage, graphModelId);
    }

    public GraphViewCachedCanvas(@NonNull String graphName) {
        super(graphName);
    }

    /**
     * Overriding the core repaint method.
     * If the underlying model changes (color, geometry, add/remove a vertex/edge, etc.),
     * the cache must be invalidated to reflect the changes in the current mode (Auto-Invalidate).
     */
    @Override
    public void repaint() {
        // 1. Reset the state and picture.
        clearCache();
        // 2. Call the parent method.
        super.repaint();
    }

    /**
     * Helper to reset the cache state and discard the result of the background task.
     */
    private synchronized void clearCache() {
        cacheGeneration.incrementAndGet();
        cacheState = null; // Reset the state (forces cache rebuild on the next call)
        lastScalePercent = -1; // Forces reset if scale hasn't changed
        // Cancel existing task if it's no longer relevant
        if (futureCache != null && !futureCache.isDone()) {
            futureCache.cancel(false);
        }
        isUpdateInProgress.set(false); // Allows a new background update to be scheduled
    }

    @Override
    public BufferedImage getScaledCanvasImage(int scaledX, int scaledY, int scaledW, int scaledH) {
        int currentScalePercent = getOrSetImageScalePercent();

        // Coordinate conversion: scaledX, scaledY, scaledW, scaledH -> original coordinates.
        double scaleFactor = currentScalePercent / 100.0;

        // 1. Reset the state if the scale changes.
        if (lastScalePercent != currentScalePercent) {
            clearCache();
            lastScalePercent = currentScalePercent;
        }

        Rectangle requestScaled = new Rectangle(scaledX, scaledY, scaledW, scaledH);
        Rectangle requestOriginal = toOriginalRect(requestScaled, scaleFactor);
        Dimension canvasSize = getCanvasSize();
        Rectangle canvasBounds = new Rectangle(0, 0, canvasSize.width, canvasSize.height);
        Rectangle safeRequestOriginal = requestOriginal.intersection(canvasBounds);

        if (safeRequestOriginal.isEmpty()) {
            return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        }

        // 2. fresh local ref to cacheState to read from
        CacheState state = this.cacheState;

        // Scenario 1: safe region inside the cache (ideal, instant return)
        if (state != null && state.scaledImage != null) {
            if (state.originalSafeRegion.contains(safeRequestOriginal)) {
                return cropImageSafe(state, requestScaled);
            }

            // Scenario 2: The request is essentially within the expanded zone. 
            // Crop instantly but schedule a background update.
            if (state.originalRegion.contains(safeRequestOriginal)) {
                scheduleAsyncUpdate(safeRequestOriginal, canvasBounds, scaleFactor);
                return cropImageSafe(state, requestScaled);
            }

            // Scenario 3: Request outside the cache, including the expanded zone.  
            // Wait for a pending update and use it if it covers the request.
            if (waitForPendingUpdate(safeRequestOriginal)) {
                return cropImageSafe(this.cacheState, requestScaled);
            }
        }

        // Scenario 4: Fallback: Synchronous blocking rebuild.
        // This path is mostly for the very first request or rare edge cases.
        return buildCacheSynchronously(safeRequestOriginal, canvasBounds, scaleFactor);
    }

    @Override
    public BufferedImage getCanvasImage(int x, int y, int width, int height) {
        return super.getCanvasImage(x, y, width, height);
    }

    /**
     * Safely crops the requested area from the cached image.
     * Safely handles situations where the cache image is smaller than the request
     * (e.g., cut off by the canvas border).
     *
     * @param state            The current cache state.
     * @param requestScaled    The desired final rectangle (screen coordinates).
     *                         (Note: This is already the scaled rectangle)
     * @return The cropped BufferedImage.
     */
    private BufferedImage cropImageSafe(CacheState state, Rectangle requestScaled) {
        // Ensure that the image in the state exists.
        if (state == null || state.scaledImage == null) {
            return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        }

        // Offset of the request within the cached image; a part left of or above the cache is cut off.
        int srcX = Math.max(0, requestScaled.x - state.scaledRegion.x);
        int srcY = Math.max(0, requestScaled.y - state.scaledRegion.y);

        int availableW = state.scaledImage.getWidth() - srcX;
        int availableH = state.scaledImage.getHeight() - srcY;

        // Take the smallest of: what we want vs what is available in the picture.
        int finalW = Math.max(1, Math.min(requestScaled.x + requestScaled.width - state.scaledRegion.x - srcX, availableW));
        int finalH = Math.max(1, Math.min(requestScaled.y + requestScaled.height - state.scaledRegion.y - srcY, availableH));

        return state.scaledImage.getSubimage(srcX, srcY, finalW, finalH);
    }

    /**
     * Starts a background task to update the cache.
     *
     * @param requestOriginal The original request rectangle.
     * @param canvasBounds    The boundaries of the drawing area (the entire Canvas).
     * @param scale           The scaling coefficient.
     */
    private void scheduleAsyncUpdate(Rectangle requestOriginal, Rectangle canvasBounds, double scale) {
        if (isUpdateInProgress.compareAndSet(false, true)) {
            int generation = cacheGeneration.get();
            futureCache = executor.submit(() -> {
                try {
                    updateCacheInternal(requestOriginal, canvasBounds, scale, generation);
                } finally {
                    isUpdateInProgress.set(false);
                }
            });
        }
    }

    /**
     * Waits for the last background task to finish, if there is one,
     * and returns true if the cache now contains the request.
     */
    private boolean waitForPendingUpdate(Rectangle requestOriginal) {
        Future<?> currentTask = futureCache;
        if (currentTask != null) {
            try {
                currentTask.get();
                CacheState newState = this.cacheState;
                return newState != null && newState.originalRegion.contains(requestOriginal);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Updates the cache immediately (for the first rendering or if the pre-cache did not fire).
     * Calls the parent's super.getScaledCanvasImage to draw the actual final picture.
     *
     * @param safeRequestOriginal The original request rectangle.
     * @param canvasBounds        The boundaries of the drawing area (the entire Canvas).
     * @param scale               The scaling coefficient.
     * @return The requested BufferedImage.
     */
    private BufferedImage buildCacheSynchronously(Rectangle safeRequestOriginal, Rectangle canvasBounds, double scale) {
        // Update the state immediately (this will draw and set the cache).
        updateCacheInternal(safeRequestOriginal, canvasBounds, scale, cacheGeneration.get());

        // Return the requested part from the freshly built cache.
        Rectangle requestScaled = toScaledRect(safeRequestOriginal, scale);
        return cropImageSafe(this.cacheState, requestScaled);
    }

    /**
     * Updates the cache: draws the new full image (including a safe margin)
     * and updates `this.cacheState` with the new data.
     * @param safeRequestOriginal The original request rectangle.
     * @param canvasBounds        The boundaries of the drawing area (the entire Canvas).
     * @param scale               The scaling coefficient.
     * @param generation          The cache generation when the update was requested.
     */
    private void updateCacheInternal(Rectangle safeRequestOriginal, Rectangle canvasBounds, double scale, int generation) {
        // Expand the rectangle to +-2500
        int idealX = safeRequestOriginal.x - 2500;
        int idealY = safeRequestOriginal.y - 2500;
        int idealW = safeRequestOriginal.width + 5000;
        int idealH = safeRequestOriginal.height + 5000;

        // Clip the expanded area to the canvas.
        Rectangle finalOriginalRect = new Rectangle(idealX, idealY, idealW, idealH)
                .intersection(canvasBounds);
        // If the area to be cached is empty, then there is nothing to cache.
        if (finalOriginalRect.isEmpty()) {
            return;
        }

        // Region that can be served without scheduling a refresh: +-900
        int safeX = safeRequestOriginal.x - 900;
        int safeY = safeRequestOriginal.y - 900;
        int safeW = safeRequestOriginal.width + 1800;
        int safeH = safeRequestOriginal.height + 1800;

        Rectangle safeRegionRect = new Rectangle(safeX, safeY, safeW, safeH);

        // Convert the ORIGINAL rectangle finalOriginalRect to the SCALED rectangle.
        Rectangle scaledRect = toScaledRect(finalOriginalRect, scale);

        // Call the parent's method directly to draw; the overridden one would recurse.
        BufferedImage newImage = super.getScaledCanvasImage(
                scaledRect.x, scaledRect.y, scaledRect.width, scaledRect.height);

        // Publish the new state, unless the cache was reset since the update was requested
        synchronized (this) {
            if (generation == cacheGeneration.get()) {
                this.cacheState = new CacheState(newImage, scaledRect, finalOriginalRect, safeRegionRect);
            }
        }
    }

    /**
     * Helper to convert scaled rectangle to original coordinates.
     * @param scaled The rectangle in scaled (screen) coordinates.
     * @param scale The scaling coefficient.
     * @return The equivalent rectangle in original coordinates.
     */
    private Rectangle toOriginalRect(Rectangle scaled, double scale) {
        if (scale == 0.0) {
            scale = 1.0;
        }
        return new Rectangle(
                (int) (scaled.x / scale),
                (int) (scaled.y / scale),
                (int) (scaled.width / scale),
                (int) (scaled.height / scale)
        );
    }

    /**
     * Helper to convert original rectangle to scaled coordinates.
     * @param original The rectangle in original coordinates.
     * @param scale The scaling coefficient.
     * @return The equivalent rectangle in scaled (screen) coordinates.
     */
    private Rectangle toScaledRect(Rectangle original, double scale) {
        return new Rectangle(
                (int) (original.x * scale),
                (int) (original.y * scale),
                (int) (original.width * scale),
                (int) (original.height * scale)
        );
    }
}
