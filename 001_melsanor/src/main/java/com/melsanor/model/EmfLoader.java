/*
 * Renders the page once as EMF through the inherited fileRender(), after init() batch-loads the
 * page links and returns a MetaFileModel.
 */
package com.melsanor.model;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;

/**
 * Subclass of ImageLoader that renders the page as EMF data.
 */
public class EmfLoader extends ImageLoader
{
	/**
	 * Constructor
	 */
	public EmfLoader(Page page)
	{
		super(page, false);
	}
	public String getFormat()
	{
		return "EMF";
	}
	
	public synchronized LoadContext init() throws VueRemoteException, InterruptedException
	{
		checkState();
		String[] initProps = new String[] {"fileGetLinks"}; 
		getPage().getImageState().init(initProps, true);
		return new MetaFileModel(getPage(), this);
	}
	public Object load(RenderOptions options, Object ignore) throws VueRemoteException, InterruptedException
	{
		// The loaded flag comes from ImageLoader, so release() or resetLoaded() allow another
		// render.
		if (loaded) return null;
		
		RenderOptions emfRO = new RenderOptions(options);
		emfRO.setFormat("EMF");
		
		PAN_CtlRange rng = getPage().getPageSize();
		emfRO.setSource(rng);
		double ratio = rng.width()/rng.height();
		ratio = Math.abs(ratio);
		// The destination keeps the page's aspect ratio at a fixed width of 4096; a page 200 wide
		// and 100 tall gives ratio 2 and a 4096 by 2048 destination.
		emfRO.setDestination(new PAN_CtlRange(0, 0, 4096, 4096/ratio));
		
		byte[] rData = fileRender(emfRO);
		if (rData != null)
		{
			loaded = true;
		}
		return rData;
	}
}
