package com.melsanor.model;

import com.melsanor.core.BandListData;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;
import com.melsanor.job.SafelyStopableThread;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Interruptable;
import com.melsanor.util.Memory;
import com.melsanor.util.Messages;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Similar to the ImageLoader this loader returns image data from the server.
 * Unlike the ImageLoader, however, this loader fetches the page data in
 * bands: band list requests are queued with <code>requestBands()</code>
 * and their band data is fetched by <code>load()</code>.  The model created
 * by this loader is an <code>EnhancedCmfPage</code>.
 */
public class CmfBandLoader extends ImageLoader implements Interruptable
{
	/**
	 * Amount of memory checked for before each band data request.
	 */
	protected static final int MEMORY_THRESHOLD = 256000;
	
	/**
	 * The most amount of bands that will be requested at a time.
	 */
	private static final int MAX_BANDS_PER_REQUEST = 128;
	
	
	/**
	 * If the loader supports CMF band loading.
	 */
	private boolean cmfEnabled;
	
	/**
	 * Determines if this load proceeds asynchronously.
	 */
	private boolean async = false;
	
	/**
	 * A list of the bands that are requested.  Each request
	 * keeps the index of the next band that should be requested.
	 */
	private Vector requests = new Vector();
	
	/**
	 * The requests keyed by their band list index, for quick lookup.
	 */
	private IntHashtable requestsByBandList = new IntHashtable();
	
	/**
	 * Flag indicating if the load has been interrupted.
	 */
	private boolean interrupted = false;
	
	/**
	 * Lock object used for synchronization.
	 */
	private Object lock = new Object();

	
	/**
	 * Constructor.
	 */
	public CmfBandLoader(Page page, boolean enableCmf, boolean async)
	{
		super(page, true);
		
		this.cmfEnabled = enableCmf;
		this.async = async;
	}
	public synchronized LoadContext init() throws VueRemoteException, InterruptedException
    {
		// re-uses the request lists of a cached page for read-only files
		if (getDocument().isReadOnly())
		{
			int pageIdx = getPage().getPageIndex();
			Page p = getDocument().getBaseDocument().getCachedPage(pageIdx);
			if (p != null)
			{
				// For read-only documents the cached page's request lists are shared, not copied,
				// so both loaders see the same band progress.
				LoadContext c = p.getModel();
				CmfBandLoader l = ((CmfBandLoader)c.getLoader());
				requests = l.requests;
				requestsByBandList = l.requestsByBandList;
				return createContext(c);
			}
		}
		
		initProps();
		return createDefaultContext();
    }
    /**
     * Fetches the remote properties needed before loading bands.
     */
    private void initProps() throws VueRemoteException, InterruptedException
    {
		Messages.debugMsg(50, "init("+getPage().getPageIndex()+")"); 
		checkState();
        String[] initProps = new String[] {
                "fileGetViewportsState", "fileGetXRefsState",
                "fileGetBlocksNames", "fileGetBlock", "fileGetViewsNames", "fileGetLineStyleTable",
                "fileGetLinks"
        	};
    	// The batch may run asynchronously when this loader is async.
    	getPage().getImageState().init(initProps, isAsync());
    	checkState();
    }
	private LoadContext createDefaultContext()
	{
		return createContext((LoadContext)null);
	}
    /**
     * Creates the model for this loader, allowing sub-classes
     * to change the type of returned model.
     */
    protected LoadContext createContext(LoadContext copy)
    {
    	if (copy != null && copy instanceof EnhancedCmfPage)
    	{
    		return new EnhancedCmfPage((EnhancedCmfPage)copy, this);
    	}
    	return new EnhancedCmfPage(getPage(), this, isCmfEnabled());
    }
	/**
	 * Fetches the band data of the pending requests from the server.
     *
     * @param async a Boolean telling whether to wait for pending bands; true if not a Boolean
	 */
    public synchronized Object load(RenderOptions options, Object async) throws VueRemoteException, InterruptedException
    {
    	setLoadState("CLIENT_IDLE", "STATE_STREAMING");
    	
    	// Any non-Boolean argument, including null, means wait.
    	boolean wait = async instanceof Boolean ? ((Boolean)async).booleanValue() : true;
		synchronized (getLock())
		{
	    	// 'interrupted' is set when interrupt() is called
	    	if (interrupted) return null;
	    	
			// makes sure that we got at least one request
			if (requests.isEmpty() == true && (wait == true || isAsync() == false))
			{
				// Band list 0 is queued by default so a synchronous or waiting load always has
				// work to do.
				requestBands(new int[] {0});
			}

			// waits if there are no pending bands
			if (wait == true && hasPendingBands() == false)
			{
				// A single wait that ends on requestBands, resume or interrupt; it is not a loop,
				// so a wakeup with no bands still proceeds.
				getLock().wait();
			}
			if (interrupted) return null;			
		}
		setLoadState("STATE_STREAMING", null);
    
    	try
    	{
    		Object data = null;
    		data = processRequestsUninterrupted();
    		return data;
    	}
    	finally
    	{
    		// Restores the idle state even when the fetch throws.
    		setLoadState("CLIENT_IDLE", "STATE_STREAMING");
    	}
    }
    /**
     * Preps and does call to get band data from the server.  Updates client
     * requests as appropriate after call.
     */
    private BandListData[] loadCMFBandData() throws VueRemoteException, InterruptedException
    {
		Vector v = new Vector(MAX_BANDS_PER_REQUEST);
		synchronized (getLock())
		{
			// requests with a negative end band go first
			Vector nf = new Vector();
			Enumeration e = requests.elements();
			// The <= check lets a batch reach 129 entries, one over the constant.
			while (e.hasMoreElements() && v.size() <= MAX_BANDS_PER_REQUEST)
			{
				BandRequest req = (BandRequest)e.nextElement();
				if (req.isComplete())
				{
					continue;
				}
				
				// add to list
	    		int startIdx = req.getBandListIndex();
	    		int startOffset = req.getNextRequestBand();
	    		int endOffset = req.getEndBand();
	    		BandListData data = new BandListData(startIdx, startOffset, endOffset-1);
	    		// Open-ended requests, with end -1 or 0, go ahead of bounded ones; a new request
	    		// with end 0 is sent with end offset -1.
	    		if (endOffset < 0)
	    		{
	    			v.addElement(data);
	    		}
	    		else
	    		{
	    			nf.addElement(data);
	    		}
			}
			
			// add the remaining requests
			e = nf.elements();
			while (v.size() <= MAX_BANDS_PER_REQUEST && e.hasMoreElements())
			{
				v.addElement(e.nextElement());
			}
		}
		
		// get new bands from server
		BandListData[] request = null;
		int count = v.size();
		if (count > 0)
		{
			request = new BandListData[v.size()];
			v.copyInto(request);
			
			// ensure enough memory
			ensureFreeMemory(MEMORY_THRESHOLD);
			
			BandListData[] cmfBandListData =
				getRemoteService().fileGetMetafileBandListData(
					request, getPage().getPageIndex(), getDocument().getCurrentPageNumber());
				
			// find and update corresponding request in vector
			synchronized (getLock())
			{
				for (int i = 0; cmfBandListData != null && i < cmfBandListData.length; i++)
				{
					BandListData data = cmfBandListData[i];
					// Assumes every reply names a band list already queued; an unknown index
					// throws NullPointerException.
					BandRequest r = (BandRequest)requestsByBandList.get(data.getBandListIndex());
					// The server reports the last band inclusively; it is stored one past it, so
					// last index 9 gives end 10.
					r.setEndBand(data.getEndBandIndex()+1);
					int nextOffs = data.getNextRequestBandIndex();
					if (nextOffs < 0)
					{
						// A negative next index means all bands were sent, so the request becomes
						// complete.
						nextOffs = data.getEndBandIndex()+1;
					}
					r.setNextRequestBand(nextOffs);
				}
			}
			
			return cmfBandListData;
		}
		else
		{
			return null;
		}
    }
	/**
	 * Indicates if any of the requests still has pending band data.
	 */
	protected boolean hasPendingBands()
	{
		// Without CMF loading nothing is pending, so a waiting load blocks until it is notified.
		if (isCmfEnabled())
		{
			Enumeration e = requests.elements();
			while (e.hasMoreElements())
			{
				BandRequest r = (BandRequest)e.nextElement();
				if (!r.isComplete())
				{
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Loads the requested band data if CMF loading is enabled; also called
	 * by <code>DataLoadTask</code>.
	 */
	protected Object processRequests() throws VueRemoteException, InterruptedException
	{
		if (isCmfEnabled())
		{
			return loadCMFBandData();
		}
		return null;
	}
	
	/**
	 * Indicates if CMF band loading is enabled.
	 */
	protected final boolean isCmfEnabled()
	{
		return cmfEnabled;
	}
	/**
	 * Indicates if cmf loading is asynchronous.
	 */
	public final boolean isAsync()
	{
		return async;
	}
	/**
	 * Returns the lock object for this instance.
	 */
	protected final Object getLock()
	{
		return lock;
	}
	
	
	// these methods are the Interruptable interface
	public void suspend()
	{
	}
	public void resume()
	{
		synchronized (getLock())
		{
			interrupted = false;
			// Uses notify, not notifyAll, so only one waiting load is woken.
			getLock().notify();
		}
	}
	public void interrupt()
	{
		synchronized (getLock())
		{
			interrupted = true;
			getLock().notify();
		}
	}
	public void checkState() throws InterruptedException
	{
		getPage().checkState();
	}
	protected final void setLoadState (String expected, String set)
	{
		getVueBean().setState(expected, set);
	}
	/**
	 * Queues requests for the given band lists and wakes a waiting load.
	 */
	public void requestBands(int[] bandListIndices)
	{
		boolean notify = false;
		synchronized (getLock())
		{
			// add to queue
			for (int i = 0; bandListIndices != null && i < bandListIndices.length; i++)
			{
				// Duplicate band list indices are ignored; only new lists wake a waiting load.
				if (requestsByBandList.containsKey(bandListIndices[i]) == false)
				{
					BandRequest r = new BandRequest(this, bandListIndices[i]);
					requests.addElement(r);
					requestsByBandList.put(r.getBandListIndex(), r);
					notify = true;
				}
			}
		}
		
		// notify if needed
		if (notify)
		{
			synchronized (getLock())
			{
				getLock().notify();
			}
		}
	}
    /**
     * Asks the page model to free cached data when the free memory, less
     * the threshold, is at most 10% of the maximum memory.
     */
	protected void ensureFreeMemory(long threshold)
	{
		// Example: 30 MB free minus 0.25 MB over 512 MB max is about 5.8%, which is at most 10%
		// and triggers the release.
		if ((((double)(Memory.getFreeMemory() - threshold))/Memory.getMaxMemory()) <= 0.10)
		{
			EnhancedCmfPage page = (EnhancedCmfPage)getPage().getModel();
			// Asks the page model to free twice the threshold.
			page.lookupCmfValue(threshold*2);
		}
	}

	/**
	 * On a <code>SafelyStopableThread</code>, processes the requests as an
	 * uninterrupted task; otherwise processes them directly.
	 */
	private Object processRequestsUninterrupted() throws VueRemoteException, InterruptedException
	{
		Thread t = Thread.currentThread();
		if (t instanceof SafelyStopableThread)
		{
			ResultHolder holder = new ResultHolder(null);
			((SafelyStopableThread)t).doUninterruptedTask(new DataLoadTask(this, holder));
			
			if (ResultHolder.getValue(holder) instanceof VueRemoteException)
			{
				throw (VueRemoteException) ResultHolder.getValue(holder);
			}

			return ResultHolder.getValue(holder);
		}
		else
		{
			return processRequests();
		}
	}
}
