package com.melsanor.model;

import com.melsanor.core.EntityListData;
import com.melsanor.core.VueRemoteException;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Loader for vector models. Entity lists are requested in batches and fetched from the server one batch at a time.
 */
public class Vec2DLoader extends BaseLoader
{
    /**
     * Batches in request order. They are read and changed only under getLock(), and the loader
     * always serves the first incomplete one.
     */
    private final Vector batches = new Vector();

    /**
     * Constructs the loader.
     *
     * @param context
     *                current loader context
     * @param pooled
     *                passed on to the base loader
     * @param noContext
     *                passed on to the base loader
     */
    public Vec2DLoader(LoaderContext context, boolean pooled, boolean noContext)
    {
        super(context, pooled, noContext);
    }

    /**
     * Initializes the loader.
     *
     * @return The initialized <code>EcadDesignModel</code>
     * @throws VueRemoteException
     * @throws InterruptedException
     */
    @Override
    public synchronized CachedOverlay init() throws VueRemoteException, InterruptedException
    {
    	return (EcadDesignModel)super.init();
    }

    /**
     * Reads the model header and requests the layer lists when hint 0x80000 or 0x100000 is set.
     *
     * @throws VueRemoteException
     * @throws InterruptedException
     */
    @Override
    public synchronized void initProps() throws VueRemoteException, InterruptedException
    {
    	super.initProps();
    	int modeFlag = getContext().getOptions().getHints();
    	// Either hint bit is enough to fetch the header and layer lists.
    	boolean ecadHeaderRetrieved = ((modeFlag & 0x80000) != 0) || ((modeFlag & 0x100000) != 0);
    	if (ecadHeaderRetrieved)
    	{
    		byte[] modelHeader = getServer().getModelHeader();
    		((EcadDesignModel)getContext().getModel()).loadData(modelHeader);
    		String[] lists = {"LAYERSET", "LAYER", "Physical Layer", "PHYSICALLAYERMATRIX"};
    		// These lists are requested as non-optional, so a fetch error is thrown from the
    		// loader instead of being recorded on the batch.
    		this.requestEntityLists(lists, false);
    	}
	}

    @Override
    protected CachedOverlay wrapContext(CachedOverlay newContext)
    {
        // With no context, or one that is not an EcadDesignModel, a new model is built; otherwise
        // the existing model is handed to the new one bound to this loader.
        if (newContext == null || !(newContext instanceof EcadDesignModel))
        	return new EcadDesignModel(getContext(), this, getContext().getEnvironment().getSettings(), this.getOwner());
        return new EcadDesignModel((EcadDesignModel) newContext, this);
    }

    /**
     * Request asynchronous retrieval of entity lists. The method immediately returns. The actual retrieval starts later,
     * independently of the current method invocation, and is performed one batch at a time. Parameter
     * <code>optional</code> controls the reaction of the loader to data retrieval errors. If set to <code>true</code>,
     * errors are recorded on the batch instead of being thrown by the loader.
     *
     * @param listNames
     *                names of the lists to be retrieved
     * @param optional
     *                specifies if retrieval errors are recorded on the batch
     *
     * @return Batch created to handle retrieval of the lists not yet requested, or <code>null</code> if none
     */
    EntityListBatch requestEntityLists(String[] listNames, boolean optional)
    {
        // Null or empty input returns null without taking the lock.
        if(listNames == null || listNames.length == 0)
        	return null;
        EntityListBatch batch = null;
        synchronized (getLock())
        {
        	Vector vListsFound = new Vector(listNames.length);
        	Vector vListsToRequest = new Vector(listNames.length);
        	// Names with no entity definition in the model are skipped, so a request made only of
        	// unknown names returns null.
        	for(int index = 0; index < listNames.length; index++)
        		if(((EcadDesignModel) getContext().getModel()).getEntityDefinition(listNames[index]) != null)
        		{
        			// Checks if a same list is being fetched
        			EntityListData requestedList = null;
        			// A list already held by any batch, complete or not, is reused rather than
        			// requested again.
        			for(int batchIndex = 0; batchIndex < batches.size(); batchIndex++)
        			{
        				EntityListData[] activeLists = ((EntityListBatch)batches.elementAt(batchIndex)).getEntityLists();
        				for(int listIndex = 0; listIndex < activeLists.length; listIndex++)
        					if(listNames[index].equals(activeLists[listIndex].getListName()))
        					{
        						requestedList = activeLists[listIndex];
        						break;
        					}
        				if(requestedList != null)
        					break;
        			}

        			if(requestedList == null)
        			{
        				// A new list starts at entity index 0 with nothing loaded.
        				requestedList = new EntityListData(listNames[index],0);
        				vListsToRequest.addElement(requestedList);
        			}
        			vListsFound.addElement(requestedList);
        		}
        	EntityListData[] lists = new EntityListData[vListsFound.size()];
        	vListsFound.copyInto(lists);

        	// When every known name is already covered by an earlier batch, no batch is created
        	// and null is returned.
        	if(vListsToRequest.size() > 0)
        	{
	        	EntityListData[] entityLists = new EntityListData[vListsToRequest.size()];
	        	vListsToRequest.copyInto(entityLists);
	        	batch = new EntityListBatch(entityLists, optional);
	        	this.batches.addElement(batch);
	        	// Wakes a thread waiting on the lock so the new batch is picked up.
	        	getLock().notify();
        	}
        }
        return batch;
    }

    /**
     * Request synchronous retrieval of entity lists. The method does not return until the data is retrieved.
     *
     * @param listNames
     *                names of the lists to be retrieved
     * @throws VueRemoteException
     *                 in case entity lists cannot be found or retrieved
     * @throws InterruptedException
     *             if thread is interrupted
     */
    void waitForLists(String[] listNames) throws VueRemoteException, InterruptedException
    {
        // Optional, so a fetch error is recorded on the batch and rethrown here by checkError.
        EntityListBatch batch = this.requestEntityLists(listNames, true);

        if (listNames != null)
        {
            synchronized (getLock())
            {
                // checkError either throws a recorded error or returns true, so the wait ends on
                // completion or error. loadBatch notifies after each applied result or recorded
                // error.
                for (int index = 0; index < this.batches.size(); index++)
                {
                    EntityListBatch pending = (EntityListBatch) this.batches.elementAt(index);
                    if (pending == batch || holdsAny(pending, listNames))
                        while (pending.checkError() && !pending.isComplete())
                            getLock().wait();
                }
            }
        }
    }

    private static boolean holdsAny(EntityListBatch batch, String[] listNames)
    {
        EntityListData[] lists = batch.getEntityLists();
        for (int listIndex = 0; listIndex < lists.length; listIndex++)
            for (int index = 0; index < listNames.length; index++)
                if (lists[listIndex].getListName().equals(listNames[index]))
                    return true;
        return false;
    }

    /**
     * @see com.melsanor.model.BaseLoader#hasPendingWork()
     */
    @Override
    protected boolean hasPendingWork()
    {
        // With no batches at all, the lock is not taken and the base loader decides.
        if (this.batches.size() > 0)
        {
            synchronized (getLock())
            {
                boolean hasRequested = false;

                for (int index = 0; index < this.batches.size(); index++)
                    if (!((EntityListBatch) this.batches.elementAt(index)).isComplete())
                    {
                        hasRequested = true;
                        break;
                    }

                if (hasRequested)
                    return true;
            }
        }

        return super.hasPendingWork();
    }

    /**
     * @throws InterruptedException
     * @see com.melsanor.model.BaseLoader#nextResult()
     */
    @Override
    protected Object nextResult() throws VueRemoteException, InterruptedException
    {
        EntityListBatch batch = null;

        synchronized (getLock())
        {
            // Batches are served first in, first out.
            for (int index = 0; index < this.batches.size(); index++)
            {
                EntityListBatch candidate = (EntityListBatch) this.batches.elementAt(index);
                if (!candidate.isComplete())
                {
                    batch = candidate;
                    break;
                }
            }
        }

        if (batch != null)
        {
            // Runs outside the lock, so the server fetch does not block callers requesting lists.
            EntityListData[] lists = loadBatch(batch);
            // A recorded error leaves the result null, and the base loader's result is returned
            // instead.
            if (lists != null)
                return new LoaderResult(2, lists);
        }

        return super.nextResult();
    }

    /**
     * Fetches one round for the batch's unloaded lists and applies it under the lock. Errors are
     * recorded on optional batches and rethrown otherwise.
     */
    private EntityListData[] loadBatch(EntityListBatch batch) throws VueRemoteException
    {
        // The server receives new EntityListData objects built from the unloaded lists. The
        // batch's own lists change only in applyResults.
        EntityListData[] requestedLists = batch.getUnloadedLists();
        if (requestedLists != null)
        {
            EntityListData[] requests = null;
            Throwable error = null;
            try
            {
                requests = this.getServer().fetchEntityLists(requestedLists, this.getContext().getDocument(), this.getOverlaySource().getLoadOptions());
                synchronized (getLock())
                {
                    batch.applyResults(requests);
                    getLock().notifyAll();
                }
            }
            catch (VueRemoteException ex)
            {
                if (batch.isIgnoreErrors())
                {
                    error = ex;
                    synchronized (getLock())
                    {
                        batch.setError((VueRemoteException) error);
                        getLock().notifyAll();
                    }
                }
                else
                    throw ex;
            }

            return requests;
        }

        return null;
    }

    /**
     * Lists requested together. The loader changes its state only while holding its lock.
     */
    static class EntityListBatch
    {
        private EntityListData[] entityLists;
        private boolean ignoreErrors;
        private VueRemoteException error;

        EntityListBatch(EntityListData[] lists, boolean ignoreErrors)
        {
            this.entityLists = lists;
            this.ignoreErrors = ignoreErrors;
        }

        EntityListData[] getEntityLists()
        {
            return this.entityLists;
        }

        boolean isIgnoreErrors()
        {
            return this.ignoreErrors;
        }

        void setError(VueRemoteException error)
        {
            this.error = error;
        }

        /**
         * A recorded error is thrown once and then cleared. Without an error this returns true so
         * it can head a loop condition.
         */
        boolean checkError() throws VueRemoteException
        {
            if (this.error != null)
            {
                VueRemoteException rethrow = this.error;
                this.setError(null);
                throw rethrow; 
            }
            return true;
        }

        /**
         * A batch with no lists counts as complete.
         */
        boolean isComplete()
        {
            EntityListData[] lists = this.getEntityLists();
            boolean isComplete = true;

            for (int index = 0; index < lists.length; index++)
                if (!lists[index].isFullyLoaded())
                {
                    isComplete = false;
                    break;
                }
            return isComplete;
        }

        /**
         * Returns null, not an empty array, when every list is fully loaded.
         */
        EntityListData[] getUnloadedLists()
        {
            EntityListData[] lists = this.getEntityLists();
            ArrayList result = null;

            for (int index = 0; index < lists.length; index++)
                if (!lists[index].isFullyLoaded())
                {
                    if (result == null)
                        result = new ArrayList(lists.length);
                    result.add(new EntityListData(lists[index]));
                }

            if (result != null)
                return (EntityListData[]) result.toArray(new EntityListData[result.size()]);

            return null;
        }

        /**
         * Results are matched by list name, and lists with no matching result are left unchanged.
         * For example, a result starting at 0 with 500 entities moves the start index to 500 and
         * resets the count to 0 for the next round.
         */
        private void applyResults(EntityListData[] results)
        {
            EntityListData[] lists = this.getEntityLists();
            for (int listIndex = 0; listIndex < lists.length; listIndex++)
                if (!lists[listIndex].isFullyLoaded())
                    for (int resultIndex = 0; resultIndex < results.length; resultIndex++)
                        if (lists[listIndex].getListName().equals(results[resultIndex].getListName()))
                        {
                            lists[listIndex]
                                .setTotalNumberOfEntities(results[resultIndex].getTotalNumberOfEntities());
                            lists[listIndex].setStartIndex(results[resultIndex].getStartIndex()
                                + results[resultIndex].getNumberOfEntities());
                            lists[listIndex].setNumberOfEntities(0);
                        }
        }
    }
}
