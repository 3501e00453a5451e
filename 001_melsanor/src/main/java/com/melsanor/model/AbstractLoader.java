/*
 * Base for page loaders that holds the owning page and a format name, and reaches the document,
 * its remote file control and its VueBean through that page. Subclasses supply init(), which
 * builds the page's load context, and load(), which fetches the data. fileRender() wraps the
 * remote render, timing it and logging the size of the result.
 */
package com.melsanor.model;

import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.VueBean;

import java.io.IOException;

/**
 * Defaults and utility methods for a class implementing the <code>Loader</code>
 * interface.
 *
 */
abstract class AbstractLoader implements Loader
{
	private Page page = null;
	private String format = null;
	
	// constructor 
	AbstractLoader(Page page)
	{
		// Every helper navigates from the page, so a loader needs one; after release() sets it to
		// null, those helpers can no longer reach the document.
		if (page == null)
		{
			throw new IllegalArgumentException("Null page in loader");
		}
		this.page = page;
	}
	// access to parent helper methods 
	protected Page getPage()
	{
		return page;
	}
	protected VueDocument getDocument()
	{
		return getPage().getDocument();
	}
	protected DocumentControl getRemoteService()
	{
		return getDocument().getFileControl();
	}
	protected VueBean getVueBean()
	{
		return getDocument().getVueBean();
	}
	public void checkState() throws InterruptedException
	{
		getPage().checkState();
	}
	// format 
	public void setFormat(String fmt)
	{
		format = fmt;
	}
	public String getFormat()
	{
		return format;
	}
	// misc. 
	public boolean isReusable()
	{
		return true;
	}
	public void release()
	{
		page = null;
		format = null;
	}
	public boolean isFullScale()
	{
		return false;
	}
	/**
	 * Sub-classes must implement the main loader methods.
	 */
	public abstract LoadContext init() throws IOException, VueRemoteException, InterruptedException;
	public abstract Object load(RenderOptions options, Object param) throws IOException, VueRemoteException, InterruptedException;
	/**
	 * Utility method for performing a file render.
	 */
	public final byte[] fileRender(RenderOptions options) throws VueRemoteException
	{
		long start = System.currentTimeMillis();
		byte[] data = null;
		
		try
		{
			data = getRemoteService().fileRender(options);
		}
		catch (VueRemoteException ex)
		{
			// The controller is told about the failure so the document can be restored, and then
			// the same exception reaches the caller.
			getVueBean().getController().notifyAndRestoreDoc(ex);
			throw ex;
		}
		
		long elapsed = (System.currentTimeMillis() - start);
		if (data != null)
		{
			Messages.msg(getFormat() + " size: " + data.length + " bytes"); 
			Messages.debugMsg("Render and download time - " + elapsed + " ms"); 
		}
		else
		{
			Messages.msg(getFormat() + " null rendition !!!"); 
			// A null rendition is an error here, so callers get either a non-null array or an
			// exception.
			throw new NullPointerException("File render returned null!!");
		}
		return data;
	}
}
