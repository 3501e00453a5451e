package com.melsanor.common;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

/**
 * The class <b>Raster</b> contains raster image methods.
 */

public class Raster implements ImageObserver {

	public int width;
	public int height;
	public int pixel[];
	/**
	 * This is set from imageUpdate on the image-loading thread and polled by the constructor's
	 * wait loop.
	 */
	volatile boolean dimensionsReady;

	/* Raster Operation Code Constants */
	public static final int ROP_AND		= 1;
	public static final int ROP_INVERSE	= 2;
	public static final int ROP_NAND	= 3;

	// Assumes a PixelGrabber that grabs the full image.
	//
	public Raster(Image image){
		// Passing this as the observer lets imageUpdate report the dimensions when they are not
		// yet known, which shows up as a negative value.
		dimensionsReady = false ;
		width = image.getWidth(this);
		height = image.getHeight(this);
		try {
			if (width < 0 || height < 0) {
				// The constructor polls every 100 ms until imageUpdate reports both dimensions as
				// non-negative or reports that loading failed.
				while (!dimensionsReady) {
					Thread.sleep(100);
				}
				if (width < 0 || height < 0) {
					width = 0;
					height = 0;
				}
			}
			pixel = new int[width * height];
			PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, pixel, 0, width);
			pg.grabPixels();
		} catch (InterruptedException e) {
			width = 0;
			height = 0;
			pixel = null;
		}
	}

	public boolean imageUpdate(Image imgIn, int flagsIn, int x, int y, int w, int h)
	{
		if ((flagsIn & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0) {
			dimensionsReady = true;
			return false;
		}
		if ((flagsIn & ImageObserver.WIDTH) != 0) {
			width = w;
		}
		if ((flagsIn & ImageObserver.HEIGHT) != 0) {
			height = h;
		}
		// Returning true while a dimension is still unknown keeps the updates coming; returning
		// false stops them once both are known.
		dimensionsReady = (width >= 0 && height >=0);
		return !dimensionsReady;
	}

	public int size() { return width*height; }

	/**
	 * Performs image raster operations.
	 *
	 * @param mask The mask raster of dimensions equal to this raster.
	 * @param rop The raster operation code defined by ROP_ constants (AND, NAND, INVERSE).
	 * @param fillPixel The fill pixel to be used for AND and NAND.
	 */
	public void bitblt(Raster mask, int rop, int fillPixel)
	{
		// The mask is read at the same indices, so it must have at least as many pixels as this
		// raster.
		int count = size();

		switch(rop) {
		case ROP_AND:
			// Pixels that differ from the mask or are white are cleared,
			// the remaining ones take fillPixel
			for( int i=0; i<count; ++i ) {
				if (pixel[i] != mask.getPixel(i)) {
					pixel[i] = 0x00000000;
				} else if (pixel[i] == 0xFFFFFFFF) {
					pixel[i] = 0x00000000;
				} else {
					pixel[i] = fillPixel;
				}
			}
			break;
		case ROP_INVERSE:
			// invert the image
			for( int i=0; i<count; ++i)
				pixel[i] = ~pixel[i];
			break;
		case ROP_NAND:
			// Pixels equal to the mask are cleared; differing ones take
			// fillPixel unless the mask pixel is zero
			for( int i=0; i<count; ++i) {
				if( pixel[i] != mask.getPixel(i) ) {
					if( mask.getPixel(i) == 0x00000000 ) {
						pixel[i] = 0x00000000;
					} else {
						pixel[i] = fillPixel;
					}
				} else {
					pixel[i] = 0x00000000;
				}
			}
			break;
		// Any other rop value leaves the pixels unchanged.
		default:
		}
	}

	public Image toImage(Component scratchPad) {
		// The scan width is the raster width, which matches how the PixelGrabber filled the array
		// row by row.
		return scratchPad.createImage(new MemoryImageSource(width, height, pixel, 0, width));
	}

	public int getPixel(int index) { return pixel[index]; }
}
