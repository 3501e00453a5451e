package com.melsanor.graphics2d.impl;

import com.melsanor.graphics2d.CPaint;
import com.melsanor.util.Messages;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;

/**
 * A TexturePaint that implements CPaint and accepts any Image.
 */
class ImageTexturePaint extends TexturePaint implements CPaint {
	/**
	 * Component required by the MediaTracker; it is never displayed.
	 */
	private static Component trackerComponent = new PlaceholderComponent();

	/**
	 * Constructs an ImageTexturePaint using an Image and an anchor Rectangle. The Rectangle
	 * provides the mapping between the user and device spaces for the TexturePaint.
	 * 
	 * @param image Source image.
	 * @param bounds Rectangle used to map between user and device spaces.
	 */
	public ImageTexturePaint(Image image, Rectangle bounds){
		super(toBufferedImage(image), bounds);
	}

	/**
	 * Gets a BufferedImage suitable for TexturePaint, preferring a format compatible with the
	 * default screen.
	 * 
	 * @param image Source image.
	 */
	private static BufferedImage toBufferedImage(Image image){
		// These are returned as they are, without being copied.
		if(image instanceof BufferedImage){
			return (BufferedImage) image;
		}

		// The image must be loaded, or waiting for one second must end, before its size and pixels
		// are read; a failure here is only reported.
		waitForImage(image);
		// Grabs one pixel to find the color model, so a loaded image is required.
		boolean hasAlpha = imageHasAlpha(image);

		BufferedImage result = null;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		try{
			GraphicsDevice gs = ge.getDefaultScreenDevice();
			GraphicsConfiguration gc;
			gc = gs.getDefaultConfiguration();
			// A size of -1 means the image is still not loaded after the wait, and creating the
			// image would then fail.
			result = gc.createCompatibleImage(image.getWidth(null), image.getHeight(null),
					(hasAlpha) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		} // try
		catch(Exception e){
			// A headless environment throws here; the fallback below builds an image without a
			// screen.
			Messages.msg("This system has no screen.");
		} // catch
		if(result == null){
			/*
			 * Without a screen configuration, create a plain BufferedImage.
			 */

			result = new BufferedImage(image.getWidth(null), image.getHeight(null), (hasAlpha) ? BufferedImage.TYPE_INT_ARGB
					: BufferedImage.TYPE_INT_RGB);
		}

		/*
		 * Draw the image onto the buffered image.
		 */
		Graphics2D g2d = result.createGraphics();
		try{
			g2d.drawImage(image, 0, 0, null);
		}
		finally{
			// Releases the graphics resources even if drawing fails.
			g2d.dispose();
		}
		return result;
	}

	/**
	 * Waits up to one second for the source image to load.
	 * 
	 * @param image Source image.
	 * @return false if loading failed, true otherwise.
	 */
	private static boolean waitForImage(Image image){
		boolean isImageComplete = true;
		MediaTracker mt = new MediaTracker(trackerComponent);

		mt.addImage(image, 0);

		try{
			// Waits at most 1000 ms; an image still loading after that proceeds as if complete.
			mt.waitForID(0, 1000L);
			if(mt.isErrorAny()){
				isImageComplete = false;
				Messages.msg("Error loading image");
			}
		}
		catch(Exception e){
			Messages.debugMsg("Error in tracker", e);
			isImageComplete = false;
		}
		return isImageComplete;
	}

	/**
	 * Returns if the BufferedImage has an alpha channel (transparency).
	 * 
	 * @param bi BufferedImage to check.
	 * @return true if the BufferedImage has a valid alpha channel, false otherwise.
	 */
	private static boolean bufferedImageHasAlpha(BufferedImage bi){
		ColorModel cm = bi.getColorModel();

		return cm.hasAlpha();
	}

	/**
	 * Returns if the grabbed image has an alpha channel (transparency).
	 * 
	 * @param image to grab.
	 * @return true if the grabbed image has a valid alpha channel, false otherwise.
	 */
	private static boolean grabHasAlpha(Image image){
		// A single pixel is enough because only the color model is used.
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, 1, 1, false);

		try{
			grabber.grabPixels();
		}
		catch(InterruptedException ie){
		}
		// If the grab was interrupted the color model may not be known yet.
		ColorModel cm = grabber.getColorModel();
		return cm.hasAlpha();
	}

	/**
	 * Returns if the Image has an alpha channel (transparency). If the Image is a BufferedImage, its
	 * color model is checked; otherwise a pixel of the image is grabbed to get its color model.
	 * 
	 * @param image Image to check.
	 * @return true if the Image has a valid alpha channel, false otherwise.
	 */
	private static boolean imageHasAlpha(Image image){
		boolean hasAlpha;
		if(image instanceof BufferedImage){
			BufferedImage bi = (BufferedImage) image;
			hasAlpha = bufferedImageHasAlpha(bi);
		}
		else{
			hasAlpha = grabHasAlpha(image);
		}
		return hasAlpha;
	}

} /* Class ImageTexturePaint */
