package com.melsanor.graphics;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.util.Hashtable;

/* A simple ImageProducer which saves the data of its source
 * ImageProducer in an in-memory buffer and serves it from there.
 */

public class CachedImageProducer implements ImageProducer, ImageConsumer {

   private ImageProducer producer = null;
   private MemoryImageSource memorySource = null;
   private Object pixels = null;
   private int width = -1;
   private int height = -1;
   private Hashtable properties = null;
   private ColorModel colorModel = null;
   private int hints = 0;
   private int status = 0;

   /**
    * Constructor
    */
   public CachedImageProducer(ImageProducer producerIn) {
      producer = producerIn;
      // Registering and starting production here begins filling the cache at construction. With an
      // asynchronous producer, the data arrives later on the producer's thread.
      producer.addConsumer(this);
      producer.startProduction(this);
   }

// Interface ImageConsumer

   public void setDimensions(int width, int height) {
      this.width = width;
      this.height = height;
   }

   public void setProperties(Hashtable props) {
      if (props == null) {
         // An empty table replaces null before it reaches MemoryImageSource.
         props = new Hashtable();
      }
      properties = props;

   }

   public void setColorModel(ColorModel model) {
      colorModel = model;
   }

   public void setHints(int flags) {
      hints = flags;
   }

   public void setPixels(int x, int y, int w, int h,
                         ColorModel model,
                         byte[] pixels, int offset,
                         int scansize) {
      if (this.pixels == null) {
         // The size comes from setDimensions, which must be called first. The first delivery fixes
         // the pixel type, and the other overload is then rejected.
         this.pixels = new byte[width*height];
      }
      if (!(this.pixels instanceof byte[])) {
         throw new IllegalArgumentException("Cached image source can only be filled with same type");
      }
      for (int i=0;i<h;i++) {
         System.arraycopy(pixels, (offset+i*scansize), (byte[])this.pixels, ((i+y)*width)+x, w);
      }
   }

   public void setPixels(int x, int y, int w, int h,
                         ColorModel model,
                         int[] pixels, int offset,
                         int scansize) {
      if (this.pixels == null) {
         this.pixels = new int[width*height];
      }
      if (!(this.pixels instanceof int[])) {
         throw new IllegalArgumentException("Cached image source can only be filled with same type");
      }
      for (int i=0;i<h;i++) {
         System.arraycopy(pixels, (offset+i*scansize), (int[])this.pixels, ((i+y)*width)+x, w);
      }
   }

   public synchronized void imageComplete(int status) {
      this.status = status;
      // Only a finished frame builds the cache. An error or abort is recorded in status, and
      // waiters are woken without a cache.
      if (status != SINGLEFRAMEDONE && status != STATICIMAGEDONE) {
         notifyAll();
         return;
      }
      producer.removeConsumer(this);
      if (memorySource == null) {
         if (pixels instanceof int[]) {
            memorySource = new MemoryImageSource(width,height,colorModel, (int[])pixels, 0, width, properties);
         } else {
            memorySource = new MemoryImageSource(width,height,colorModel,(byte[])pixels, 0, width, properties);
         }
      } else {
         // A later completion reuses the source already built over the same array.
         memorySource.newPixels();
      }
      notifyAll();
   }

// Interface ImageProducer

   public synchronized void addConsumer(ImageConsumer consumer) {
      if (memorySource == null && status == 0) {
         try {
            // Blocks until imageComplete builds the memory source or reports failure. An interrupt is ignored.
            wait(); // Wait for memory store creation
         } catch (Exception e) {
         }
      }
      if (memorySource == null) {
         consumer.imageComplete(IMAGEERROR);
         return;
      }
      memorySource.addConsumer(consumer);
   }

   public synchronized void startProduction(ImageConsumer consumer) {
      if (memorySource == null && status == 0) {
         try {
            wait(); // Wait for memory store creation
         } catch (Exception e) {
         }
      }
      if (memorySource == null) {
         consumer.imageComplete(IMAGEERROR);
         return;
      }
      memorySource.startProduction(consumer);
   }

   public void removeConsumer(ImageConsumer consumer) {
      // These delegate without waiting, so they require the cache to be built; a consumer told of
      // a failed source has nothing to remove.
      if (memorySource != null) {
         memorySource.removeConsumer(consumer);
      }
   }

   public boolean isConsumer(ImageConsumer consumer) {
      return memorySource.isConsumer(consumer);
   }

   public void requestTopDownLeftRightResend(ImageConsumer consumer) {
      memorySource.requestTopDownLeftRightResend(consumer);
   }
}
