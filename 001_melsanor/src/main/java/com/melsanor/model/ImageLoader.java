/*
 * Renders page images on the remote document and turns the returned bytes into an AWT Image.
 * init() batch-loads page properties chosen by document type, then returns a placeholder model for
 * full-scale loaders or an image model otherwise. load() renders only for preview loaders, once
 * until the flag is cleared. loadImage() sets the source and destination ranges: an enlarged
 * whole-page preview, or for full scale the page area that maps onto the destination through the
 * inverse viewport transform.
 */
package com.melsanor.model;

import com.melsanor.core.DocumentInfo;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Messages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;

/**
 * Loads page images rendered by the remote document. A full-scale loader
 * creates a <code>PlaceholderModel</code> in <code>init()</code>; otherwise
 * an <code>ImageModel</code> is created and <code>load()</code> renders a
 * preview image once.
 */

class ImageLoader extends AbstractLoader
{
	/**
	 * Set after a preview render so that repeated load() calls return null; release() and
	 * resetLoaded() clear it.
	 */
	protected boolean loaded = false;
	private static final Dimension PREVIEW_SIZE = new Dimension(650, 440);
	private boolean fullScale = true;
	
	
	// constructor 
	ImageLoader(Page page, boolean isFullScale)
	{
		super(page);
		fullScale = isFullScale;
	}
	public synchronized void release()
	{
		super.release();
		loaded = false;
	}
	/**
	 * Indicates if this loader requests a full-scale version of the raster
	 * image.
	 */
	public boolean isFullScale()
	{
		return fullScale;
	}
	/**
	 * Creates a loader context.
	 */
    public synchronized LoadContext init() throws VueRemoteException, InterruptedException
	{
    	String[] initProps;
		
		// get initial properties depending on type
    	DocumentInfo info = getPage().getDocument().getDocumentInfo();
		if (info.getType() == 2)
		{
			// vector documents
	        initProps = new String[] {
	                "fileGetViewportsState", "fileGetXRefsState",
	                "fileGetBlocksNames", "fileGetViewsNames",
	                "fileGetLinks"};
		}
		else if (info.getType() == 4)
		{
			// spreadsheets
			initProps = new String[] {
					"fileGetLinks",
					"fileGetSpreadSheetDimensions"};
		}
		else
		{
			initProps = new String[] {"fileGetLinks"}; 
		}
		
		// loads them with a batch call
		getPage().getImageState().init(initProps, true);
	            
		
		// create a model based on the full-scale flag
		if (fullScale)
		{
			return new PlaceholderModel(getPage(), this);
		}
		else
		{
			return new ImageModel(getPage(), this);
		}
    }
	/**
	 * Loads the preview image once; returns null for full-scale loaders
	 * or when the image was already loaded.
	 */
	public synchronized Object load(RenderOptions options, Object ignore) throws VueRemoteException, InterruptedException
	{
		Messages.debugMsg(10, "load(" + options + ", " + ignore + ") "); 
		
		// Full-scale loaders always get null here, and preview loaders get null after their first
		// render.
		if (fullScale == true || loaded == true)
		{
			return null;
		}
		
		options.setFlip(0);
		options.setRotate(0);
		
		Image image = loadImage(options);
		this.loaded = true;
		return image;
	}
	public Image loadImage(RenderOptions options) throws VueRemoteException, InterruptedException
	{
		checkState();
		options.setDisplayListIndex(0);
		options.setFormat(getFormat());
		Messages.debugMsg(50, "fmt = " + options.getFormat()); 
		Messages.debugMsg(50, "src = " + options.getSource()); 
		Messages.debugMsg(50, "dst = " + options.getDestination()); 
		
		if (!fullScale)
		{
			PAN_CtlRange src = new PAN_CtlRange(options.getPageSize());
			double height = src.height();
			double width = src.width();
			double scale = 1.0;
			// Only pages smaller than the preview box in both dimensions are enlarged, by the
			// smaller ratio; a 325 by 220 page gives scale 2.0 and a 650 by 440 destination, while
			// a 700 by 100 page keeps scale 1.
			if (width < PREVIEW_SIZE.width && height < PREVIEW_SIZE.height)
			{
				scale = Math.min(PREVIEW_SIZE.width/width, PREVIEW_SIZE.height/height);
			}
			PAN_CtlRange dst = new PAN_CtlRange(0, 0, width*scale, height*scale);
			
			// With equal colors nothing drawn would show against the background, so the foreground
			// becomes the bitwise complement of the background.
			if (options.getBackground() == options.getForeground())
				options.setForeground(~options.getBackground());
			options.setSource(src);
			options.setDestination(dst);
			options.setRotate(0);
			options.setFlip(0);
		}
		else
		{
			if (getVueBean().is3dPage())
			{
				options.setRotate(0);
				options.setFlip(0);
			}
			// The destination rectangle is mapped back through the inverse view transform, and the
			// bounding box of that polygon becomes the source, so only the page area that lands in
			// the destination is rendered.
			Transform2D td = com.melsanor.graphics.ViewportTransform.computeTransform(options);
			Transform2D ti = new Transform2D();
			td.inverse(ti);
			PAN_CtlPolygon imgParaPolyDst = com.melsanor.graphics.TransformUtil2.transformRangeToPolygon(ti, options.getDestination(), null);
			PAN_CtlRange src = new PAN_CtlRange(imgParaPolyDst.getBounds(null));			
			options.setSource(src);
		}
		
		PAN_CtlRange src = options.getSource();
		src.sortpoints();
		options.setSource(src);
		
		// When this mode bit is set, it is cleared from the options and force-to-black is
		// requested instead.
		if (options.isModeEnabled(0x800000))
		{
			options.disableMode(0x800000);
			options.setForceToBlack(true);
		}

		Messages.debugMsg(50, "src = " + options.getSource()); 
		Messages.debugMsg(50, "dst = " + options.getDestination()); 
		
		byte[] imgBytes = fileRender(options);
		// Checked again after the remote call, so a suspend or interrupt during a long render
		// stops the load before the image is decoded.
		checkState();
		
		long t0 = System.currentTimeMillis();
		
		Image image = null;
		
		if (image == null)
		{
			// Toolkit images decode asynchronously, so a MediaTracker waits for this one; the
			// tracker needs a component, taken from the options or else the VueBean.
			image = Toolkit.getDefaultToolkit().createImage(imgBytes);
			
			// wait up to a second for the image to load
			Component c = null;
			if (options.getComponent() instanceof Component)
			{
				c = (Component)options.getComponent();
			}
			else
			{
				c = getVueBean();
			}
			
			Messages.debugMsg("Media tracker "+options.getComponent()); 
			MediaTracker tracker = new MediaTracker(c);
			tracker.addImage(image, 0);
			
			try
			{
				// After the one-second timeout or a load error, the image is still returned and
				// may be incomplete.
				tracker.waitForID(0, 1000);
				if (tracker.isErrorAny())
				{
					Messages.msg("Error loading image"); 
				}
			}
			catch (Exception ex)
			{
				Messages.debugMsg("Error in tracker", ex); 
			}
		}
		
		long imageTime = (System.currentTimeMillis() - t0);
		Messages.debugMsg("Image creation time - " + imageTime + " ms"); 
		
		return image;
	}
	
	/**
	 * Resets the loaded flag.
	 */
	synchronized void resetLoaded()
	{
		// Lets the next load() render the preview again.
		this.loaded = false;
	}
}
