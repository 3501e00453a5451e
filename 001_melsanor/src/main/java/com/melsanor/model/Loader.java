package com.melsanor.model;

import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;

import java.io.IOException;

/**
 * Loads the data of a <code>Page</code>: <code>init()</code> creates the
 * page's load context and <code>load()</code> fetches the data.
 */
interface Loader
{
	/**
	 * Sets the format supported by this loader.
	 */
	void setFormat(String format);
	
	/**
	 * Indicates if this loader loads the full-scale data of the page.
	 */
	boolean isFullScale();
	
	/**
	 * Creates the load context for this loader's page.
	 */
	LoadContext init() throws IOException, VueRemoteException, InterruptedException;
	
	/**
	 * Loads the data for the context returned by init().
	 */
	Object load(RenderOptions options, Object param) throws IOException, VueRemoteException, InterruptedException;
	
	/**
	 * Releases any resources held by this loader.
	 */
	void release();
}
