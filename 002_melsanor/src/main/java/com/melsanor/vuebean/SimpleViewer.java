package com.melsanor.vuebean;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.graphics.GraphicsResource;
import com.melsanor.util.Messages;
import com.melsanor.util.RequestHandlerJob;
import com.melsanor.util.RequestListener;
import com.melsanor.util.StringTokenizer;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.IOException;

/**
 * The SimpleViewer class provides a renderer for one page.
 */

public class SimpleViewer implements VueView, VueModelListener, RequestListener
{
	/**
	 * Upper bound, in milliseconds, of the delay used when scheduling a
	 * repaint.
	 */
	protected static final long maxRenderDelay = 250;
	/**
	 * Milliseconds added to the measured render time when computing repaintDelay.
	 */
	protected static final long renderDelayPadding = 20;
	/**
	 * Milliseconds before partial results are flushed to the screen during a
	 * single rendering pass.
	 */
	private static final int maxDelayMillis = 250;

	/**
	 * The VueBean for this vue.
	 */
	private VueBean bean = null;
	/**
	 * The display device for the Vue.
	 */
	private java.awt.Component clientArea = null;
	/**
	 * Job that handles the model events received by this viewer.
	 */
	private RequestHandlerJob notifierJob = null;
	/**
	 * Object to synchronize accesses to notifierJob.
	 */
	private final Object notifierLock = new Object();
	/**
	 * Number of milliseconds to wait before scheduling a repaint after
	 * the viewer has already performed one repaint.
	 */
	protected volatile long repaintDelay = maxRenderDelay;
	/**
	 * Moment, in milliseconds since epoch, when the last rendering pass
	 * started.
	 */
	protected volatile long lastRenderStart = 0;
	/**
	 * A boolean indicating if repaint() was submitted to the system EventQueue
	 * but it was not processed yet.
	 */
	protected volatile boolean repaintPending = false;
	/**
	 * Optional string for overlaying on the rendered page.
	 */
	private String overlayText = null;
	/**
	 * Optional generic Watermark image for overlaying on the rendered page.
	 */
	private Watermark watermark = null;


	/**
	 * Create a SimpleViewer displaying onto the given vuebean visual
	 * component.
	 *
	 * @param bean The VueBean displaying the Vue.
	 */
	SimpleViewer(VueBean bean)
	{
		this(bean, bean.getClientArea());
	}


	/**
	 * Create a SimpleViewer displaying onto an arbitrary graphics device.
	 *
	 * @param bean The VueBean displaying the Vue.
	 * @param clientArea The visual component onto which this viewer renders.
	 */
	SimpleViewer(VueBean bean, java.awt.Component clientArea)
	{
		this.bean = bean;
		this.clientArea = clientArea;
	}


	/**
	 * Sets a new client area.
	 */
	public void setClientArea(java.awt.Component clientArea)
	{
		this.clientArea = clientArea;
	}


	/**
	 * Set text to be drawn over rendered pages.
	 *
	 * @param overlayText String to be drawn over rendered pages.
	 */
	void setOverlayText(String overlayText)
	{
		this.overlayText = overlayText;
	}


	/**
	 * Set a Watermark to be drawn over rendered pages.
	 *
	 * @param watermark Image to be drawn over rendered pages.
	 */
	void setWatermark(Watermark watermark)
	{
		this.watermark = watermark;
	}


	/**
	 * Gets the VueBean displaing this Vue.
	 */
	public final VueBean getVueBean()
	{
		return bean;
	}


	/**
	 * Gets the client area where vue is painted.
	 *
	 * @return an awt component where the vue is drawn
	 */
	protected final java.awt.Component getClientArea()
	{
		return clientArea;
	}


	/**
	 * Gets the current document.
	 */
	protected final Document getDocument()
	{
		return getVueBean().getActiveDocument();
	}

	/**
	 * This method does nothing on SimpleViewer as it has no caching abilities.
	 * It is implemented here since the VueView interface requires it.
	 * @param enable A boolean flag to indicate whether lookahead should be enabled.
	 */
	public void setLookAheadEnabled(boolean enable)
	{}


	/**
	 * Forces a redraw as soon as possible.
	 */
	public void refresh()
	{
		getClientArea().repaint(10);
	}


	/**
	 * Schedule a repaint in the AWT event queue, considering that we shouldn't
	 * call repaint several times if a repaint is already pending.
	 */
	protected void scheduleRepaint()
	{
		// Only one repaint is queued at a time; playDisplayLists clears repaintPending when the
		// pass starts, so a burst of events collapses into one repaint.
		if (!repaintPending)
		{
			repaintPending = true;
			// The delay is what remains of repaintDelay since the last pass began, so repaints
			// come at most about once per repaintDelay. Example: repaintDelay 120, last pass began
			// 50 ms ago, so repaint in 70 ms; past the interval it falls to the 10 ms floor.
			long delay = repaintDelay - (System.currentTimeMillis() -
				lastRenderStart);
			if(delay < 10)
				delay = 10;
			getClientArea().repaint(delay);
		}
	}


	/**
	 * Cleans up viewer resources when a document closes but before the bean is
	 * released. For SimpleViewer, this method does nothing since no de-caching is
	 * performed.
	 */
	public void clear()
	{}


	/**
	 * Prepares the state of the viewer for a rendering pass.
	 */
	public void invalidate()
	{}


	/**
	 * Release all resources held by this viewer object. This makes the
	 * viewer unusable.
	 */
	public void destroy()
	{
		clear();
		bean = null;
		// Clearing and cancelling under the lock keeps ensureNotifierJob from handing out the job
		// while it is being cancelled.
		synchronized (notifierLock)
		{
			if (notifierJob != null)
			{
				notifierJob.clearQueue();
				notifierJob.cancel();
				notifierJob = null;
			}
		}
	}


	/**
	 * Utility method that guarantees that the notifier job for this viewer
	 * exists and is not completed. Objects in the system can use the job as
	 * a "private" event queue.
	 *
	 * @return Job instance if job is in scheduled, running, or initial state.
	 *      null if the viewer has been destroyed and no job exists.
	 *
	 * @see RequestHandlerJob#isCompleted()
	 */
	private final RequestHandlerJob ensureNotifierJob()
	{
		synchronized (notifierLock)
		{
			// A completed job cannot take new requests, so a new one is made; once destroy has
			// nulled bean no job is made and null is returned.
			if (bean != null && (notifierJob == null || notifierJob.isCompleted()))
			{
				notifierJob = new RequestHandlerJob("Viewer Notifier", this);
				getVueBean().getRootJobGroup().add(notifierJob);
			}

			return notifierJob;
		}
	}


	/**
	 * Callback by the Document for events.
	 * This method conforms the VueModelListener interface.
	 *
	 * @param event Document event to notify views.
	 */
	public void onModelEvent(VueModelEvent event)
	{
		RequestHandlerJob job = ensureNotifierJob();
		if(job != null)
			job.addRequest(event);
	}


	/**
	 * Receive and handle the requests for this session's notifier job.
	 *
	 * @param requestObject VueModelEvent object to handle.
	 */
	public void processRequest(Object requestObject)
	{
		try
		{
			VueModelEvent event = (VueModelEvent)requestObject;
			// Events from pages of a document that belongs to another bean, or to no document, are
			// dropped without a repaint.
			if (event.getSource() instanceof Page)
			{
				Document d = ((Page)event.getSource()).getDocument();
				if (d == null || d.getVueBean() != getVueBean())
				{
					return;
				}
			}
			if (event.getType() == 3 &&
				event.getTarget() instanceof DisplayEntity)
			{
				// When the unprocessed display list is handled here, refresh has already been
				// called, so the method returns without scheduling another repaint.
				if (processUnprocessedList((Page)event.getSource(),
					(DisplayEntity)event.getTarget()))
				{
					return;
				}
				else
				{
					Messages.debugMsg("renderUnprocessedDisplayList() failed");
				}
			}

			DisplayEntity gr = null;
			// Any null along the page or document chain leaves gr null; the event then only causes
			// the fallback repaint.
			try
			{
				Object source = event.getSource();
				if (source instanceof DisplayEntity)
				{
					gr = (DisplayEntity)source;
				}
				else
				{
					if (source instanceof Page)
					{
						gr = ((Page)source).getDisplayEntity();
					}
					else
					{
						gr = getDocument().getCurrentPage().getDisplayEntity();
					}
				}
			}
			catch (NullPointerException nullPtrEx)
			{}

			if (gr != null && gr instanceof ProcessEntity)
			{
				// A ProcessEntity that returns false has consumed the event, and no repaint is
				// scheduled.
				if (!((ProcessEntity)gr).processEvent(event))
				{
					return;
				}
			}
		}
		catch (Exception ex)
		{
			Messages.debugMsg("Unexpected exception when processing VueModelEvent", ex);
		}
		// Failsafe code: always repaint if something arrives
		scheduleRepaint();
	}


	/**
	 * This method is used to render the unprocessed display entity list (as
	 * the name implies).
	 *
	 * @param page The current Page object to be processed.
	 * @param entity The display entity of the current entity being
	 *		rendered.
	 * @return True if the rendering was successful.
	 */
	private boolean processUnprocessedList(Page page, DisplayEntity entity)
	{
		try
		{
			int index = entity.getUnprocessedDisplayList();
			// A negative index means no display list is waiting, and false is returned.
			if (index >= 0)
			{
				// Process new DL
				entity.processDisplayList(index, page.getInterruptable());
				// Renditions that paint themselves are not refreshed here.
				if (!(entity instanceof VueDirectRendition))
					refresh(); // refresh screen
				return true;
			}
		}
		catch (IOException ioEx)
		{
			Messages.debugMsg("IO Exception while creating DL", ioEx);
		}
		catch (InterruptedException ex)
		{
			Messages.debugMsg("DL creation interrupted", ex);
		}
		return false;
	}


	/**
	 * This method renders a single page of the current Document onto a
	 * Graphics instance.
	 *
	 * @param g The Graphics object on which to render the Vue.
	 * @param options  RenderOptions for the rendering pass.
	 *
	 * @return An int that signals if the Vue was completely rendered and
	 *      the type of error if any.
	 *
	 * @exception InterruptedException Causes all rendering to stop.
	 */
	public int renderOntoGraphics(final Graphics g, final RenderOptions options)
		throws InterruptedException
	{
		int ret = playDisplayLists(g, options);
		// Negative results, which mark the failing display list index, are reported to callers as
		// 1.
		if (ret < 0)
		{
			return 1;
		}
		return ret;
	}


	/**
	 * Render the Displaylists of the current page in a client document.
	 * Render also the overlays if any, the overlay text and the watermark.
	 *
	 * @param g Graphics system to render this page.
	 * @param options  RenderOptions for the rendering pass.
	 *
	 * @return An integer status code of the result of the rendering.
	 *
	 * @throws InterruptedException If this thread is interrupted while
	 *      rendering the Vue.  This IS NOT CAUGHT by this method and it
	 *      is up to the caller to do appropriate cleanup.
	 */
	public int playDisplayLists(Graphics g, RenderOptions options)
		throws InterruptedException
	{
		int ret;

		// Cleared before rendering so that events arriving during this pass can schedule another
		// repaint.
		repaintPending = false;
		lastRenderStart = System.currentTimeMillis();
		// Render displaylists
		ret = playDocumentAndOverlays(g, options);
		// Adjust the intended render delay so the client doesn't get flooded
		repaintDelay = Math.min(System.currentTimeMillis() - lastRenderStart + renderDelayPadding,
			maxRenderDelay);
		return ret;
	}


	protected int playDocumentAndOverlays(Graphics g, RenderOptions options)
		throws InterruptedException
	{
		int res;
		RenderOptions ro = new RenderOptions(options);

		final Document d = getDocument();
		DisplayEntity ge = null;

		// Display list indices run across the base document, then each overlay in turn; a page
		// with no lists still takes one slot, so the offsets always grow.
		int entityDLCount = d.getCurrentPage().getDisplayListInfo().getNumDisplayLists();
		if (entityDLCount <= 0)
		{
			entityDLCount = 1; // At least one, limit cannot be negative
		}

		// Render base document
		res = 3;
		// An index past the base document's lists skips it; res stays 3 so the overlays are tried.
		if (options.getDisplayListIndex() < entityDLCount)
		{
			res = playDocument(g, ro, d);
		}
		// Overlays are drawn only when the base document finished with status 3.
		if (res == 3)
		{
			// Render all displaylists in all overlays, treating all overlays
			// like a single page with various entities.

			// Get overlays
			Overlay[] overlays = getVueBean().getOverlays();

			// Create render options for overlays
			ro.enableMode(1048576);
			ro.setFillBackground(false);
			ro.setPage(1); // All renditions have ONLY page 1

			int offset = 0;
			for (int i = 0; overlays != null && i < overlays.length; ++i)
			{
				// Example: a base document with 4 lists and an overlay with 2 gives that overlay
				// global indices 4 and 5.
				offset += entityDLCount;

				Document doc = overlays[i].getDocument();
				entityDLCount = doc.getCurrentPage().getDisplayListInfo().getNumDisplayLists();
				if (entityDLCount <= 0)
					entityDLCount = 1;

				// Render the overlay only if the needed index is included
				if (options.getDisplayListIndex() < offset + entityDLCount)
				{
					int index = options.getDisplayListIndex() - offset;
					// A requested index below this overlay's range starts the overlay from its
					// first list.
					ro.setDisplayListIndex(index > 0 ? index : 0);
					// Find and transform the viewport
					PAN_CtlRange vp = options.getSource();
					// The source range from options is converted in place into the overlay's
					// coordinates before it is handed on.
					overlays[i].baseToOverlay(vp);
					ro.setSource(vp);
					// Find and set the size of the dest
					ro.setPageSize(doc.getPageSize());
					// play the single document
					int overlayRes = playDocument(g, ro, overlays[i].getDocument());
					// A failing overlay's status is shifted by the offset so the negative value
					// refers to a global display list index.
					if (overlayRes <= 0)
					{
						res = overlayRes - offset;
						break;
					}
				}
			}


		}
		// Text and watermark are drawn after every display list, so rendering cannot cover them.
		drawOverlayText(g);	// draw last so that it's not clobbered
		drawWatermark(g); // just like overlay text
		return res;
	}


	private int playDocument(Graphics g, RenderOptions options,
		Document d) throws InterruptedException
	{
		if (d == null)
		{
			Messages.debugMsg("playDisplayLists : Document is null");
			// A missing document, page or entity yields 0, which playDocumentAndOverlays treats as
			// no overlays to draw.
			return 0;
		}

		// Set page if needed
		if (options.getPage() == 0)
		{
			options.setPage(1);
		}

		Page p = d.getPage(options.getPage());
		if (p == null)
		{
			Messages.debugMsg(new StringBuffer().append(
				"playDisplayLists : Page ").append(options.getPage()).
				append(" is null").toString());
			return 0;
		}

		// Trigger loading of the page before its entity is used
		p.triggerLoad(options.isThreaded());

		// get the entity for the new page
		DisplayEntity ge = p.getDisplayEntity();
		if (ge == null)
		{
			Messages.debugMsg(new StringBuffer().append(
				"playDisplayLists : Entity in page ").append(
				options.getPage()).append(" is null").toString());
			return 0;
		}
		return playPageEntity(g, options, p, ge);
	}


	private int playPageEntity(Graphics g, RenderOptions options, Page p,
		DisplayEntity ge) throws InterruptedException
	{
		Object hgres = null;
		// 3 means every display list was played; a failure at list i sets -i, so a failure at list
		// 0 also gives 0.
		int status = 3;

		try
		{
			int count = ge.getDisplayListCount();
			long repaintTimer = System.currentTimeMillis();

			for (int i = options.getDisplayListIndex(); i < count; ++i)
			{
				DisplayRecord dl = ge.getDisplayList(i);
				// In threaded mode a missing list is not built here; the pass stops at it and
				// waits for a later repaint.
				if (dl == null && !options.isThreaded())
				{
					// Entity does not have the displaylist render it now
					try
					{
						ge.processDisplayList(i, p.getInterruptable());
						dl = ge.getDisplayList(i);
					}
					catch (Exception ex) // Unable to process
					{
						Messages.debugMsg("Empty DL " + i);
						status = -i;
						break; // Error rendering the DisplayList
					}
				}

				if (dl == null) // DisplayList not processed yet
				{
					Messages.debugMsg("Empty DL " + i);
					status = -i;
					break; // Error rendering the DisplayList
				}
				else
				{
					try
					{
						// Play the Display List
						synchronized(options.getImageLock())
						{
						// The value returned by each play is passed to the next, sharing one
						// graphics resource across the page; it is released in the finally block.
						hgres = dl.play(g, options, p, ge, hgres);

						if (hgres instanceof Boolean && !((Boolean)hgres).booleanValue())
						{
							status = -i;
							break; // Error rendering the DisplayList
						}
						}

						// Force a partial update when rendering in the client area
						if (options.getComponent() == getClientArea() &&
								i < count - 1 &&
								(System.currentTimeMillis() - repaintTimer) >= maxDelayMillis)
						{
							refresh();
							repaintTimer = System.currentTimeMillis();
						}

					}

					catch (RuntimeException rtEx) // Unknown error
					{
						Messages.debugMsg("Error while playing DL " + i, rtEx);
						status = -i;
						break; // Error rendering the DisplayList
					}
				}
			}
		}
		finally
		{
			if (hgres instanceof GraphicsResource)
			{
				((GraphicsResource)hgres).release();
			}
			hgres = null;
		}
		return status;
	}


	private void drawOverlayText(Graphics g)
	{
		if (overlayText != null)
		{
			Font font = new Font("SansSerif", Font.PLAIN, 20);
			g.setFont(font);
			g.setColor(Color.red);

			FontMetrics fm = g.getFontMetrics(font);

			Rectangle rect = bean.getClientRect();

			// Each line of the text is centred horizontally around the middle of the client
			// rectangle, and lines stack downward from the centre.
			int x = rect.x + rect.width / 2;
			int y = rect.y + rect.height / 2;

			StringTokenizer st = new StringTokenizer(
				overlayText, "\n");

			while (st.hasMoreTokens())
			{
				String token = st.nextToken();
				g.drawString(token, x - fm.stringWidth(token) / 2, y);
				y += fm.getHeight();
			}
		}
	}


	private void drawWatermark(Graphics g)
	{
		if (watermark != null)
		{
			watermark.draw(g);
		}
	}
}
