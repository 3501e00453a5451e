package com.melsanor.vuebean;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Rect;
import com.melsanor.core.RenderOptions;
import com.melsanor.util.Job;
import com.melsanor.util.JobGroup;
import com.melsanor.util.Memory;
import com.melsanor.util.Messages;
import com.melsanor.util.RequestHandlerJob;
import com.melsanor.util.RequestListener;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

/**
 * VueRenderer Tile display stacks
 */
public class VueRenderer implements RequestListener {

    /**
     * Display stacks
     */
    private final Vector stacks = new Vector(Memory.DISPLAY_STACKS + 1);
    /**
     * Recycled images
     */
    private final Vector recycledImages = new Vector();
    private final Object stacksLock = new Object();
    private final Object jobGroupLock = new Object();

    /**
     * Last current stack (used for interrupting tile generation)
     */
    private TileStack currentStack = null;
    /**
     * Lock for synchronizing the current stack
     */
    private final Object currentStackLock = new Object();

    /**
     * Render job group
     *
     * @see VueBean#getRootJobGroup
     */
    private JobGroup jobGroup = null;
    /**
     * Rendering enabled flag
     *
     * @see #isRenderingEnabled
     * @see #setRenderingEnabled
     */
    private boolean renderingEnabled = true;

    /**
     * Look ahead RequestHandlerJob. Allows decoupling the actual work from the
     * scheduling mechanics
     */
    private RequestHandlerJob lookAheadJob = null;
    /**
     * Look ahead lock
     */
    private final Object lookAheadLock = new Object();
    private SimpleViewer viewer;

    /**
     * Look Ahead flag
     *
     * @see #setLookAheadEnabled
     */
    private boolean lookAheadEnabled = true;

    public VueRenderer(SimpleViewer viewer) {

        // Every renderer needs a viewer, because the VueBean, drawing component and job group are
        // all reached through it.
        if (viewer == null)
            throw new IllegalArgumentException("Empty Viewer");

        this.viewer = viewer;
    }

    /**
     * Get the Viewer
     */
    public final SimpleViewer getViewer() {
        return viewer;
    }

    /**
     * Get the VueBean
     */
    public VueBean getVueBean() {
        return getViewer().getVueBean();
    }

    /**
     * Get the render job group
     *
     * @see VueBean#getRootJobGroup
     */
    public JobGroup getJobGroup() {
        // double-checked locking
        if (jobGroup == null) {
            synchronized (jobGroupLock) {
                if (jobGroup == null) {
                    // The new group is a child of the root job group of the VueBean; the field is
                    // assigned only once, under jobGroupLock.
                    jobGroup = new JobGroup(
                            getVueBean().getRootJobGroup(),
                            "Render",
                            3,
                            5
                    );
                }
            }
        }

        return jobGroup;
    }

    /**
     * Kill a tile generation associated with this stack
     */
    public void interruptRendering(TileStack stack) {
        stack.interrupt();
    }

    /**
     * Get the drawing component
     * <p>
     * Defaults to the drawing component of the VueBean
     */
    protected final Component getViewComponent() {
        return getVueBean().getDrawingComponent();
    }

    // recycled images methods

    /**
     * Save an image for later recycling.
     *
     * @param image        the image to be recycled
     * @param usageCounter the job using the image, may be null
     */
    public void pushRecycled(Image image, Job usageCounter) {
        if (image == null) {
            return;
        }

        // The pool holds at most RECYCLE_IMAGES + 1 images, since the test uses > rather than >=;
        // beyond that the image is flushed instead of kept.
        if (recycledImages.size() > Memory.RECYCLE_IMAGES) {
            image.flush();
            image = null;
            System.gc();

        } else {
            recycledImages.addElement(
                    new RecycledImage(this, image, usageCounter));
        }
    }

    /**
     * Create an image for later recycling
     * <p>
     * The newly created image thus avoid the overhead of image construction
     * during image tiling by moving them into the recycled images stack ready
     * to be reused.
     *
     * @param width  the width of the image to be generated
     * @param height the height of the image to be generated
     * @see #pushRecycled
     */
    public void createImage(int width, int height) {
        Image image = popRecycled(width, height);

        if (image == null) {
            image = getViewComponent().createImage(width, height);
        }

        if (image != null) {
            pushRecycled(image, null);
        }
    }

    /**
     * Get a tile image.
     * <p>
     * The requested image is either popped from the recycled images stack or,
     * on the event queue thread, created right now (slower). Otherwise null is
     * returned.
     *
     * @param width  the width of the requested image
     * @param height the height of the requested image
     */
    public Image getImage(int width, int height) {
        // check for a recycled image
        Image image = popRecycled(width, height);

        if (image == null) {

            // New images are created only on threads whose name contains "EventQueue"; other
            // threads get null when no recycled image of the size is free, and callers must handle
            // that.
            if (Thread.currentThread().getName().indexOf("EventQueue") >= 0) {
                image = getViewComponent().createImage(width, height);
            } else {
                Messages.debugMsg(1,
                        "avoiding creating new image(" + width + ", " + height + ")");
            }
        }

        return image;
    }

    /*
     * Look for a recycled image with the appropiate size
     *
     * @param width the width of the requested image
     * @param height the height of the requested image
     */
    public Image popRecycled(int width, int height) {
        // lookup the stack first to last
        synchronized (recycledImages) {
            for (Enumeration e = recycledImages.elements(); e.hasMoreElements(); ) {
                RecycledImage recycledImage = (RecycledImage) e.nextElement();

                // check that this recycled image is no longer used
                if (RecycledImage.isReleased(recycledImage)) {
                    Image image = RecycledImage.getImage(recycledImage);

                    // make sure the image is of the appropiate size
                    if (image.getWidth(null) == width &&
                            image.getHeight(null) == height) {
                        // ready to be (re)used
                        recycledImages.removeElement(recycledImage);
                        return image;
                    }
                }
            }
        }

        // On a miss every pooled image of another size is flushed, so the pool keeps only images
        // of the most recently requested size.
        cleanRecycled(width, height);

        return null;
    }

    /**
     * Flush all images with a size different than the given size
     *
     * @param width  the width of the requested image
     * @param height the height of the requested image
     */
    public void cleanRecycled(int width, int height) {
        synchronized (recycledImages) {
            // The loop walks backwards so removeElementAt does not shift entries that are still to
            // be visited.
            for (int i = recycledImages.size() - 1; i >= 0; i--) {
                Image image = RecycledImage.getImage((RecycledImage) recycledImages.elementAt(i));

                // check that this recycled image is the appropiate size
                if (image.getWidth(null) != width || image.getHeight(null) != height) {
                    Messages.debugMsg(210, "Flushing image");
                    image.flush();
                    recycledImages.removeElementAt(i);
                }
            }
        }

        System.gc();
    }

    // display stacks methods

    /**
     * The synchronization used for getting and setting the current stack
     */
    private final Object getCurrentStackLock() {
        return currentStackLock;
    }

    /**
     * Get the current stack
     */
    private final TileStack getCurrentStack() {
        synchronized (getCurrentStackLock()) {
            return currentStack;
        }
    }

    /**
     * Set the current stack
     */
    private final void setCurrentStack(TileStack stack) {
        synchronized (getCurrentStackLock()) {
            this.currentStack = stack;
        }
    }

    /**
     * Rendering enabled flag
     *
     * @see #setRenderingEnabled
     */
    boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    /**
     * Set the rendering enabled flag
     * <p>
     * If rendering is enabled then all tiles necessary will be generated
     * otherwise only cached tiles will be displayed
     *
     * @param enabled true if missing tiles are to be painted, false if only
     *                cached tiles are painted.
     */
    void setRenderingEnabled(boolean enabled) {
        renderingEnabled = enabled;
    }

    /**
     * Handles rendering of a tile
     */
    private final boolean generateTile(
            TileStack stack,              // tiling stack
            RenderOptions opts,           // view options
            Renderable r,                 // renderable
            int col,                      // column of the tile to be generated
            int row,                      // row of the tile to be generated
            Rect range,                   // range of tiles to be retained in cache
            boolean emergency)            // discard all tiles and retry on out of memory
            throws InterruptedException {
        boolean keepDiscarding = true;

        // At most two attempts: the first OutOfMemoryError discards tiles and collects garbage,
        // the second attempt runs on the freed memory. When emergency is false, keepDiscarding
        // turns false and the loop ends after the first failure.
        for (int retry = 0; retry < 2 && keepDiscarding; retry++) {
            try {
                Messages.debugMsg(10, "generating Tile [" + col + ", " + row + "], st = " + stack);

                boolean success = stack.generateTile(r, opts, col, row);

                // collect garbage tiles
                discardTiles(stack, range, false);
                // Garbage tiles are discarded after every successful generation, so the cache is
                // trimmed as it grows rather than only on memory errors.
                return success;

            } catch (OutOfMemoryError thr) {
                Messages.debugMsg("error in createImageTile [" + col + ", " + row + "]", thr);

                // Without emergency the discard after the error is the gentle one-by-one mode, and
                // no retry follows.
                if (!emergency)
                    keepDiscarding = false;

                // try again after gc
                discardTiles(stack, range, keepDiscarding);
                System.gc();
                Messages.debugMsg("Free memory = " + Runtime.getRuntime().freeMemory());
            }
        }

        // Reached only after an OutOfMemoryError on the final attempt; renderOntoGraphics turns
        // this false into an InterruptedException.
        return false;
    }

    /**
     * Refresh a Cached tile
     * <p>
     * If the tile is cached and its status is below 3 then regenerate it
     */
    private final void refreshTile(
            TileStack stack,              // tiling stack
            Renderable r,                 // renderable
            RenderOptions opts,           // view options
            int col,                      // column of the tile to be generated
            int row)                      // row of the tile to be generated
            throws InterruptedException {
        Tile tile = stack.getTile(opts, col, row);

        if (tile != null) {
            int status = tile.getStatus();

            // Statuses below 3 are regarded as incomplete; the tile is marked as painting before
            // it is regenerated in place.
            if (status < 3) {
                ((RenderedTile) tile).setPainting(true);

                stack.regenerateTile(r, opts, col, row);
            }
        }
    }

    /**
     * Handles the painting of a tile
     *
     * @return the tile status
     */
    private final int paintTile(
            Graphics g,                   // target graphic
            TileStack stack,              // tiling stack
            RenderOptions opts,           // view options
            int col,                      // column of the tile to be generated
            int row)                      // row of the tile to be generated
    {
        Messages.debugMsg(30, "painting Tile [" + col + ", " + row + "]");

        // With rendering disabled, uncached tiles are skipped before getTile is called, so
        // painting never triggers generation.
        if (!isRenderingEnabled()) {
            // look if the tile is already cached
            if (!stack.isTileCached(col, row))
                return 0;
        }

        Tile tile = stack.getTile(opts, col, row);

        if (g == null || tile == null)
            return 0;

        // The render lock is taken before the image lock; other code that takes both must use the
        // same order.
        synchronized (tile.getRenderLock()) {
            synchronized (tile.getImageLock()) {
                int status = tile.getStatus();

                if (status == 0)
                    return 0;

                // optional background color for the tile image
                Color background = null;

                if (opts.isModeEnabled(1048576)) {
                    background = opts.getBackgroundColor();
                }

                // prepare a view transform
                VueTransform2D tx = new VueTransform2D();
                tx.setViewExtents(opts.getSource());
                tx.setPageSize(opts.getPageSize());
                tx.setDestinationExtents(opts.getDestination());

                // compute the tile offset
                PAN_CtlRange offset = stack.getTileRange(col, row);
                tx.worldToDevice(offset);
                // Rounding the device offset to the nearest pixel lines up neighbouring tiles; for
                // example 10.5 rounds to 10 and 11.5 to 12, since rint rounds halves to the even
                // value.
                int x = (int) Math.rint(offset.min.x);
                int y = (int) Math.rint(offset.min.y);

                g.drawImage(tile.getImage(), x, y, background, opts.getComponent());

                if (Messages.isGraphicalDebugEnabled()) {
                    Color saveColor = g.getColor();
                    // The debug outline is drawn in white on a blue background so it stays
                    // visible.
                    g.setColor(Color.blue.equals(getVueBean().getBackground()) ?
                            Color.white : Color.blue);
                    g.drawRect(x, y, stack.getTileWidth(), stack.getTileHeight());
                    g.drawString("Tile " + col + ", " + row, x + 10, y + 20);
                    g.setColor(saveColor);
                }

                return status;
            }
        }
    }

    /**
     * Handles rendering of a region
     *
     * @param g    the graphic targetted for drawing
     * @param opts the view options
     * @param r    the renderable
     * @return the lowest status of the painted tiles
     * @see com.melsanor.core.RenderOptions
     */
    public int renderOntoGraphics(
            Graphics g,
            RenderOptions opts,
            Renderable r)
            throws InterruptedException {
        // drop pending look ahead requests
        clearLookAheadQueue();

        // fetch or create the tiling stack for the given options
        TileStack stack = getOrCreateStack(opts);

        // Holding the lock across read and write keeps another paint from swapping the current
        // stack between the check and the set, so exactly the superseded stack is interrupted.
        // Re-entering the same lock in the getter and setter is allowed in Java.
        synchronized (getCurrentStackLock()) {
            // kill any current tile generation associated with this stack
            TileStack lastStack = getCurrentStack();

            // A repaint at the same scale reuses the stack and must not interrupt its own tile
            // generation.
            if (lastStack != null && lastStack != stack) {
                interruptRendering(lastStack);
            }

            setCurrentStack(stack);
        }

        // check the cache first
        stack.setViewRange(opts.getSource());
        Rect range = stack.getTileBounds(opts.getSource());
        // 3 is the highest status; the minimum over all painted tiles is returned, so one tile
        // with status 0 makes the whole result 0.
        int status = 3;

        // Tile bounds are inclusive on both ends, so a view covering columns 2 to 4 paints three
        // columns.
        for (int i = range.left; i <= range.right; i++) {
            for (int j = range.top; j <= range.bottom; j++) {
                // with rendering disabled only cached tiles are painted
                if (!isRenderingEnabled() && !stack.isTileCached(i, j)) {
                    status = 0;
                    continue;
                }

                if (stack.getTile(opts, i, j) == null) {
                    if (!generateTile(stack, opts, r, i, j, range, true)) {
                        throw new InterruptedException("Tile generation failed");
                    }
                }

                // Runs even for a tile generated just above; refreshTile does nothing once the
                // status reaches 3.
                refreshTile(stack, r, opts, i, j);

                int tileStatus = paintTile(g, stack, opts, i, j);
                status = (tileStatus < status) ? tileStatus : status;
            }
        }

        // queue look ahead requests
        if (status == 3) {
            queueLookAhead(stack, opts, r);
        }

        return status;
    }

    /**
     * Update the state of the look ahead job
     */
    private final void updateLookAheadJob() {
        if (!lookAheadEnabled) {
            synchronized (lookAheadLock) {
                if (lookAheadJob != null) {
                    lookAheadJob.cancel();
                }
                lookAheadJob = null;
            }

            return;
        }

        // create if needed
        if (lookAheadJob == null) {
            lookAheadJob = new RequestHandlerJob("Look ahead", this);
            Messages.debugMsg("New look ahead job");
            getJobGroup().add(lookAheadJob);
        }
    }

    /**
     * Queue the look ahead requests
     * <p>
     * Immediate neigbors have priority
     */
    private final void queueLookAhead(
            TileStack stack,
            RenderOptions opts,
            Renderable r) {
        // no look ahead in mode 2097152 or without a page size
        if (opts.isModeEnabled(2097152) ||
                opts.getPageSize() == null)
            return;

        // check the search state
        synchronized (lookAheadLock) {
            // make sure the look ahead job is active
            updateLookAheadJob();

            // The job may be absent when look ahead is disabled, or already finished; in both
            // cases nothing is queued.
            if (lookAheadJob == null || lookAheadJob.isCompleted()) {
                return;
            }
        }

        Rect lookBounds = stack.getTileBounds(opts.getSource());
        Rect tileBounds = stack.getTileBounds(opts.getPageSize());

        // account for close neighborhood
        int lookAheadLeft = Math.max(lookBounds.left - 1, tileBounds.left);
        int lookAheadRight = Math.min(lookBounds.right + 1, tileBounds.right);

        int lookAheadTop = Math.max(lookBounds.top - 1, tileBounds.top);
        int lookAheadBottom = Math.min(lookBounds.bottom + 1, tileBounds.bottom);

        // Only the first request queued in a pass sets a one second delay on the job; the rest add
        // no further delay.
        int delay = 1000;

        // look ahead left and right regions
        if (lookAheadLeft != lookAheadRight) {
            // make sure we've not reached a fixed point on x
            for (int row = lookAheadTop + 1; row < lookAheadBottom; row++) {
                if (!stack.isTileCached(lookAheadLeft, row)) {
                    addLookAheadRequest(opts, r, lookAheadLeft, row, delay);
                    delay = 0;
                }

                if (!stack.isTileCached(lookAheadRight, row)) {
                    addLookAheadRequest(opts, r, lookAheadRight, row, delay);
                    delay = 0;
                }
            }
        }

        // look ahead top and bottom regions
        if (lookAheadTop != lookAheadBottom) {
            // make sure we've not reached a fixed point on y
            for (int col = lookAheadLeft; col <= lookAheadRight; col++) {
                if (!stack.isTileCached(col, lookAheadTop)) {
                    addLookAheadRequest(opts, r, col, lookAheadTop, delay);
                    delay = 0;
                }

                if (!stack.isTileCached(col, lookAheadBottom)) {
                    addLookAheadRequest(opts, r, col, lookAheadBottom, delay);
                    delay = 0;
                }
            }
        }
    }

    /**
     * Interrupt the look ahead generation of all tiles
     */
    private final void clearLookAheadQueue() {
        synchronized (lookAheadLock) {
            if (lookAheadJob != null) {
                lookAheadJob.clearQueue();
            }
        }
    }

    /**
     * Reset the List of Look Ahead tiles
     *
     * @see #queueLookAhead
     */
    private final void resetLookAhead() {
        clearLookAheadQueue();
    }

    /**
     * Delete all tiles
     * <p>
     * The recycled images queue is emptied of all images as well, then a
     * garbage collection is requested.
     *
     * @see #invalidateCache
     */
    public void clearCache() {
        resetLookAhead();

        synchronized (stacksLock) {
            for (Enumeration e = stacks.elements(); e.hasMoreElements(); ) {
                TileStack stack = (TileStack) e.nextElement();
                stack.clear();
            }

            stacks.removeAllElements();
            // The size -1 by -1 matches no image, so every recycled image is flushed.
            cleanRecycled(-1, -1);
        }
    }

    /**
     * Tell the renderer no more rendering will be done
     * <p>
     * kill the rendering job group
     */
    public void destroy() {
        clearCache();

        synchronized (jobGroupLock) {
            if (jobGroup != null) {
                // clearCache runs first so the tiles and recycled images are released before the
                // job group is killed.
                jobGroup.kill(false);
            }
        }
    }

    /**
     * Invalidate the tiles of all stacks
     *
     * @see #clearCache
     */
    public void invalidateCache() {
        resetLookAhead();

        synchronized (stacksLock) {
            for (Enumeration e = stacks.elements(); e.hasMoreElements(); ) {
                TileStack stack = (TileStack) e.nextElement();
                stack.invalidate();
            }
        }
    }

    /**
     * Discard tiles on stacks other than the current one. If the total
     * number of tiles is below limit, return otherwise discard up to limit all
     * tiles from the current stack except for tiles inside the limit area
     *
     * @param stack the current stack
     * @param limit the tile range to be retained in cache
     * @param full  true if (nearly) all tiles must be discarded, false
     *              otherwise (throw tiles away one by one)
     * @return true when below the limit, otherwise the result of discarding
     *         tiles from the current stack
     */
    private boolean discardTiles(TileStack stack, Rect limit, boolean full) {
        synchronized (stacksLock) {
            // nothing to do while below the limit
            if (totalTileBytes() < Memory.DISPLAY_LIMIT && !full) {
                return true;
            }

            // empty other stacks first (one tile at a time)
            int i = 0;
            // The last element is the most recently used stack and is never visited here, even
            // when it is not the current one; elements are removed in place, so i only advances
            // past the current stack.
            while (i < stacks.size() - 1) {
                TileStack other = (TileStack) stacks.elementAt(i);

                if (other.equals(stack)) {
                    i++;
                    continue;
                }

                other.discardTile();

                // A stack is dropped from the list only once it holds no tiles, so other stacks
                // lose one tile per pass until they empty.
                if (other.getTileCount() == 0) {
                    stacks.removeElementAt(i);
                }

                Messages.debugMsg(10, "Discarded extra stack!!! size: " + stacks.size());

                // In non-full mode the loop stops as soon as usage falls under the limit (with
                // DISPLAY_MINIMUM) or under DISPLAY_LIMIT times DISPLAY_RATE; in full mode every
                // other stack is emptied before the current one is trimmed.
                if (!full) {
                    if (Memory.DISPLAY_MINIMUM && totalTileBytes() < Memory.DISPLAY_LIMIT ||
                            totalTileBytes() < Memory.DISPLAY_LIMIT * Memory.DISPLAY_RATE) {
                        return true;
                    }
                }
            }

            // empty the current or the rest of the stack
            Messages.debugMsg(50, "discarding tiles in current stack " + stack.getTileCount());
            // Reached when other stacks could not bring usage under the limit, or in full mode;
            // tiles inside the limit rectangle are kept.
            return stack.discardTiles(limit, full);
        }
    }

    /**
     * Compute the render scale
     * <p>
     * It is the ratio of the source width to the destination width
     */
    private final double computeScale(
            PAN_CtlRange source,
            Rectangle destination) {
        // Scale is world units per device pixel; a 1000 unit wide source shown in 500 pixels gives
        // 2.0. A zero width on either side falls back to 1.0 to avoid dividing by zero.
        return (destination.width != 0 && source.width() != 0)
                ? source.width() / destination.width
                : 1.0;
    }

    /**
     * Get the stack whose scale match the given options
     */
    private TileStack getStack(RenderOptions options) {
        return findStack(
                computeScale(
                        options.getSource(),
                        options.getDestination().toRectangle()
                ),
                options);
    }

    /**
     * Find a stack in the stacks list
     * <p>
     * This method will search all the display stacks to see if a stack with the
     * given scale and foreground exist.
     */
    private TileStack findStack(double scale, RenderOptions options) {
        // A zero scale matches no stack, so the caller makes a new one.
        if (scale == 0)
            return null;

        synchronized (stacksLock) {
            for (Enumeration e = stacks.elements(); e.hasMoreElements(); ) {
                TileStack st = (TileStack) e.nextElement();

                // stack is good if scales are the same
                if (Math.abs(st.getScale() / scale - 1.0) < 0.001) {
                    // stack is good if foreground matches (-1 unless mode 256 is enabled)
                    int foreground = options.isModeEnabled(256) ? options.getForeground() : -1;

                    if (foreground == st.getForeground()) {
                        // make sure the scale is the same
                        st.setScale(scale);

                        // move to the end of the array (most recently used)
                        if (stacks.lastIndexOf(st) != stacks.size() - 1) {
                            // Moving a hit to the end keeps the list ordered from least to most
                            // recently used, which the eviction in getOrCreateStack and the skip
                            // of the last element in discardTiles depend on.
                            stacks.removeElement(st);
                            stacks.addElement(st);
                        }

                        return st;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Get the stack whose scale match the given options
     * <p>
     * Construct a new stack for the given options if it does not exist
     * <p>
     * This method will search all the display stacks to see if a stack with the
     * given scale and foreground exist. If it does not, it will construct it from
     * scratch.
     */
    private TileStack getOrCreateStack(RenderOptions options) {
        // create empty stack parameters
        PAN_CtlRange source = options.getSource();
        Rectangle destination = options.getDestination().toRectangle();

        // findStack takes the same lock again, which Java allows, so lookup and creation are one
        // atomic step and no duplicate stack is added for a scale.
        synchronized (stacksLock) {
            // first try to find the stack
            double scale = computeScale(source, destination);
            TileStack st = findStack(scale, options);

            if (st != null)
                return st;

            Messages.debugMsg(30, "New stack!!!");

            // flush extra stacks
            while (stacks.size() > Memory.DISPLAY_STACKS) {
                TileStack doomedStack = (TileStack) stacks.firstElement();
                doomedStack.clear();
                stacks.removeElement(doomedStack);

                Messages.debugMsg(40, "Discarded extra stack!!!");
            }

            // create new stack. stack dimension should account for the fraction
            Dimension dimension = new Dimension(destination.width, destination.height);

            // fraction above 1 divides the destination size
            if (options.getFraction() > 1) {
                double ratio = 1.0 / options.getFraction();
                dimension.width = (int) Math.rint(ratio * destination.width);
                dimension.height = (int) Math.rint(ratio * destination.height);

                // negative fraction multiplies the destination size
            } else if (options.getFraction() < 0) {
                dimension.width = -destination.width * options.getFraction();
                dimension.height = -destination.height * options.getFraction();
            }

            PAN_CtlRange baseTile = new PAN_CtlRange(
                    destination.x,
                    destination.y,
                    destination.x + dimension.width,
                    destination.y + dimension.height
            );
            // The base tile is converted from device pixels into world coordinates, so the stack
            // lays out its tiles in the same units as the source range.
            Util.deviceToWorld(baseTile, source, destination);

            // stack foreground (-1 unless mode 256 is enabled)
            int foreground = options.isModeEnabled(256) ? options.getForeground() : -1;
            Messages.debugMsg(50, "Creating new stack with dim = " + dimension + ", base tile = " + baseTile);

            st = new TileStack(scale, foreground, baseTile, dimension, this);

            stacks.addElement(st);

            return st;
        }
    }

    /**
     * Get the total size of all tiles in bytes
     */
    long totalTileBytes() {
        long totalBytes = 0L;

        synchronized (stacksLock) {
            for (int i = 0; i < stacks.size(); i++) {
                totalBytes += ((TileStack) stacks.elementAt(i)).getByteSize();
            }
        }

        return totalBytes;
    }

    /**
     * Enable Look Ahead
     * <p>
     * This flag is used to enable the caching of all tiles surrounding the
     * requested one
     */
    void setLookAheadEnabled(boolean enable) {
        lookAheadEnabled = enable;
    }

    /**
     * Add a new Look Ahead request
     * <p>
     * This method will Queue the tile for background rendering
     */
    private void addLookAheadRequest(
            RenderOptions opts,
            Renderable r,
            int col,
            int row,
            int waitTime) {
        LookAheadRequest laJob = new LookAheadRequest(this, null);

        LookAheadRequest.setOptions(laJob, opts);
        LookAheadRequest.setRenderable(laJob, r);
        LookAheadRequest.setColumn(laJob, col);
        LookAheadRequest.setRow(laJob, row);

        if (lookAheadJob != null) {
            if (waitTime > 0) {
                lookAheadJob.setDelay(waitTime);
            }

            lookAheadJob.addRequest(laJob);

            Messages.debugMsg(220, "Add lookahead request: " + laJob);
        }
    }

    // renderer is capable of handling requests via a job queue
    public void processRequest(Object obj) {
        // Only LookAheadRequest objects are queued by addLookAheadRequest, so the cast holds for
        // requests added by this renderer.
        LookAheadRequest laJob = (LookAheadRequest) obj;
        // A null stack means the options no longer match any cached scale, for example after
        // clearCache, and the request is silently dropped.
        TileStack st = getStack(LookAheadRequest.getOptions(laJob));

        if (st != null) {
            // don't forward the requester component
            LookAheadRequest.getOptions(laJob).setComponent(null);
            Rect range = st.getTileBounds(LookAheadRequest.getOptions(laJob).getSource());

            try {
                generateTile(
                        st,
                        LookAheadRequest.getOptions(laJob),
                        LookAheadRequest.getRenderable(laJob),
                        LookAheadRequest.getColumn(laJob),
                        LookAheadRequest.getRow(laJob),
                        range, false
                );

                // The value comes from System.currentTimeMillis, so it and the logged elapsed time
                // are in milliseconds, not nanoseconds.
                long beginNanos = System.currentTimeMillis();

                // wait while the tile is still being generated
                if (LookAheadRequest.getOptions(laJob).isThreaded()) {
                    // For threaded options the tile may still be rendering after generateTile
                    // returns; polling every 100 ms keeps this request busy until that tile is
                    // finished, so queued requests do not overlap on the same job.
                    while (st.isGenerating(LookAheadRequest.getColumn(laJob), LookAheadRequest.getRow(laJob))) {
                        Thread.sleep(100);
                        Messages.debugMsg(220,
                                "LA tile generation time: " + (System.currentTimeMillis() - beginNanos));
                    }
                }

            } catch (InterruptedException info) {
                Messages.debugMsg(30, "tile rendering got interrupted [" +
                        LookAheadRequest.getColumn(laJob) + ", " + LookAheadRequest.getRow(laJob) + "]", info);
            }
        }
    }
}
