package com.melsanor.graphics2d.base;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;

/**
 * Draws AWT images through the state transform, caching filtered images and source pixels per
 * image.
 */
class ImageRenderer extends AbstractImageRenderer {

    /**
     * Off-diagonal terms divided by the determinant below this count as zero.
     */
    private static final double EPSILON = 1E-12;

    private Graphics graphics;
    private GraphicsState state;
    private GeometryScratch scratchPool;
    private ImageCache imageCache = null;

    public ImageRenderer(Graphics g, GraphicsState state, GeometryScratch pool) {
        super();
        graphics = g;
        this.state = state;
        scratchPool = pool;
    }

    private Graphics getGraphics() {
        return graphics;
    }

    private GraphicsState getState() {
        return state;
    }

    private GeometryScratch getScratchPool() {
        return scratchPool;
    }

    private ImageCache getImageCache() {
        if (imageCache == null) {
            imageCache = new ImageCache(this);
        }
        return imageCache;
    }

    public boolean drawImage(Image img, double x, double y,
                              ImageObserver observer) {

        Transform2D Tx = getState().getTransform();

        // The image is drawn at its own size at the rounded position, with the background color
        // behind transparent pixels.
        if (Tx.isIdentity()) {

        	// Identity transform...
            PAN_CtlPoint point = getScratchPool().getPoint1();
            point.setPoint(x, y);
            point = Tx.transform(point, point);
            return getGraphics().drawImage(img,
                                           (int) Math.rint(point.x),
                                           (int) Math.rint(point.y),
                                           getState().getBackground(),
                                           observer);

        } else {

        	// Transform...
            // Will need to cache...
            PAN_Rectangle R = getScratchPool().getRectangle1();
            // AWT returns -1 for a size not yet known, which gives a negative rectangle here.
            R.setRectangle(x, y,
                           img.getWidth(observer),
                           img.getHeight(observer));
			PAN_Rectangle clip = (PAN_Rectangle) getState().getClip();
			// drawImage scales, offsets and caches the transform, so it gets a copy
			// instead of the state's.
			return drawImage(img,
		                   R,
		                   getState().getBackground(),
		                   observer,
		                   new Transform2D(Tx),	// Make a copy of transform...
	       				   clip,
	       				   null);
	    }
    }

	/**
	 * Draw an image through the given transform, using a cached filtered image
	 * where possible.
     */
	public boolean drawImage(
	   Image image,
	   PAN_Rectangle R,
	   Color bgColor,
	   ImageObserver observer,
	   Transform2D Tx,
	   PAN_Rectangle clip,		// optional clip rectangle in device coordinates
	   Color transparentColor)	// optional transparent color
	{
		int dw, dh, dx, dy;
		boolean rtv = false;

		// Transform the bounding rectangle and find the portion needed in
		// the device space...
        PAN_CtlPolygon pol = R.to2DPolygon(getScratchPool().getPolygon1());
        // Device-space image bounds. Under one square pixel of area (e.g. 0.5 by 1.5) nothing is
        // drawn and true is returned.
        pol = Tx.transform(pol, pol);
        dx = (int) Math.rint(pol.points[0].x);
        dy = (int) Math.rint(pol.points[0].y);
        dw = (int) Math.rint(pol.points[1].x - pol.points[0].x);
        dh = (int) Math.rint(pol.points[2].y - pol.points[0].y);

		// Look at the transform...
		// Get the scale and the shear factors in X and Y...
		double sx = Tx.getM11(),
			sy = Tx.getM12(),
			shy = Tx.getM21(),
			shx = Tx.getM22();
		
		// Get the determinant of the 2x2 matrix and the inverse determinant...
		double d = sx * shx - shy * sy,
			id = 1.0 / d;
			
		// Get the bounds...
		PAN_Rectangle bounds = pol.getBounds(null);
		
		// Do a fast test of the size...
		if ((bounds.getWidth() * bounds.getHeight()) < 1.0) {
			// No, the image is too small for useful display.  Flag that we've done the job...
			return true;
		}
		
		// Check the magnitude of the shear and scale factors...
		// If the determinant is too large, don't do the scaling...
		if (d < 64.0 && ((Math.abs(sy * id) < EPSILON && Math.abs(shy * id) < EPSILON) // Diagonal matrix...
					  ||(Math.abs(sx * id) < EPSILON && Math.abs(shx * id) < EPSILON))) {  // Anti-diagonal matrix...
			// Pure scaling image rendition...
			Tx.scale(Math.sqrt(Math.abs(id)));	// Adjust the transform so that only "mirroring" applies...
			// A diagonal or anti-diagonal transform with determinant under 64 keeps only its
			// mirroring and is filtered whole. For uniform scale 4, d is 16 and the factor is
			// 0.25. Larger scales take the clip path.
			Tx.setOffset(0.0, 0.0);				// And don't do any window swizzling...
			clip = null;						// Draw without clipping...
		} else {
			// Check the clip with the size of the device rectangle and the world rectangle...
			if (clip != null) {
				
				// Check fast...
				if (!clip.intersects(bounds)) // The clip does not intersect our image...?
				{ return true;	// That's the end...
				}
				
				// Check if the clip contains the image...
				if (clip.contains(bounds)) { clip = null; }	// Don't clip at all...
				else {	// Do an actual intersection...
					
					// Figure out what the clip rect would be in terms of the
					// source world coordinates rectangle...
					Transform2D invTx = new Transform2D();	// Get an inverse transform...
					// Reached when the clip partly covers the image. The clip is mapped to source
					// space, cut to R, mapped back, then cut to the clip and image bounds.
					Tx.inverse(invTx);						// Transform from dest space to source space...
					
					// Intersect the clip with the source polygon...
					pol = clip.to2DPolygon(pol);	// Get a polygon out of the clip...
					pol = invTx.transform(pol, pol);
					// Compute its bounds in the source drawing space...
					PAN_Rectangle clipBounds = pol.getBounds(null);
					
					// Intersect the source drawing space with the source drawing rectangle...
					PAN_Rectangle.intersect(clipBounds,
									    R,
									    clipBounds);
					
					// Convert the intersection to the device space...
					pol = clipBounds.to2DPolygon(pol);
					pol = Tx.transform(pol, pol);
					// ...and back into a clip...
					clipBounds = pol.getBounds(clipBounds);	// Got the real clip in view space...
					
					// And intersect the real clip with our display rectangle...
					PAN_Rectangle.intersect(clip, clipBounds, clipBounds);
					PAN_Rectangle.intersect(clipBounds, bounds, clipBounds);
					clip = clipBounds;
				
				}
			}
		}
		
		// Fetch the image entry from the image cache...
		TransformImageFilter imgFilter = getImageCache().getEntry(image, Tx);
		Image filteredImage = null;

		if (imgFilter != null) {
			filteredImage = getImageCache().getImage(imgFilter);
		}

		if (filteredImage != null) {

			PAN_Rectangle entryClip = imgFilter.getClip();
			
			// A cached image whose clip does not cover the new one is flushed so AWT rebuilds it.
			// Its filter takes the new clip.
			if (entryClip != clip
			&&	entryClip != null	// Has a clip associated with the filter...
			&&  !entryClip.contains(clip)) {
				
			 	// Free the failed image...
			 	filteredImage.flush();	// So that it will go away...
				
				// Need a better image...
				imgFilter.setClip(clip);
			}
		}
		
		if (filteredImage == null) {

			// No image cache entry...
			// No image was found.  Create it...
			ImageProducer imgSrc = image.getSource();
			
			// Each source is wrapped once, so filters for other transforms reuse the stored
			// pixels. Its consumer calls block until the pixels are complete.
			if (!(imgSrc instanceof CachedImageSource)) {
				// Find it in the producer cache...
				ImageProducer cachedSrc = getImageCache().getProducer(image);
				
				if (cachedSrc == null) {
					// Add the producer to the cache...
					imgSrc = new CachedImageSource(imgSrc);
					getImageCache().putProducer(image, imgSrc);	
				} else {
					imgSrc = cachedSrc;
				}
			}

			// No image was found.  Create it...
			imgFilter = new TransformImageFilter(Tx, clip);
			if (transparentColor != null) { imgFilter.setTransparentColor(transparentColor); }
			getImageCache().removeImage(image,
				   (Transform2D) null);
		
			filteredImage = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(imgSrc, imgFilter));

			// Stored both by image and transform and by filter.
			getImageCache().putImage(filteredImage, Tx, imgFilter);
			getImageCache().putImageByKey(imgFilter, filteredImage);
		}

		// Get the clip of the filter...
		PAN_Rectangle entryClip = imgFilter.getClip();
		
		if (entryClip != null) { bounds = entryClip; }
		
		// Get the bounds of the what we drew...
		dx = (int) bounds.getX(); 
		dy = (int) bounds.getY();
		// Padding then truncating: 99.6 becomes 101.
		dw = (int) (bounds.getWidth() + 1.5); 
		dh = (int) (bounds.getHeight() + 1.5);
		
		try {
			rtv = getGraphics().drawImage(filteredImage,
										  dx, dy, dw, dh,
							  	  		  bgColor, 
							  	  		  observer);
			
			// True means AWT drew the image completely.
			if (rtv) {
				// We can remove it...
				getImageCache().removeImage(filteredImage, Tx);
			}
		} catch (Throwable t) {
			// Any Throwable is logged, and false is returned.
			Messages.debugMsg
	            (0,
	             "Error occurred while drawing image",
	             t);
		}
		return rtv;
	}
}
