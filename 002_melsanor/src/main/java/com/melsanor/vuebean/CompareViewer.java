/*
 * Draws a comparison of two documents held by a CompareVueBean, painting the base and the compared
 * document in different colors onto one tiled view. playDocumentAndOverlays is the rendering entry
 * point. It checks that both documents share a file type and then hands off to renderCompare,
 * which reads the added, deleted and unchanged switches from the bean and picks a sequence of
 * renderPair and renderDifference passes. renderPair replays each document's display lists in a
 * solid foreground color, while renderDifference renders both into offscreen images and combines
 * them through Raster.bitblt. Any pass that does not report FULL_RENDITION stops the sequence, and
 * its code is returned.
 */
package com.melsanor.vuebean;

import com.melsanor.common.Raster;
import com.melsanor.core.RenderOptions;
import com.melsanor.util.Util;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

public class CompareViewer extends TiledViewer
{

	/**
	 * Base and compared documents, taken once from the compare bean in the constructor and passed
	 * to every render pass.
	 */
	private VueBean baseBean = null;
	private VueBean comparedBean = null;
	//colors
	int blackColor = Util.jToWinRGB(Color.black.getRGB());
	/**
	 * Colors converted by Util.jToWinRGB into the integer form given here to
	 * RenderOptions.setForeground and setBackground; renderDifference converts back with winToJRGB
	 * before bitblt.
	 */
	int whiteColor = Util.jToWinRGB(Color.white.getRGB());
	int redColor = Util.jToWinRGB(Color.red.getRGB());
	int greenColor = Util.jToWinRGB(Color.green.getRGB());
	int blueColor = Util.jToWinRGB(Color.blue.getRGB());
	int grayColor = Util.jToWinRGB(Color.gray.getRGB());
	

	public CompareViewer(CompareVueBean bean) 
	{
		// Uses the bean's client area as the component that the tiled viewer draws into.
		this(bean, bean.getClientArea());
	}
	
	public CompareViewer(CompareVueBean compareBean, Component component)
	{
		super(compareBean, component);

		baseBean = compareBean.getBaseVueBean();
		comparedBean =compareBean.getComparedVueBean(); 

        // DO NOT allow select and zoom in compare documents.
      getSelectionHandler().setEnabled(false);
	}

	private final CompareVueBean getCompareVueBean() 
	{
	    return (CompareVueBean)getVueBean();
	}

	private final boolean isAddedShown() 
	{
	    return getCompareVueBean().isAddedEnabled();
	}

	private final boolean isDeletedShown() 
	{
	    return getCompareVueBean().isDeletedEnabled();
	}

	private final boolean isUnchangedShown() 
	{
	    return getCompareVueBean().isUnchangedEnabled();
	}


	// Model events are ignored by the compare viewer.
	public void onModelEvent(VueModelEvent e)
	{
	}


	protected int playDocumentAndOverlays(Graphics g, RenderOptions outputOptions)
	   throws InterruptedException 
	{
		// When the file types differ nothing is drawn, yet FULL_RENDITION is still returned.
		int result = Renderable.FULL_RENDITION;

		//can only compare documents of the same type
		if (hasSameFileType())
			result = renderCompare(g, outputOptions);

		// Negative codes from renderCompare are mapped to PARTIAL_RENDITION, so callers see only
		// Renderable constants.
		if (result < 0)
		    result = Renderable.PARTIAL_RENDITION;
		return result;
	}


	private boolean hasSameFileType() 
	{
		return (baseBean.getFileType() == comparedBean.getFileType());
	}


	private int renderCompare(Graphics g, RenderOptions outputOptions) throws InterruptedException
	{
		// Disable look-ahead on both documents and on this viewer.

		baseBean.setLookAheadEnabled(false);

		comparedBean.setLookAheadEnabled(false);

		setLookAheadEnabled(false);
		boolean added  = isAddedShown();
		boolean deleted   = isDeletedShown();
		boolean unchanged  = isUnchangedShown();
		int result      = Renderable.FULL_RENDITION;
		// The viewer's own background color, used as the second-pass color in the single-sided
		// modes below.
		int background  = Util.jToWinRGB(getVueBean().getBackground().getRGB());

	        // All passes render against white, whatever the bean's background is.
	        outputOptions.setBackground(whiteColor);

	 	outputOptions.enableMode(1048576);

		outputOptions.enableMode(256);

		outputOptions.disableMode(8388608);

		// renderPair and renderDifference copy outputOptions, so every pass inherits these
		// settings, including the unthreaded mode.
		outputOptions.setThreaded(false);

		// Only ADDED mode
		if (added && ! deleted) 
		{
			// Added-only: the compared document is drawn green, then the base document in the
			// background color on top, so where the base draws it covers the green.
			result = renderPair(g, outputOptions, comparedBean, baseBean, greenColor, background);
			if (result != Renderable.FULL_RENDITION)
			    return result;
		}

		// Only DELETED mode
               if (!added && deleted)
		{
			// Deleted-only mirrors the added case: base in red, then compared in the background
			// color on top.
			result = renderPair(g, outputOptions, baseBean, comparedBean, redColor, background);
			if (result != Renderable.FULL_RENDITION)
			    return result;
		}

	    // Render with no UNCHANGED, just a difference
        if (added && deleted && ! unchanged)
		{
            // Both differences without unchanged content: base red, compared green, then a
            // renderDifference pass with the background color as its diffColor.
            result = renderPair(g, outputOptions, baseBean, comparedBean, redColor, greenColor);
			if (result != Renderable.FULL_RENDITION)
			    return result;

            result = renderDifference(g, outputOptions, baseBean, comparedBean, background);
			if (result != Renderable.FULL_RENDITION)
			    return result;
		}
		// Render with UNCHANGED and DELETED and ADDED
	    if (added && deleted && unchanged)
		{
            result = renderPair(g, outputOptions, baseBean, comparedBean, redColor, greenColor);
			if (result != Renderable.FULL_RENDITION)
			    return result;
		}

	    // Render the unchanged content
		if (unchanged) 
		{
                    // Runs after whichever branch above ran whenever unchanged is set; for
                    // example, added plus unchanged runs the added-only pass and then this one,
                    // with blue as diffColor.
                    result = renderDifference(g, outputOptions, baseBean, comparedBean, blueColor);
			if (result != Renderable.FULL_RENDITION)
			    return result;

		}
		return result;
	}


    /**
     * Replays vueBean1 and then vueBean2 through their own viewers, each with a copy of options
     * set to its own page, page size and foreground color, so the second draws over the first. A
     * null bean is skipped, and a non-full result from the first pass returns before the second
     * runs.
     */
    private int renderPair(Graphics g, RenderOptions options, VueBean vueBean1, VueBean vueBean2,
						   int color1, int color2) throws InterruptedException
	{
		int result;
		//Draw the beans with a solid color
		if (vueBean1 != null) 
		{
			RenderOptions vueBeanOptions1 = new RenderOptions(options);
			vueBeanOptions1.setPage(vueBean1.getPage());
			vueBeanOptions1.setPageSize(vueBean1.getPageSize());
			vueBeanOptions1.setForeground(color1);
			result = vueBean1.getViewer().playDisplayLists(g, vueBeanOptions1);
			if (result != Renderable.FULL_RENDITION) // interrupted
				return result;
		}

		if (vueBean2 != null) 
		{
			RenderOptions vueBeanOptions2 = new RenderOptions(options);
			vueBeanOptions2.setPage(vueBean2.getPage());
			vueBeanOptions2.setPageSize(vueBean2.getPageSize());
			vueBeanOptions2.setForeground(color2);
			result = vueBean2.getViewer().playDisplayLists(g, vueBeanOptions2);
			if (result != Renderable.FULL_RENDITION) // interrupted
				return result;
		}
		return Renderable.FULL_RENDITION;
	}	

	
	/**
	 * A special compare that draws only the differences between the two.
	 */	
	private int renderDifference(Graphics g, RenderOptions options, VueBean vueBean1,
                                     VueBean vueBean2, int diffColor) throws InterruptedException
	
	{

		Component comp = getVueBean();
		// Both offscreen images take the destination rectangle's width and height, and the
		// combined result is drawn back at 0,0 on g.
		Rectangle area = options.getDestination().toRectangle();
		Image img1 = comp.createImage(area.width, area.height);
		Graphics gr1 = img1.getGraphics();
		int result = Renderable.FULL_RENDITION;

		if (vueBean1 != null) 
		{
			RenderOptions vueBeanOptions1 = new RenderOptions(options);
			vueBeanOptions1.setPage(vueBean1.getPage());
			vueBeanOptions1.setPageSize(vueBean1.getPageSize());
					
			// Fill the image before playing the display lists.
			vueBeanOptions1.setForeground(blueColor); 
			// img1 is filled red and img2 gray, and each document is played in blue, so the two
			// rasters share a drawing color but differ in background before they are combined.
			gr1.setColor(Color.red);
			gr1.fillRect(area.x, area.y,
			       area.width, area.height);
			
            result = vueBean1.getViewer().playDisplayLists(gr1, vueBeanOptions1);
		}

		// An interrupted first pass skips the second image and the combine; only img1 is flushed.
		if (result == Renderable.FULL_RENDITION) 
		{
		    Image img2 = comp.createImage(area.width, area.height);
		    Graphics gr2 = img2.getGraphics();

			if (vueBean2 != null) 
			{
				RenderOptions vueBeanOptions2 = new RenderOptions(options);
				vueBeanOptions2.setPage(vueBean2.getPage());
				vueBeanOptions2.setPageSize(vueBean2.getPageSize());
				
				vueBeanOptions2.setForeground(blueColor);
				gr2.setColor(Color.gray);
			    gr2.fillRect(area.x, area.y,
					 area.width, area.height);
			    result = vueBean2.getViewer().playDisplayLists(gr2, vueBeanOptions2);

			}
			if (result == Renderable.FULL_RENDITION) 
			{
			    Raster mask = new Raster(img1);
				Raster pass = new Raster(img2);
				int rop2 = 1;

			    // Combines pass into mask using raster operation code rop2 and diffColor converted
			    // back to a Java RGB value; the result is turned into an image and drawn.
			    mask.bitblt(pass, rop2, Util.winToJRGB(diffColor));

				Image img = mask.toImage(comp);
				g.drawImage(img, 0, 0, null);
				img.flush();
		    }
		    img2.flush();
		}
		img1.flush();
		return result;
	}		
}
