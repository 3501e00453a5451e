package com.melsanor.view;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.job.RequestHandlerJob;
import com.melsanor.job.RequestListener;
import com.melsanor.model.Page;
import com.melsanor.model.VueDocument;
import com.melsanor.util.Messages;
import java.util.StringTokenizer;
import com.melsanor.vuebean.Overlay;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEventBroadcaster;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Renders the current page of a VueBean, with its overlays, highlights, overlay text and
 * watermark, straight onto a Graphics. Model events are handled on a private job and end in a
 * repaint of the component.
 */
public class BaseViewer implements VueModelListener, RequestListener
{
	/**
	 * Upper bound, in milliseconds, of the delay used when scheduling a repaint.
	 */
	protected static final long maxRenderDelay = 250;
	/**
	 * Milliseconds added to the measured render time when computing repaintDelay.
	 */
	protected static final long renderDelayPadding = 20;

	/**
	 * dispose sets this to null; every method that reads it checks for null first.
	 */
	private VueBean bean = null;
	/**
	 * The component this viewer renders onto.
	 */
	private Component component = null;
	/**
	 * Job that handles the model events received by this viewer.
	 */
	private RequestHandlerJob notifierJob = null;
	/**
	 * Guards notifierJob. dispose clears bean before taking this lock, and ensureNotifierJob
	 * creates a job only while bean is non-null, so no job is started once dispose has run.
	 */
	private final Object notifierLock = new Object();
	/**
	 * Milliseconds to wait before scheduling a repaint after the viewer has already performed one.
	 */
	protected volatile long repaintDelay = maxRenderDelay;
	/**
	 * Moment, in milliseconds since epoch, when the last rendering pass started.
	 */
	protected volatile long lastRenderStart = 0;
	/**
	 * Set while a repaint is queued but not yet processed.
	 */
	protected volatile boolean repaintPending = false;
	/**
	 * Optional text drawn over the rendered page.
	 */
	private String overlayText = null;
	/**
	 * Optional watermark drawn over the rendered page.
	 */
	private Watermark watermark = null;
	/**
	 * Compare view state of this viewer: 0 normal, 1 base, 2 compared, 3 common.
	 */
	private int viewState = 0;
	/**
	 * Whether this viewer shows the active view of its frame.
	 */
	private boolean active = true;

	public BaseViewer(VueBean bean, Component component)
	{
		this.bean = bean;
		this.component = component;
	}

	public final VueBean getVueBean()
	{
		return bean;
	}

	protected final Component getComponent()
	{
		return component;
	}

	/**
	 * Sets the component this viewer renders onto.
	 */
	public void setComponent(Component component)
	{
		this.component = component;
	}

	public void setOverlayText(String overlayText)
	{
		this.overlayText = overlayText;
	}

	/**
	 * Sets the watermark drawn after each rendering pass; null removes it.
	 */
	public void setPostRenderer(Watermark watermark)
	{
		this.watermark = watermark;
	}

	public int getViewState()
	{
		return viewState;
	}

	public void setViewState(int viewState)
	{
		this.viewState = viewState;
	}

	public boolean getActiveView()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	/**
	 * Turns the event broadcasting of the bean on or off.
	 */
	public void setBroadcast(boolean broadcast)
	{
		VueEventBroadcaster broadcaster = bean == null ? null : bean.getVueEventBroadcaster();
		if (broadcaster != null)
		{
			broadcaster.setBroadcast(broadcast);
		}
	}

	/**
	 * Turns look ahead caching on or off; this viewer has no cache.
	 */
	public void setCacheEnabled(boolean enable)
	{}

	/**
	 * Prepares the viewer for a rendering pass that must not reuse cached images.
	 */
	public void invalidateCache()
	{}

	/**
	 * Drops what the viewer keeps of the current document, for instance when the page or the
	 * document changes.
	 */
	public void onDispose()
	{}

	/**
	 * Drops the offscreen images, so the next paint renders the page again.
	 */
	public void resetOffscreen()
	{
		onDispose();
	}

	public void repaintOffscreen()
	{
		refresh();
	}

	/**
	 * Highlights are drawn over the page on each pass, so a repaint shows the new ones.
	 */
	public void refreshHighlight()
	{
		refresh();
	}

	/**
	 * Releases all resources; the viewer is unusable afterwards.
	 */
	public void dispose()
	{
		onDispose();
		// Cleared before the job is cancelled, so a model event arriving during dispose cannot
		// create a new notifier job.
		bean = null;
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
	 * Forces a redraw as soon as possible.
	 */
	public void refresh()
	{
		if (component != null)
		{
			// Asks for a repaint within 10 ms; unlike scheduleRepaint, it ignores repaintPending
			// and repaintDelay.
			component.repaint(10);
		}
	}

	/**
	 * Schedules one repaint at a time, at most about once per repaintDelay.
	 */
	protected void scheduleRepaint()
	{
		if (!repaintPending && component != null)
		{
			repaintPending = true;
			// Whatever part of repaintDelay has already passed since the last pass started is
			// subtracted. For example, with repaintDelay 100 and a pass that started 30 ms ago,
			// the delay is 70. If it started 95 ms ago, the result is 5, which is raised to 10.
			long delay = repaintDelay - (System.currentTimeMillis() - lastRenderStart);
			if (delay < 10)
				delay = 10;
			component.repaint(delay);
		}
	}

	private final RequestHandlerJob ensureNotifierJob()
	{
		synchronized (notifierLock)
		{
			// A completed job, for instance one that was cancelled, is replaced by a new one.
			// After dispose this returns null.
			if (bean != null && (notifierJob == null || notifierJob.isCompleted()))
			{
				notifierJob = new RequestHandlerJob("Viewer Notifier", this);
				bean.getRootJobGroup().add(notifierJob);
			}
			return notifierJob;
		}
	}

	public void onModelEvent(VueModelEvent event)
	{
		RequestHandlerJob job = ensureNotifierJob();
		// With no job, that is after dispose, the event is dropped.
		if (job != null)
			job.addRequest(event);
	}

	/**
	 * Handles a model event on the notifier job: events the page's view does not take are
	 * dropped, any other one ends in a repaint.
	 */
	public void processRequest(Object request)
	{
		// Any exception here, including a request that is not a VueModelEvent, is logged and still
		// ends in a repaint.
		try
		{
			Page page = getCurrentPage();
			RenderTarget view = page == null ? null : page.getView();
			if (view != null && !view.acceptsModelEvent((VueModelEvent) request))
			{
				return;
			}
		}
		catch (Exception ex)
		{
			Messages.debugMsg("Unexpected exception when processing VueModelEvent", ex);
		}
		scheduleRepaint();
	}

	private Page getCurrentPage()
	{
		VueDocument document = bean == null ? null : bean.getDocument();
		return document == null ? null : document.getCurrentPage();
	}

	/**
	 * Starts loading the current page before it is painted.
	 */
	public void preparePage(Graphics g)
	{
		Page page = getCurrentPage();
		if (page != null)
		{
			page.triggerLoad(true);
		}
	}

	/**
	 * Renders the page as shown in the client area.
	 *
	 * @return 3 when the page was completely rendered
	 */
	public int paint(Graphics g, RenderOptions options) throws InterruptedException
	{
		return renderFrame(g, options);
	}

	/**
	 * Renders one frame of the page directly, timing it for the repaint delay.
	 *
	 * @return 3 when the page was completely rendered, 1 when a display list failed
	 */
	public int renderFrame(Graphics g, RenderOptions options) throws InterruptedException
	{
		// Cleared before rendering, so an event that arrives during this pass queues another
		// repaint.
		repaintPending = false;
		lastRenderStart = System.currentTimeMillis();
		int ret = playDisplayLists(g, options);
		// The delay is the render time plus 20, capped at 250. For example, a 50 ms pass gives 70,
		// and a 300 ms pass gives 250.
		repaintDelay = Math.min(System.currentTimeMillis() - lastRenderStart + renderDelayPadding, maxRenderDelay);
		// A negative status is reported as 1.
		return ret < 0 ? 1 : ret;
	}

	/**
	 * Renders the page with a copy of the options, without touching the repaint timing.
	 */
	public int renderView(Graphics g, RenderOptions options) throws InterruptedException
	{
		// Works on a copy, so playDocument's page change does not reach the caller's options.
		// repaintPending and repaintDelay are left unchanged.
		return playDisplayLists(g, new RenderOptions(options));
	}

	/**
	 * Renders the document with its overlays, then the highlights, overlay text and watermark.
	 */
	protected int playDisplayLists(Graphics g, RenderOptions options) throws InterruptedException
	{
		int status = playDocumentAndOverlays(g, options);
		return playDisplayLists(g, options, status);
	}

	/**
	 * Runs the post-render step of the current page (its highlights) on a pass that ended with
	 * the given status, then draws the overlay text and the watermark.
	 */
	public int playDisplayLists(Graphics g, RenderOptions options, int status) throws InterruptedException
	{
		Page page = getCurrentPage();
		RenderTarget view = page == null ? null : page.getView();
		if (view != null)
		{
			// The view may replace the status of the pass.
			status = view.postRenderEntity(g, options, page.getModel(), status);
		}
		// Text and watermark are drawn last, so rendering cannot cover them.
		drawOverlayText(g);
		if (watermark != null)
		{
			watermark.paint(g);
		}
		return status;
	}

	/**
	 * Renders the page of the document, then each overlay document on top while the page is
	 * complete (status 3).
	 */
	protected int playDocumentAndOverlays(Graphics g, RenderOptions options) throws InterruptedException
	{
		VueDocument document = bean == null ? null : bean.getDocument();
		// This is a copy because playDocument may set its page to 1.
		RenderOptions ro = new RenderOptions(options);
		int status = playDocument(g, ro, document);
		if (status == 3)
		{
			Overlay[] overlays = bean.getOverlays();
			for (int i = 0; overlays != null && i < overlays.length; ++i)
			{
				// Each overlay starts from a fresh copy of the caller's options, not from the base
				// page's modified copy.
				RenderOptions overlayOptions = new RenderOptions(options);
				overlayOptions.enableMode(1048576);
				overlayOptions.setFillBackground(false);
				// All overlay renditions have only page 1
				overlayOptions.setPage(1);
				PAN_CtlRange source = options.getSource();
				overlays[i].baseToOverlay(source);
				overlayOptions.setSource(source);
				overlayOptions.setPageSize(overlays[i].getPageSize());
				status = playDocument(g, overlayOptions, overlays[i].getDocument());
				// The loop stops only at a status of 0 or less. A partial status such as 1 or 2
				// carries on, and the status of the last overlay drawn is returned.
				if (status <= 0)
				{
					break;
				}
			}
		}
		return status;
	}

	/**
	 * @return 0 when the document, page or its view is missing, else the status of the view
	 */
	private int playDocument(Graphics g, RenderOptions options, VueDocument document) throws InterruptedException
	{
		if (document == null)
		{
			Messages.debugMsg("playDisplayLists : Document is null");
			return 0;
		}
		// Page 0 is rendered as page 1. This changes the options passed in, which both callers
		// pass as copies.
		if (options.getPage() == 0)
		{
			options.setPage(1);
		}
		// The cached page with the requested number is preferred. If there is none, the current
		// page is used, whatever its number.
		Page page = document.getCachedPage(options.getPage());
		if (page == null)
		{
			page = document.getCurrentPage();
		}
		if (page == null)
		{
			Messages.debugMsg("playDisplayLists : Page " + options.getPage() + " is null");
			return 0;
		}
		// Loading is triggered on every pass, threaded or not as the options say.
		page.triggerLoad(options.isThreaded());
		RenderTarget view = page.getView();
		if (view == null)
		{
			return 0;
		}
		return view.renderEntity(g, options, page.getModel());
	}

	private void drawOverlayText(Graphics g)
	{
		if (overlayText != null && bean != null)
		{
			Font font = new Font("SansSerif", Font.PLAIN, 20);
			g.setFont(font);
			g.setColor(Color.red);
			FontMetrics fm = g.getFontMetrics(font);
			Rectangle rect = bean.getClientRect();
			// Each line is centred horizontally; lines stack downward from the centre.
			int x = rect.x + rect.width / 2;
			// The first baseline sits at the vertical centre. For example, a client rect of
			// 0,0,400,300 draws the first line at y 150 and each next line one font height lower.
			int y = rect.y + rect.height / 2;
			// StringTokenizer skips empty tokens, so blank lines such as the one in "a\n\nb" take
			// no space.
			StringTokenizer st = new StringTokenizer(overlayText, "\n");
			while (st.hasMoreTokens())
			{
				String token = st.nextToken();
				g.drawString(token, x - fm.stringWidth(token) / 2, y);
				y += fm.getHeight();
			}
		}
	}
}
