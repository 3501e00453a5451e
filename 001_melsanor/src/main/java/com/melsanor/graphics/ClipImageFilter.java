package com.melsanor.graphics;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Transform;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageFilter;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

/* An image filter that applies a transform to the incoming pixels,
 * clips the result to an optional region and caches the transformed
 * pixel set in either an int[] or byte[] array. The buffer is
 * reallocated when it is too small for the current output.
 */

public class ClipImageFilter extends ImageFilter {
   // Local variables
   private boolean buffered = false;
   /**
    * Holds the rendered destination pixels as a byte[] or an int[]. It is reused across calls
    * while it has the right type and is large enough, so chunks rendered separately accumulate in
    * it.
    */
   private Object outputPixels = null;
   /**
    * Copy of the delivered source pixels. It is filled only when buffered is true, and
    * imageComplete renders it in one pass.
    */
   private Object sourcePixels = null;
   private ColorModel colorModel = null;
   private Color transparentColor = null;
   private OffsetTransform transform = new OffsetTransform();
   private PAN_Rectangle sourceBounds = new PAN_Rectangle();
   /**
    * Serves as the lock for setDimensions and also records the transformed source bounds before
    * clipping.
    */
   private PAN_Rectangle dimensionLock = new PAN_Rectangle();
   /**
    * Transformed source bounds intersected with the clip region. Its width and height plus one
    * give the output size.
    */
   private PAN_Rectangle destBounds = new PAN_Rectangle();
   private PAN_Rectangle clipRegion = null;
   private static final double MAX_SCALE = 10.0;
   /**
    * Bits ORed into every copied int pixel. It stays zero unless a direct color model was replaced
    * by one carrying alpha.
    */
   private int alphaMask = 0;

   /**
    * Constructor
    */
   public ClipImageFilter(OffsetTransform transformIn, PAN_Rectangle clipRegion) {
      this(transformIn, clipRegion, false);
   }

   /**
    * When buffered is true, incoming pixels are stored and transformed only at imageComplete.
    * Otherwise each delivered chunk is transformed as it arrives.
    */
   public ClipImageFilter(OffsetTransform transformIn, PAN_Rectangle clipRegion, boolean buffered) {
      this.buffered = buffered;
      setTransform(transformIn);
      setClipRegion(clipRegion);
   }

   public boolean isSameTransform(OffsetTransform transformIn) {
      return transform.isEqualTo(transformIn);
   }

   public boolean isInsideClip(PAN_Rectangle testRect) {
      // With no clip region every rectangle is inside. With a clip, a null rectangle is never
      // inside.
      return (clipRegion == null) 
              ? true 
              : (testRect == null) ? false : clipRegion.contains(testRect);
   }

   public PAN_Rectangle getClipRegion() {
      // Returns a copy, so changing it does not affect the filter. setClipRegion, however, keeps
      // the caller's rectangle itself.
      return (clipRegion == null) ? null : new PAN_Rectangle(clipRegion);
   }

   public void setTransform(OffsetTransform transformIn) {
      transform.copyFrom(transformIn);
      // Clearing the color model makes the next setPixels rebuild it, since whether an
      // alpha-capable model is needed depends on the transform.
      colorModel = null;
   }

   public void setClipRegion(PAN_Rectangle clipIn) {
      clipRegion = clipIn;
   }

   /**
    * Returns one factor per matrix row. The factor is MAX_SCALE divided by the row's length when
    * that length exceeds MAX_SCALE, else 1, so a row of length 25 gives 0.4.
    */
   private double[] clampScale(Matrix2D scaleMat) {
      double scaleArr[][] = scaleMat.toArray();
      double invScales[] = {1.0,1.0};
      for (int i=0;i<2;i++) {
         // Calculate the length of the scale vector
         double scale = Math.sqrt(scaleArr[i][0]*scaleArr[i][0] +
                                  scaleArr[i][1]*scaleArr[i][1]);
         if (scale > MAX_SCALE) {
            invScales[i] = MAX_SCALE / scale;
         }
      }
      return invScales;
   }

   private void applyClampedScale(Matrix2D scaleMat) {
      double scales[] = clampScale(scaleMat);
      // scaleXY pre-multiplies, so each row is multiplied by its own factor and ends with a length
      // of at most MAX_SCALE.
      scaleMat.scaleXY(scales[0],scales[1]);
   }

   public void setDimensions(int width,int height) {
      synchronized (dimensionLock) {
         // The consumer is given the clipped transformed size, not the source size.
         sourceBounds.setRectangle(0.0,0.0,width,height);
         PAN_Rectangle transBounds = TransformUtil2.transformRectangle((Transform)transform,sourceBounds,(PAN_Rectangle)null);
         if (clipRegion != null) {
            PAN_Rectangle.intersect(transBounds,clipRegion,destBounds);
         } else {
            destBounds.setRectangle(transBounds);
         }
         dimensionLock.setRectangle(transBounds);
         consumer.setDimensions(getDestWidth(),getDestHeight());
      }
   }

   private int getDestWidth() {
      synchronized (destBounds) {
         // The plus one counts both edge pixels: a width of 99.6 gives rint(100.6) = 101 columns.
         return (int)Math.rint(destBounds.getWidth()+1);
      }
   }

   private int getDestHeight() {
      synchronized (destBounds) {
         return (int)Math.rint(destBounds.getHeight()+1);
      }
   }

   private PAN_CtlPoint transformPoint(int x, int y) {
      PAN_CtlPoint point = new PAN_CtlPoint(x,y);
      // Transforms in place, so the new point is both input and result.
      return transform.transform(point,point);
   }

   private PAN_CtlPoint transformUnitX() {
      return transformPoint(1,0);
   }

   private PAN_CtlPoint transformUnitY() {
      return transformPoint(0,1);
   }

   public void setProperties(Hashtable props) {
      // Works on a copy so the producer's table is left untouched, and props must not be null. A
      // "filters" value that is not a String is passed on unchanged.
      props = (Hashtable)props.clone();
      Object obj = props.get("filters");
      if (obj == null) {
         props.put("filters", toString());
      } else if (obj instanceof String) {
         props.put("filters", (String)obj + toString());
      }
      consumer.setProperties(props);
   }

   public void setColorModel(ColorModel model) {
      // The consumer is told the source model here. The pixels sent at imageComplete carry
      // colorModel, which may be the rebuilt one.
      updateColorModel(model);
      consumer.setColorModel(model);
   }

   private void updateColorModel(ColorModel cm) {
      colorModel = cm;
      // The source color model is kept as is unless the transform
      // requires it or a transparent color has been set.
      // Otherwise an alpha-capable color model is built from the
      // source one so that the remaining pixels can be transparent.
      if (transform.isSingular() &&
          transparentColor == null) {
          return;
      }
      if (cm instanceof IndexColorModel) {
         IndexColorModel icm = (IndexColorModel) cm;
         // Always use a full 256-entry map
         int mapsize = 256;
         // Output buffers start zero-filled, and destination pixels outside the transformed source
         // are never written, so they keep index zero. Clearing entry zero's alpha below lets
         // those gaps show through.
         byte[][] maps = new byte[4][mapsize];
         icm.getReds(maps[0]);
         icm.getGreens(maps[1]);
         icm.getBlues(maps[2]);
         icm.getAlphas(maps[3]);
         // Make pixel zero fully transparent.
         maps[3][0] = 0;
         colorModel = new IndexColorModel(icm.getPixelSize(),
                                          mapsize,
                                          maps[0],
                                          maps[1],
                                          maps[2],
                                          maps[3]);
      }
      else if (cm instanceof DirectColorModel) {
         DirectColorModel dcm = (DirectColorModel) cm;
         int red = dcm.getRedMask();
         int green = dcm.getGreenMask();
         int blue = dcm.getBlueMask();
         // Alpha takes every bit not used for color: masks 0xff0000, 0xff00 and 0xff give
         // 0xff000000. Unwritten zero pixels therefore have alpha zero.
         int alpha = ~(red | green | blue);
         colorModel = new DirectColorModel(32, /* 32 bits */
                                           red,
                                           green,
                                           blue,
                                           alpha);
         // Remember the alpha bits so transformed pixels become opaque
         // when the source has no alpha of its own
         alphaMask = (dcm.getAlphaMask() == 0) ? alpha : 0;
      }
   }
   
   public void setHints(int hintflags) {
      // All output is sent once, as a whole frame, from imageComplete, so these order hints hold
      // whatever the source promised. Only SINGLEFRAME is passed through.
      consumer.setHints(TOPDOWNLEFTRIGHT | COMPLETESCANLINES | SINGLEPASS | (hintflags & SINGLEFRAME));
   }

   public void setPixels(int x, int y, int w, int h,
                         ColorModel model,
                         byte[] pixels, int off,
                         int scansize) {
      // A transform change clears colorModel, so the first chunk after it rebuilds the model and
      // tells the consumer.
      if (colorModel == null) {
         setColorModel(model);
      }
      if (buffered) {
        // The source size is truncated from sourceBounds. The buffer is reused when it is a byte
        // array of at least that many entries, and replaced otherwise.
        int sourceWidth = (int)sourceBounds.getWidth();
        int sourceHeight = (int)sourceBounds.getHeight();
        int sourceSize = sourceWidth*sourceHeight;
        // Allocate the byte buffer if needed
        if (sourcePixels == null ||
              !(sourcePixels instanceof byte[]) ||
              ((byte[])sourcePixels).length < sourceSize) {
           sourcePixels = new byte[sourceSize];
        }
        // Now copy the source RGB to the store
        for (int i=0;i<h;i++) {
           // Rows are placed at (x, y) in a buffer one source width wide. scansize is the stride
           // of the incoming array.
           System.arraycopy(pixels, (off+i*scansize), (byte[])sourcePixels, ((i+y)*sourceWidth)+x, w);
        }
      } else {
         // Apply transformation immediately
         renderBytePixels(x,y,w,h,pixels,off,scansize);
      }
   }

   public void setPixels(int x, int y, int w, int h,
                         ColorModel model,
                         int[] pixels, int off,
                         int scansize) {
      if (colorModel == null) {
         setColorModel(model);
      }
      if (buffered) {
        // Same storage rule as the byte overload, with an int buffer. Switching between byte and
        // int delivery replaces the buffer.
        int sourceWidth = (int)sourceBounds.getWidth();
        int sourceHeight = (int)sourceBounds.getHeight();
        int sourceSize = sourceWidth*sourceHeight;
        // Allocate the int buffer if needed
        if (sourcePixels == null ||
              !(sourcePixels instanceof int[]) ||
              ((int[])sourcePixels).length < sourceSize) {
           sourcePixels = new int[sourceSize];
        }
        // Now copy the source RGB to the store
        for (int i=0;i<h;i++) {
           System.arraycopy(pixels, (off+i*scansize), (int[])sourcePixels, ((i+y)*sourceWidth)+x, w);
        }
      } else {
         // Apply transformation immediately
         renderIntPixels(x,y,w,h,pixels,off,scansize);
      }
   }

/**
 * Render a byte buffer into the destination image according to the
 * plan of work coded by this transform.
 */
   public void renderBytePixels(int x, int y, int w, int h,
                              byte pixels[],
                              int off,
                              int scansize) {
     int destWidth = getDestWidth();
     int destHeight = getDestHeight();
     // destSize follows the clipped bounds. The output buffer grows but never shrinks.
     int destSize = destWidth*destHeight;
     Object tmpPixels = null;
     // Allocate the output data buffer
     if (outputPixels == null || 
           !(outputPixels instanceof byte[]) ||
           ((byte[])outputPixels).length < destSize) {
        outputPixels = new byte[destSize];
     }
     byte[] transPixels = (byte[])outputPixels;
     // Now cache a map of line starts to speed up pixel access
     int linestart[] = new int[y+h];
     for (int j=0;j<h;j++) {
        linestart[j+y] = off + j*scansize;
     }

     // Create the inverse transform
     OffsetTransform inverseTrans = new OffsetTransform();
     // Sampling runs from destination back to source, so every covered output pixel gets exactly
     // one source pixel and enlargement leaves no holes.
     transform.invertInto(inverseTrans);

     // Outline of the transformed source in destination coordinates.
     PAN_CtlPolygon xform = TransformUtil2.transformRectangleToPolygon(
            (Transform)transform,sourceBounds,(PAN_CtlPolygon)null);
     // Shifted so the outline is in buffer coordinates, where (0, 0) is the top-left of
     // destBounds.
     xform.translate(-destBounds.getX(),-destBounds.getY());
     // Calculate the increments within the transform
     PAN_CtlPoint origin  = new PAN_CtlPoint(destBounds.getX(), destBounds.getY());
     PAN_CtlPoint zeroPt  = new PAN_CtlPoint(0,0);
     PAN_CtlPoint oneXPt  = new PAN_CtlPoint(1,0);
     PAN_CtlPoint oneYPt  = new PAN_CtlPoint(0,1);
     origin = inverseTrans.transform(origin,origin);
     zeroPt = inverseTrans.transform(zeroPt,zeroPt);
     oneXPt = inverseTrans.transform(oneXPt,oneXPt);
     oneYPt = inverseTrans.transform(oneYPt,oneYPt);
     // Subtracting the image of (0, 0) leaves only the linear part. oneXPt and oneYPt become the
     // source-space steps for one destination column and one row.
     oneXPt.translate(-zeroPt.x,-zeroPt.y);
     oneYPt.translate(-zeroPt.x,-zeroPt.y);

     int pos = 0;
     double tx = 0.0, ty = 0.0;
     int trpos = 0, trx = 0, trx0 = 0, tr1 = 0;
     int x1 = x + w;
     int y1 = y + h;
     try {
        // Now apply the inverse transform to the current row vector
        for (int yy=0;yy<destHeight;yy++) {
           int pixelCount = 0;
           int pixelDy = -1;
           double pixelX[] = {0,0};
           // Finds where this row crosses the outline's four edges and stops after two hits. Edges
           // less than one pixel tall are skipped, and a half-pixel tolerance keeps rows that
           // touch a vertex.
           for (int i=0;pixelCount<2 && i<4;i++) {
              double yLo = xform.points[i].y;
              double yHi = xform.points[(i+1)%4].y;
              if (Math.abs(yLo-yHi) <  1.0) {
                 continue;
              }
              if (!(((yLo - 0.5 < yy) && (yy < yHi + 0.5)) ||
                    ((yHi - 0.5 < yy) && (yy < yLo + 0.5)))) {
                 continue;
              }
              double yDelta = (yHi - yLo);
              double xLo = xform.points[i].x;
              double xHi = xform.points[(i+1)%4].x;
              pixelX[pixelCount] = (xLo+(yy - yLo)*(xHi - xLo)/yDelta);
              // A crossing counts only if it lies within the edge's x extent.
              if (((xLo <= pixelX[pixelCount]) && (pixelX[pixelCount] <= xHi)) ||
                    ((xHi <= pixelX[pixelCount]) && (pixelX[pixelCount] <= xLo))) {
                 pixelCount++;
              }
           }
           // With other than two crossings, or two closer than two pixels, the whole row is
           // scanned. The source bounds test below still rejects pixels outside the source.
           if (pixelCount!=2 || Math.abs(pixelX[0]-pixelX[1]) < 2.0) {
              // Invalid case. Treat as a full scanline.
              pixelX[0] = 0;
              pixelX[1] = destWidth;
           }
           int xMin,xMax;
           if (pixelX[0] > pixelX[1]) {
              // The span is widened by half a pixel on the left and 1.5 on the right before
              // rounding. Crossings at 10.2 and 40.7 give columns 10 up to, not including, 42.
              xMin = (int)Math.rint(pixelX[1]-0.5);
              xMax = (int)Math.rint(pixelX[0]+1.5);
           } else {
              xMin = (int)Math.rint(pixelX[0]-0.5);
              xMax = (int)Math.rint(pixelX[1]+1.5);
           }
           if (xMin < 0) {
              xMin = 0;
           }
           if (xMax > destWidth) {
              xMax = destWidth;
           }
           // Fill in the inline vectors.
           // Non-greedy DDA (will not go outside boundaries)
           tx   = origin.x + xMin*oneXPt.x;
           ty   = origin.y + xMin*oneXPt.y;
           pos   = yy * destWidth + xMin;
           trpos = 0;
           for (int xx=xMin;xx<xMax;xx++) {
              // Casting truncates toward zero, so a coordinate in (-1, 0) would pass as row or
              // column 0. With y = 0, ty = -0.4 casts to 0, and the range tests below reject it.
              trx = (int) tx;  tr1 = (int) ty;
              // Copy only pixels inside the delivered source rectangle.
              if (trx >= x && trx < x1 &&
                  tr1 >= y && tr1 < y1 &&
                  !(-1.0 < ty - y && ty - y < 0.0) &&
                  !(-1.0 < tx - x && tx - x < 0.0)) {
                  // Offset of the pixel in the original image.
                  trpos = linestart[tr1] + trx;
                  transPixels[pos] = pixels[trpos];
              }
              if (transparentColor != null) {
                 // See if it should be transparent
                 if (((colorModel.getRGB(transPixels[pos] & 0xff) | 0xff000000) == transparentColor.getRGB())) {
                    // Use palette index zero, which the rebuilt color model
                    // makes fully transparent.
                    transPixels[pos] = 0;
                 }
              }
              // Incremental stepping costs one addition per pixel instead of a full transform.
              tx  += oneXPt.x;  ty  += oneXPt.y;
              pos++;
           }
           // Step the start coordinates to the next row
           origin.translate(oneYPt.x,oneYPt.y);
           // Now loop around to try the next row
        }
     } catch (Exception e) {
        // Any exception ends this call. Rows already written stay in the output buffer, and only
        // debug messages record it.
        Messages.debugMsg("pos = " + pos + ", pt = "
              + tx + "," + ty);
        Messages.debugMsg("trpos  = " + trpos);
        Messages.debugMsg("Exception =",e);

     }
   }

/**
 * Render an int buffer into the destination image according to the
 * plan of work coded by this transform.
 */
   public void renderIntPixels(int x, int y, int w, int h,
                              int pixels[],
                              int off,
                              int scansize) {
     int destWidth = getDestWidth();
     int destHeight = getDestHeight();
     int destSize = destWidth*destHeight;
     Object tmpPixels = null;
     // Allocate the output data buffer
     if (outputPixels == null || 
           !(outputPixels instanceof int[]) ||
           ((int[])outputPixels).length < destSize) {
        outputPixels = new int[destSize];
     }
     int[] transPixels = (int[])outputPixels;
     // Now cache a map of line starts to speed up pixel access
     int linestart[] = new int[y+h];
     for (int j=0;j<h;j++) {
        linestart[j+y] = off + j*scansize;
     }

     // Create the inverse transform
     OffsetTransform inverseTrans = new OffsetTransform();
     transform.invertInto(inverseTrans);

     // Outline of the transformed source in destination coordinates.
     PAN_CtlPolygon xform = TransformUtil2.transformRectangleToPolygon(
            (Transform)transform,sourceBounds,(PAN_CtlPolygon)null);
     xform.translate(-destBounds.getX(),-destBounds.getY());
     // Calculate the increments within the transform
     PAN_CtlPoint origin  = new PAN_CtlPoint(destBounds.getX(), destBounds.getY());
     PAN_CtlPoint zeroPt  = new PAN_CtlPoint(0,0);
     PAN_CtlPoint oneXPt  = new PAN_CtlPoint(1,0);
     PAN_CtlPoint oneYPt  = new PAN_CtlPoint(0,1);
     origin = inverseTrans.transform(origin,origin);
     zeroPt = inverseTrans.transform(zeroPt,zeroPt);
     oneXPt = inverseTrans.transform(oneXPt,oneXPt);
     oneYPt = inverseTrans.transform(oneYPt,oneYPt);
     oneXPt.translate(-zeroPt.x,-zeroPt.y);
     oneYPt.translate(-zeroPt.x,-zeroPt.y);

     int pos = 0;
     double tx = 0.0, ty = 0.0;
     int trpos = 0, trx = 0, trx0 = 0, tr1 = 0;
     int x1 = x + w;
     int y1 = y + h;
     try {
        // Now apply the inverse transform to the current row vector
        for (int yy=0;yy<destHeight;yy++) {
           int pixelCount = 0;
           int pixelDy = -1;
           double pixelX[] = {0,0};
           for (int i=0;pixelCount<2 && i<4;i++) {
              double yLo = xform.points[i].y;
              double yHi = xform.points[(i+1)%4].y;
              if (Math.abs(yLo-yHi) <  1.0) {
                 continue;
              }
              if (!(((yLo - 0.5 < yy) && (yy < yHi + 0.5)) ||
                    ((yHi - 0.5 < yy) && (yy < yLo + 0.5)))) {
                 continue;
              }
              double yDelta = (yHi - yLo);
              double xLo = xform.points[i].x;
              double xHi = xform.points[(i+1)%4].x;
              pixelX[pixelCount] = (xLo+(yy - yLo)*(xHi - xLo)/yDelta);
              if (((xLo <= pixelX[pixelCount]) && (pixelX[pixelCount] <= xHi)) ||
                    ((xHi <= pixelX[pixelCount]) && (pixelX[pixelCount] <= xLo))) {
                 pixelCount++;
              }
           }
           if (pixelCount!=2 || Math.abs(pixelX[0]-pixelX[1]) < 2.0) {
              // Invalid case. Treat as a full scanline.
              pixelX[0] = 0;
              pixelX[1] = destWidth;
           }
           int xMin,xMax;
           if (pixelX[0] > pixelX[1]) {
              // Here the span ends are truncated rather than rounded, so crossings at 10.2 and
              // 40.7 give columns 9 up to 42.
              xMin = (int)(pixelX[1]-0.5);
              xMax = (int)(pixelX[0]+1.5);
           } else {
              xMin = (int)(pixelX[0]-0.5);
              xMax = (int)(pixelX[1]+1.5);
           }
           if (xMin < 0) {
              xMin = 0;
           }
           if (xMax > destWidth) {
              xMax = destWidth;
           }
           // Fill in the inline vectors.
           // Non-greedy DDA (will not go outside boundaries)
           tx   = origin.x + xMin*oneXPt.x;
           ty   = origin.y + xMin*oneXPt.y;
           pos   = yy * destWidth + xMin;
           trpos = 0;
           for (int xx=xMin;xx<xMax;xx++) {
              trx = (int) tx;  tr1 = (int) ty;
              // Copy only pixels inside the delivered source rectangle.
              if (trx >= x && trx < x1 &&
                  tr1 >= y && tr1 < y1 &&
                  !(-1.0 < ty - y && ty - y < 0.0) &&
                  !(-1.0 < tx - x && tx - x < 0.0)) {
                  // Offset of the pixel in the original image.
                  trpos = linestart[tr1] + trx;
                  // alphaMask makes copied pixels opaque when the model was rebuilt with alpha.
                  // Unwritten pixels stay zero and therefore transparent.
                  transPixels[pos] = pixels[trpos] | alphaMask;
              }
              tx  += oneXPt.x;  ty  += oneXPt.y;
              if (transparentColor != null) {
                 // See if it should be transparent
                 if (((transPixels[pos] | 0xff000000) == transparentColor.getRGB())) {
                    // Preserve only the lowest 24 bits.  We must then treat
                    // the color as though it is fully transparent even though
                    // its alpha channel might tell us otherwise.
                    transPixels[pos] &= 0x00ffffff;
                 }
              }
              pos++;
           }
           // Step the start coordinates to the next row
           origin.translate(oneYPt.x,oneYPt.y);
           // Now loop around to try the next row
        }
     } catch (Exception e) {
        Messages.debugMsg("pos    = " + pos + ", pt = "
                + tx + "," + ty);
        Messages.debugMsg("trpos  = " + trpos);
        Messages.debugMsg("Exception = ",e);
     }
   }

   public void imageComplete(int status) {
      switch (status) {
         // Errors and aborts are forwarded without sending any pixels.
         case IMAGEERROR:
         case IMAGEABORTED:
            Messages.debugMsg("IMAGEERROR or IMAGEABORTED status = " + status);
            consumer.imageComplete(status);
            return;
      }
      // colorModel is set by the first setPixels or setColorModel. If it is still null no data
      // arrived, so the consumer gets an error instead of an empty frame.
      if (colorModel == null) {
         consumer.imageComplete(IMAGEERROR);
         return;
      }
      int w = (int)sourceBounds.getWidth();
      int h = (int)sourceBounds.getHeight();
      if (buffered ? (sourcePixels instanceof byte[]) : (outputPixels instanceof byte[])) {
         if (buffered) {
           // The buffered source is rendered whole, from origin (0, 0), with a stride equal to the
           // source width.
           renderBytePixels(0, 0, w, h, (byte[]) sourcePixels, 0, w);
         }
         // The full destination buffer goes out in one call, matching the hints sent in setHints.
         consumer.setPixels(0, 0, getDestWidth(), getDestHeight(),
                            colorModel,
                            (byte[]) outputPixels, 0, getDestWidth());
      } else  {
         if (buffered) {
           renderIntPixels(0, 0, w, h, (int[]) sourcePixels, 0, w);
         }
         consumer.setPixels(0, 0, getDestWidth(), getDestHeight(),
                            colorModel,
                            (int[]) outputPixels, 0, getDestWidth());
      }
      consumer.imageComplete(status);
      return;
   }

   public Object clone() {
      // ImageFilter's clone is shallow, so clones share the transform, rectangles and pixel
      // buffers.
      return (ClipImageFilter)super.clone();
   }

   public int hashCode() {
      // Every instance has the same hash code.
      return 1;
   }

   public void setTransparentColor(Color color) {
      transparentColor = color;
   }
   public Color getTransparentColor() {
      return transparentColor;
   }
}
