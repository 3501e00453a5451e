package com.melsanor.view;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Rect;
import com.melsanor.core.RenderOptions;
import com.melsanor.graphics.ViewportTransform;
import com.melsanor.job.Job;
import com.melsanor.job.JobGroup;
import com.melsanor.job.RequestHandlerJob;
import com.melsanor.job.RequestListener;
import com.melsanor.util.Memory;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Renders images through stacks of cached tiles, keeps images for reuse and
 * looks ahead at the tiles around the visible area.
 */
class TileRenderer2 implements RequestListener {
	/**
	 * The viewer owning this renderer.
	 */
	private BaseViewer viewer = null;

	/**
	 * List of stacks full of tiles.
	 */
	private final Vector stacks = new Vector(Memory.DISPLAY_STACKS + 1);

	/**
	 * Images kept for reuse.
	 */
	private final Vector cachedImages = new Vector();
	/**
	 * Guards the stacks vector and every tile discard, search and creation; ensureMemory and
	 * createStack hold it while calling other methods that take it again, which works because Java
	 * monitors are reentrant.
	 */
	private final Object stacksLock = new Object();

	/** Object used to synchronize access to {@link #renderGroup}. */
	private final Object groupLock = new Object();

	/**
	 * Points to the current stack. We use this in order to know when to
	 * release a changed stack.
	 */
	private TileStack currentStack = null;
	/**
	 * Guards currentStack; render holds it across the read, release and replace so two renders
	 * cannot both release the same old stack.
	 */
	private final Object stateLock = new Object();

	/**
	 * The group in which to put tile requests.
	 */
	private JobGroup renderGroup = null;
	/**
	 * When false, paintTile skips positions the stack holds no tile for instead of asking getTile
	 * for one.
	 */
	private boolean enabled = true;

	/**
	 * Handler of look ahead requests.
	 */
	private RequestHandlerJob lookAheadJob = null;

	/**
	 * Object used to synchronize access to {@link #lookAheadJob}.
	 */
	private final Object lookAheadLock = new Object();

	/**
	 * Indicates whether look ahead is enabled in draw operations.
	 */
	private boolean lookAheadAllowed = true;

	/**
	 * Constructor.
	 */
	public TileRenderer2(BaseViewer viewer) {
		if (viewer == null) {
			throw new IllegalArgumentException("Empty Viewer");
		}
		this.viewer = viewer;
	}

	/**
	 * Retrieves the {@link #viewer}.
	 */
	public final BaseViewer getViewer() {
		return viewer;
	}

	/**
	 * Retrieves the vue bean owning this object.
	 */
	public VueBean getVueBean() {
		return getViewer().getVueBean();
	}

	/**
	 * 
	 * @return the render group
	 */
	public JobGroup getRenderGroup() {
		// Double-checked creation: the group is built at most once under groupLock, but the field
		// is not volatile, so the unlocked first read gives no visibility guarantee across
		// threads.
		if (renderGroup == null) {
			synchronized (groupLock) {
				if (renderGroup == null) {
					renderGroup = new JobGroup(getVueBean().getRootJobGroup(),
							"Render", 3, 5);
				}
			}
		}
		return renderGroup;
	}

	/**
	 * Releases the given stack.
	 */
	public void releaseStack(TileStack stack) {
		stack.stopTiles();
	}

	/**
	 * Returns the {@linkplain #getVueBean() vuebean}'s
	 * {@linkplain VueBean#getShareableComponent() shareable component}.
	 */
	protected final Component getShareableComponent() {
		return getVueBean().getShareableComponent();
	}

	/**
	 * Keeps the image for later reuse, or flushes it when enough images are
	 * already kept.
	 */
	public void cacheImage(Image image, Job job) {
		if (image == null) {
			return;
		}

		// Cache this image for future re-use
		if (cachedImages.size() > Memory.RECYCLE_IMAGES) {
			image.flush();
			image = null;
			System.gc();
		} else {
			cachedImages.addElement(new CachedImage(this, image, job));
		}
	}

	/**
	 * Preallocates an image to be reused later.
	 */
	public void allocateImage(int width, int height) {
		Image image = takeCachedImage(width, height);
		if (image == null) {
			try {
				// Any failure, not only lack of memory, becomes an OutOfMemoryError so callers see
				// one kind of failure.
				image = getShareableComponent().createImage(width, height);
			} catch (Throwable t) {
				// This seems to be a very drastic measure.
				Messages.debugMsg("Failed to create image", t);
				throw new OutOfMemoryError();
			}
		}
		if (image != null) {
			cacheImage(image, null);
		}
	}

	/**
	 * Retrieves a cached image of the given size. A new one is only created
	 * when called on the event queue thread.
	 * 
	 * @return <code>null</code> if no image is available.
	 */
	public Image getOrCreateImage(int width, int height) {
		Image image = takeCachedImage(width, height);
		if (image == null) {
			// New images are only made on the AWT event thread, found by its thread name; any
			// other thread gets null when no cached image of that size is ready.
			if (Thread.currentThread().getName().indexOf("EventQueue") >= 0) {
				try {
					image = getShareableComponent().createImage(width, height);
				} catch (Throwable t) {
					// This seems to be a very drastic measure.
					Messages.debugMsg("Failed to create image", t);
					throw new OutOfMemoryError();
				}
			} else {
				Messages.debugMsg(1,
						"avoiding creating new image(" + width + ", " + height
								+ ")");
			}
		}
		return image;
	}

	/**
	 * Retrieves a cached background image of the requested size.
	 * 
	 * @return <code>null</code> if none is found with that size.
	 */
	public Image takeCachedImage(int width, int height) {
		synchronized (cachedImages) {
			Enumeration elements = cachedImages.elements();
			while (elements.hasMoreElements()) {
				CachedImage cachedImage = (CachedImage) elements.nextElement();
				// An image tied to a job still running is skipped, because that job may still be
				// drawing into it.
				if (CachedImage.isJobDone(cachedImage)) {
					// Find one of the requested size
					Image image = CachedImage.getImage(cachedImage);
					if (image.getWidth(null) == width
							&& image.getHeight(null) == height) {
						// Found one... remove it so that nobody else uses this
						// one
						cachedImages.removeElement(cachedImage);
						return image;
					}
				}
			}
		}
		// The requested size wasn't found. Now is a good time to flush images
		// that don't have the correct size since they may not be re-used.
		flushMismatchedImages(width, height);
		return null;
	}

	/**
	 * Flushes all cached images but those of the given dimensions.
	 */
	public void flushMismatchedImages(int width, int height) {
		synchronized (cachedImages) {
			// Walks backwards so removing an element does not shift the ones still to be visited.
			for (int i = cachedImages.size() - 1; i >= 0; i--) {
				Image image = CachedImage
						.getImage((CachedImage) cachedImages.elementAt(i));
				if (image.getWidth(null) != width
						|| image.getHeight(null) != height) {
					Messages
							.debugMsg(210, "Flushing image");
					image.flush();
					cachedImages.removeElementAt(i);
				}
			}
		}
		System.gc();
	}

	/**
	 * return the state lock.
	 */
	private final Object getStateLock() {
		return stateLock;
	}

	/**
	 * Return the current stack.
	 */
	private final TileStack getCurrentStack() {
		synchronized (getStateLock()) {
			return currentStack;
		}
	}

	/**
	 * Sets the current stack.
	 */
	private final void setCurrentStack(TileStack st) {
		synchronized (getStateLock()) {
			currentStack = st;
		}
	}

	boolean isEnabled() {
		return enabled;
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Generates a single tile. If the JVM runs out of memory, memory is freed
	 * and the generation is retried once when <code>rethrow</code> is set.
	 */
	private final boolean generateTile(TileStack stack, RenderOptions options,
			TileRenderer target, int x, int y, Rect stackSize, boolean rethrow)
			throws InterruptedException {
		// flag used to indicate whether we were able to generate this tile
		// or not.
		boolean success = true;
		// At most two attempts. A success returns at once; without rethrow the first
		// OutOfMemoryError clears success and ends the loop, so only the rethrow case gets its one
		// retry after memory is freed.
		for (int retry = 0; retry < 2 && success; retry++) {
			try {
				Messages.debugMsg(10,
						"generating Tile [" + x + ", " + y + "], st = " + stack);
				success = stack.loadTile(target, options, x,
						y, rethrow);

				ensureMemory(stack, stackSize, false);
				return success;
			} catch (OutOfMemoryError e) {
				Messages.debugMsg("error in createImageTile [" + x + ", " + y
						+ "]", e);

				if (!rethrow) {
					success = false;
				}
				// Passing success as outOfMemory makes the retry case discard tiles even when
				// usage seems below the limit.
				ensureMemory(stack, stackSize, success);
				System.gc();
				Messages.debugMsg("Free memory = "
						+ Runtime.getRuntime().freeMemory());
			}
		}
		return false;
	}

	/**
	 * Renders an existing but incomplete tile again.
	 */
	private final void prefetchTile(TileStack stack, TileRenderer target,
			RenderOptions options, int x, int y) throws InterruptedException {
		ImageTile tile = stack.getTileAt(options, x, y);
		// Completion below 3 means the tile is not finished, so it is drawn again; finished tiles
		// are left alone.
		if (tile != null && tile.getState() < 3) {
			tile.setUpdatesEnabled(true);
			stack.drawTileAt(target, options, x, y);
		}
	}

	/**
	 * Paints a tile.
	 * 
	 * @return The tile's completion level, or <code>0</code> if the tile
	 *         wasn't painted.
	 */
	private final int paintTile(Graphics g, TileStack stack,
			RenderOptions options, int x, int y) {
		Messages.debugMsg(30, "painting Tile [" + x + ", "
				+ y + "]");
		if (!isEnabled() && stack.findTile(x, y) == null) {
			return 0;
		}
		ImageTile tile = stack.getTileAt(options, x,
				y);
		if (g != null && tile != null && tile.getImage() != null) {
			int result;
			// Paint lock, then image lock; any other code taking both must use the same order or
			// the two can deadlock.
			synchronized (tile.getPaintLock()) {
				synchronized (tile.getImageLock()) {
					result = tile.getState();
					Color bgColor = null;
					if (options.isModeEnabled(1048576)) {
						bgColor = options.getBackgroundColor();
					}
					ViewportTransform transform = new ViewportTransform();
					transform.setSource(options.getSource());
					transform.setPageSize(options.getPageSize());
					transform.setDestination(options.getDestination());

					PAN_CtlRange ctlRange = stack.getTileRangeAt(x, y);
					transform.worldToDevice(ctlRange);

					// Tile position in device pixels, rounded to the nearest pixel; a corner at
					// 12.5 and one at 12.4 both end up on whole pixels.
					int xOffset = (int) Math.rint(ctlRange.min.x);
					int yOffset = (int) Math.rint(ctlRange.min.y);

					g.drawImage(tile.getImage(), xOffset, yOffset, bgColor,
							options.getComponent());
					if (Messages.isGraphicalDebugEnabled()) {
						Color oldColor = g.getColor();
						g
								.setColor(Color.blue.equals(getVueBean()
										.getBackground()) ? Color.white
										: Color.blue);
						g.drawRect(xOffset, yOffset, stack.getImageWidth(), stack
								.getImageHeight());
						g.drawString("Tile " + x + ", " + y, xOffset + 10,
								yOffset + 20);
						g.setColor(oldColor);
					}
				}
			}
			return result;
		}
		return 0;
	}

	/**
	 * Paints the image described by <code>options</code>.
	 * 
	 * @param g
	 *            The graphics context to draw on.
	 * @param options
	 *            The rendering parameters.
	 * @param target
	 *            The object to draw through to generate tiles.
	 * @return The lowest completion level of all tiles drawn.
	 */
	public int render(Graphics g, RenderOptions options, TileRenderer target)
			throws InterruptedException {
		// Queued look ahead requests belong to the previous view, so they are dropped before this
		// one is drawn.
		clearLookAheadQueue();
		TileStack stack = createStack(options);
		synchronized (getStateLock()) {
			// Here, we have something to display. If we have a
			// different current stack, release it.
			TileStack old = getCurrentStack();
			if (old != null && old != stack) {
				releaseStack(old);
			}
			setCurrentStack(stack);
		}

		stack.stopStaleTiles(options.getSource());

		Rect srcTileRect = stack.getTileIndexRect(options.getSource());

		// Paint column by column, each from top to bottom
		int xMin = srcTileRect.left;
		int xMax = srcTileRect.right;
		int yMin = srcTileRect.top;
		int yMax = srcTileRect.bottom;
		// Starts at 3, the top completion level, and keeps the lowest level painted; a tile not
		// painted brings it to 0.
		int paintResult = 3;
		for (int x = xMin; x <= xMax; x++) {
			for (int y = yMin; y <= yMax; y++) {
				if (stack.getTileAt(options, x, y) == null) {
					if (!generateTile(stack, options, target, x, y,
							srcTileRect, true)) {
						// Only render passes rethrow, so a tile that cannot be made even after
						// freeing memory aborts the whole paint.
						throw new InterruptedException("Tile generation failed");
					}
				}

				prefetchTile(stack, target, options, x, y);

				int stackPaintResult = paintTile(g, stack, options, x, y);
				paintResult = stackPaintResult < paintResult ? stackPaintResult
						: paintResult;
			}
		}
		// Look ahead only runs once every visible tile is complete, so it never competes with an
		// unfinished view.
		if (paintResult == 3) {
			// look ahead at the tiles around the painted ones
			scheduleLookAhead(stack, options, target);
		}
		return paintResult;
	}

	/**
	 * Creates a lookahead job if necessary.
	 */
	private final void updateLookAhead() {
		if (!lookAheadAllowed) {
			synchronized (lookAheadLock) {
				if (lookAheadJob != null) {
					lookAheadJob.cancel();
				}
				lookAheadJob = null;
			}
			return;
		}

		// Checked without lookAheadLock inside this method; every caller shown holds that lock
		// first.
		if (lookAheadJob == null) {
			lookAheadJob = new RequestHandlerJob("Look ahead", this);
			Messages.debugMsg("New look ahead job");
			getRenderGroup().add(lookAheadJob);
		}
	}

	/**
	 * Schedules a look ahead around the given stack, prefetching empty tiles
	 * around it.
	 */
	private final void scheduleLookAhead(TileStack stack,
			RenderOptions options, TileRenderer target) {
		if (!options.isModeEnabled(2097152) && options.getPageSize() != null) {
			// Compute the set of visible tiles around this one that must be
			// fetched. We add one to the sides of the current tiles.

			synchronized (lookAheadLock) {
				updateLookAhead();
				if (lookAheadJob == null || lookAheadJob.isCompleted()) {
					return;
				}
			}

			Rect curTileRect = stack.getTileIndexRect(options.getSource());
			Rect stackTileRect = stack.getTileIndexRect(options.getPageSize());

			// One extra ring of tiles around the view, clipped to the page. A view of columns 2..4
			// on a page of 0..9 gives columns 1..5.
			int xMin = Math.max(curTileRect.left - 1, stackTileRect.left);
			;
			int xMax = Math.min(curTileRect.right + 1, stackTileRect.right);
			;
			int yMin = Math.max(curTileRect.top - 1, stackTileRect.top);
			int yMax = Math.min(curTileRect.bottom + 1, stackTileRect.bottom);

			// Only the first request is delayed
			int delay = 1000;
			// Columns and rows are filled in separately; the column loop skips the corner rows,
			// which the row loop covers, so no corner is asked for twice.
			if (xMin != xMax) {
				for (int y = yMin + 1; y < yMax; y++) {
					if (stack.findTile(xMin, y) == null) {
						addLookAheadRequest(options, target, xMin, y, delay);
						delay = 0;
					}
					if (stack.findTile(xMax, y) == null) {
						addLookAheadRequest(options, target, xMax, y, delay);
						delay = 0;
					}
				}
			}
			if (yMin != yMax) {
				for (int x = xMin; x <= xMax; x++) {
					if (stack.findTile(x, yMin) == null) {
						addLookAheadRequest(options, target, x, yMin, delay);
						delay = 0;
					}
					if (stack.findTile(x, yMax) == null) {
						addLookAheadRequest(options, target, x, yMax, delay);
						delay = 0;
					}
				}
			}
		}
	}

	/**
	 * Removes all queued submitted tiles.
	 */
	private final void clearLookAheadQueue() {
		synchronized (lookAheadLock) {
			if (lookAheadJob != null) {
				lookAheadJob.clearQueue();
			}
		}
	}

	/**
	 * Cancels the look ahead by removing all queued rendering requests.
	 */
	private final void cancelLookAhead() {
		// clear tile queue
		clearLookAheadQueue();
	}

	/**
	 * Disposes and removes all stacks and flushes all cached images.
	 */
	public void releaseStacks() {
		cancelLookAhead();
		synchronized (stacksLock) {
			Enumeration elements = stacks.elements();
			while (elements.hasMoreElements()) {
				((TileStack)elements.nextElement()).disposeTiles();
			}
			stacks.removeAllElements(); // release all

			flushMismatchedImages(-1, -1);
		}
	}

	/**
	 * Destroys this object, and makes it unusable.
	 */
	public void destroy() {
		releaseStacks();
		synchronized (groupLock) {
			if (renderGroup != null) {
				renderGroup.kill(false);
			}
		}
	}

	/**
	 * Suspends all stacks.
	 */
	public void suspendStacks() {
		cancelLookAhead();
		synchronized (stacksLock) {
			Enumeration elements = stacks.elements();
			while (elements.hasMoreElements()) {
				((TileStack)elements.nextElement()).stopTiles();
			}
		}
	}

	/**
	 * Ensures there is enough memory to draw the specified rectangle in the
	 * given stack, discarding tiles of other stacks and then of the given
	 * stack if needed.
	 * 
	 * @param stack
	 *            the stack on which we want memory.
	 * @return true if there is enough memory to fit rect within limits into the
	 *         passed in stack.
	 */
	private boolean ensureMemory(TileStack stack, Rect rect,
			boolean outOfMemory) {
		// Stacks are kept oldest first, so the loop discards older stacks before newer ones, and
		// the last stack is never touched by it.
		synchronized (stacksLock) {
			if (getMemoryUsage() < Memory.DISPLAY_LIMIT && !outOfMemory) {
				// If we have enough display memory, we're ok.
				// Note that we force execution of all the code below if we
				// previously got the OutOfMemoryError, just in case we have
				// too many stacks hanging around.
				return true;
			}

			// Here, we don't have enough memory. Determine the stacks on
			// which to discard tiles and do it.
			for (int i = 0; i < stacks.size() - 1;) {
				// garbage collect unused stacks
				TileStack object = (TileStack)stacks.elementAt(i);

				if (object.equals(stack)) {
					//never discard stack with tiles currently in use
					i++;
					continue;
				}
				
				// discard the tiles of another stack
				object.removeAllTiles();

				if (object.getTileCount() == 0) {
					stacks.removeElementAt(i);
				}
				Messages.debugMsg(10,
						"Discarded extra stack!!! size: " + stacks.size());

				if (!outOfMemory) {
					if (Memory.DISPLAY_MINIMUM
							&& getMemoryUsage() < Memory.DISPLAY_LIMIT) {
						// merely let the VM garbage collect on its own...
						return true;
					} else if (getMemoryUsage() < Memory.DISPLAY_LIMIT
							* Memory.DISPLAY_RATE) {
						return true;
					}
				}
			}

			// Here, we still don't have enough memory to satisfy the request.
			// Discard tiles of the given stack.
			Messages.debugMsg(50, "discarding tiles "
					+ "in current stack " + stack.getTileCount());
			return stack.trimTiles(rect, outOfMemory);
		}
	}

	/**
	 * Calculates the world to display conversion factor.
	 */
	private final double computeScale(PAN_CtlRange source, Rectangle dest) {
		double scale = 1;
		// A zero width on either side leaves the scale at 1 instead of dividing by zero or giving
		// a zero scale.
		if (dest.width != 0 && source.width() != 0) {
			scale = source.width() / dest.width;
		}
		return scale;
	}

	/**
	 * Locates the tile stack that matches the scale of the passed in options.
	 * 
	 * @return <code>null</code> if there is no matching stack.
	 */
	private TileStack findStack(RenderOptions o) {
		double scale = computeScale(o.getSource(), o.getDestination().toRectangle());
		return findStackByScale(scale, o);
	}

	/**
	 * Finds the tile stack that matches the requested scale and foreground.
	 */
	private TileStack findStackByScale(double scale, RenderOptions o) {
		if (scale == 0) {
			return null;
		}
		// Locate a stack that matches this scale factor.
		TileStack stack = null;
		synchronized (stacksLock) {
			Enumeration stackEnum = stacks.elements();
			while (stackEnum.hasMoreElements()) {
				TileStack curStack = (TileStack)stackEnum.nextElement();

				// match scale and then foreground.
				if (Math.abs(curStack.getScale() / scale - 1) < 0.001
						&& (o.isModeEnabled(256) ? o
								.getForeground()
								: -1) == curStack.getLevel()) {
					stack = curStack;
					stack.setScale(scale);
					break;
				}
			}

			// If we have found one, move it to the back of the stacks queue.
			if (stack != null) {
				if (stacks.lastIndexOf(stack) != stacks.size() - 1) {
					stacks.removeElement(stack);
					stacks.addElement(stack);
				}
			}
		}
		return stack;
	}

	/**
	 * Returns the tile stack that matches the passed in options. If there is
	 * no matching stack, returns a new stack.
	 */
	private TileStack createStack(RenderOptions o) {
		PAN_CtlRange source = o.getSource();
		Rectangle dest = o.getDestination().toRectangle();
		TileStack stack = null;
		synchronized (stacksLock) {
			double scale = computeScale(source, dest);
			stack = findStackByScale(scale, o);
			if (stack != null) {
				return stack;
			}

			// Here, we want to create a new stack.
			// Before we actually create it, make sure there is a place for it.
			Messages.debugMsg(30, "New stack!!!");

			// Garbage collect stacks that are beyond the magic amount
			while (stacks.size() > Memory.DISPLAY_STACKS) {
				stack = (TileStack)stacks.firstElement();
				stack.disposeTiles();
				stacks.removeElement(stack); 
				Messages.debugMsg(40,
						"Discarded " + "extra stack!!!");
			}

			// Reduce the image size if a fraction above 1 is given, enlarge
			// it by the opposite of a negative fraction.
			Dimension dim = new Dimension(dest.width, dest.height);
			// A fraction of 2 makes tiles half the destination size; a fraction of -2 makes them
			// twice its size. Values 0 to 1 keep the destination size.
			if (o.getFraction() > 1) {
				dim.width = (int)Math.rint((1.0 / o.getFraction())
						* dest.width);
				dim.height = (int)Math.rint((1.0 / o.getFraction())
						* dest.height);
			} else if (o.getFraction() < 0) {
				dim.width = -dest.width * o.getFraction();
				dim.height = -dest.height * o.getFraction();
			}

			PAN_CtlRange tileBase = new PAN_CtlRange(dest.x, dest.y,
					dest.x + dim.width, dest.y + dim.height);
			Util
					.deviceToWorld(tileBase, source, dest);

			int foreground = (o.isModeEnabled(256) ? o
					.getForeground()
					: -1);
			Messages.debugMsg(50,
					"Creating new stack with dim = " + dim + ", base "
							+ "tile = " + tileBase);

			stack = new TileStack(scale, foreground, tileBase, dim, this);
			stacks.addElement(stack);
		}
		return stack;
	}

	/**
	 * Returns the memory used by all stacks.
	 */
	long getMemoryUsage() {
		long usage = 0;
		synchronized (stacksLock) {
			for (int i = 0; i < stacks.size(); i++) {
				usage += ((TileStack)stacks.elementAt(i)).getMemoryUsage();
			}
		}
		return usage;
	}

	/**
	 * Sets whether look ahead should occur.
	 */
	void setLookAheadAllowed(boolean value) {
		lookAheadAllowed = value;
	}

	/**
	 * Adds a request to fetch ahead the given tile.
	 * 
	 * @param options
	 *            The paint options.
	 * @param target
	 *            The target through which to render.
	 * @param tileX
	 *            The X index of the tile to fetch.
	 * @param tileY
	 *            The Y index of the tile to fetch.
	 * @param delay
	 *            The time to wait before processing this request.
	 */
	private void addLookAheadRequest(RenderOptions options,
			TileRenderer target, int tileX, int tileY, int delay) {
		// A new request per tile; processRequest finds the stack again by scale, so a request
		// whose stack has since been dropped does nothing.
		LookAheadRequest template = new LookAheadRequest(this, null);
		LookAheadRequest.setOptions(template, options);
		LookAheadRequest.setTarget(template, target);

		LookAheadRequest.setTileX(template, tileX);
		LookAheadRequest.setTileY(template, tileY);

		if (lookAheadJob != null) {
			// Only a positive delay is passed on, so the first request in a batch sets the wait
			// and later ones keep it.
			if (delay > 0) {
				lookAheadJob.setDelay(delay);
			}
			lookAheadJob.addRequest(template);
			Messages.debugMsg(220,
					"Add lookahead request: " + template);
		}
	}

	/**
	 * Processes look ahead requests.
	 */
	public void processRequest(Object request) {
		// Runs on the look ahead job thread and never rethrows, so a tile that fails just gets no
		// retry.
		LookAheadRequest rq = (LookAheadRequest) request;
		TileStack stack = findStack(LookAheadRequest.getOptions(rq));
		if (stack != null) {
			Rect stackTileRect = stack.getTileIndexRect(LookAheadRequest
					.getOptions(rq).getSource());
			try {
				generateTile(stack, LookAheadRequest.getOptions(rq),
						LookAheadRequest.getTarget(rq),
						LookAheadRequest.getTileX(rq),
						LookAheadRequest.getTileY(rq), stackTileRect, false);

				// wait while the tile is still being rendered
				long renderTime = System.currentTimeMillis();
				// Threaded rendering returns before the tile is done, so this polls every 100 ms
				// to keep the job busy until the tile finishes.
				if (LookAheadRequest.getOptions(rq).isThreaded()) {
					while (stack.isTileBusy(LookAheadRequest
							.getTileX(rq), LookAheadRequest.getTileY(rq))) {
						Thread.sleep(100);
						Messages
								.debugMsg(
										220,
										"LA tile generation time: "
												+ (System.currentTimeMillis() - renderTime));
					}
				}
			} catch (InterruptedException e) {
				Messages
						.debugMsg(
								30,
								"tile rendering got interrupted ["
										+ LookAheadRequest.getTileX(rq)
										+ ", " + LookAheadRequest.getTileY(rq)
										+ "]", e);
			}
		}
	}
}
