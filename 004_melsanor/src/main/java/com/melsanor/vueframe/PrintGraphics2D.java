/*
 * Prints Java 2D fills, strokes, clips and images by passing device-space coordinates to native
 * calls on `CSI_JNIWrapper`, using the handle that `CancellablePrintJob.capturePath()` returns.
 * Where a shape, paint or image can't take that route, the inherited `ProxyGraphics2D` drawing is
 * used instead. `classifyPath` flattens each shape into the reusable `coords`, `segTypes` and
 * `subpathCounts` buffers and picks a rectangle, poly-polygon or general-path form; `fill`, `draw`
 * and `clipToPath` read those buffers right after the call. The clip is sent lazily: each clip
 * change sets `clipDirty`, and `clipToPath` resends the clip only while that flag is set.
 */
package com.melsanor.vueframe;

import com.melsanor.util.CSI_JNIWrapper;
import com.melsanor.util.PrintHints;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.awt.print.PrinterJob;

import sun.awt.image.ByteComponentRaster;
import sun.awt.image.BytePackedRaster;
import sun.print.PathGraphics;
import sun.print.ProxyGraphics2D;

/**
 * Each native call first casts `getPrinterJob()` to `CancellablePrintJob`, so the printer job
 * given to the constructor must be of that type.
 */
public class PrintGraphics2D extends ProxyGraphics2D
{
    /**
     * Smallest stroke width, in device units, that `strokeShape` lets a stroke shrink to; thinner
     * strokes are widened in user space until they reach it.
     */
    private static final float minLineWidth = 1.2F;
    
    /**
     * Fill-mode codes that `classifyPath` writes into `info[0]`: an even-odd winding rule maps to
     * `fillModeAlternate`, and any other rule maps to `fillModeWinding`.
     */
    private static final int fillModeAlternate = 1;
    
    private static final int fillModeWinding = 2;
    
    /**
     * Segment codes stored in `segTypes`; `closeFlag` is OR-ed onto the last segment of a closed
     * subpath, so a closed line segment reads as 3.
     */
    private static final byte closeFlag = 1;
    
    private static final byte lineType = 2;
    
    private static final byte curveType = 4;
    
    private static final byte moveType = 6;
    
    /**
     * Return codes of `classifyPath`, which tell the caller how to read `coords`, `subpathCounts`
     * and `pathInfo`.
     */
    private static final int modeRect = 0;
    
    private static final int modePolyPolygon = 1;
    
    private static final int modePath = 2;
    
    private static final int defaultDpi = 72;
    
    /**
     * Scratch buffers filled by `classifyPath` and grown as needed; the grown arrays are stored
     * back so later calls reuse them. `coords` holds x,y pairs; its first 10 slots fit the five
     * points of a closed rectangle. The contents are valid only until the next `classifyPath`
     * call, so callers must use them at once.
     */
    private int[] coords = new int[10];
    
    private byte[] segTypes = new byte[5];
    
    private int[] subpathCounts = new int[2];
    
    private int[] pathInfo = new int[2];
    
    /**
     * Receives the up to three control and end points of one path segment from
     * `PathIterator.currentSegment`.
     */
    private final double[] segPoints = new double[6];
    
    /**
     * True when the clip may differ from the one last sent natively by `clipToPath`. Every clip
     * setter below and each fallback to superclass image drawing set it; `clipToPath` clears it
     * once it has sent the clip.
     */
    private boolean clipDirty = true;
    
    /**
     * Used by `drawLineStroked` to draw in device coordinates; it is never modified.
     */
    private AffineTransform identity = new AffineTransform();
    
    PrintGraphics2D(Graphics2D delegate, PrinterJob printerJob) {
        super(delegate, printerJob);
    }
    
    /**
     * Each clip override keeps the superclass behaviour and then marks the native clip as stale.
     */
    @Override
	public void clip(Shape s) {
        super.clip(s);
        this.clipDirty = true;
    }
    
    @Override
	public void clipRect(int x, int y, int width, int height) {
        super.clipRect(x, y, width, height);
        this.clipDirty = true;
    }
    
    @Override
	public void setClip(int x, int y, int width, int height) {
        super.setClip(x, y, width, height);
        this.clipDirty = true;
    }
    
    @Override
	public void setClip(Shape clip) {
        super.setClip(clip);
        this.clipDirty = true;
    }
    
    /**
     * Only a `Color` paint is supported; any other `Paint` makes the cast fail, and the failure is
     * reported as an `IllegalArgumentException`.
     */
    @Override
	public void fill(Shape s) {
        Paint paint = getPaint();
        try {
            fillShapeWithColor(s, (Color) paint);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Expected a Color instance");
        }
    }
    
    /**
     * Sends the current clip, selects a zero-width pen and a solid brush in colour `c`, then fills
     * `s` natively in device coordinates. It uses an arc call or a rectangle call when possible,
     * otherwise a flattened path.
     */
    private void fillShapeWithColor(Shape s, Color c) {
        AffineTransform at = getTransform();
        CancellablePrintJob printerJob = (CancellablePrintJob) (Object) getPrinterJob();
        // The clip is taken through the current transform, so it reaches `clipToPath` in device
        // space.
        if (getClip() != null)
            clipToPath(getClip().getPathIterator(at));
        printerJob.selectStylePen(0, 0, 0.0F, c);
        printerJob.selectSolidBrush(c);
        AffineTransform eat = getTransform();
        // Only `Arc2D.Double` gets the arc call. The native call receives the transformed
        // bounding-box corners and the start and end points, plus true for `Arc2D.PIE` (type 2),
        // so open and chord arcs pass false.
        if (s instanceof Arc2D.Double) {
            Arc2D.Double a = (Arc2D.Double) s;
            Point2D transPts[] = { new Point2D.Double(a.getX(), a.getY()),
                    new Point2D.Double(a.getX() + a.getWidth(), a.getY() + a.getHeight()), a.getStartPoint(),
                    a.getEndPoint(), };
            eat.transform(transPts, 0, transPts, 0, transPts.length);
            CSI_JNIWrapper.fillArc(printerJob.capturePath(), roundToInt(transPts[0].getX()),
                    roundToInt(transPts[0].getY()), roundToInt(transPts[1].getX()), roundToInt(transPts[1].getY()),
                    roundToInt(transPts[2].getX()), roundToInt(transPts[2].getY()), roundToInt(transPts[3].getX()),
                    roundToInt(transPts[3].getY()), a.getArcType() == 2);
        } else if ((s instanceof Rectangle2D.Double) && (eat.getType() & 0x30) == 0) {
            // This branch is taken only when the transform has no general-rotation or
            // general-transform bit (`0x30`), so the transformed rectangle is still axis-aligned.
            // Quadrant rotations and flips pass, and min/abs reorder the corners. Example: a
            // rectangle at (10,20) sized 30x40 under an x flip gives corners -10 and -40, so
            // x1=-40 and x2=-10.
            Rectangle2D.Double r = (Rectangle2D.Double) s;
            Point2D transPts[] = { new Point2D.Double(r.x, r.y), new Point2D.Double(r.x + r.width, r.y + r.height), };
            eat.transform(transPts, 0, transPts, 0, transPts.length);
            int x1 = roundToInt(Math.min(transPts[0].getX(), transPts[1].getX()));
            int y1 = roundToInt(Math.min(transPts[0].getY(), transPts[1].getY()));
            int x2 = x1 + roundToInt(Math.abs(transPts[1].getX() - transPts[0].getX()));
            int y2 = y1 + roundToInt(Math.abs(transPts[1].getY() - transPts[0].getY()));
            CSI_JNIWrapper.fillRect(printerJob.capturePath(), x1, y1, x2, y2);
        } else {
            // Other shapes are flattened through `classifyPath` in fill mode.
            fillPathNative(s.getPathIterator(at), printerJob.capturePath());
        }
    }
    
    /**
     * Draws a shape natively with a pen when possible. Non-`BasicStroke` strokes, non-`Color`
     * paints and dashed strokes are turned into filled outlines by `strokeShape`, and lines go
     * through `drawLineStroked`.
     */
    @Override
	public void draw(Shape s) {
        BasicStroke stroke = null;
        if (getStroke() instanceof BasicStroke)
            stroke = (BasicStroke) getStroke();
        if (stroke == null) {
            strokeShape(s, (BasicStroke) null);
        } else {
            AffineTransform at = getTransform();
            Color c = null;
            if (getPaint() instanceof Color)
                c = (Color) getPaint();
            // The pen width in device units is the smaller of the transformed width's x and y
            // sizes. Example: width 2 under scale (3, 1.5) gives (6, 3), so `ptWidth` is 3.
            Point2D.Float dsize = new Point2D.Float(stroke.getLineWidth(), stroke.getLineWidth());
            at.deltaTransform(dsize, dsize);
            float ptWidth = Math.min(Math.abs(dsize.x), Math.abs(dsize.y));
            if (s instanceof Line2D) {
                drawLineStroked((Line2D) s, at, stroke, ptWidth);
            } else if (c == null || stroke.getDashArray() != null) {
                strokeShape(s, stroke);
            } else {
                // Solid, undashed strokes in a plain colour are drawn as a native outline with no
                // brush, so the shape's interior is left untouched.
                CancellablePrintJob printerJob = (CancellablePrintJob) (Object) getPrinterJob();
                long hdc = printerJob.capturePath();
                if (getClip() != null)
                    clipToPath(getClip().getPathIterator(at));
                printerJob.selectNullBrush();
                printerJob.selectStylePen(stroke.getEndCap(), stroke.getLineJoin(), ptWidth, c);
                if (s instanceof Arc2D) {
                    drawArcShape((Arc2D) s, at, hdc);
                } else {
                    int pathInfo[] = this.pathInfo;
                    // With fill mode off, `classifyPath` returns `modeRect` for a closed
                    // five-point rectangle and `modePath` for anything else.
                    int type = classifyPath(s.getPathIterator(at), pathInfo, false);
                    switch (type) {
                    case modeRect:
                        // The native rectangle is widened by half the pen width on every side.
                        // Example: corners (10,10) and (50,30) with `ptWidth` 4 give (8,8) to
                        // (52,32).
                        CSI_JNIWrapper.drawRect(hdc, this.coords[0] - roundToInt(ptWidth / 2.0F), Math.min(this.coords[1], this.coords[5]) - roundToInt(ptWidth / 2.0F), (this.coords[4] + roundToInt(ptWidth / 2.0F)), Math.max(this.coords[1], this.coords[5]) + roundToInt(ptWidth / 2.0F));
                        break;
                    case modePolyPolygon:
                        CSI_JNIWrapper.drawPolyPolyline(hdc, this.coords, this.subpathCounts, pathInfo[1]);
                        break;
                    case modePath:
                        // In `modePath`, `pathInfo[1]` is the number of points in `coords`.
                        CSI_JNIWrapper.drawPath(hdc, this.coords, pathInfo[1], this.segTypes);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Forwards to the colour-taking overload with no background colour.
     */
    @Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            ImageObserver observer) {
        return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, (Color) null, observer);
    }
    
    /**
     * For a `BufferedImage`, builds the source-to-user transform and chooses between native DIB
     * output and superclass drawing. Other image types always use the superclass.
     */
    @Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            Color color, ImageObserver observer) {
        if (img instanceof BufferedImage) {
            BufferedImage bi = (BufferedImage) img;
            int width = sx2 - sx1;
            int height = sy2 - sy1;
            // The scale maps source pixels onto the destination box. Example: source
            // (0,0)-(100,50) to destination (10,20)-(210,120) gives scales 2 and 2 and offsets 10
            // and 20.
            float xScale = (float) (dx2 - dx1) / (float) width;
            float yScale = (float) (dy2 - dy1) / (float) height;
            AffineTransform at = new AffineTransform(xScale, 0.0F, 0.0F, yScale, (float) dx1 - (float) sx1 * xScale,
                    (float) dy1 - (float) sy1 * yScale);
            // The original source corners are kept for the fallback call, because the swaps below
            // change `sx1` and `sy1`.
            int osx1 = sx1;
            int osy1 = sy1;
            // Mirrored source ranges are normalised to a positive size starting at the lower
            // corner, while `at` keeps the mirroring.
            if (sx2 < sx1) {
                sx1 = sx2;
                width = -width;
            }
            if (sy2 < sy1) {
                sy1 = sy2;
                height = -height;
            }
            // Native output is the default. A `KEY_IMAGE_MODE` hint of 1, or any non-opaque pixel,
            // switches to superclass drawing.
            Integer imageProcessing = (Integer) getRenderingHint(PrintHints.KEY_IMAGE_MODE);
            boolean drawNative = true;
            if ((imageProcessing != null && imageProcessing.intValue() == 1) || this.hasAlphaPixels(bi)) {
                drawNative = false;
                // Bitmask-transparent images (`Transparency.BITMASK`) still go native when an
                // opaque background colour is given, or when the delegate cannot redo drawing.
                if (this.isBitmaskTransparent(bi)) {
                    if (color == null)
                        drawNative = false;
                    else if (color.getTransparency() == 1)
                        drawNative = true;
                    if (!((PathGraphics) getDelegate()).canDoRedraws())
                        drawNative = true;
                }
                // A source region that reaches past the image's edge falls back to the superclass
                // whenever the delegate can redo drawing.
                if ((sx1 + width > bi.getWidth() || sy1 + height > bi.getHeight())
                        && ((PathGraphics) getDelegate()).canDoRedraws())
                    drawNative = false;
            }
            if (drawNative) {
                return drawImageTransformed(bi, at, color, sx1, sy1, width, height);
            } else {
                // Marked dirty so that the next `clipToPath` resends the clip instead of relying
                // on the one last sent.
                this.clipDirty = true;
                return super.drawImage(img, dx1, dy1, dx2, dy2, osx1, osy1, sx2, sy2, observer);
            }
        } else {
            this.clipDirty = true;
            return super.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
        }
    }
    
    /**
     * Draws a line through this class's `drawLine` in device coordinates with a stroke `ptWidth`
     * device units wide. `getTransform` returned a copy, so `at` can be restored afterwards.
     */
    private void drawLineStroked(Line2D l, AffineTransform at, BasicStroke stroke, float ptWidth) {
        Point2D from = l.getP1();
        Point2D to = l.getP2();
        // The endpoints are moved to device space before the transform is set to identity;
        // otherwise they would be transformed twice.
        at.transform(from, from);
        at.transform(to, to);
        BasicStroke newStroke = new BasicStroke(ptWidth, stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit(),
                stroke.getDashArray(), stroke.getDashPhase());
        setTransform(this.identity);
        setStroke(newStroke);
        try {
            drawLine(roundToInt(from.getX()), roundToInt(from.getY()), roundToInt(to.getX()), roundToInt(to.getY()));
        } finally {
            // The `finally` block restores the caller's stroke and transform even if drawing
            // throws.
            setStroke(stroke);
            setTransform(at);
        }
    }
    
    /**
     * Sends an arc outline in device coordinates. For a negative extent the start and end points
     * are swapped, so the native call receives the same arc traced the other way.
     */
    private void drawArcShape(Arc2D arc, AffineTransform at, long hdc) {
        boolean reverse = arc.getAngleExtent() < 0.0;
        Point2D transPts[] = { new Point2D.Double(arc.getX(), arc.getY()),
                new Point2D.Double(arc.getX() + arc.getWidth(), arc.getY() + arc.getHeight()),
                reverse ? arc.getEndPoint() : arc.getStartPoint(), reverse ? arc.getStartPoint() : arc.getEndPoint(), };
        at.transform(transPts, 0, transPts, 0, transPts.length);
        int x1 = roundToInt(transPts[2].getX());
        int y1 = roundToInt(transPts[2].getY());
        int x2 = roundToInt(transPts[3].getX());
        int y2 = roundToInt(transPts[3].getY());
        // `wdeg` is the positive sweep reduced below 360 degrees; -30 becomes 30.
        double wdeg = reverse ? -arc.getAngleExtent() % 360.0 : arc.getAngleExtent() % 360.0;
        // A short arc (under 90 degrees) whose ends round to the same device point is sent as a
        // one-point rectangle, not as an arc with coinciding start and end.
        if (wdeg > 0.0 && wdeg < 90.0 && x1 == x2 && y1 == y2)
            CSI_JNIWrapper.drawRect(hdc, x1, y1, x1, y1);
        else
            CSI_JNIWrapper.drawArc(hdc, roundToInt(transPts[0].getX()), roundToInt(transPts[0].getY()),
                    roundToInt(transPts[1].getX()), roundToInt(transPts[1].getY()), x1, y1, x2, y2);
    }
    
    /**
     * Draws through the delegate. While the native clip is current, the delegate's own clip is
     * removed for this call and put back afterwards; when it is stale, the delegate's clip is kept
     * and the flag is then cleared.
     */
    @Override
	public void drawLine(int x1, int y1, int x2, int y2) {
        Graphics2D delegate = getDelegate();
        Shape clip = null;
        if (!this.clipDirty) {
            clip = delegate.getClip();
            delegate.setClip(null);
        }
        delegate.drawLine(x1, y1, x2, y2);
        if (!this.clipDirty)
            delegate.setClip(clip);
        else
            this.clipDirty = false;
    }
    
    /**
     * Fills the outline of the stroked shape. Any stroke thinner than `minLineWidth` device units
     * is first widened for that call only.
     */
    private void strokeShape(Shape s, BasicStroke stroke) {
        if (stroke != null) {
            BasicStroke newStroke = null;
            BasicStroke oldStroke = stroke;
            float lineWidth = oldStroke.getLineWidth();
            Point2D.Float dsize = new Point2D.Float(lineWidth, lineWidth);
            AffineTransform at = getTransform();
            at.deltaTransform(dsize, dsize);
            // Example: under a 0.5 scale, width 1 is 0.5 device units. The inverse transform turns
            // 1.2 into 2.4, so the stroke becomes 2.4 wide and 1.2 on the device.
            if (Math.min(Math.abs(dsize.x), Math.abs(dsize.y)) < minLineWidth) {
                Point2D.Float tsize = new Point2D.Float(minLineWidth, minLineWidth);
                try {
                    float newWidth = 0.0F;
                    // The larger of the inverse-transformed sizes is taken, so both directions
                    // reach at least the minimum. A non-invertible transform leaves the stroke as
                    // it is.
                    at.createInverse().deltaTransform(tsize, tsize);
                    newWidth = Math.max(Math.abs(tsize.x), Math.abs(tsize.y));
                    newStroke = new BasicStroke(newWidth, oldStroke.getEndCap(), oldStroke.getLineJoin(),
                            oldStroke.getMiterLimit(), oldStroke.getDashArray(), oldStroke.getDashPhase());
                    setStroke(newStroke);
                } catch (NoninvertibleTransformException e) {
                    // keep the current stroke
                }
            }
            // This goes through `fill`, so the paint must be a `Color` here as well.
            fill(getStroke().createStrokedShape(s));
            if (newStroke != null)
                setStroke(oldStroke);
        } else {
            fill(getStroke().createStrokedShape(s));
        }
    }
    
    /**
     * Sends the given device-space clip path natively only if the clip changed since the last
     * send; otherwise it does nothing.
     */
    private void clipToPath(PathIterator pi) {
        if (this.clipDirty) {
            CancellablePrintJob printerJob = (CancellablePrintJob) (Object) getPrinterJob();
            int pathInfo[] = this.pathInfo;
            // Classified in fill mode, so a closed four-point rectangle and a poly-polygon can be
            // recognised; `pathInfo[0]` carries the fill rule.
            int type = classifyPath(pi, pathInfo, true);
            switch (type) {
            case modeRect:
                // The y bounds are taken as min and max of the first and third corners, so
                // clockwise and anticlockwise rectangles give the same box.
                CSI_JNIWrapper.clipRect(printerJob.capturePath(), this.coords[0], Math.min(this.coords[1], this.coords[5]), this.coords[4], Math.max(this.coords[1], this.coords[5]));
                break;
            case modePolyPolygon:
                CSI_JNIWrapper.clipPolyPolygon(printerJob.capturePath(), this.coords, this.subpathCounts, pathInfo[1], pathInfo[0]);
                break;
            case modePath:
                CSI_JNIWrapper.clipPath(printerJob.capturePath(), this.coords, pathInfo[1], this.segTypes, pathInfo[0]);
                break;
            }
            this.clipDirty = false;
        }
    }
    
    /**
     * Fills a flattened path natively as a rectangle, a poly-polygon or a general path, using the
     * fill rule in `pathInfo[0]`.
     */
    private void fillPathNative(PathIterator pi, long hdc) {
        CancellablePrintJob printerJob = (CancellablePrintJob) (Object) getPrinterJob();
        int pathInfo[] = this.pathInfo;
        int type = classifyPath(pi, pathInfo, true);
        switch (type) {
        case modeRect:
            // A rectangle with zero device width or height is widened by one unit, so a hairline
            // fill still covers a pixel.
            if (this.coords[0] == this.coords[4])
                this.coords[4]++;
            if (this.coords[1] == this.coords[5])
                this.coords[5]++;
            CSI_JNIWrapper.fillRect(hdc, this.coords[0], Math.min(this.coords[1], this.coords[5]), this.coords[4], Math.max(this.coords[1], this.coords[5]));
            break;
        case modePolyPolygon:
            CSI_JNIWrapper.fillPolyPolygon(hdc, this.coords, this.subpathCounts, pathInfo[1], pathInfo[0]);
            break;
        case modePath:
            CSI_JNIWrapper.fillPath(hdc, this.coords, pathInfo[1], this.segTypes, pathInfo[0]);
            break;
        }
    }
    
    // Flattens the path into coords/segTypes/subpathCounts and returns modeRect, modePolyPolygon or modePath;
    // info[0] receives the fill mode, info[1] the polygon or point count.
    private int classifyPath(PathIterator pi, int[] info, boolean fill) {
        // Local copies of the buffers may be replaced by larger arrays while iterating; they are
        // stored back into the fields after the loop.
        double[] subPts = this.segPoints;
        byte[] tempSegTypes = this.segTypes;
        int numSegs = 0;
        int[] tempCoords = this.coords;
        int numCoordPairs = 0;
        int[] subCounts = this.subpathCounts;
        subCounts[0] = 0;
        int curr = 0;
        boolean optimizable = true;
        // Any non-zero `KEY_PATH_MODE` hint turns off the rectangle and poly-polygon forms, so the
        // path is always sent as a general path.
        Integer currH = (Integer) getRenderingHint(PrintHints.KEY_PATH_MODE);
        if (currH != null && currH.intValue() != 0)
            optimizable = false;
        boolean foundClose = false;
        while (!pi.isDone()) {
            switch (pi.currentSegment(subPts)) {
            // A move starts a new subpath count when a close was just seen or when the previous
            // segment was an open line or curve. Consecutive moves add to the same count.
            case PathIterator.SEG_MOVETO:
                tempSegTypes = ensureByteCapacity(tempSegTypes, numSegs + 1);
                tempSegTypes[numSegs++] = moveType;
                tempCoords = ensureIntCapacity(tempCoords, numCoordPairs + 2);
                tempCoords[numCoordPairs++] = roundToInt(subPts[0]);
                tempCoords[numCoordPairs++] = roundToInt(subPts[1]);
                if (optimizable) {
                    if (foundClose || (numSegs > 1 && tempSegTypes[numSegs - 2] != moveType
                            && (tempSegTypes[numSegs - 2] & closeFlag) == 0)) {
                        curr++;
                        subCounts = ensureIntCapacity(subCounts, curr + 1);
                        subCounts[curr] = 0;
                        foundClose = false;
                    }
                    subCounts[curr]++;
                }
                break;
            case PathIterator.SEG_LINETO:
                tempSegTypes = ensureByteCapacity(tempSegTypes, numSegs + 1);
                tempSegTypes[numSegs++] = lineType;
                tempCoords = ensureIntCapacity(tempCoords, numCoordPairs + 2);
                tempCoords[numCoordPairs++] = roundToInt(subPts[0]);
                tempCoords[numCoordPairs++] = roundToInt(subPts[1]);
                // `subCounts[curr]` counts the points of the current subpath, counting its moveto.
                if (optimizable)
                    subCounts[curr]++;
                break;
            // A quadratic segment becomes a cubic with controls at two-thirds of the way from each
            // end toward the quadratic control. The start is taken from the last stored, already
            // rounded point. Example: (0,0), control (3,6), end (6,0) gives controls (2,4) and
            // (4,4).
            case PathIterator.SEG_QUADTO:
                tempSegTypes = ensureByteCapacity(tempSegTypes, numSegs + 3);
                tempCoords = ensureIntCapacity(tempCoords, numCoordPairs + 6);
                tempSegTypes[numSegs++] = curveType;
                tempCoords[numCoordPairs] = roundToInt(
                        tempCoords[numCoordPairs - 2] + (subPts[0] - tempCoords[numCoordPairs - 2]) * 2.0 / 3.0);
                tempCoords[numCoordPairs + 1] = roundToInt(
                        tempCoords[numCoordPairs - 1] + (subPts[1] - tempCoords[numCoordPairs - 1]) * 2.0 / 3.0);
                numCoordPairs += 2;
                tempSegTypes[numSegs++] = curveType;
                tempCoords[numCoordPairs++] = roundToInt(subPts[2] - (subPts[2] - subPts[0]) * 2.0 / 3.0);
                tempCoords[numCoordPairs++] = roundToInt(subPts[3] - (subPts[3] - subPts[1]) * 2.0 / 3.0);
                tempSegTypes[numSegs++] = curveType;
                tempCoords[numCoordPairs++] = roundToInt(subPts[2]);
                tempCoords[numCoordPairs++] = roundToInt(subPts[3]);
                // Curves can be neither a rectangle nor a polygon, so they force `modePath`.
                optimizable = false;
                break;
            case PathIterator.SEG_CUBICTO:
                tempSegTypes = ensureByteCapacity(tempSegTypes, numSegs + 3);
                tempCoords = ensureIntCapacity(tempCoords, numCoordPairs + 6);
                tempSegTypes[numSegs++] = curveType;
                tempCoords[numCoordPairs++] = roundToInt(subPts[0]);
                tempCoords[numCoordPairs++] = roundToInt(subPts[1]);
                tempSegTypes[numSegs++] = curveType;
                tempCoords[numCoordPairs++] = roundToInt(subPts[2]);
                tempCoords[numCoordPairs++] = roundToInt(subPts[3]);
                tempSegTypes[numSegs++] = curveType;
                tempCoords[numCoordPairs++] = roundToInt(subPts[4]);
                tempCoords[numCoordPairs++] = roundToInt(subPts[5]);
                optimizable = false;
                break;
            // A close marks the last non-move segment with `closeFlag`; a close right after a
            // move, or at the start, is ignored.
            case PathIterator.SEG_CLOSE:
                if (numSegs > 0) {
                    if (tempSegTypes[numSegs - 1] != moveType) {
                        tempSegTypes[numSegs - 1] |= closeFlag;
                        if (optimizable)
                            foundClose = true;
                    }
                }
            }
            pi.next();
        }
        this.segTypes = tempSegTypes;
        this.coords = tempCoords;
        this.subpathCounts = subCounts;
        // `info[0]` is written for every path; only the general-path case fills the point count
        // here.
        info[0] = (pi.getWindingRule() == java.awt.geom.PathIterator.WIND_EVEN_ODD) ? fillModeAlternate : fillModeWinding;
        if (optimizable) {
            // A rectangle is either five points whose last repeats the first, or, in fill mode,
            // four closed points. Its edges must alternate vertical and horizontal starting from
            // either direction; for example (0,0),(0,5),(8,5),(8,0) passes the first test.
            if (curr == 0 && ((subCounts[0] == 5 && (tempCoords[0] == tempCoords[8] && tempCoords[1] == tempCoords[9]))
                    || (subCounts[0] == 4 && fill && foundClose))) {
                if ((tempCoords[0] == tempCoords[2] && tempCoords[3] == tempCoords[5] && tempCoords[4] == tempCoords[6])
                        || (tempCoords[1] == tempCoords[3] && tempCoords[2] == tempCoords[4]
                                && tempCoords[5] == tempCoords[7]))
                    return modeRect;
            }
            // In fill mode a line-only path becomes a poly-polygon, with `info[1]` as the number
            // of subpaths (`curr + 1`). In draw mode it becomes a general path.
            if (fill) {
                info[1] = curr + 1;
                return optimizable ? modePolyPolygon : modePath;
            }
        }
        // `numCoordPairs` counts ints, so half of it is the number of points.
        info[1] = numCoordPairs / 2;
        return modePath;
    }
    
    /**
     * Returns `a` itself when it is already large enough; otherwise returns a larger copy at least
     * twice the old length, so callers must use the returned array.
     */
    private int[] ensureIntCapacity(int a[], int capacity) {
        if (a.length < capacity) {
            int aa[] = new int[Math.max(capacity, a.length * 2)];
            System.arraycopy(a, 0, aa, 0, a.length);
            a = aa;
        }
        return a;
    }
    
    /**
     * Byte counterpart of `ensureIntCapacity`, with the same growth rule and the same need to use
     * the returned array.
     */
    private byte[] ensureByteCapacity(byte a[], int capacity) {
        if (a.length < capacity) {
            byte aa[] = new byte[Math.max(capacity, a.length * 2)];
            System.arraycopy(a, 0, aa, 0, a.length);
            a = aa;
        }
        return a;
    }
    
    /**
     * Sends part of a `BufferedImage` as a native DIB. The image is first resampled into a 24-bit
     * BGR or palette buffer at about one pixel per image pixel, and the native call scales it onto
     * the device. Returns false only when the raster's bytes can't be reached.
     */
    private boolean drawImageTransformed(BufferedImage bi, AffineTransform at, Color color, int sx1, int sy1,
            int width, int height) {
        CancellablePrintJob printerJob = (CancellablePrintJob) (Object) getPrinterJob();
        // A non-null parent raster means the image is a subimage of a larger one, which forces a
        // copy below.
        Raster ras = bi.getRaster().getParent();
        AffineTransform eat = getTransform();
        if (at == null)
            at = new AffineTransform();
        // `eat` maps source pixels straight to device space.
        eat.concatenate(at);
        double[] matrix = new double[6];
        eat.getMatrix(matrix);
        // `xRes` and `yRes` are the device lengths of one source pixel along x and y. Example: 1:1
        // user drawing at 300 dpi gives 300/72, about 4.17.
        Point2D.Float xTemp = new Point2D.Float(1.0F, 0.0F);
        Point2D.Float yTemp = new Point2D.Float(0.0F, 1.0F);
        eat.deltaTransform(xTemp, xTemp);
        eat.deltaTransform(yTemp, yTemp);
        Point2D.Float origin = new Point2D.Float(0.0F, 0.0F);
        double xRes = xTemp.distance(origin);
        double yRes = yTemp.distance(origin);
        double printerXRes = printerJob.getXRes();
        double printerYRes = printerJob.getYRes();
        double xMaxRes = printerXRes / 72.0;
        double yMaxRes = printerYRes / 72.0;
        // Only under a rotation or general transform are the resolutions capped at printer dpi/72,
        // which limits the size of the resampled buffer.
        boolean newTransform = (eat.getType() & 0x30) != 0;
        if (newTransform != false) {
            if (xRes > xMaxRes)
                xRes = xMaxRes;
            if (yRes > yMaxRes)
                yRes = yMaxRes;
        }
        // A zero-length axis means the image collapses on the device, so nothing is drawn and
        // success is reported.
        if (xRes == 0.0 || yRes == 0.0)
            return true;
        // Dividing each device row by its resolution gives a transform in which one unit is about
        // one source pixel. Under pure scaling it becomes a unit scale plus translation, and no
        // copy is needed for scaling.
        AffineTransform toPPI = new AffineTransform(matrix[0] / xRes, matrix[1] / yRes, matrix[2] / xRes,
                matrix[3] / yRes, matrix[4] / xRes, matrix[5] / yRes);
        Rectangle2D.Float srcRect = new Rectangle2D.Float(sx1, sy1, width, height);
        Rectangle2D deviceRect = toPPI.createTransformedShape(srcRect).getBounds2D();
        // 0.001 is added before the `(int)` truncation, so a size such as 99.9995 counts as 100,
        // not 99.
        deviceRect.setRect(deviceRect.getX(), deviceRect.getY(), deviceRect.getWidth() + 0.001,
                deviceRect.getHeight() + 0.001);
        if ((int) deviceRect.getWidth() <= 0 || (int) deviceRect.getHeight() <= 0)
            return true;
        // Output defaults to 24-bit BGR (`TYPE_3BYTE_BGR`, type 5). Palette images of at most 8
        // bits in `TYPE_BYTE_BINARY` or `TYPE_BYTE_INDEXED` (types 12 and 13) keep their palette.
        int printerImageType = 5;
        IndexColorModel icm = null;
        ColorModel cm = bi.getColorModel();
        int imageType = bi.getType();
        if (cm instanceof IndexColorModel && cm.getPixelSize() <= 8
                && ((imageType == 12) || (imageType == 13))) {
            icm = (IndexColorModel) cm;
            printerImageType = imageType;
            // A 2-bit binary palette is widened to a 4-bit, 16-entry palette; entries past the
            // original map size stay zero.
            if (imageType == 12 && cm.getPixelSize() == 2) {
                int rgbs[] = new int[16];
                icm.getRGBs(rgbs);
                boolean hasAlpha = icm.getTransparency() != 1;
                int trans = icm.getTransparentPixel();
                icm = new IndexColorModel(4, 16, rgbs, 0, hasAlpha, trans, 0);
            }
        }
        int dwidth = (int) deviceRect.getWidth();
        int dheight = (int) deviceRect.getHeight();
        BufferedImage dbi = null;
        SampleModel rsm = bi.getSampleModel();
        // The image is copied whenever it is a subimage, the transform goes past translation and
        // uniform or flip scaling, the colour type or pixel size must change, or samples are not bytes.
        // Otherwise a copy is still needed unless rows are 4-byte aligned.
        boolean rewrite = ras != null || (toPPI.getType() & ~0x7) != 0 || printerImageType != imageType
                && imageType != 5 || rsm.getDataType() != 0
                || (icm != null && icm.getPixelSize() != cm.getPixelSize());
        // With no other reason to copy, the buffer is reused only when its sample model is
        // component or multi-pixel-packed with a row stride divisible by 4; any other sample model
        // forces a copy.
        if (!rewrite) {
            if (rsm instanceof ComponentSampleModel)
                rewrite = ((ComponentSampleModel) rsm).getScanlineStride() % 4 != 0;
            else if (rsm instanceof MultiPixelPackedSampleModel)
                rewrite = ((MultiPixelPackedSampleModel) rsm).getScanlineStride() % 4 != 0;
            else
                rewrite = true;
        }
        if (rewrite) {
            // Without a palette, the copy is 8-bit sRGB with band offsets 2,1,0, so bytes sit in
            // B,G,R order. Rows are padded to 4 bytes: a width of 10 needs 30 bytes, so the stride
            // is 32.
            if (icm == null) {
                ColorSpace cspace = ColorSpace.getInstance(1000);
                int bits[] = { 8, 8, 8 };
                ComponentColorModel ccm = new ComponentColorModel(cspace, bits, false, false, 1, 0);
                int off[] = { 2, 1, 0 };
                int stride = ((dwidth * 3 + 3) / 4) * 4;
                WritableRaster raster = Raster.createInterleavedRaster(0, dwidth, dheight, stride, 3, off, null);
                dbi = new BufferedImage(ccm, raster, false, null);
            } else {
                int pixelStride = icm.getPixelSize();
                // Packed palette rows are rounded up to 32 bits; for example, width 10 at 4 bits
                // is 40 bits, so each row takes 8 bytes.
                int scanLineStride = ((dwidth * pixelStride + 31) / 32) * 32 / 8;
                WritableRaster raster = null;
                if (pixelStride == 8) {
                    int off[] = { 0 };
                    int stride = ((dwidth + 3) / 4) * 4;
                    raster = Raster.createInterleavedRaster(0, dwidth, dheight, stride, 1, off, null);
                } else {
                    raster = Raster.createWritableRaster(new MultiPixelPackedSampleModel(0, dwidth, dheight,
                            pixelStride, scanLineStride, 0), new DataBufferByte(dheight * scanLineStride), null);
                }
                dbi = new BufferedImage(icm, raster, false, null);
            }
            // The source region is drawn into the copy through `toPPI`, shifted so that the device
            // bounds start at 0,0. Transparent areas are filled with the background colour, or
            // white when none was given.
            java.awt.Graphics2D g2d = dbi.createGraphics();
            g2d.clipRect(0, 0, dbi.getWidth(), dbi.getHeight());
            g2d.translate(-deviceRect.getX(), -deviceRect.getY());
            g2d.transform(toPPI);
            if (color == null)
                color = Color.white;
            g2d.drawImage(bi, sx1, sy1, sx1 + width, sy1 + height, sx1, sy1, sx1 + width, sy1 + height, color, null);
            g2d.dispose();
        } else {
            dbi = bi;
        }
        // The destination is the resampled bounds scaled back up by the resolutions, which returns
        // it to device units.
        Rectangle2D.Float rect = new Rectangle2D.Float((float) (deviceRect.getX() * xRes),
                (float) (deviceRect.getY() * yRes), (float) (deviceRect.getWidth() * xRes),
                (float) (deviceRect.getHeight() * yRes));
        // The raw byte storage is reached through the `sun.awt.image` raster classes; any other
        // raster type ends the call with false.
        Raster r = dbi.getRaster();
        byte data[] = null;
        if (r instanceof ByteComponentRaster)
            data = ((ByteComponentRaster) r).getDataStorage();
        else if (r instanceof BytePackedRaster)
            data = ((BytePackedRaster) r).getDataStorage();
        else
            return false;
        // The clip is narrowed to the image's user-space area and sent natively. Then the caller's
        // clip is restored, which marks it dirty again for the next native call.
        Shape oShape = getClip();
        clip(at.createTransformedShape(srcRect));
        clipToPath(getClip().getPathIterator(getTransform()));
        // Without a palette, the DIB is sent as 24 bits per pixel and no colour table.
        int bpp = 24;
        byte[] rgb = null;
        if (icm != null) {
            bpp = icm.getPixelSize();
            // The colour table has room for 2^bpp entries, written as B,G,R byte triples; slots
            // past the map size stay zero.
            rgb = new byte[3 * (1 << bpp)];
            int off = 0;
            for (int i = 0; i < icm.getMapSize(); i++) {
                rgb[off++] = (byte) (icm.getBlue(i) & 0xFF);
                rgb[off++] = (byte) (icm.getGreen(i) & 0xFF);
                rgb[off++] = (byte) (icm.getRed(i) & 0xFF);
            }
        }
        CSI_JNIWrapper.drawDIB(printerJob.capturePath(), bpp, rgb, dbi.getWidth(), dbi.getHeight(), data, roundToInt(rect.getX()), roundToInt(rect.getY()), roundToInt(rect.getWidth()), roundToInt(rect.getHeight()), 0, 0, dbi.getWidth(), dbi.getHeight());
        // Restoring the clip with `setClip` also sets `clipDirty`, so the clip narrowed for the
        // image is not left as the native clip for later drawing.
        setClip(oShape);
        return true;
    }
    
    /**
     * Reports whether the image may have any non-opaque pixel. For `TYPE_INT_ARGB` and
     * `TYPE_INT_ARGB_PRE` with packed int storage, every pixel is scanned and the scan stops at
     * the first alpha below 0xFF. For other types, any non-opaque colour model counts as alpha.
     */
    protected boolean hasAlphaPixels(BufferedImage bi) {
        ColorModel cm = bi.getColorModel();
        boolean hasAlpha = cm == null ? true : cm.getTransparency() != 1;
        if (hasAlpha && bi != null && (bi.getType() == 2 || bi.getType() == 3)) {
            DataBuffer db = bi.getRaster().getDataBuffer();
            SampleModel sm = bi.getRaster().getSampleModel();
            if (db instanceof DataBufferInt && sm instanceof SinglePixelPackedSampleModel) {
                SinglePixelPackedSampleModel spsm = (SinglePixelPackedSampleModel) sm;
                int[] pixels = ((DataBufferInt) db).getData();
                int minX = bi.getMinX();
                int minY = bi.getMinY();
                int w = bi.getWidth();
                int h = bi.getHeight();
                int scanlineStride = spsm.getScanlineStride();
                // From here the answer depends only on the pixels, even when the colour model
                // allows alpha.
                hasAlpha = false;
                for (int y = minY; y < minY + h; y++) {
                    // The row offset uses the sample model's stride, since rows may be longer than
                    // the image width.
                    int offset = y * scanlineStride;
                    for (int x = minX; x < minX + w; x++)
                        if ((pixels[offset + x] & 0xFF000000) != 0xFF000000) {
                            hasAlpha = true;
                            break;
                        }
                    if (hasAlpha)
                        break;
                }
            }
        }
        return hasAlpha;
    }
    
    /**
     * True only when the colour model reports `Transparency.BITMASK` (2), where each pixel is
     * either fully opaque or fully transparent.
     */
    private boolean isBitmaskTransparent(BufferedImage bi) {
        ColorModel cm = bi.getColorModel();
        if (cm != null) {
            int transType = cm.getTransparency();
            if (transType == 2)
                return true;
        }
        return false;
    }
    
    /**
     * Clamps to the `int` range before rounding, so huge values saturate instead of wrapping. For
     * example, 1e10 becomes `Integer.MAX_VALUE`.
     */
    private static int roundToInt(double value) {
        if (value > 2.147483647E9)
            return 2147483647;
        if (value < -2.147483648E9)
            return -2147483648;
        // `Math.rint` rounds halves to the even neighbour: 2.5 becomes 2 and 3.5 becomes 4.
        return (int) Math.rint(value);
    }
}
