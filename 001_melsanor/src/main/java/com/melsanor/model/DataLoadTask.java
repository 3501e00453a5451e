package com.melsanor.model;

import com.melsanor.core.VueRemoteException;
import com.melsanor.util.Messages;

/**
 * A Runnable that performs a data load.
 */
class DataLoadTask implements Runnable
{
	private final CmfBandLoader loader;
	private final ResultHolder holder;
	
	/**
	 * Constructor.
	 *
	 * @param l the loader that loads the data
	 * @param holder the object to which the results will be set
	 */
	DataLoadTask(CmfBandLoader l, ResultHolder holder)
	{
		this.loader = l;
		this.holder = holder;
	}
	public void run()
	{
		try
		{
			// Any result, including null, is passed back through the holder, not returned.
			ResultHolder.setValue(holder, loader.processRequests());
		}
		catch (VueRemoteException ex)
		{
			// Remote errors are handed to the caller through the holder so it can rethrow them on
			// its own thread.
			ResultHolder.setValue(holder, ex);
		}
		catch (Exception ex)
		{
			Messages.debugMsg("Exception while loading CMF data", ex);
			// Other failures are logged and rethrown without the cause attached.
			throw new RuntimeException("Error loading CMF data");
		}
	}
}
