package com.melsanor.model;

import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.PAN_BOOKMARK;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteMethod;
import com.melsanor.core.RemoteMethodConstants;
import com.melsanor.core.VueRemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * Client-side cache of file resources (resource info, convert formats,
 * bookmarks) and markup information (markup list, markup policy) fetched
 * from the remote document.
 */

public class FileInfoCache implements RemoteMethodConstants
{
	/**
	 * Remote methods that <code>init()</code> can batch, looked up by name.
	 */
	private static final RemoteMethod[] startupMethods = {
		new RemoteMethod("fileGetResourceInfoState", null),
		new RemoteMethod("fileGetConvertFormats", null),
		new RemoteMethod("fileGetBookmarks", null),
		new RemoteMethod("fileMarkupGetList", new Object[] {new Boolean(false)})
	};
	
	
	/**
	 * Lock object used for synchronizing access to the pending init methods.
	 */
	private final Object lock = new Object();
	
	/**
	 * Cached values.
	 */
	private VueDocument connection = null;									// associated connection
	private PAN_RESOURCEINFO[] resourceInfo = null;							// cached resource definitions
	private PAN_Format[] convertFormats = null;								// cached convert formats
	private Property markupList = null;										// cached markup list
	private MarkupPolicy markupPolicy = null;								// cached markup policy
	private PAN_BOOKMARK[] bookmarks = null;                       			// cached bookmarks for the file
	private int flags = 0;													// initialization flag info
	
	/**
	 * Method calls in <code>init()</code>; the calls are set to the cache
	 * but are deferred until the first access to the file info.
	 */
	private String[] pendingInitMethods = null;
	

	/**
	 * Constructor.
	 */
	FileInfoCache(VueDocument connection)
	{
		this.connection = connection;
	}
	
	

	// **********************************
	// cache management
	// **********************************
	/**
	 * Does a batch call to set the cache values.
	 *
	 * @param methodNames the names of the methods to call
	 */
	public void init(String[] methodNames) throws VueRemoteException
	{
		// A null or empty list makes no remote call and leaves the cache unchanged.
		if (methodNames == null || methodNames.length == 0) return;
		
		RemoteMethod[] methods = new RemoteMethod[methodNames.length];
		for (int i = 0; i < methodNames.length; i++)
		{
			// An unknown name yields a null entry in the batch; the arguments are shared with the
			// constant, not copied.
			methods[i] = copyRemoteMethod(methodNames[i]);
		}
		
		// call batch method
		Object[] results = getRemote().batchExec(methods);
		
		// set return values
		if (results.length != methodNames.length)
		{
			// Results are matched to names by position, so a short or long reply cannot be
			// assigned safely.
			throw new IllegalStateException("Remote methods and return values don't match");
		}
		for (int i = 0; i < results.length; i++)
		{
			// Stores each result under the name at the same index; names storeResult does not
			// recognise are ignored.
			storeResult(methodNames[i], results[i]);
		}
	}
	/**
	 * Makes a copy of a remote method constant.
	 *
	 * @param name the method name to find
	 * @return a copy of the method, or null if it is not found
	 */
	private RemoteMethod copyRemoteMethod(String name)
	{
		for (int i = 0; i < startupMethods.length; i++)
		{
			if (startupMethods[i].getName().equals(name))
			{
				return new RemoteMethod(startupMethods[i].getName(), startupMethods[i].getArguments());
			}
		}
		return null;
	}
	/**
	 * Sets the appropriate cached value depending on the method name.
	 */
	private void storeResult(String name, Object value)
	{
		// A null reply is stored as an empty array so the getters treat the value as cached and do
		// not refetch it.
		if ("fileGetResourceInfoState".equals(name))
		{
			resourceInfo = (PAN_RESOURCEINFO[])value;
			if (resourceInfo == null)
			{
				resourceInfo = new PAN_RESOURCEINFO[0];
			}
		}
		else if ("fileGetConvertFormats".equals(name))
		{
			convertFormats = (PAN_Format[])value;
			if (convertFormats == null)
			{
				convertFormats = new PAN_Format[0];
			}
		}
		else if ("fileMarkupGetList".equals(name))
		{
			// The markup list is stored even when null, so a null reply is fetched again on the
			// next access.
			markupList = (Property)value;
		}
		else if ("fileGetBookmarks".equals(name))
		{
			bookmarks = (PAN_BOOKMARK[])value;
			if (bookmarks == null)
			{
				bookmarks = new PAN_BOOKMARK[0];
			}
		}
	}
	/**
	 * Stores the init methods so they can be made when the file info
	 * is requested for the first time.
	 *
	 * @param names the init method names
	 * @see #execPendingInitMethods
	 */
	void setPendingInitMethods(String[] names)
	{
		synchronized (lock)
		{
			this.pendingInitMethods = names;
		}
	}
	/**
	 * Call all methods queued to run later 
	 */
	private void execPendingInitMethods() throws VueRemoteException
	{
		// Unsynchronized fast path; the locked swap below still guarantees only one caller runs
		// the pending batch.
		if (pendingInitMethods == null)
		{
			return;
		}
		
		// unset pending info that way we don't enter again
		String[] pending = null;
		synchronized (lock)
		{
			// Taking and clearing under the lock hands the batch to exactly one thread, and the
			// recursive getter calls made while it runs see null.
			pending = pendingInitMethods;
			pendingInitMethods = null;
		}
		
		if (pending != null)
		{
			// If the batch throws, the pending names are already cleared and are not retried; the
			// getters then fetch values one by one.
			init(pending);
		}
	}
	/**
	 * @returns the connection's remote object.
	 */
	private final DocumentControl getRemote()
	{
		return connection.getFileControl();
	}
	/**
	 * Clears the cached resource info and convert formats.
	 */
	protected void clearResourceCaches()
	{
		// Null forces the next getter to refetch; bookmarks and markup data are kept.
		resourceInfo = null;
		convertFormats = null;
	}
	/**
	 * Sets or clears bits of the flag mask.
	 *
	 * @param flag the flag bits
	 * @param set true to set the bits, false to clear them
	 */
	public void setFlag(int flag, boolean set)
	{
		if (set)
		{
			this.flags = this.flags | flag;
		}
		else
		{
			// Clearing uses the complement, so only the given bits change; for flags 0b0110 and
			// flag 0b0010 the result is 0b0100.
			this.flags = this.flags & ~flag;
		}
	}
	
	public int getFlags()
	{
		return this.flags;
	}
	
	
	

	// **********************************
	// file info getters
	// **********************************
	
	// resource info
	public PAN_RESOURCEINFO[] getResourceInfoState() throws VueRemoteException
	{
		execPendingInitMethods();
		
		if (resourceInfo != null)
		{
			return resourceInfo;
		}
		
		try
		{
			resourceInfo = getRemote().fileGetResourceInfoState();
			// Unlike convert formats and bookmarks, a null reply here is cached as an empty array.
			if (resourceInfo == null)
			{
				resourceInfo = new PAN_RESOURCEINFO[0];
			}
		}
		catch (VueRemoteException ex)
		{
			// Leaves the cache empty so the next call retries instead of keeping a partial value.
			resourceInfo = null;
			throw ex;
		}
		
		return resourceInfo;
	}
	
	// convert formats
	public PAN_Format[] getConvertFormats() throws VueRemoteException
	{
		execPendingInitMethods();
		
		if (convertFormats != null)
		{
			return convertFormats;
		}
		
		try
		{
			// A null reply stays null, so every later call asks the remote document again.
			convertFormats = getRemote().fileGetConvertFormats();
		}
		catch (VueRemoteException ex)
		{
			convertFormats = null;
			throw ex;
		}
		
		return convertFormats;
	}
	// markup information
	public final void clearMarkupList()
	{
		markupList = null;
	}
	public Property getMarkupProperty(boolean reload, boolean forceAll) throws VueRemoteException
	{
		execPendingInitMethods();
		
		// get data if not saved in cache
		if (!reload && !forceAll && markupList != null)
		{
			return markupList;
		}
		
		// fetch the markup list from the remote document
		Property markupProp = null;
		try
		{
			markupProp = getRemote().fileMarkupGetList(new Boolean(forceAll));
		}
		catch (VueRemoteException ex)
		{
			// Only the default list is cached; a forceAll result never replaces or clears it.
			if (!forceAll) markupList = null;
			throw ex;
		}
		if (!forceAll) markupList = markupProp;
		return markupProp;
	}
	// navigation information 
	public PAN_BOOKMARK[] getBookmarks() throws VueRemoteException
	{
		execPendingInitMethods();
		
		if (bookmarks != null)
		{
			return bookmarks;
		}
		
		try
		{
			bookmarks = getRemote().fileGetBookmarks();
		}
		catch (VueRemoteException ex)
		{
			bookmarks = null;
			throw ex;
		}
		
		return bookmarks;
	}

	// markup policy
	public MarkupPolicy getMarkupPolicy(boolean reset, String user) throws VueRemoteException
	{
		execPendingInitMethods();
		
		// Non-package files have no markup policy; null is returned without a remote call.
		if (!connection.getDocId().isPackageFile())
		{
			return null;
		}
		if (markupPolicy != null && !reset)
		{
			return markupPolicy;
		}
	
		// maps the $CURRENT_USER symbol to the given user
		HashMap symbols = new HashMap();
		// The remote side substitutes the given user for this symbol.
		symbols.put("$CURRENT_USER", user);
		
		// get markup policy 
		markupPolicy = getRemote().fileGetMarkupPolicy(symbols);
		return markupPolicy;
	}
}
