package com.melsanor.view;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Overlay;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;
import com.melsanor.graphics.RenderTransform;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.job.SafelyStopableThread;
import com.melsanor.model.BaseOverlay;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
* ImageRenderEntity is responsible for converting a Page or Overlay into a Image and 
* rendering said image to the passed in graphics.
*/
public class ImageRenderEntity implements RenderEntity
	{
	/**
	 * Carries a result or exception out of the uninterrupted task, whose Runnable cannot return or
	 * throw checked exceptions.
	 */
	private static class ResultHolder
		{
		private Object result = null;
		}

	/**
	 * Serializes rendering because pendingImage is shared instance state.
	 */
	private Object renderLock = new Object();
	
	// hold on to the image that we get back so we can clean it up
	// immediately after its rendered.
	private Image pendingImage = null;

	public void release()
		{}

	/**
	 * Return the lock used to synch this instance
	 *
	 * @return Object Lock used to synch this instance
	 */
	protected Object getRenderLock()
		{
		return(renderLock);
		}

	// *****	BEGIN IMPLEMENTATION OF  RenderEntity ******
	
	/**
	 * Render an image using the Graphics context provided.
	 *
	 * @param gc Graphics context to render into
	 * @param options Rendering options
	 * @return Page status
	 */
	public int renderEntity(Graphics gc, RenderOptions options, com.melsanor.model.CachedOverlay renderObj)
		throws InterruptedException
	{
		// handle rendering overlays
		if (renderObj instanceof com.melsanor.model.OverlayBinding)
			return renderOverlay(gc, options, (com.melsanor.model.OverlayBinding)renderObj);
		
		try
			{
			synchronized (getRenderLock())
				{
				BaseOverlay overlay = (BaseOverlay)renderObj;
				PAN_CtlRange orgDest = options.getDestination();
				// For document type 2 the destination corners are sorted in place so min is the
				// top-left used for drawing.
				if (overlay.getViewContext().getDocument().getDocumentInfo().getType() == 2)
					{
					orgDest.sortpoints();
					options.setDestination(orgDest);
					}

				// Load the image
				loadImage(overlay, options);

				// Draw if the image is valid
				if(pendingImage != null)
					{

					int left = (int) Math.rint(orgDest.min.x);
					int top = (int) Math.rint(orgDest.min.y);
					boolean result = false;

					// background color used for the transparent pixels of the image
					Color borderColor = null;

					if(options.fillBackground())
						{
						borderColor = options.getBackgroundColor();
						}

					// Drawing is serialized on the options' image lock, shared with other users of
					// these options.
					synchronized ( options.getImageLock() )
						{
						result = gc.drawImage(pendingImage, left, top, borderColor, null);
						}

					// The image is flushed and dropped right after drawing so it is held only for
					// one render.
					pendingImage.flush();
					pendingImage = null;
					if (!result)
						{
						Messages.error("Failed to draw Image !");
						return 0;
						}
					}
				}
			return 3;
			}
		catch (com.melsanor.core.VueRemoteException ex)
			{
			Messages.debugMsg("Exception while loading image", ex);
			// Load failures reach callers as a NullPointerException, not the checked remote
			// exception.
			throw new NullPointerException("Error loading image");
			}
	}

	/**
	 * Compute the bounds of the destination rectangle in terms of the overlay's
	 * coordinate system.
	 *
	 * @param options the render options
	 * @return the bounds of the mapped destination
	 */
	private PAN_CtlRange computeDestinationBounds(RenderOptions options)
	{
		Transform2D transform = RenderTransform.getDeviceTransform(options);
		Transform2D inverse = new Transform2D();
		transform.inverse(inverse);

		// map the destination polygon to the overlay's units
		PAN_CtlPolygon testPolygon = com.melsanor.graphics.GeometryUtil.transformPolygon(inverse, options.getDestination(), (PAN_CtlPolygon)null);
		return(new PAN_CtlRange(testPolygon.getBounds(null)));
	}

	/**
	 * Load the base overlay into pendingImage.
	 * @param overlay
	 * @param options
	 * @throws InterruptedException
	 */
	private void loadImage(final BaseOverlay overlay, final RenderOptions options)
		throws InterruptedException, VueRemoteException
	{
		Thread curThread = Thread.currentThread();
		if (curThread.isInterrupted())
			throw new InterruptedException("Image rendering interrupted");
			
		// On a SafelyStopableThread the image is created through doUninterruptedTask, and checked
		// exceptions are passed back through the holder and rethrown here.
		if(curThread instanceof SafelyStopableThread)
		{
			final ResultHolder holder = new ResultHolder();

			SafelyStopableThread workForMe = (SafelyStopableThread) curThread; 
			workForMe.doUninterruptedTask( new Runnable() 
			{
				public void run()
				{
				try
					{
					holder.result = overlay.createImage(options);
					}
				catch(com.melsanor.core.VueRemoteException ex)
					{
					holder.result = ex;
					}
				catch(InterruptedException ex)	
					{
					holder.result = ex;
					}
				catch(Exception ex)
					{
					Messages.debugMsg("Exception while loading image",ex);
					// Other exceptions are wrapped unchecked and leave the task without setting a
					// result.
					throw new RuntimeException("Error loading image");
					}
				}
			});

			if (holder.result instanceof VueRemoteException)
				throw (VueRemoteException) holder.result;
			else if (holder.result instanceof InterruptedException)
				throw (InterruptedException) holder.result;

			pendingImage = (Image) holder.result;
		}
		else
		{
			pendingImage = overlay.createImage(options);
		}
	}

	/** renderOVerlay - Render a Overlay image
	 *
	 */
	private int renderOverlay(Graphics gc, RenderOptions options, com.melsanor.model.OverlayBinding renderObj)
	throws InterruptedException
		{
		PAN_CtlRange srcRange;
		PAN_CtlRange orgSrcRange;
		PAN_CtlPolygon testPolygon;
		PAN_CtlPolygon rotateWCS;

		PAN_CtlPoint	origin		= null;
		Transform2D	imageToScreen	= null;
		Color	bkgColor	= null;
		Image	image		= null;

		double widthRatioDestToOverlay = 0.0;
		double heightRatioDestToOverlay = 0.0;

		try
			{
			synchronized (getRenderLock())
				{
				PAN_Overlay panOverlay = renderObj.getOverlay();

				options.setOverlayShareID(panOverlay.getShareID());

				// this intersects the screen clip to the destination
				PAN_CtlRange destRange = computeDestinationBounds(options);

				Transform2D tcurr = new Transform2D(options.getTransfrom());
				Transform2D inverse = new Transform2D();
				tcurr.inverse(inverse);

				destRange = com.melsanor.graphics.GeometryUtil.transformRange(inverse, destRange, new PAN_CtlRange());

				srcRange = destRange.intersection(panOverlay.getSrcExtents());

				// the following set a point array to a 1x1 box, this is used
				// later to compute the transformed bounding box
				PAN_CtlPoint points1x1[] = { new PAN_CtlPoint(0.0,0.0), new PAN_CtlPoint(1.0,0.0), new PAN_CtlPoint(1.0,1.0), new PAN_CtlPoint(0.0,1.0) };

				// max coordinate the for the destination is determined from the the transformed 1x1
				testPolygon = new PAN_CtlPolygon(points1x1, 4);
				tcurr = new Transform2D(panOverlay.getTransform());
				testPolygon = tcurr.transform(testPolygon, null);

				Transform2D mat2D = RenderTransform.getDeviceTransform(options);

				// apply the new transform to the coordinate array
				testPolygon = mat2D.transform(testPolygon, testPolygon);

				PAN_CtlPoint p1 = testPolygon.getPoint(0);
				PAN_CtlPoint p2 = testPolygon.getPoint(1);
				PAN_CtlPoint p3 = testPolygon.getPoint(2);
				PAN_CtlPoint p4 = testPolygon.getPoint(3);

				PAN_Line line = new PAN_Line(p1, p2);

				PAN_CtlPoint p1_p3 = line.project(p3, null);

				line.setLine(p2, p3);
				double height = p4.distanceFrom(line.project(p4, null));
				double width = p3.distanceFrom(p1_p3);

				// The test comes after the geometry work; an empty visible part of the overlay
				// returns 3 without loading an image.
				if ((srcRange == null) || (srcRange.isEmpty()))
					return(3);

				// used to store the width and height of the destination transformed to a point
				double transformedWidth = 0;
				double transformedHeight = 0;

				// Height and width look swapped against the source axes; the pairing is kept as
				// used by the requested image size.
				transformedWidth = (height*srcRange.width())/panOverlay.getSrcExtents().width();
				transformedHeight = (width*srcRange.height())/panOverlay.getSrcExtents().height();

				options.setSource(srcRange);

				options.setDestination(new PAN_CtlRange(0.0, 0.0, transformedWidth, transformedHeight));
				options.setRotate(0);
				options.setFlip(0);
				loadImage((BaseOverlay)renderObj.getOverlayEntity(), options);

				if(pendingImage == null)
					return(3);

				double lineRatio = height;
				double lineRatio2 = width;

				// scale the image to the unit box
				Transform2D mat3 = new Transform2D(1/lineRatio, 0.0, 0.0, 1/lineRatio2);

				// The offset is the visible part's position as a fraction of the full source
				// extents; for file type 2 y is measured from the top.
				double xDiff = (srcRange.min.x - panOverlay.getSrcExtents().min.x);
				double yDiff = 0;

				if(panOverlay.getFileInfo().getType() == 2)
					yDiff = (panOverlay.getSrcExtents().max.y - srcRange.max.y);
				else
					yDiff = (srcRange.min.y - panOverlay.getSrcExtents().min.y);

				xDiff = xDiff/panOverlay.getSrcExtents().width();
				yDiff = yDiff/panOverlay.getSrcExtents().height();

				Transform2D mat2 = new Transform2D();

				mat2.setOffset(xDiff, yDiff);

				mat3.applyTransform(mat2);

				// Check for flipped image
				boolean isFlipped = (options.getPageSize().height()*panOverlay.getFileInfo().getPageSize().height()) < 0;
				if (isFlipped)
					{
					// Translating by 1 then scaling y by -1 maps y to 1 - y, keeping the box
					// within 0..1.
					HMatrix mxFlip = HMatrix.IDENTITY();
					// Translate
					mxFlip.translate(new PAN_CtlPoint(0.0, 1.0), false);
					// Scale
					mxFlip.scale(1.0, -1.0, 1.0, false);
					// Apply the flip transform to mat3
					mat3.applyTransform(new Transform2D(mxFlip));
					}
				// Apply the overlay's transform
				mat3.applyTransform(new Transform2D(panOverlay.getTransform())); 
				// Now apply the overall transform needed to map image to screen
				mat3.applyTransform(mat2D); 

				CGraphics2D g2D = Graphics2DFactory.createGraphics2D(gc);

				g2D.setTransform(mat3);

                Color borderColor = null;

				//get the background color of the raster before rendering.
                //this allows us to be able to rid of this color by making it transparent
                //rather than having a border around the image
				borderColor = options.getBackgroundColor();

                int hints = panOverlay.getFlags();

				image = pendingImage;
				Component component = options.getComponent();

				// if flag 4 is set, the background color is not drawn; on Java 5
				// the pixels of that color are made transparent first
				if((hints & 4) != 0)
					{
					if (JavaVendor.isJava5() && !JavaVendor.isJava6())
						image = makeColorTransparent(pendingImage, borderColor);
					borderColor = null;
					}

                g2D.drawImage(image, 0.0, 0.0,borderColor, component);
				}
			}
		catch (com.melsanor.core.VueRemoteException ex)
			{
			Messages.debugMsg("Exception while loading image", ex);
			throw new NullPointerException("Error loading image");
			}

		return(3);
		}

    /**
     * Copies the image into ARGB and sets alpha 0 on pixels whose RGB exactly equals the color;
     * the image must already be loaded, since unknown sizes of -1 would make the buffer fail.
     */
    public Image makeColorTransparent(Image im, Color color)
    {
		int transparencyFactor = 0;
		int height = im.getHeight(null);
		int width = im.getWidth(null);
        BufferedImage bufimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		Graphics g = bufimg.createGraphics();
		g.drawImage(im,0,0,null);
		g.dispose();

        int i = color.getRed();
		int j = color.getGreen();
		int k = color.getBlue();

		WritableRaster raster = bufimg.getRaster();

		int av[] = new int[4];
		for(int y = 0; y < height; y++)
		{
			for(int x = 0; x < width; x++)
			{
				// Reuses one array per pixel; band order is red, green, blue, alpha for
				// TYPE_INT_ARGB.
				av = raster.getPixel(x, y, av);
				if (av[0] == i && av[1] == j && av[2] == k)
				{
					av[3] = transparencyFactor;
					raster.setPixel(x, y, av);
				}
			}
			
		}

        return bufimg;
	} 
		
	public void setClip(Rectangle clip)
	{
	}
	
	public void setComponent(Component comp)
	{
	} 
	
	public boolean isRenderable() 
	{
		return(true);
	}

	public boolean isInteractive() 
	{
		return(false);
	}

	public boolean acceptsEvent(VueModelEvent evt) 
	{
		return(true);
	}

	public int postRender(Graphics gc, RenderOptions options,com.melsanor.model.CachedOverlay entity,int status) 
	throws InterruptedException
		{
		return(status);
		}

	// ***** END IMPLEMENTATION OF RenderEntity *****
	}
