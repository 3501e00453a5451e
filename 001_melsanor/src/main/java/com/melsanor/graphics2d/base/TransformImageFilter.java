package com.melsanor.graphics2d.base;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageFilter;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

/**
 *  Image filter that applies a 2D transform to an image, optionally
 *  clipped to a rectangle.
 */
public class TransformImageFilter extends ImageFilter
{
    /** Use buffered mode, where to scan the input needs to be buffered */
    private boolean buffered = false;

    /** Output image buffer */
    private Object outputPixels = null;

    /** Input image buffer */
    private Object inputPixels = null;

    /** Base color model */
    private ColorModel colorModel = null;
    private Color transparentColor = null;

    /** Transform to apply */
    private Transform2D transform = new Transform2D();

    /** Source rectangle being transformed */
    private PAN_Rectangle sourceRect = new PAN_Rectangle();

    /** Resulting transformed bounds */
    private PAN_Rectangle transformedBounds = new PAN_Rectangle();

    /** Output bounds  */
    private PAN_Rectangle outputBounds = new PAN_Rectangle();

    /** Optional clipping rect */
    private PAN_Rectangle clipRect = null;

    private static final double MAX_SCALE = 10.0 ;
    private int alphaMask = 0;

    /**
     * Constructs a new TransformImageFilter.
     *
     * @param rect rectangle to clip to
     * @param t transform to apply
     */
    public TransformImageFilter(Transform2D t, PAN_Rectangle rect)
    {
        this(t, rect, false);
    }

    /**
     * Constructs a new TransformImageFilter.
     *
     * @param t transform to apply
     * @param rect rectangle to clip to
     * @param doBuffered buffered the image before filtering?
     */
    public TransformImageFilter(Transform2D t, PAN_Rectangle rect,
        boolean doBuffered)
    {
        buffered = doBuffered;
        setTransform(t);
        setClip(rect);
    }

    /**
     * Determines if the transform contained in this filter matches the
     * given transform.
     *
     * @param obj transform to compare against
     * @return true if the transform is the same, otherwise false
     */
    public boolean matchesTransform(Transform2D obj)
    {
        return transform.equals(obj);
    }

    /**
     * Determines if the image bounds are properly contained within the
     * clip.
     *
     * @param rect bounds of the image to test against
     * @return true if the image bounds are within the filters bounds,
     *      otherwise false
     */
    public boolean isInsideClip(PAN_Rectangle rect)
    {
        // A null clip accepts any bounds, even null; with a clip set, null bounds are rejected.
        return clipRect == null || (rect != null && clipRect.contains(rect));
    }

    /**
     * Retrieves a copy of the clip of this image filter.
     *
     * @return a clone of the clip used by this image filter
     */
    public PAN_Rectangle getClip()
    {
        if (clipRect == null)
        {
            return null;
        }
        else
        {
            // A copy is returned, so callers cannot change the clip through it; setClip, by
            // contrast, keeps the caller's rectangle itself.
            return new PAN_Rectangle(clipRect);
        }
    }

    /**
     * Sets the transform of the filter.
     *
     * @param t transform to use
     */
    public void setTransform(Transform2D t)
    {
        transform.setMatrix(t);
        // Clearing the color model forces setPixels to rebuild it, because whether transparency is
        // added depends on the transform.
        colorModel = null;
    }

    /**
     * Sets the clip bounds of the filter.
     *
     * @param rect clip bounds to use
     */
    public void setClip(PAN_Rectangle rect)
    {
        clipRect = rect;
    }

    /**
     * Computes per-axis factors that limit the scale of the transform to
     * MAX_SCALE.
     *
     * @param  t2d  transform to examine
     * @return scale factors for both directions
     */
    private double[] computeScale(Transform2D t2d)
    {
        double[][] mat = t2d.getMatrix();
        double[] scale = {1.0, 1.0};
        for (int row = 0; row < 2; row++)
        {
            // Row length of the 2x2 linear part; for example, a row of (30, 40) has length 50, so
            // that axis gets the factor 10 / 50 = 0.2.
            double s1 = Math.sqrt(
                    mat[row][0] * mat[row][0] + mat[row][1] * mat[row][1]);
            if (s1 > MAX_SCALE)
                scale[row] = MAX_SCALE / s1;
        }
        return scale;
    }

    /**
     * Limits the scale of the given transform to MAX_SCALE.
     *
     * @param  t2d  transform to scale
     */
    private void applyScale(Transform2D t2d)
    {
        double[] scale = computeScale(t2d);
        t2d.scale(scale[0],scale[1]);
    }

    /**
     *  Sets the dimensions of the source image and passes the dimensions of
     *  the transformed output on to the consumer.
     *
     *@param  width   Width of the image
     *@param  height  Height of the image
     */
    public void setDimensions(int width, int height)
    {
        sourceRect.setRectangle(0.0, 0.0, width, height);
        // The corners of the source rectangle are transformed in place, and their bounding box
        // becomes the full extent of the output.
        PAN_CtlPolygon srcPolygon = sourceRect.to2DPolygon(null);

        PAN_Rectangle trRect = transform.transform(srcPolygon, srcPolygon).getBounds(null);
        if (clipRect != null)
        {
            // Clipping only shrinks outputBounds; transformedBounds keeps the unclipped extent.
            PAN_Rectangle.intersect(trRect, clipRect, outputBounds);
        }
        else
        {
            outputBounds.setRectangle(trRect);
        }
        transformedBounds.setRectangle(trRect);
        // The consumer is sized to the clipped bounds, so every later pixel index is relative to
        // outputBounds' origin.
        consumer.setDimensions(outputWidth(), outputHeight());
    }

    /**
     *  Gets the width of the output Image.
     *
     *@return width of the output image
     */
    private int outputWidth()
    {
        // Rounds a fractional width up, with a tiny epsilon so exact integers are not pushed over:
        // 10.0 gives 10, and 10.2 gives 11.
        return (int) (Math.rint(outputBounds.getWidth() + 0.5 - 1.0e-09));
    }

    /**
     *  Gets the height of the output Image.
     *
     *@return height of the output image
     */
    private int outputHeight()
    {
        return (int) (Math.rint(outputBounds.getHeight() + 0.5 - 1.0e-09));
    }

    /**
     *  Transforms a point.
     *
     *@param  x  X-Cord
     *@param  y  Y-Cord
     *@return    PAN_CtlPoint
     *@see       PAN_CtlPoint
     */
    private PAN_CtlPoint transformPoint(int x, int y)
    {
        PAN_CtlPoint p = new PAN_CtlPoint(x, y);
        return transform.transform(p, p);
    }

    /**
     *  Transforms the X- Axis.
     *
     *@return   PAN_CtlPoint
     *@see      PAN_CtlPoint
     */
    private PAN_CtlPoint transformedXAxis()
    {
        return transformPoint(1, 0);
    }

    /**
     *  Transforms the Y-Axis.
     *
     *@return   PAN_CtlPoint
     *@see      PAN_CtlPoint
     */
    private PAN_CtlPoint transformedYAxis()
    {
        return transformPoint(0, 1);
    }

    /**
     *  Sets the properties attribute of the TransformImageFilter object
     *
     *@param  props  The new properties value
     */
    public void setProperties(Hashtable props)
    {
        // The clone keeps the source's table unchanged when the filter entry is appended.
        Hashtable newProps = (Hashtable) props.clone();
        Object appendFilters = newProps.get("filters");
        if (appendFilters == null)
        {
            // The filter's description is added to the "filters" property; a value that is not a
            // String is left as it is.
            newProps.put("filters", this.toString());
        }
        else if (appendFilters instanceof String)
        {
            newProps.put(
                "filters",
                (String) appendFilters +
                toString());
        }

        // The properties are only shallow-copied
        consumer.setProperties(newProps);
    }

    /**
     *  Sets the color model of the source image and prepares the color model
     *  used for the filter output.
     *
     *@param  model  color model of the source image
     *@see           ColorModel
     */
    public void setColorModel(ColorModel model)
    {
        updateColorModel(model);
        // The consumer is handed the source model, not the rebuilt colorModel that is later used
        // in imageComplete.
        consumer.setColorModel(model);
    }

    /**
     *  Builds an output color model with transparency unless the transform
     *  is a trivial rotation and no transparent color is set.
     *
     *@param  model  color model of the source image
     */
    private void updateColorModel(ColorModel model)
    {
        colorModel = model;
        // A trivial rotation with no transparent color leaves no uncovered output pixels, so the
        // source model is used as it is.
        if (transform.isTrivialRotationMatrix() && transparentColor == null)
        {
            return;
        }

        if (model instanceof IndexColorModel)
        {
            IndexColorModel cmodel = (IndexColorModel) model;
            byte[][] map = new byte[4][256];
            cmodel.getReds(map[0]);
            cmodel.getGreens(map[1]);
            cmodel.getBlues(map[2]);
            cmodel.getAlphas(map[3]);
            // Index 0 is made fully transparent, so output bytes never written (still 0) show
            // nothing.
            map[3][0] = (byte) 0;
            colorModel = new IndexColorModel(
                cmodel.getPixelSize(),
                256,
                map[0],
                map[1],
                map[2],
                map[3]
            );
        }
        else if (model instanceof DirectColorModel)
        {
            DirectColorModel cmodel = (DirectColorModel) model;
            int redMask = cmodel.getRedMask();
            int greenMask = cmodel.getGreenMask();
            int blueMask = cmodel.getBlueMask();
            // Every bit not used by red, green or blue becomes alpha in the 32-bit output model.
            int alphaMask = ~ (redMask | greenMask | blueMask);
            colorModel = new DirectColorModel(
                32,
                redMask,
                greenMask,
                blueMask,
                alphaMask
            );
            // Kept in a field so the int filter can set these alpha bits to opaque on copied
            // pixels when the source has no alpha of its own.
            this.alphaMask = (cmodel.getAlphaMask() == 0) ? alphaMask : 0;
        }
    }

    /**
     * Passes the hints on to the consumer, always announcing top-down,
     * complete-scanline, single-pass delivery and keeping only the
     * SINGLEFRAME hint of the source.
     *
     * @param hints hints of the image source
     *
     * @see java.awt.image.ImageConsumer
     */
    public void setHints(int hints)
    {
        // Output is always produced in one final setPixels call covering the whole image, so these
        // delivery hints hold whatever order the source uses.
        consumer.setHints(TOPDOWNLEFTRIGHT | COMPLETESCANLINES | SINGLEPASS |
                          (hints & SINGLEFRAME));
    }

    /**
     *  Receives a block of byte pixels, either buffering them or filtering
     *  them directly.
     *
     *@param  x      X value of the rectangle
     *@param  y      Y value of the rectangle
     *@param  w      Width of the rectangle
     *@param  h      Height of the rectangle
     *@param  model  color model of the pixels
     *@param  pixels pixel data
     *@param  off    offset of the first pixel
     *@param  scan   distance between the rows in the pixel data
     *@see           ColorModel
     */
    public void setPixels(int x,
        int y,
        int w,
        int h,
        ColorModel model,
        byte[] pixels,
        int off,
        int scan)
    {

        if (colorModel == null)
        {
            // The color model is built lazily from the first pixel block when setColorModel was
            // never received or the transform has changed.
            setColorModel(model);
        }

        if (buffered)
        {
            // The buffer is sized from setDimensions, which must therefore come before any pixels.
            int iw = (int) sourceRect.getWidth();
            int ih = (int) sourceRect.getHeight();

            int dsize = (iw * ih);

            if (inputPixels == null ||
                !(inputPixels instanceof byte[]) ||
                ((byte[]) inputPixels).length < dsize)
            {
                // The buffer is only reallocated when it is too small or holds the other pixel
                // type, so it may be larger than the current image.
                inputPixels = new byte[dsize];
            }

            for (int row = 0; row < h; row++)
            {
                System.arraycopy(
                    pixels,
                    off + (row * scan),
                    inputPixels,
                    (row + y) * iw + x,
                    w);
            }
        }
        else
        {
            // In direct mode each block is filtered into the shared output buffer as soon as it
            // arrives.
            filterBytePixels(x, y, w, h, pixels, off, scan);
        }
    }

    /**
     *  Receives a block of int pixels, either buffering them or filtering
     *  them directly.
     *
     *@param  x      X value of the rectangle
     *@param  y      Y value of the rectangle
     *@param  w      Width of the rectangle
     *@param  h      Height of the rectangle
     *@param  model  color model of the pixels
     *@param  pixels pixel data
     *@param  off    offset of the first pixel
     *@param  scan   distance between the rows in the pixel data
     */
    public void setPixels(int x,
        int y,
        int w,
        int h,
        ColorModel model,
        int[] pixels,
        int off,
        int scan)
    {
        if (colorModel == null)
        {
            setColorModel(model);
        }

        if (buffered)
        {
            int iw = (int) sourceRect.getWidth();
            int ih = (int) sourceRect.getHeight();

            int dsize = (iw * ih);

            if (inputPixels == null ||
                !(inputPixels instanceof int[]) ||
                ((int[]) inputPixels).length < dsize)
            {
                inputPixels = new int[dsize];
            }

            for (int row = 0; row < h; row++)
            {
                System.arraycopy(
                    pixels,
                    off + (row * scan),
                    inputPixels,
                    (row + y) * iw + x,
                    w);
            }
        }
        else
        {
            filterIntPixels(x, y, w, h, pixels, off, scan);
        }
    }

    /**
     *  Filter method byte version.
     *
     *@param  x       X value of the source rectangle
     *@param  y       Y value of the source rectangle
     *@param  w       Width of the source rectangle
     *@param  h       Height of the source rectangle
     *@param  pixels  pixel data
     *@param  off     offset of the first pixel
     *@param  scan    distance between the rows in the pixel data
     */
    public void filterBytePixels(int x,
        int y,
        int w,
        int h,
        byte[] pixels,
        int off,
        int scan)
    {
        int ow = outputWidth();
        int oh = outputHeight();
        int dsize = (ow * oh);

        byte[] localOutput = null;
        if (outputPixels != null && outputPixels instanceof byte[] &&
            ((byte[])outputPixels).length >= dsize)
        {
            localOutput = (byte[])outputPixels;
        }
        else
        {
            // The output buffer is reused between blocks, so earlier blocks' pixels stay until a
            // later block overwrites them.
            outputPixels = localOutput = new byte[dsize];
        }

        // Compute line starts
        int[] offVal = new int[y + h];
        for (int row = 0; row < h; row++)
        {
            // Indexed by absolute source row so that offVal[iy] works directly; rows below y are
            // never read.
            offVal[row + y] = off + (row * scan);
        }

        Transform2D inverse = new Transform2D();

        // Output pixels are mapped back into the source through the inverse transform.
        transform.inverse(inverse);

        // Scanline filling: each output row is intersected with the
        // transformed source rectangle, and the pixels between the two
        // crossings are mapped back into the source image.

        PAN_CtlPolygon points = sourceRect.to2DPolygon(null);

        points = transform.transform(points, points);

        // The polygon is shifted so output pixel (0,0) lines up with the corner of the clipped
        // bounds.
        points.translate(-outputBounds.getX(), -outputBounds.getY());

        // Compute source coordinates
        PAN_CtlPoint origin = new PAN_CtlPoint(outputBounds.getX(),outputBounds.getY());
        PAN_CtlPoint orig = new PAN_CtlPoint(0.0, 0.0);
        PAN_CtlPoint ax = new PAN_CtlPoint(1.0, 0.0);
        PAN_CtlPoint ay = new PAN_CtlPoint(0.0, 1.0);

        // Source position of the output origin; each row then steps by ay and each pixel by ax.
        origin = inverse.transform(origin, origin);
        orig = inverse.transform(orig, orig);
        ax = inverse.transform(ax, ax);
        ay = inverse.transform(ay, ay);

        // Only the direction of the axes is wanted, so the translation part of the inverse is
        // removed.
        ax.translate(-orig.x,-orig.y);
        ay.translate(-orig.x,-orig.y);

        int spos = 0;
        double px = 0;
        double py = 0;
        int trpos = 0;

        // Start of the current output row in source coordinates.
        double x_cord = origin.x;
        double y_cord = origin.y;

        int trval = 0;

        int max_x = x + w;
        int max_y = y + h;

        try
        {
            // For each output scan line
            for (int dy = 0; dy < oh; dy++)
            {
                // Collect transformed scan line 's bounds
                int count = 0;
                boolean odd = false;
                int inode = -1;
                double[] xcross = {0, 0};
                // Compute each rectangle side intersection with the scanline
                for (int sideno = 0; sideno < 4; sideno++)
                {
                    if (count >= 2) break;
                    double p1_y = points.points[sideno].y;
                    double p2_y = points.points[(sideno + 1) % 4].y;
                    // Sides less than one pixel tall are skipped so the crossing division below
                    // never divides by a near-zero height.
                    if (Math.abs(p1_y - p2_y) >= 1)
                    {
                        // does side cross scanline "dy" (Here we
                        // accommodate exact vertical hits)?
                        if ((p1_y - 0.5 < (double) dy &&
                                (double) dy < p2_y + 0.5) ||
                            (p2_y - 0.5 < (double) dy &&
                                (double) dy < p1_y + 0.5))
                        {
                            // compute crossings
                            double dx = p2_y - p1_y;
                            double p1_x = points.points[sideno].x;
                            double p2_x = points.points[(sideno + 1) % 4].x;
                            // Linear interpolation along the side at height dy; the range check
                            // then rejects crossings beyond the side's endpoints.
                            xcross[count] = (dy - p1_y) * (p2_x - p1_x) /
                                        dx + points.points[sideno].x;
                            // is crossing in the correct range? If so keep track
                            if ((p1_x <= xcross[count] &&
                                    xcross[count] <= p2_x) ||
                                (p2_x <= xcross[count] &&
                                    xcross[count] <= p1_x))
                            {
                                count++;
                            }
                        }
                    }
                }
                // Without two distinct crossings the whole output row is filled
                if (count != 2 || Math.abs(xcross[0] - xcross[1]) < 2)
                {
                    xcross[0] = 0;
                    xcross[1] = ow;
                }
                int x1;
                int x2;
                if (xcross[0] >  xcross[1])
                {
                    x1  = (int) Math.rint(xcross[1] - 0.5);
                    // The span is padded by about a pixel on each side so edge pixels on sloped
                    // sides are not dropped.
                    x2  = (int) Math.rint(xcross[0] + 1.5);
                }
                else
                {
                    x1  = (int) Math.rint(xcross[0] - 0.5);
                    x2  = (int) Math.rint(xcross[1] + 1.5);
                }
                // The span is clamped to the output row, so trpos stays inside this row of the
                // buffer.
                if (x1 < 0) x1 = 0;
                if (x2 > ow) x2 = ow;

                // Source position of the first pixel in the span, offset x1 steps along the source
                // x axis.
                px = x_cord + x1 * ax.x;
                py = y_cord + x1 * ax.y;

                spos = 0;
                trpos = dy * ow + x1;
                for (int xw = x1; xw < x2; xw++, trpos++)
                {
                    int ix = (int) px;
                    int iy = (int) py;
                    // Points just above or left of the source block truncate
                    // into it and are skipped
                    if (ix >= x && ix < max_x && iy >= y && iy < max_y &&
                        !(-1 < py - y && py - y < 0) &&
                        !(-1 < px - x && px - x < 0))
                    {
                        spos = offVal[iy] + ix;
                        localOutput[trpos] = pixels[spos];
                    }
                    px = px + ax.x;
                    py = py + ax.y;
                    // Output pixels whose color matches the transparent color are set to index 0,
                    // which the rebuilt model makes transparent.
                    if (transparentColor != null && (0xff000000 | colorModel.getRGB(localOutput[trpos] & 0xff)) == transparentColor.getRGB())
                    {
                        localOutput[trpos] = (byte) 0;
                    }
                }
                // The next row starts one step further along the source y axis from the previous
                // row's start.
                x_cord = x_cord + ay.x;
                y_cord = y_cord + ay.y;
            }
        }
        catch (Exception e)
        {
            // Any exception ends filtering for this block; it is logged and the buffer keeps what
            // was written so far.
            Messages.debugMsg("pos = " + trpos + ", pt = " + px + "," +
                py);

            Messages.debugMsg("trpos  = " + spos);

            Messages.debugMsg("Exception =" , e);
        }
    }

    /**
     *  Filter method Integer version.
     *
     *@param  x       X value of the source rectangle
     *@param  y       Y value of the source rectangle
     *@param  w       Width of the source rectangle
     *@param  h       Height of the source rectangle
     *@param  pixels  pixel data
     *@param  off     offset of the first pixel
     *@param  scan    distance between the rows in the pixel data
     */
    public void filterIntPixels(int x,
        int y,
        int w,
        int h,
        int[] pixels,
        int off,
        int scan)
    {
        int ow = outputWidth();
        int oh = outputHeight();
        int dsize = (ow * oh);

        int[] localOutput = null;
        if (outputPixels != null && outputPixels instanceof int[] &&
            ((int[])outputPixels).length >= dsize)
        {
            localOutput = (int[])outputPixels;
        }
        else
        {
            outputPixels = localOutput = new int[dsize];
        }

        // Compute line starts
        int[] offVal = new int[y + h];
        for (int row = 0; row < h; row++)
        {
            offVal[row + y] = off + (row * scan);
        }

        // Scanline filling: each output row is intersected with the
        // transformed source rectangle, and the pixels between the two
        // crossings are mapped back into the source image.

        PAN_CtlPolygon points = sourceRect.to2DPolygon(null);

        points = transform.transform(points, points);

        Transform2D inverse = new Transform2D();

        transform.inverse(inverse);

        points.translate(-outputBounds.getX(), -outputBounds.getY());

        // Compute source coordinates
        PAN_CtlPoint origin = new PAN_CtlPoint(outputBounds.getX(),outputBounds.getY());
        PAN_CtlPoint orig = new PAN_CtlPoint(0.0, 0.0);
        PAN_CtlPoint ax = new PAN_CtlPoint(1.0, 0.0);
        PAN_CtlPoint ay = new PAN_CtlPoint(0.0, 1.0);

        origin = inverse.transform(origin, origin);

        orig = inverse.transform(orig, orig);
        ax = inverse.transform(ax, ax);
        ay = inverse.transform(ay, ay);

        ax.translate(-orig.x,-orig.y);
        ay.translate(-orig.x,-orig.y);

        int spos = 0;
        double px = 0;
        double py = 0;
        int trpos = 0;

        // Start of the current output row in source coordinates.
        double x_cord = origin.x;
        double y_cord = origin.y;

        int trval = 0;

        int max_x = x + w;
        int max_y = y + h;

        try
        {
            // For each output scan line
            for (int dy = 0; dy < oh; dy++)
            {
                // Collect transformed scan line 's bounds
                int count = 0;
                boolean odd = false;
                int inode = -1;
                double[] xcross = {0, 0};
                // Compute each rectangle side intersection with the scanline
                for (int sideno = 0; sideno < 4; sideno++)
                {
                    if (count >= 2) break;
                    double p1_y = points.points[sideno].y;
                    double p2_y = points.points[(sideno + 1) % 4].y;
                    if (Math.abs(p1_y - p2_y) >= 1)
                    {
                        // does side cross scanline "dy" (Here we
                        // accommodate exact vertical hits)?
                        if ((p1_y - 0.5 < (double) dy &&
                                (double) dy < p2_y + 0.5) ||
                            (p2_y - 0.5 < (double) dy &&
                                (double) dy < p1_y + 0.5))
                        {
                            // compute crossings
                            double dx = p2_y - p1_y;
                            double p1_x = points.points[sideno].x;
                            double p2_x = points.points[(sideno + 1) % 4].x;
                            xcross[count] = (dy - p1_y) * (p2_x - p1_x) /
                                        dx + points.points[sideno].x;
                            // is crossing in the correct range? If so keep track
                            if ((p1_x <= xcross[count] &&
                                    xcross[count] <= p2_x) ||
                                (p2_x <= xcross[count] &&
                                    xcross[count] <= p1_x))
                            {
                                count++;
                            }
                        }
                    }
                }
                // Without two distinct crossings the whole output row is filled
                if (count != 2 || Math.abs(xcross[0] - xcross[1]) < 2)
                {
                    xcross[0] = 0;
                    xcross[1] = ow;
                }
                int x1;
                int x2;
                if (xcross[0] >  xcross[1])
                {
                    x1  = (int)(xcross[1] - 0.5);
                    x2  = (int)(xcross[0] + 1.5);
                }
                else
                {
                    x1  = (int)(xcross[0] - 0.5);
                    x2  = (int)(xcross[1] + 1.5);
                }
                if (x1 < 0) x1 = 0;
                if (x2 > ow) x2 = ow;

                px = x_cord + x1 * ax.x;
                py = y_cord + x1 * ax.y;

                spos = 0;
                trpos = dy * ow + x1;
                for (int xw = x1; xw < x2; xw++, trpos++)
                {
                    int ix = (int) px;
                    int iy = (int) py;
                    // Points just above or left of the source block truncate
                    // into it and are skipped
                    if (ix >= x && ix < max_x && iy >= y && iy < max_y &&
                        !(-1 < py - y && py - y < 0) &&
                        !(-1 < px - x && px - x < 0))
                    {
                        spos = offVal[iy] + ix;
                        // Sets the alpha bits computed in updateColorModel so copied pixels are
                        // opaque; it is 0 when no new model was built or the source has alpha.
                        localOutput[trpos] = (0xffffffff & alphaMask) | pixels[spos];

                    }
                    px = px + ax.x;
                    py = py + ax.y;
                    if (transparentColor != null && (0xff000000 |localOutput[trpos]) == transparentColor.getRGB())
                    {
                        localOutput[trpos] = (0x00ffffff & localOutput[trpos]);
                    }
                }
                x_cord = x_cord + ay.x;
                y_cord = y_cord + ay.y;
            }
        }
        catch (Exception e)
        {
            Messages.debugMsg("pos    = " + trpos + ", pt = " + px + "," + py);

            Messages.debugMsg("trpos  = " + spos);

            Messages.debugMsg("Exception = " , e);
        }
    }

    /**
     *  Completes the filtering and passes the transformed pixels on to the
     *  consumer.
     *
     *@param  status  completion status of the image source
     */
    public void imageComplete(int status)
    {
        // Error and abort statuses are passed on without delivering pixels.
        if (status == IMAGEERROR || status == IMAGEABORTED)
        {
            Messages.debugMsg("IMAGEERROR or IMAGEABORTED status = " + status);
            consumer.imageComplete(status);
        }
        else
        {
            if (colorModel == null)
            {
                // No pixels ever arrived, so no color model exists and the output cannot be
                // described.
                consumer.imageComplete(IMAGEERROR);
            }
            else
            {
                int iw = (int) sourceRect.getWidth();
                int ih = (int) sourceRect.getHeight();
                // In buffered mode the output is only created from the input buffer
                Object pixelBuffer = buffered ? inputPixels : outputPixels;
                if (pixelBuffer instanceof byte[])
                {
                    if (buffered)
                    {
                        // Buffered mode filters the whole image in a single pass here, using the
                        // buffer's row length as the scan.
                        filterBytePixels(0, 0, iw, ih, (byte[])inputPixels, 0, iw);
                    }
                    consumer.setPixels(
                        0,
                        0,
                        outputWidth(),
                        outputHeight(),
                        colorModel,
                        (byte[])outputPixels,
                        0,
                        outputWidth());
                }
                else
                {
                    if (buffered)
                    {
                        filterIntPixels(0, 0, iw, ih, (int[])inputPixels, 0, iw);
                    }
                    consumer.setPixels(
                        0,
                        0,
                        outputWidth(),
                        outputHeight(),
                        colorModel,
                        (int[])outputPixels,
                        0,
                        outputWidth());
                }
                consumer.imageComplete(status);
            }
        }
    }

    /**
     * Creates a clone of this filter.
     *
     * @return a clone of this filter
     */
    public Object clone()
    {
        // The copy is shallow: pixel buffers, transform and rectangles are shared with this
        // filter.
        return (TransformImageFilter) super.clone();
    }

    /**
     * Generates a hashcode for the filter.
     *
     * @return hashcode for the filter
     */
    public int hashCode()
    {
        // A constant hash stays consistent with any equals, since the transform can change.
        return 1;
    }

    /**
     *  Sets the transparentColor attribute of the TransformImageFilter object
     *
     *@param  tranColor  The new transparentColor value
     */
    public void setTransparentColor(Color tranColor)
    {
        transparentColor = tranColor;
    }

    /**
     *  Gets the transparentColor attribute of the TransformImageFilter object
     *
     *@return    The transparentColor value
     */
    public Color getTransparentColor()
    {
        return transparentColor;
    }

}
