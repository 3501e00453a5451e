package com.melsanor.graphics2d.base;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.util.Hashtable;

/**
 * Reads its source producer once, keeps the pixels, then serves every consumer from a
 * MemoryImageSource built on that buffer.
 */
public class CachedImageSource implements ImageProducer, ImageConsumer {

	private ImageProducer source;
	private MemoryImageSource memorySource;
	private Object pixels;
	private int width, height;
	private Hashtable properties;
	private ColorModel colorModel;
	private int hints;
	private int status;

	/**
	 * Construct with source
	 */
	public CachedImageSource(ImageProducer source) {
		this.source = null;
		this.memorySource = null;
		this.pixels = null;
		this.width = -1;
		this.height = -1;
		this.properties = null;
		this.colorModel = null;
		this.hints = 0;
		this.status = 0;
		// Production starts here, and the pixels arrive through the consumer callbacks below.
		this.source = source;
		source.addConsumer(this);
		source.startProduction(this);
	}

	// implements ImageConsumer
	
	/**
 	 * set the image dimension
 	 */
    public void setDimensions(int width, int height) {
    	this.width = width;
    	this.height = height;
    }

	/**
 	 * set the image properties
 	 */
	public void setProperties(Hashtable props) {
		if (props == null) { props = new Hashtable(); }
		properties = props;
	}	

	/**
 	 * set the color model of the image
 	 */
	public void setColorModel(ColorModel model) {
		colorModel = model;
	}

	/**
 	 * set the image hints
 	 */
	public void setHints(int hintflags) {
		hints = hintflags;
	}

	/**
 	 * set the pixels of the image
 	 */
	public void setPixels(int x, int y, int w, int h, 
                          ColorModel model, byte pix[], int off, int scansize) {
		// The buffer is sized from setDimensions on the first delivery, so dimensions must arrive
		// first. Once byte or int is chosen, delivering the other type throws.
		if (pixels == null) { pixels = new byte[width * height]; }
		if (pixels instanceof byte[]) {
			for (int i = 0; i < h; i ++) {
				// Copies w pixels per row. Example: width 10, x 2, y 3 puts row 0 at index 32.
				System.arraycopy(pix, off + i * scansize, pixels, (i + y) * width + x,  w);
			}
		} else { throw new IllegalArgumentException("Cached image source can only be filled with same type"); }
	}

	/**
 	 * set the pixels of the image
 	 */
	public void setPixels(int x, int y, int w, int h, 
                          ColorModel model, int pix[], int off, int scansize) {
		if (pixels == null) { pixels = new int[width * height]; }
		if (pixels instanceof int[]) {
			for (int i = 0; i < h; i ++) {
				System.arraycopy(pix, off + i * scansize, pixels, (i + y) * width + x,  w);
			}
		} else { throw new IllegalArgumentException("Cached image source can only be filled with same type"); }
	}

	/**
 	 * called when the source has delivered the image.  
 	 */
	public synchronized void imageComplete(int status) {
		// Only a finished frame or static image builds the memory source and wakes waiting
		// callers. Later completions push the updated buffer with newPixels. An error or abort
		// wakes waiting callers without a memory source. Other statuses are only recorded.
		this.status = status;
		switch (status) {
         case IMAGEERROR:
         case IMAGEABORTED:
        	source.removeConsumer(this);
        	notifyAll();
        	break;
         case SINGLEFRAMEDONE:
         case STATICIMAGEDONE:
        	source.removeConsumer(this);
        	if (memorySource == null) { 
       			// Create memory image source...
				if (pixels instanceof int[]) {
					// Scanline equals width because the buffer is packed with no padding.
					memorySource = new MemoryImageSource(width, height, colorModel, (int[]) pixels, 0, width, properties);
				} else {
					memorySource = new MemoryImageSource(width, height, colorModel, (byte[]) pixels, 0, width, properties);
				}
        	} else {
        		memorySource.newPixels();
        	}
        	notifyAll();
      }
   }

	// implements ImageProducer
  
   public synchronized void addConsumer(ImageConsumer ic) {
      // Blocks until imageComplete has built the memory source or reported a failure.
      if (memorySource == null && status != IMAGEERROR && status != IMAGEABORTED) {
      	try { wait(); } catch (Exception e) {};
      }
      if (memorySource == null) { ic.imageComplete(IMAGEERROR); return; }
      memorySource.addConsumer(ic);
   }

   public synchronized void startProduction(ImageConsumer ic) {
      if (memorySource == null && status != IMAGEERROR && status != IMAGEABORTED) {
      	try { wait(); } catch (Exception e) {};
      }      
      if (memorySource == null) { ic.imageComplete(IMAGEERROR); return; }
      memorySource.startProduction(ic);
   }

   /**
    * Unlike addConsumer and startProduction, these do not wait for the memory source.
    */
   public void removeConsumer(ImageConsumer ic) {
      if (memorySource != null) { memorySource.removeConsumer(ic); }
   }

   public boolean isConsumer(ImageConsumer ic) {
      return memorySource.isConsumer(ic);
   }

   public void requestTopDownLeftRightResend(ImageConsumer ic) {
      memorySource.requestTopDownLeftRightResend(ic);
   }
}
