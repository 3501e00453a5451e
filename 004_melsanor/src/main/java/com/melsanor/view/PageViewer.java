package com.melsanor.view;

import com.melsanor.core.DocumentInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PageInfo;
import com.melsanor.core.RenderOptions;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.job.RequestHandlerJob;
import com.melsanor.job.RequestListener;
import com.melsanor.model.OverlayManager;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.Overlay;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.StringTokenizer;

/**
* <code>PageViewer</code> renders a Page of the <code>VueBean</code>'s
* document to a <code>Component</code>.
* <p>
* Subclasses may override onInit(), onDispose(), onReset(), onPrepare()
* and render().
*/

public class PageViewer implements RequestListener, Viewer, VueModelListener
	{
	/** repaint component after this time delay*/
	protected static final long DEFAULT_REPAINT_DELAY	= 250L;
	
	/** TIMING_MARGIN is the extra time added to the
	* measured render time to compute the repaint delay
	*/
	protected static final long TIMING_MARGIN = 20L;

	private VueBean vueBean = null;
	private Component clientArea = null;
	private RequestHandlerJob notifierJob = null;
	private final Object jobLock = new Object();

	/** repaintDelay computed from the time it takes to render the active page*/
	protected volatile long repaintDelay = DEFAULT_REPAINT_DELAY;
	
	/** The time when the current rendering of the active page has started*/
	protected volatile long renderStartTime = 0;
	
	/** scheduleRepaint() sets it to true, resetRepaintPending() sets it to false*/
	protected volatile boolean repaintPending = false;

	/** The message to display. If message is null do not display anything*/
	private String message = null;

	/** The Class implementing the Overlay Painting interface */
	private OverlayPainter overlayPainter = null;

	/** The view state passed to the render options */
	private int viewState = 0;

	/** Is this is the active view ? */
	private boolean activeView = true;

	/**
	* Constructs a <code>PageViewer</code> using the specified
	* <code>VueBean</code>. The ClientArea from the VueBean is used
	* as the Component to render to.
	*
	* @param vueBean	the owner <code>VueBean</code>, must not be null
	*/
	PageViewer(VueBean vueBean)
		{
		// Delegating constructor dereferences vueBean to get the client area, so a null owner
		// throws here rather than later.
		this(vueBean, vueBean.getClientArea());
		}

	/**
	* Constructs a <code>PageViewer</code> using the specified
	* <code>VueBean</code> and <code>Component</code>.
	*
	* @param vueBean	the owner <code>VueBean</code>
	* @param clientArea	the <code>Component</code> to paint to
	*/
	public PageViewer(VueBean vueBean, Component clientArea)
		{
		this.vueBean = vueBean;
		this.clientArea = clientArea;
		}

	/**
	* Sets the Component to render to.
	*
	* @param clientArea	the Component to render to
	*/
	public void setClientArea(Component clientArea)
		{
		this.clientArea = clientArea;
		}

	/**
	* Sets the message in the Component to render to.
	*
	* @param msg	message that needs to be displayed
	*/
	public void setMessage ( String msg )
		{
		message = msg;
		}

	/**
	  * set the overlay painting class
	  */
	public void setOverlayPainter(OverlayPainter painter)
		{
		overlayPainter = painter;
		}

	/**
	* Returns the owner <code>VueBean</code> associated with the Viewer.
	*
	* @return VueBean who is the owner of the <code>PageViewer</code>
	*/
	public final VueBean getVueBean()
		{
		return vueBean;
		}

	/**
	* Returns the Component to render to.
	*
	* @return Component set with setClientArea()
	*/
	protected final Component getClientArea()
		{
		return clientArea;
		}
	
	/**
	 * Visibility changes are ignored by this viewer; subclasses may override to react.
	 */
	public void onVisibleChanged(boolean visible) {
	}

	/**
	* Prepares the viewer and repaints the Component
	*/
	public void requestRepaint()
		{
		onPrepare();
		// Repaints within 10 ms, bypassing the delay computed from render timing used by
		// scheduleRepaint().
		getClientArea().repaint(10);
		}
		
	/**
	* scheduleRepaint() is called by processRequest(). Does nothing
	* if a repaint is already pending.
	*/
	protected void scheduleRepaint()
		{
		// Collapses bursts of model events into one repaint; the flag is cleared only when
		// render() starts, so events arriving before then add no extra repaints.
		if ( repaintPending )
			return;
		repaintPending = true;
		// Delays the repaint so one comes roughly once per measured render time. Example:
		// repaintDelay 120 and 50 ms since the last render began gives a 70 ms delay.
		long elapsedTime = System.currentTimeMillis() - renderStartTime;
		long delay = repaintDelay - elapsedTime;
		// The floor of 10 ms also covers a negative result when the last render started longer ago
		// than repaintDelay.
		if(delay < 10 )
			delay = 10;

		onPrepare();
		getClientArea().repaint(delay);
		}

	/**
	* Override this method to initialize any object required for
	* <code>PageViewer</code> to run.
	*/
	public void onInit()
		{
		}

	/**
	* Override this method to clean up any object(s) created during
	* <code>PageViewer</code> processing. Called by <code>dispose()</code>.
	*/
	public void onDispose()
		{
		}

	/**
	* Override this method to reset anything that is to be used by
	* <code>render()</code>. Overriding this method is optional.
	*/
	public void onReset()
		{
		}


	/**
	* Override this method to pre-load anything that is to be used by
	* <code>render()</code>. Called right before a repaint is requested.
	* Overriding this method is optional.
	*/
	public void onPrepare()
		{
		}

	/**
	* Override this method to update the last event time. Called whenever an overlay cache
	* event is received. Overriding this method is optional.
	*/
	void setLastEventTime(long lastEventTime)
		{
		}

	/**
	* This method must be called before the object is no longer being used
	*/
	public void dispose()
		{
		// Subclass cleanup runs first, while vueBean is still set, so onDispose() can still reach
		// the owner.
		onDispose();

		// With vueBean null, getNotifierJob() stops creating jobs, so later model events are
		// dropped.
		vueBean = null;
		synchronized(jobLock)
			{
			if(null != notifierJob)
				{
				// The queue is cleared before cancelling so pending events are not handed to a
				// disposed viewer.
				notifierJob.clearQueue();
				notifierJob.cancel();
				notifierJob = null;
				}
			}
		}

	/**
	* Return the Job used to handle VueModel events
	*/
	private final RequestHandlerJob getNotifierJob()
		{
		synchronized(jobLock)
			{
			// A new job is created lazily, and again once the previous one has completed, so
			// events are never queued on a finished job.
			if(vueBean != null && (notifierJob == null || notifierJob.isCompleted()))
				{
				notifierJob = new RequestHandlerJob("Viewer Notifier",this);
				getVueBean().getRootJobGroup().add(notifierJob);
				}

			return notifierJob;
			}
		}

	/**
	* Implementation of <code>VueModelListener.onModelEvent()</code>. The method is
	* not meant to be called directly.
	*
	* @param event				the <code>VueModelEvent</code>
	*/
	public void onModelEvent(VueModelEvent event)
		{
		// Model events are handed to the notifier job, so processRequest() runs on that job and
		// not on the caller's thread.
		RequestHandlerJob localNotifierJob = getNotifierJob();

		if(null != localNotifierJob)
			localNotifierJob.addRequest(event);
		}

	/**
	* Implementation of <code>RequestListener.processRequest()</code>. The method is
	* not meant to be called directly by clients.
	*
	* @param request	a request previously added via RequestHandlerJob.addRequest()
	*/
	public void processRequest(Object request)
		{
		// Every path that does not return early, including an exception, ends in
		// scheduleRepaint(), so a failed filter still repaints.
		try
			{
			VueModelEvent event = (VueModelEvent)request;

			Object source = event.getSource();
			com.melsanor.model.ViewContext viewContext = null;

			if (source instanceof com.melsanor.model.ViewContext)
				{
				viewContext = (com.melsanor.model.ViewContext)source;
				}
			else
				{
				if (source instanceof com.melsanor.model.CachedOverlay)
					viewContext = ((com.melsanor.model.CachedOverlay)source).getViewContext();
				}

			// Events whose source yields no view context skip the filters and always repaint.
			if(null != viewContext)
				{
				OverlayManager om = viewContext.getDocument();

				if(om == null)
					return;

				// Events belonging to another VueBean's document, or to any page but the active
				// one, are dropped without a repaint.
				if(om.getVueBean() != getVueBean())
					return;

				if(viewContext != om.getActivePage())
					return;

				RenderEntity renderEntity = viewContext.getRenderEntity();

				// The page's render entity may veto the event; a null entity accepts everything.
				if(renderEntity != null && !renderEntity.acceptsEvent(event))
					return;
				}

			// Only events of type 3 update the last event time; any accepted event still schedules
			// a repaint.
			if(event.getType() == 3)
				setLastEventTime(System.currentTimeMillis());
			}
		catch(Exception ex)
			{
			Messages.debugMsg("Unexpected exception when processing VueModelEvent",ex);
			}

		scheduleRepaint();
		}

	//
	// render() methods
	//

	/**
	* Renders the specified page into the specified Graphics
	* context.
	*
	* @param gc			the Graphics context to render into
	* @param options	returns the options necessary to render the page
	* @return			the status code for the page
	*/
	public int renderFrame(Graphics gc, RenderOptions options)
	throws InterruptedException
	{
	int retVal = render ( gc, options );
	// Negative render statuses are mapped to 1 for callers of renderFrame(); render() itself
	// returns them unchanged.
	retVal = (retVal < 0) ? 1 : retVal;
	return retVal;
	}
	
	public int render(Graphics gc, RenderOptions options)
		throws InterruptedException
		{

		// The start time is stored before the pending flag is cleared so scheduleRepaint()
		// measures elapsed time from this render.
		renderStartTime = System.currentTimeMillis();
		// Clearing the flag at the start lets events arriving during this render schedule a
		// follow-up repaint.
		resetRepaintPending(gc);
		int retVal = postRender(gc, options, playDisplayLists(gc, options));
		// Next delay is the measured time plus margin, capped at the default. Example: 100 ms
		// render gives 120; 400 ms gives 250.
		repaintDelay = Math.min(System.currentTimeMillis() - renderStartTime + TIMING_MARGIN,DEFAULT_REPAINT_DELAY);

		return retVal;
		}

	/**
	 * playDisplayLists - Playback the displaylists. Each viewer can
	 * override or call this version to playback the single displaylists.
	 * If the document in the RenderOption is NULL, then the views
	 * document is used. The displaylist index in the renderoptions is used.
	 *
	 * @param gc the graphics to render into
	 * @param options the rendering options
	 * @return returns the status code for the page
	 */
	protected int playDisplayLists(Graphics gc, RenderOptions options)
		throws InterruptedException
		{
		// Works on a copy so mode and page changes for overlays do not leak into the caller's
		// options; overlay index and source are still read from and written to the original.
		RenderOptions renderOptions = new RenderOptions(options);

		// Get Base-Document from options
		// if no baseDocument, then base-doc = view-doc
		OverlayManager doc = getDocument(options);

		if (doc == null)
			{
			Messages.debugMsg("playDisplayListsInternal: Document is null");
			return 0;
			}

		renderOptions.setViewState(getViewState());
		renderOptions.setActiveView(isActiveView());

		int retval = 3;
		Shape oldClip = gc.getClip();

		int overlayIndex = options.getOverlayIndex();

		// A negative overlay index means the base page is drawn too; otherwise rendering resumes
		// at that overlay and the base page is skipped.
		if (overlayIndex < 0)
			{
			retval = playPage(gc, renderOptions, doc);
			}

		// Overlays are drawn only when the base page returned 3, and never on a 3-d page.
		if (retval == 3 && getVueBean().is3dPage() == false)
			{
			Overlay overlays[] = getVueBean().getOverlays();

			renderOptions.disableMode(1);
			renderOptions.enableMode(1048576);
			renderOptions.setFillBackground(false);

			// the overlays always render page 1
			renderOptions.setPage(1);

			boolean overlayAlphaApplied = false;

			for (int i = 0; overlays != null && i < overlays.length; i++)
				{
				if (overlays[i].isVisible()==false)
					continue;

				// doc is reassigned before the skip test so a later page size comes from the
				// overlay being drawn.
				doc = overlays[i].getDocument();
				if ( i < overlayIndex )
					{
					continue;
					}

				int displayListIndex = options.getDisplayListIndex();
				// Only the overlay the render is resuming from keeps the requested display list
				// index; later overlays start from 0.
				renderOptions.setDisplayListIndex((i == overlayIndex) ? displayListIndex : 0 );

				PAN_CtlRange rect = options.getSource();

				// The source range from the caller is mapped into the overlay's coordinates before
				// use.
				overlays[i].baseToOverlay(rect);
				renderOptions.setSource(rect);
				renderOptions.setPageSize(doc.getPageSize());

				// Alpha is set on the shared context once; later overlays draw with the same
				// composite.
				if(overlayAlphaApplied == false)
					overlayAlphaApplied = applyOverlayAlpha(gc,overlays[i]);

				// reset the clip to the viewer's clip for each overlay
				gc.setClip(oldClip);
				int overlayRetval = playPage(gc, renderOptions, overlays[i].getDocument());

				// On a status of 0 or below the loop stops and records the overlay index in the
				// caller's options so the next call resumes there.
				if (overlayRetval <= 0)
					{
					retval = overlayRetval;
					options.setOverlayIndex(i);
					break;
					}
				}
			}

		return (retval);
		}

	/**
	 * playPage - Playback the displaylist of the page set in the options
	 *
	 * @param gc the graphics to render into
	 * @param options - the render options
	 * @return  return the status code
	 */
	private int playPage(Graphics gc, RenderOptions options, OverlayManager doc)
		throws InterruptedException
		{
		if (doc == null)
			{
			Messages.debugMsg("playDisplayLists : Document is null");
			return 0;
			}

		// Page 0 is treated as page 1 and written back into the options.
		if (options.getPage() == 0)
			options.setPage(1);

		com.melsanor.model.ViewContext page =  doc.getPage(options.getPage());

		if (page == null)
			{
			Messages.debugMsg("playDisplayLists : Page " + options.getPage() + " is null");
			return 0;
			}

		page.applyOptions(options);

		RenderEntity renderEntity = page.getRenderEntity();

		if(renderEntity == null)
			{
			Messages.debugMsg("playDisplayLists : Entity in page " + options.getPage() + " is null");
			return 0;
			}

		return(renderEntity.renderEntity(gc, options, page.getEntity()));
		}


	/**
	* Resets data members prior to rendering
	*
	* @param gc	the Graphics context
	*/
	public void resetRepaintPending(Graphics gc)
		{
		repaintPending = false;
		}

	/**
	 * postRender - If more needs to be done after rendering,
	 * sub-classes can do it here
	 *
	 * @param gc the graphics
	 * @param options the render options
	 * @param retval the retval obtained from the render
	 * @return the new return val
	 */
	public int postRender(Graphics gc, RenderOptions options, int retval)
		throws InterruptedException
		{
		OverlayManager doc = getDocument(options);

		if (doc == null)
			{
			Messages.debugMsg("postRender: Document is null");
			return 0;
			}

		if (options.getPage() == 0)
			options.setPage(1);

		com.melsanor.model.ViewContext page =  doc.getPage(options.getPage());

		if (page == null)
			{
			Messages.debugMsg("postRender: Page " + options.getPage() + " is null");
			return 0;
			}

		// Options are applied again only for document type 5 after a render status of 3.
		if ((doc.getDocumentInfo().getType() == 5) && (retval == 3))
			page.applyOptions(options);

		RenderEntity renderEntity = page.getRenderEntity();

		if(renderEntity == null)
			{
			Messages.debugMsg("postRender: Entity in page " + options.getPage() + " is null");
			return 0;
			}

		int postRenderRetVal = 	renderEntity.postRender(gc, options,
													page.getEntity(),
													retval);


		// The message and the user overlay are drawn after the entity's post-render, so they sit
		// on top of the page.
		drawMessage(gc);

		paintOverlay(gc);

		return postRenderRetVal;
		}

	/**
	 * getDocument - utility method to return the proper base- document
	 *
	 * If the doc in options is not null, then return that doc, otherwise
	 * get the doc from the view; if the view doc is null also, then
	 * return null
	 *
	 * @param options the render options
	 * @return the base document
	 */
	private OverlayManager getDocument(RenderOptions options)
		{
		Object doc = options.getDoc();

		// The options' document wins; the VueBean's render options are only a fallback, and a
		// non-OverlayManager value counts as absent.
		if (doc != null && doc instanceof OverlayManager)
			return (OverlayManager)doc;

		// No base doc in options - check current view
		RenderOptions vrenderops = this.getVueBean().getRenderOptions();

		if (vrenderops != null)
			{
			doc = vrenderops.getDoc();

			if (doc != null && doc instanceof OverlayManager)
				return (OverlayManager)doc;
			}

		return null; // not found
		}


	/**
	 * drawMessage - If there is a message, then show each line of it
	 * horizontally centered, starting at the center of the window
	 *
	 * @param gc the graphics to draw on
	 */
	private void drawMessage(Graphics gc)
		{
		if(null == message) return;

		Font font  = new Font("SansSerif",Font.PLAIN,20);
		gc.setFont(font);
		gc.setColor(Color.red);

		FontMetrics fm = gc.getFontMetrics(font);
		Rectangle clientRect = vueBean.getClientRect();

		// Lines are centered horizontally, with the first baseline at the vertical center of the
		// client rect and each following line one font height lower.
		int left = clientRect.x + (clientRect.width/2);
		int bottom = clientRect.y + (clientRect.height/2);

		StringTokenizer st = new StringTokenizer(message,"\n");
		int step = fm.getHeight();
		int y = bottom;

		while(st.hasMoreTokens())
			{
			String s = st.nextToken();
			int x = left - (fm.stringWidth(s)/2);
			gc.drawString(s,x,y);
			y += step;
			}
		}

	/**
	  * paintOverlay - paint the users overlay
	  */
	private void paintOverlay(Graphics gc)
		{
		if(null != overlayPainter)
			overlayPainter.paint(gc);
		}

	/**
	 * applyOverlayAlpha - Set the alpha value in graphics that controls the
	 * degree of transparency. Only applied to image overlays whose color
	 * depth is not 1. Returns true if composite is not supported.
	 *
	 * @param gc the graphics to apply composite
	 * @param overlay the overlay being rendered
	 * @return was the alpha applied
	 */
	private boolean applyOverlayAlpha(Graphics gc, Overlay overlay)
		{
		// Returns true without applying alpha when composites are unsupported, which stops further
		// attempts for the remaining overlays.
		if(false == Graphics2DFactory.isCompositeSupported())
			return true;

		DocumentInfo docInfo = overlay.getDocument().getDocumentInfo();
		PageInfo pageInfo = overlay.getDocument().getPageInfo();

		// Alpha is applied only to documents of type 1 whose color depth is not 1; otherwise false
		// lets the next overlay try.
		if(docInfo == null
			|| docInfo.getType() != 1
			|| pageInfo == null
			|| pageInfo.getColorDepth() == 1)
			return false;

		// Alpha comes from the profile, defaulting to 0.5 when unset.
		float alpha = (float)vueBean.getProfile().getDouble("Options","OverlayAlphaValue",.5000);

		CGraphics2D g2d = Graphics2DFactory.createGraphics2D(gc);
		g2d.setComposite(Graphics2DFactory.createAlphaComposite(AlphaComposite.SRC_OVER,alpha));

		return true;
		}


	/** Set the viewState to render
	 *
	 */
	public void setViewState(int state)
		{
		viewState = state;
		}

	/**
	 * Return the view state
	 */
	public int getViewState()
		{
		return(viewState);
		}

	/** Set the value of activeView
	 */
	public void setActiveView(boolean value)
		{
		activeView = value;
		}

	/** Get the value of activeView
	 */
	public boolean isActiveView()
		{
		return(activeView);
		}
	}
