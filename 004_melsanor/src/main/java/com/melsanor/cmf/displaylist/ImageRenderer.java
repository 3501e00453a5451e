/*
 * Renders the page that an image record refers to into an offscreen ARGB image, then answers
 * per-pixel queries on that image. render looks up the image and page info and clips the page
 * bounds to the given bounds. It then sizes the buffer, fills it with a background pixel and
 * paints the page's records through an EntityRenderer. sampleAlpha maps device coordinates into
 * the buffer and returns the background value outside it. Origin, size, channel mode and image are
 * set by render and read by sampleAlpha, so each sample answers for the last render.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.DisplayContext;
import com.melsanor.cmf.model.ImageInfo;
import com.melsanor.cmf.model.PageInfo;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics.GeometryUtil;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.WritableRaster;
import java.io.IOException;

public class ImageRenderer {

   private final PAN_Rectangle bounds;
   private final EntityRenderer painter;
   private PAN_Rectangle clipRect = new PAN_Rectangle();
   private int originX;
   private int originY;
   private int width;
   private int height;
   private ImageInfo.ChannelMode colorModel;
   private int color;

   private BufferedImage image;
   private int[] pixel = new int[4];
   private double background;
   private final ModelAccessor context;

   public ImageRenderer(PAN_Rectangle bounds, ModelAccessor model) {
      this.bounds = bounds;
      this.context = new ModelAccessor(model);
      painter = new EntityRenderer(getContext());
   }

   public boolean render(
      int recHandle,
      DisplayContext ctx,
      Transform2D xform)
      throws IOException, InterruptedException {

      // Missing image info, page info or page bounds ends the call with false, leaving the buffer
      // and origin from the previous render.
      ImageInfo imgContext = getContext().getImageInfo(recHandle);
      if (imgContext == null) {
         return false;
      }
      PageInfo model = getContext().getPageInfo(imgContext.getPageIndex());
      if (model == null) {
         return false;
      }

      colorModel = imgContext.getChannelMode();
      color = imgContext.getColor();

      PAN_Rectangle r = getContext().getPageBounds(imgContext.getPageIndex());
      if (r == null) {
         return false;
      }

      clipRect.setRectangle(r);
      RecordCursor cursor = getContext().getPageRecords(imgContext.getPageIndex());
      // The clip is the page bounds intersected with the renderer's bounds; a copy in page
      // coordinates is kept for painting before clipRect is moved into device space.
      clipRect.intersect(bounds, clipRect);
      PAN_Rectangle clip = new PAN_Rectangle(clipRect);

      GeometryUtil.transformBounds(xform, clipRect);

      // Channel mode 1 fills with the opaque RGB of the record's color, and every other mode fills
      // with transparent black. background is this fill pixel's evaluated value, returned for
      // samples outside the buffer.
      if (colorModel.getMode() == 1) {
         pixel[0] = (color >> 16) & 0xff;
         pixel[1] = (color >> 8) & 0xff;
         pixel[2] = (color) & 0xff;
         pixel[3] = 255;
      } else {
         pixel[0] = 0;
         pixel[1] = 0;
         pixel[2] = 0;
         pixel[3] = 0;
      }

      background =
         colorModel == null ? 0.0 : colorModel.evaluate(pixel);
      // Leaves one pixel of margin on the low side, clamped at 0; for example, minX 10.4 and maxX
      // 50.6 give originX 9 and width 1 + 51 - 9 = 43.
      originX = Math.max(0, (int) clipRect.getMinX() - 1);
      originY = Math.max(0, (int) clipRect.getMinY() - 1);
      width = 1 + (int) Math.rint(clipRect.getMaxX()) - originX;
      height = 1 + (int) Math.rint(clipRect.getMaxY()) - originY;

      if (width > 0 && height > 0) {
         // The buffer is reused when it is at least as large, so it may exceed width by height;
         // only that area is filled and sampled.
         if ((image == null)
            || image.getWidth() < width
            || image.getHeight() < height) {
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
         }
         fillPixels(pixel);
         Transform2D nested = new Transform2D(xform);
         // Shifting by the origin puts device coordinate originX on buffer column 0.
         nested.translate(-originX, -originY);
         paint(ctx, clip, nested, cursor, imgContext.getPageIndex(), model.isModelHidden(), model.isRenderedAsMask());
      } else {
         // An empty area leaves width and height at 0, so every sample returns background; render
         // still returns true.
         width = 0;
         height = 0;
      }

      return true;
   }

   private void fillPixels(int[] pixel) {
      WritableRaster raster = image.getRaster();
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            raster.setPixel(x, y, pixel);
         }
      }
   }

   private void paint(
      DisplayContext displayContext,
      PAN_Rectangle clipRect,
      Transform2D transform,
      RecordCursor cursor,
      int index,
      boolean hideModel,
      boolean renderAsMask)
      throws IOException, InterruptedException {

      CGraphics2D graphics =
         Graphics2DFactory.createGraphics2D(image.getGraphics());
      graphics.setTransform(transform);
      graphics.setClip(clipRect);

      DrawState drawState = new DrawState(graphics, displayContext, getContext());
      drawState.setPageIndex(index);
      // The context's image and observer are swapped for the buffer and null while painting, and
      // restored in finally even when painting throws.
      Image oldAlphaImage = displayContext.getImage();
      displayContext.setImage(image);
      ImageObserver oldImageObserver = displayContext.getImageObserver();
      displayContext.setImageObserver((ImageObserver) null);

      graphics.setImageAntiAliasing(true);

      try {
         BlendCompositeContext blender =
            drawState.createBlender(true);
         graphics.setComposite(drawState.getComposite());
         blender.begin(
            hideModel,
            renderAsMask,
            colorModel.getMode() == 1);
         painter.paint(graphics, displayContext, cursor, drawState);
         blender.end();
      } finally {
         graphics.dispose();
         displayContext.setImage(oldAlphaImage);
         displayContext.setImageObserver(oldImageObserver);
      }
   }

   public double sampleAlpha(int x, int y) {
      // Coordinates are in the device space of render's transform; for example, x 12 with originX
      // 9 reads column 3. The pixel field serves as scratch here and overwrites the fill color.
      x -= originX;
      y -= originY;
      if (x < 0 || x >= width || y < 0 || y >= height) {
         return background;
      }
      image.getRaster().getPixel(x, y, pixel);
      // Without a channel mode, the sample is the alpha channel scaled to 0..1.
      if (colorModel == null) {
         return pixel[3] / 255.0;
      }
      return colorModel.evaluate(pixel);
   }

   private ModelAccessor getContext() {
      return context;
   }
}
