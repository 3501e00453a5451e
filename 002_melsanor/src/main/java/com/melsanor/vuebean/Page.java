package com.melsanor.vuebean;

import com.melsanor.core.DocumentInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PageInfo;
import com.melsanor.core.RemoteMethod;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;
import com.melsanor.util.Interruptable;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.io.IOException;

/**
 * One page of a Document. It caches PageInfo and PageState and loads display lists through a
 * PageLoader, either inline or as a queued job.
 */
public class Page
{
	private int           pageNumber;
	private Document      document;   // parent
	private PageInfo      pageInfo;   // cached state
	private PageState     pageState;  // separate state
	private DisplayEntity displayEntity; //contains display lists

    // The following permit interruption of long-running operations.
	private final Interruptable interruptable;
    // 0 = not initialized, 1 = initializing, 2 = initialized
    private int initState = 0;
    private PageLoader tiledLoader; // encapsulates progressive loading.
    private boolean loadInProgress;

	Page(Document document, int pageNumber) throws VueRemoteException
    {
		if (document == null)
		    throw new IllegalArgumentException("A page requires a document");  

        int num = document.getPageCount();
		// Page numbers are 1-based. The upper bound applies only when the document reports a
		// non-negative count: with a count of 5, pages 1..5 are accepted, and with a negative
		// count any page from 1 up is accepted.
		if ((pageNumber < 1) || (num >= 0 && pageNumber > num))
		    throw new java.lang.IllegalArgumentException("Page index out of bounds");
		    
		// initializations associated with construction
		this.pageNumber = pageNumber;
		this.document   = document;

        // Get interruptable
        interruptable = new InterruptState(document.getInterruptState());

		// These may throw exceptions.
		loadPageInfo();
        // Must follow loadPageInfo, because needsImageInit reads pageInfo.
        initPageState();

        // Initial state.
        tiledLoader = null;
        displayEntity = null;
        loadInProgress = false;
    }


    // Local convenience accessor.
    final Document getDocument()
    {
		return this.document;
    }


	/**
	 * Get the page number for this page.
	 *
	 * @return int value
	 */
	public final int getPageNumber()
	{
		return this.pageNumber;
	}

	/**
	 * Get the PageInfo for this page.
	 *
	 * @return PageInfo
	 */
	final PageInfo getPageInfo()
	{
		return this.pageInfo;
	}

	protected final DisplayEntity getDisplayEntity()
	{
	    return displayEntity;
	}

	final Interruptable getInterruptable()
	{
	    return interruptable;
	}

	void interruptLoading()
    {
        // Interrupt Loading of (singular) page.
        Interruptable interrupt = getInterruptable();
        if (interrupt != null)
            interrupt.interrupt();

        // Same interrupt for PageLoader.
        if (tiledLoader instanceof Interruptable)
            ((Interruptable)tiledLoader).interrupt();
    }


	void resumeLoading()
    {
        // Resume Loading of (singular) page.
        Interruptable interrupt = getInterruptable();
        if (interrupt != null)
            interrupt.resume();

        // Same resume for PageLoader.
        if (tiledLoader instanceof Interruptable)
            ((Interruptable)tiledLoader).resume();

    }


	void checkInterrupt() throws InterruptedException
    {
        getInterruptable().checkState();
    }

	
	/**
	 * With at most one page, page and document info come back in one batch, and the document's
	 * DocumentInfo is replaced.
	 */
	private void loadPageInfo() throws VueRemoteException
	{
		// With a single page, get both page and doc info in one trip.
		if (getDocument().getDocumentInfo().getPagesNumber() <= 1)
			loadPageDocInfo();
		else
			this.pageInfo = getDocument().getRemoteDocument().pageInfo(getPageNumber());
    }

	// Retrieve both PageInfo and DocumentInfo in one trip.
    private void loadPageDocInfo() throws VueRemoteException
    {
        RemoteMethod[] remoteRequests = new RemoteMethod[] {
	    new RemoteMethod("pageInfo",
		    new Object[] {new Integer(getPageNumber())}),
	    new RemoteMethod("documentInfo", null)
	};

	Object resultObjs[] = getDocument().getRemoteDocument().batchExec(remoteRequests);
	// The batch must return exactly two objects in request order; anything else throws.
	if (resultObjs != null &&
		resultObjs.length == 2 &&
		resultObjs[0] instanceof PageInfo &&
		resultObjs[1] instanceof DocumentInfo)
	{
	    this.pageInfo = (PageInfo) resultObjs[0];
	    getDocument().setDocumentInfo((DocumentInfo)resultObjs[1]);
	}
	else
	{
	    throw new VueRemoteException("Wrong result received when " +
			    "loading doc and page info");
	}
    }

    // Create the page state object and initialize images when needed.
    private void initPageState() throws VueRemoteException
    {
		this.pageState = new PageState(getDocument().getRemoteDocument());

		// Initialize image ids when needed.
		if (needsImageInit())
			this.pageState.initImageEx();
    }

	private boolean needsImageInit()
	{
	    DocumentInfo docInfo = getDocument().getDocumentInfo();
	    PageInfo     pageInf = getPageInfo();
	    // With either info missing, no image init is done.
	    if (docInfo == null || pageInf == null)
		return false;

	    return (docInfo.getType() == 1
			    && pageInf.getColorDepth() == 1)
	           || (docInfo.getType() == 2
		      && pageInf.getNumOverlays() > 0);
    }

	/**
	 * Get the page size for this page.
	 *
	 * @return PAN_CtlRange value.
	 */
	public PAN_CtlRange getPageSize()
	{
		return getPageInfo().getPageSize(null);
	}

	/**
	 * Get the default extents for this page.
	 *
	 * @return PAN_CtlRange value.
	 */
	public PAN_CtlRange getDefaultExtents(PAN_CtlRange extent)
	{
		return getPageInfo().getDefaultExtents(extent);
	}

	RenderOptions createRenderOptions()
	{
		// Create the options
		RenderOptions opts = new RenderOptions();

		// Assign the page number
		opts.setPage(getPageNumber());
		opts.setPageSize(getPageSize());

		return opts;
	}

	void dispatchEvent(VueModelEvent event)
	{
	    if (event == null || getDocument()==null)
	        return;

	    getDocument().vueModelChanged(event);
	}

	private void fireEvent(int id, Object data)
	{
	    dispatchEvent(new VueModelEvent(id, this, data));
	}


	/**
	 * initState is 1 while running, 2 on success, and back to 0 on any throwable, which is
	 * rethrown. isInit() is therefore also true while init is still running.
	 */
	void init() throws java.io.IOException, VueRemoteException, java.lang.InterruptedException
    {
        // Initialization in progress.
        initState = 1;
        try
        {
            // Clears page contents and cached data.
            if (displayEntity != null)
            {
                displayEntity.destroy();
                displayEntity = null;
            }

            // Create a PageLoader if there is not one.
            if (tiledLoader == null)
                tiledLoader = getDocument().createPageLoader(this);

		    // Reset load in progress flag.
		    loadInProgress = false;

            // Note, can return null:
            DisplayEntity newEntity = tiledLoader.init(getPageNumber());

            // Assign only if non-null.
            if (newEntity != null)
                displayEntity = newEntity;
        } catch (Throwable t)
        {
		    initState = 0;
		    throw t;
		}
        initState = 2;
    }

	// Returns true if new display lists were loaded.
	boolean load(Object token)
	throws java.io.IOException, VueRemoteException, java.lang.InterruptedException
    {
        getInterruptable().checkState();

        Object result = tiledLoader.load(getDocument().getRenderOptions(), token);

		//if a valid object is returned, we have new displayLists to render
        if (result != null) //send event to the doc to notify the listeners
        		dispatchEvent(new VueModelEvent(VueModelEvent.ONENTITYCHANGED, this, result, false));

        return result != null;
    }


    final void startLoading(boolean runJob)
	{
		// Client side loading: execute in thread or immediately.
	    if (runJob)
		{
			// Add job to the root job group
			Document doc = getDocument();
			if (doc != null)
			{
				doc.getVueBean().getRootJobGroup().add(
					new PageUpdaterJob(this,
					       "PageUpdater"+getPageNumber()));
			}
		}
	    else
	        streamAllPages();
    }


	// Loads this page until nothing new is returned.  Placed in separate
	// method so we can dispatch load to threaded Job.
	final void streamAllPages()
	{
	    Document   document = getDocument();
	    if (document == null)
	        return;
	    VueBean     bean = document.getVueBean();
		VueBeanController cntrlr = null;

	    // Set job state, specifically streaming.
	    bean.changeState("STATE_STREAMING", null);
		// Stays false on remote errors, interrupts or other exceptions, so loadInProgress is
		// cleared and a later triggerLoad can retry. After a complete load the flag stays set
		// until init() resets it.
		boolean loadComplete = false;
		
		try
		{			
			// Keep looping until nothing new is loaded.
			RenderOptions options = document.getRenderOptions();
		    // With null options the loop never runs, and the load counts as incomplete.
		    while (options != null && !loadComplete)
			{

				try
			{
				    loadComplete = !load(null);
			}
				catch(VueRemoteException e)
			{
					Messages.msg("Exception while loading page", e);
					Messages.debugMsg(10, "VueRemoteException while loading page " + getPageNumber(), e);
					cntrlr = bean.getController();
					// The remote error goes to the controller once, then streaming stops.
					cntrlr.handleRemoteException();
					cntrlr = null;
					break;
				}

				java.lang.Thread.currentThread();
				// Yields between loads so other threads can run.
				java.lang.Thread.yield();
			}
		}
		catch(InterruptedException e)
		{
			Messages.debugMsg(10, "Page load interrupted " + getPageNumber(), e);
		}
		catch(Exception e)
		{
			Messages.debugMsg(10, "Unexpected exception while loading page " + getPageNumber(), e);		
		}
		finally
		{
			// Always returns the bean to idle and reports 100% progress, even after a failure or
			// interrupt.
			bean.changeState("CLIENT_IDLE", "STATE_STREAMING");
			bean.notifyVueEvent(VueEvent.FILEEVENT, VueEvent.ONPROGRESS, new Integer(100));

			//reset loadInProgress flag
			if (!loadComplete)
				resetLoadInProgress();
		}
	}	

	private final void resetLoadInProgress()
	{
	    synchronized(this)
		{
            loadInProgress = false;
	    }
    }


	/**
	 * Used internally by VueBean: request a page load.
	 */
	void triggerLoad(boolean runJob)
	{
		// check loadInProgress flag to prevent multiple loads
		if (loadInProgress)
		    return;

        // Check again while synchronized, then set to true.
		synchronized(this)
		{
					// Check and set under the lock, so only one caller starts loading; the
					// unsynchronized test above is only a fast path.
					if (loadInProgress)
					    return;

            // Set load in progress.
					loadInProgress = true;
                }

		    Messages.debugMsg(10, "Triggering load for page " +
			getPageNumber() + " thread=" + runJob);

        // Started outside the lock. With runJob it is queued on the root job group; otherwise it
        // runs on the caller's thread.
        startLoading(runJob);
    }


    public boolean isTiledLoader()
    {
        return tiledLoader != null && tiledLoader.isTiled();
    }

    public void clearState() throws VueRemoteException
    {
    	getPageState().clear();
	}

	protected final PageState getPageState()
	{
		return pageState;
	}

	/**
	 * Clears this page's state and display lists and reloads the page info.
	 */
	public void clear() throws VueRemoteException
    {
        // If this excep, let it go up.
        initState = 0;
		// If clearState throws, initState is already 0, but the display lists and page info are
		// left as they were.
		clearState();
		releaseDisplayEntity();
		loadPageInfo();
	}

	// Convenience method to prevent calls while loading:
    public boolean isInit()
    {
        return initState != 0;
	}

    // Released display list but not assoc doc or PageState.
	private final void releaseDisplayEntity()
	{
        if (getDisplayEntity() != null)
            getDisplayEntity().destroy();

        displayEntity = null;
        if (tiledLoader != null)
            tiledLoader.destroy();
        // Dropped, so the next init() creates a fresh loader.
        tiledLoader = null;
    }


	/**
	 * Destroy this page
	 *
	 * <p>Frees all remaining associated resources ; do not use
	 * this object after a call to this method!
	 *
	 * <p>This does <i>not</i> destroy the associated document.
	 */
	public void destroy()
	{
		// Interrupts first so running loads stop before their loader and entity are released.
		interruptLoading();
		releaseDisplayEntity();
		if (pageState != null)
    		pageState.destroy();

		this.pageState = null;

		// Set to null so errors on subsequent use of this object
		// are NullPointerExceptions
		this.document = null;
		this.pageInfo = null;
	}
}
