/*
 * Plays back parsed WMF records on a CGraphics2D. Most visit methods either change the current
 * WmfContext (pen, brush, font, colors, window and viewport mapping, clip, saved-context stack) or
 * draw with it. Create records put attributes into an object table whose freed slots are reused,
 * and select records copy a table entry into the device context. Mapping changes rebuild the
 * graphics transform from the one captured at construction, refresh a cached copy of the clip and
 * drop the cached stroke. Drawing fills with the brush, then strokes with the pen, applying colors
 * and binary raster ops through composites, some backed by the nested RasterOpCompositeContext.
 */
package com.melsanor.meta.wmf;

import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_RectangularShape;
import com.melsanor.core.PAN_RoundRectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CAlphaComposite;
import com.melsanor.graphics2d.CArea;
import com.melsanor.graphics2d.CComposite;
import com.melsanor.graphics2d.CCompositeContext;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CPaint;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.meta.attributes.AttributeStore;
import com.melsanor.meta.attributes.BrushAttribute;
import com.melsanor.meta.attributes.BrushAttributes;
import com.melsanor.meta.attributes.EmfAttribute;
import com.melsanor.meta.attributes.FontAttribute;
import com.melsanor.meta.attributes.PaletteAttribute;
import com.melsanor.meta.attributes.PenAttribute;
import com.melsanor.meta.attributes.RegionAttribute;
import com.melsanor.meta.dib.DibBitmap;
import com.melsanor.meta.wmf.records.ArcRecord;
import com.melsanor.meta.wmf.records.CreateBrushIndirectRecord;
import com.melsanor.meta.wmf.records.CreatePaletteRecord;
import com.melsanor.meta.wmf.records.CreateRegionRecord;
import com.melsanor.meta.wmf.records.DibBitBltRecord;
import com.melsanor.meta.wmf.records.DibCreatePatternBrushRecord;
import com.melsanor.meta.wmf.records.DibRecord;
import com.melsanor.meta.wmf.records.DibStretchBltRecord;
import com.melsanor.meta.wmf.records.DeleteObjectRecord;
import com.melsanor.meta.wmf.records.EscapeRecord;
import com.melsanor.meta.wmf.records.ExtTextOutRecord;
import com.melsanor.meta.wmf.records.IntersectClipRectRecord;
import com.melsanor.meta.wmf.records.MoveToRecord;
import com.melsanor.meta.wmf.records.PaintRegionRecord;
import com.melsanor.meta.wmf.records.PieRecord;
import com.melsanor.meta.wmf.records.PatBltRecord;
import com.melsanor.meta.wmf.records.PolygonRecord;
import com.melsanor.meta.wmf.records.RecordVisitor;
import com.melsanor.meta.wmf.records.RoundRectangleRecord;
import com.melsanor.meta.wmf.records.SaveContextRecord;
import com.melsanor.meta.wmf.records.ScaleWindowExtentsRecord;
import com.melsanor.meta.wmf.records.SelectClipRegionRecord;
import com.melsanor.meta.wmf.records.SelectObjectRecord;
import com.melsanor.meta.wmf.records.SelectPaletteRecord;
import com.melsanor.meta.wmf.records.SetBackgroundModeRecord;
import com.melsanor.meta.wmf.records.SetMapModeRecord;
import com.melsanor.meta.wmf.records.SetPixelRecord;
import com.melsanor.meta.wmf.records.SetPolyFillModeRecord;
import com.melsanor.meta.wmf.records.SetRopRecord;
import com.melsanor.meta.wmf.records.SetTextAlignRecord;
import com.melsanor.meta.wmf.records.SetWindowExtentsRecord;
import com.melsanor.meta.wmf.records.StretchDibRecord;
import com.melsanor.meta.wmf.records.UnknownRecord;
import com.melsanor.meta.wmf.records.WmfCreateFontIndirect;
import com.melsanor.meta.wmf.records.WmfCreatePenIndirect;
import com.melsanor.meta.wmf.records.WmfEllipse;
import com.melsanor.meta.wmf.records.WmfLineTo;
import com.melsanor.meta.wmf.records.WmfOffsetWindowOrigin;
import com.melsanor.meta.wmf.records.WmfPolyPolygon;
import com.melsanor.meta.wmf.records.WmfPolyline;
import com.melsanor.meta.wmf.records.WmfRecord;
import com.melsanor.meta.wmf.records.WmfRecordFactory;
import com.melsanor.meta.wmf.records.WmfRecordHeader;
import com.melsanor.meta.wmf.records.WmfRectangle;
import com.melsanor.meta.wmf.records.WmfRestoreContext;
import com.melsanor.meta.wmf.records.WmfScaleViewportExtents;
import com.melsanor.meta.wmf.records.WmfSetBackgroundColor;
import com.melsanor.meta.wmf.records.WmfSetTextColor;
import com.melsanor.meta.wmf.records.WmfSetViewportExtents;
import com.melsanor.meta.wmf.records.WmfSetViewportOrigin;
import com.melsanor.meta.wmf.records.WmfSetWindowOrigin;
import com.melsanor.meta.wmf.records.WmfTextOut;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.Raster;
import java.awt.image.RasterFormatException;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Renders WMF records onto a CGraphics2D.  This class scales,
 * breaks apart brush compound attributes, instantiates color, and
 * draws, fills or clips on the graphics object.
 */
public final class WmfRenderVisitor implements RecordVisitor {
  /**
   * Class for storing state relating to WMF raster ops.
   */
  private static class RasterOpState {
    /**
     * Filled by mapRasterOp with the ternary op it was given, the composite for the derived binary
     * op, an optional fixed color (black or white, else null) and one of the COMPOSE_ constants
     * below.
     */
    private int op;
    private CComposite composite = null;
    private Color color = null;
    private int mode;

    /**
     * compositeDib branches on these: COMPOSE_NONE ops fill the rectangle with the fixed color or
     * the brush, COMPOSE_ALPHA ops draw the source bitmap through the composite, and COMPOSE_SOLID
     * ops draw nothing.
     */
    public static final int COMPOSE_NONE = 0;
    public static final int COMPOSE_ALPHA = 1;
    public static final int COMPOSE_SOLID = 2;

    public RasterOpState() {
    }

    /**
     * Overwrites all four values together; the visitor keeps one instance and reuses it, so after
     * a successful mapping nothing from an earlier op is left in it.
     */
    public void configure(int op,
                          CComposite composite,
                          Color color,
                          int mode) {
      this.op = op;
      this.composite = composite;
      this.color = color;
      this.mode = mode;
    }

    public int getOp() {
      return op;
    }

    public CComposite getComposite() {
      return composite;
    }

    public Color getColor() {
      return color;
    }

    public int getMode() {
      return mode;
    }

    /**
     * True only for COMPOSE_NONE, the ops compositeDib treats as plain fills that need no source
     * bitmap.
     */
    public boolean isOpaque() {
      return mode == COMPOSE_NONE;
    }

    /**
     * True only for COMPOSE_SOLID, which both compositeDib and the PatBlt visitor skip without
     * drawing anything.
     */
    public boolean isTransparent() {
      return mode == COMPOSE_SOLID;
    }
  }

  /**
   * Class for performing WMF raster ops.
   */
  public static class RasterOpCompositeContext implements CCompositeContext {
    /**
     * Rasters are read as four bands; packRgb uses bands 0 to 2 as red, green and blue, and band 3
     * is tested as alpha.
     */
    private final static int CHANNELS = 4;

    /**
     * Pixel buffers are reused for every pixel of every compose call, so the inner loop allocates
     * nothing.
     */
    private final int[] srcPixel = new int[CHANNELS];
    private final int[] dstPixel = new int[CHANNELS];
    private final int[] outPixel = new int[CHANNELS];

    /**
     * Binary raster op in the range 1 to 16 that combineRop switches on.
     */
    private int rop;

    public RasterOpCompositeContext(int rop) {
      this.rop = rop;
    }

    /**
     * Walks every pixel of the output size, reads the matching source and destination pixels, and
     * writes the combined RGB with full alpha.
     */
    public void compose(Raster src,
                        Raster dstIn,
                        WritableRaster dstOut) {
      int w = dstOut.getWidth();
      int h = dstOut.getHeight();

      // Any band count other than four logs a message and returns, leaving dstOut unwritten.
      int numBands = src.getNumBands();
      if (numBands != CHANNELS) {
        Messages.debugMsg("WMFRenderVisitor compose(): " +
            "image has " + numBands + " bands, not " + CHANNELS + " " +
            "-- composite FAILED!");
        return;
      }

      int[] sp = srcPixel;
      int[] dp = dstPixel;
      int[] outp = outPixel;

      for (int x = 0; x < w; x++) {
        for (int y = 0; y < h; y++) {
          src.getPixel(x, y, sp);

          dstIn.getPixel(x, y, dp);

          // Packed 0xRRGGBB result; a source pixel with alpha 0 keeps the destination color, any
          // other alpha lets the op decide.
          int dpp;

          // fully transparent source pixels leave the destination as is
          if (sp[3] == 0)
            dpp = packRgb(dp);
          else
            dpp = combineRop(packRgb(sp), packRgb(dp));

          // Unpacks the result back into bands; for example 0xFFFF00 gives red 255, green 255,
          // blue 0, and alpha is always written as 255.
          outp[0] = (dpp >> 16) & 0xff;
          outp[1] = (dpp >> 8) & 0xff;
          outp[2] =  dpp & 0xff;
          outp[3] = 0xff;

          dstOut.setPixel(x, y, outp);
        }
      }
    }

    public void dispose() {
    }

    /**
     * Packs bands 0 to 2 into 0xRRGGBB, for example (0x12, 0x34, 0x56) gives 0x123456; the alpha
     * band is dropped.
     */
    private int packRgb(int p[]) {
      return (p[0] << 16) | (p[1] << 8) | (p[2]);
    }

    /**
     * Combines source and destination with a binary raster op (1..16).
     */
    private int combineRop(int s, int d) {
      // Starting from s means an op outside 1 to 16 matches no case and passes the source color
      // through.
      int result = s;

      // Each case is a bitwise formula on packed colors; with op 7, s = 0xFF0000 and d = 0x00FF00
      // give s ^ d = 0xFFFF00.
      switch (rop) {
      case 0x0000001:
        // Op 1 returns black directly, ignoring both inputs.
        return 0x00;
      case 0x0000002:
        // The complement also sets the top byte; for example s = 0x00FF00, d = 0 gives ~0x00FF00 =
        // 0xFFFF00FF, which the final mask cuts to 0xFF00FF.
        result = ~ (s | d);
        break;
      case 0x0000003:
        result = ~s & d;
        break;
      case 0x0000004:
        result = ~s;
        break;
      case 0x0000005:
        result = s & ~d;
        break;
      case 0x0000006:
        result = ~d;
        break;
      case 0x0000007:
        result = s ^ d;
        break;
      case 0x0000008:
        result = ~ (s & d);
        break;
      case 0x0000009:
        result = s & d;
        break;
      case 0x000000a:
        result = ~ (s ^ d);
        break;
      case 0x000000b:
        result = d;
        break;
      case 0x000000c:
        result = ~s | d;
        break;
      case 0x000000d:
        result = s;
        break;
      case 0x000000e:
        result = s | ~d;
        break;
      case 0x000000f:
        result = s | d;
        break;
      case 0x0000010:
        // Op 16 returns white directly, ignoring both inputs.
        return 0xffffff;
      }

      // The mask keeps only the 24 color bits that the complement cases would otherwise spill into
      // the top byte.
      return result & 0xffffff;
    }
  }

  /**
   * Threshold for miter-based line joins
   */
  private final static float MITER_LIMIT = 25f;

  /**
   * Current device context
   */
  private WmfContext deviceContext = new WmfContext();

  /**
   * Stock of device contexts
   */
  private ArrayList savedContexts = new ArrayList();

  /**
   * Index into saved context stack
   */
  private int savedContextIndex = 0;

  // Object table.  Deleted entries are set to null and their slots
  // are reused by later objects.
  private ArrayList objectTable = new ArrayList();

  // Transform of the graphics at construction; the device context
  // transform is applied on top of it.
  private Transform2D baseTransform = null;

  /**
   * Utility transformation for common work.
   */
  private Transform2D workTransform = new Transform2D();

  /**
   * Utility transformation for current transformation.
   */
  private Transform2D currentTransform = new Transform2D();

  /**
   * Reused by applyPenStyle to carry the pen width through the current transform; overwritten on
   * every stroke build.
   */
  private PAN_CtlPoint scratchPoint = new PAN_CtlPoint();

  /**
   * Reused by drawScaledImage to hold the image origin after transformation.
   */
  private PAN_CtlPoint scratchDrawPosition = new PAN_CtlPoint();

  /**
   * Special transformation flag for "invert-region-for-rendering-text"
   * hack.
   */
  private boolean invertColors = false;

  /**
   * Creates pen, brush, font and palette attributes; releaseObject hands deleted table entries
   * back to it.
   */
  private AttributeStore attributes = new AttributeStore();
  /**
   * Target of all drawing, transform and clip changes; its transform at construction becomes
   * baseTransform.
   */
  private CGraphics2D graphics = null;
  /**
   * Read directly by readPath to pull in the records of a clip path, which moves this stream's
   * position past them.
   */
  private ConvertedInputStream input = null;

  /**
   * Clip shape saved before a clip path from escape records is applied,
   * so that it can be restored later.
   */
  private PAN_Shape savedClip = null;

  /**
   * Working clip shape for current device context
   */
  private PAN_Shape clipShape = null;

  /**
   * Holds a copy of the device context's clip bounds when applyTransform finds a rectangular clip;
   * clipShape then refers to it.
   */
  private PAN_Rectangle frameRect = new PAN_Rectangle();

  /**
   * Separate rectangle that the SelectClipRegion visitor copies the rectangular clipShape into
   * before giving it to the device context.
   */
  private PAN_Rectangle clipFrame = new PAN_Rectangle();

  // Allows handling of a wide variety of RasterOps
  private IntHashtable compositeCache = null;

  /**
   * -1 matches no binary op, so the first applyRopMode call with a valid op always installs a
   * composite.
   */
  private int lastPaintMode = -1;

  /**
   * Fixed color of the last installed op (black for 1, white for 16, otherwise null), set again on
   * repeated calls with the same op.
   */
  private Color paintColor = null;

  /**
   * One instance reused by mapRasterOp for every raster-op record.
   */
  private RasterOpState rasterOpState = new RasterOpState();

  /**
   * path state
   */
  private boolean inPath = false;

  /**
   * Union of the clip-path areas collected so far; null while none has been read.
   */
  private CArea pathArea = null;

  /**
   * Number of areas merged into pathArea; reset to 0 when a path begins or the clip is applied.
   */
  private int pathPieceCount = 0;

  /**
   * Cached pen stroke, null when it must be rebuilt; applyTransform clears it because the width
   * depends on the transform, and selectObject clears it when a pen with a different stroke is
   * selected.
   */
  private CStroke currentStroke = null;

  /**
   * Shared by ellipse, arc and pie drawing; each use resets it fully, so it holds nothing between
   * records.
   */
  private PAN_Arc scratchArc = new PAN_Arc();

  /**
   * Shared by rectangle, ellipse and arc drawing, bitmap bounds and opaque text backgrounds; its
   * contents only last until the next record uses it.
   */
  private PAN_Rectangle scratchRect = new PAN_Rectangle();

  /**
   * Receives a copy of the record's round rectangle, so the inset for inside-frame pens changes
   * the copy and not the record.
   */
  private PAN_RoundRectangle scratchRoundRect = new PAN_RoundRectangle();

  /**
   * arcStart and arcEnd copy the record's radial points so the arc computation works on private
   * objects.
   */
  private PAN_CtlPoint arcStart = new PAN_CtlPoint();

  private PAN_CtlPoint arcEnd = new PAN_CtlPoint();

  /**
   * Constructor.
   */
  WmfRenderVisitor(CGraphics2D graphics,
               ConvertedInputStream in) {
    this.graphics = graphics;
    this.input = in;

    // The transform captured here is the base that applyTransform rebuilds from on every mapping
    // change, so window and viewport changes replace each other instead of stacking; the clip at
    // this moment becomes the device context's starting clip.
    this.baseTransform = getGraphics().getTransform();
    getDeviceContext().setClipShape(graphics.getClip());
  }

  CGraphics2D getGraphics() {
    return graphics;
  }

  private WmfContext getDeviceContext() {
    return this.deviceContext;
  }

  private AttributeStore getAttributes() {
    return this.attributes;
  }

  /**
   * Fills the single currentTransform object from the graphics and returns it, so each call
   * overwrites what an earlier caller received.
   */
  private Transform2D getCurrentTransform() {
    return getGraphics().getTransform(this.currentTransform);
  }

  /**
   * Shared scratch transform; applyTransform, drawScaledImage and drawTextRun each reset it before
   * use, so its value never carries between calls.
   */
  private Transform2D getWorkTransform() {
    return this.workTransform;
  }

  private PAN_CtlPoint getScratchPoint() {
    return this.scratchPoint;
  }

  private PAN_CtlPoint getScratchDrawPosition() {
    return this.scratchDrawPosition;
  }

  /**
   * Record visitor method.
   * 
   * @exception java.io.IOException Thrown by IO errors.
   */
  public void visit(ArcRecord r)
      throws IOException, InterruptedException {
    // Arc type 0 is drawn open, so drawArcShape strokes it without filling.
    drawArcShape(r.getBounds(),
       r.getStart(),
       r.getEnd(),
       0);
  }

  /**
   * Record visitor method.
   * 
   * @exception java.io.IOException Thrown by IO errors.
   */
  public void visit(CreateBrushIndirectRecord r)
      throws IOException, InterruptedException {
    // The brush comes from the attribute store, is filled from the record, and takes the first
    // free object slot.
    BrushAttribute attr = getAttributes().createBrush();
    attr.set(r.getBrush());
    storeObject((EmfAttribute) attr);
  }

  /**
   * Record visitor method.
   * 
   * @exception java.io.IOException Thrown by IO errors.
   */
  public void visit(WmfCreateFontIndirect r)
      throws IOException, InterruptedException {
    FontAttribute attr = getAttributes().createFont();
    attr.set(r.getFont());
    storeObject(attr);
  }

  /**
   * Record visitor method.
   * 
   * @exception java.io.IOException Thrown by IO errors.
   */
  public void visit(CreatePaletteRecord r)
      throws IOException, InterruptedException {
    PaletteAttribute attr = getAttributes().createPalette();
    attr.set(r.getPalette());
    storeObject(attr);
  }

  /**
   * Record visitor method.
   * 
   * @exception java.io.IOException Thrown by IO errors.
   */
  public void visit(WmfCreatePenIndirect r)
      throws IOException, InterruptedException {
    PenAttribute attr = getAttributes().createPen();
    attr.set(r.getPen());
    storeObject((EmfAttribute) attr);
  }

  /**
   * Record visitor method. Regions are not rendered; the region only
   * takes its object table slot (selecting it does nothing).
   *
   * @exception java.io.IOException Thrown by IO errors.
   */
  public void visit(CreateRegionRecord r)
      throws IOException, InterruptedException {
    // The region is logged as ignored but still stored, so later objects get the same slot numbers
    // that select and delete records address them by.
    warnIgnored(r.getDescription());
    storeObject(r.getAttributes());
  }

  /**
   * Record visitor method. Just delegates to {@link #releaseObject} for
   * this case.
   *
   * @param r the deleteObjectRecord
   * @exception java.io.IOException Thrown by IO errors.
   */
  public void visit(DeleteObjectRecord r)
      throws IOException, InterruptedException {
    releaseObject(r.getIndex());
  }

  public void visit(DibBitBltRecord r)
      throws IOException, InterruptedException {
    // Bounds are written into scratchRect and no extra transform is passed, so the bitmap is
    // placed in the rectangle under the current transform only.
    compositeDib(r.getRasterOp(), r.getBounds(this.scratchRect), r.getBitmap(), null);
  }

  public void visit(DibCreatePatternBrushRecord r)
       throws IOException, InterruptedException {
    // A pattern brush is stored like any brush; applyBrushColor later recognises it through
    // isPatternBrush and builds a paint from it.
    BrushAttribute attr = getAttributes().createBrush();
    attr.set(r.getBrush());
    storeObject((EmfAttribute) attr);
  }

  public void visit(DibStretchBltRecord r)
       throws IOException, InterruptedException {
    // Unlike BitBlt, the record's own transform is passed on and composed with the current
    // transform in drawScaledImage.
    compositeDib(r.getRasterOp(), r.getBounds(this.scratchRect), r.getBitmap(), r.getTransform());
  }

  /**
   * Record visitor method: fills the rectangle by the raster operation
   * with the current brush; operations that need a source bitmap are
   * ignored.
   */
  public void visit(PatBltRecord r)
       throws IOException, InterruptedException {
    // Maps the op into rasterOpState only to test its mode; compositeDib maps it again, with the
    // same result, before drawing.
    int op = r.getRasterOp();
    if (mapRasterOp(op, this.rasterOpState) && !this.rasterOpState.isTransparent()
        && this.rasterOpState.isOpaque())
      compositeDib(op, r.getBounds(), null, null);
  }

  public void visit(WmfEllipse r)
       throws IOException, InterruptedException {
    // The bounds are copied into scratchRect and turned into a full 360-degree arc of type 0,
    // filled because drawShape is told to fill.
    this.scratchRect.setRectangle(r.getBounds());
    this.scratchArc.setArc(this.scratchRect, 0.0, 360.0, 0);
    drawShape(this.scratchArc, true);
  }

  public void visit(EscapeRecord r)
       throws IOException, InterruptedException {
    // Only path escapes have an effect; any other escape record passes through unchanged.
    if (r.isPathEscape()) {
      if (r.isBeginPath()) {
        // begin path
        this.inPath = true;
        // A new path discards any areas collected before, so a CLIP_TO_PATH that follows starts
        // from an empty union.
        this.pathPieceCount = 0;
        this.pathArea = null;
      } else if (r.isClosePath()) {
        // CLOSE_PATH with no open path only logs and clears the flag; collected areas are kept.
        this.inPath = false;
        Messages.debugMsg("Warning:  " +
            "WMF META_ESCAPE CLIP_TO_PATH CLOSE_PATH encountered " +
            "that was not preceded by a BEGIN_PATH.");
      } else if (r.isClipToPath()) {
        // clip to path
        // read path area
        WmfPathRecorder pathBuilder = readPath();
        // A null area means the escape produced nothing to clip with, and the record changes no
        // state.
        CArea pathArea = pathBuilder.getPathArea();
        if (pathArea != null) {
          // Example: after BEGIN_PATH, a first CLIP_TO_PATH without a pending clip stores its area
          // with count 1; a second one with a pending clip unions its area in, reaches count 2 and
          // is applied.
          this.pathPieceCount++;
          if (this.pathArea == null)
            this.pathArea = pathArea;
          else
            this.pathArea.add(pathArea);

          // while in a path, clip-path data spread over several
          // META_ESCAPE records is collected as one area.
          if (!this.inPath || pathBuilder.isClipPending()) {
            // Outside a path every readable area is applied at once; inside a path it waits until
            // the recorder reports a pending clip.
            applyClipArea(this.pathArea, this.pathPieceCount);
              
            // Clears the accumulator so the next path starts empty.
            this.pathPieceCount = 0;
            this.inPath = false;
            this.pathArea = null;
          }
        }
      } else if (r.isEndPath()) {
        // END_PATH is only logged; the path state is left as it is.
        Messages.debugMsg("Warning:  WMF META_ESCAPE END_PATH" +
                          " encountered " +
                          "that was not preceded by a BEGIN_PATH.");
      } else if (r.isRestoreClip()) {
        // use saved clip
        getDeviceContext().setClipShape(this.savedClip);
        // The graphics clip follows the restored device-context clip, which is whatever
        // applyClipArea saved most recently.
        setClipShape(getDeviceContext().getClipShape());
      }
    }
  }

  /**
   * Replaces the clip with the collected path area after saving the previous clip for the
   * restore-clip escape.
   */
  private void applyClipArea(CArea pathArea,
                            int pathPieceCount) {
    // A clip needs at least one piece; areas merged from several escape records are applied as
    // one clip.
    if (pathPieceCount < 1)
      return;

    // Each applied clip path overwrites savedClip, so a restore goes back only to the clip in
    // force just before the latest clip path.
    this.savedClip = getDeviceContext().getClipShape();
    getDeviceContext().setClipShape(pathArea);
    setClipShape(getDeviceContext().getClipShape());
  }

  /**
   * Reads the records of a path from the input stream and passes them
   * to a path recorder.
   *
   * @return the {@link WmfPathRecorder} from which the path area can be
   * retrieved
   *
   * @throws java.io.IOException on read errors or corrupted records
   */
  private WmfPathRecorder readPath()
       throws IOException, InterruptedException {
    // A new recorder, factory and header are made on each call, so no path state survives between
    // escapes.
    WmfPathRecorder pathBuilder = new WmfPathRecorder();
    WmfRecordFactory records = new WmfRecordFactory();
    WmfRecordHeader header = new WmfRecordHeader();

    // Reads and dispatches records to the recorder until it reports being in a path, or until the
    // factory returns no record.
    while (!pathBuilder.isInPath()) {
      // Position before the header, so the bytes consumed by header and body together can be
      // compared with the record size.
      long ptr = input.getFilePointer();
      header.read(input);
      // A null record ends the loop; the recorder is returned with whatever it has collected.
      WmfRecord r = records.readRecord(header);
      if (r == null)
        break;

      r.read(input, header);
      // Example: a record declared as 20 bytes of which 14 were read leaves 6 bytes that are
      // skipped; if 24 were read, left is -4 and an IOException is thrown.
      long recordBytes = input.getFilePointer() - ptr;
      if (recordBytes != header.getByteSize()) {
        Messages.msg("Record 0x" +
                                   Integer.toHexString(header.getFunction()) +
                                   " size = " + header.getSize() + "==>" +
                                   header.getByteSize() +
                                   ", bytes read = " + recordBytes);

        long left = header.getByteSize() - recordBytes;
        // Reading past the declared size cannot be undone by skipping, so it is treated as
        // corrupted data.
        if (left <= 0) {
          throw new IOException("Corrupted data : " +
                                "read bytes do not correspond to " +
                                "record size");
        }

        Messages.msg("skipping " + left + " bytes");
        // Skipping the unread remainder puts the stream at the next record's header.
        input.skip(left);
      }

      // The recorder sees the record only after the stream is positioned at the next record.
      r.accept(pathBuilder);
    }

    return pathBuilder;
  }

  /**
   * Record visitor method.
   *
   * @param r the text record
   * @exception java.io.IOException Thrown by IO errors.
   */
  public void visit(ExtTextOutRecord r)
      throws IOException, InterruptedException {
    // Characters, count and spacing are all requested for the current font's face name.
    String currentFaceName = getDeviceContext().getFont().getFaceName();
    char[] text = r.getChars(currentFaceName);
    int textLength = r.getCharCount(currentFaceName);
    short[] distances = r.getSpaces(currentFaceName);
    // The record's bounding box and opaque flag go straight to drawTextRun, and false means no
    // mirroring for negative view scales.
    this.drawTextRun(text,
       textLength,
       r.getPoint(),
       r.getBbox(),
       distances,
       r.isOpaque(),
       false);
  }

  /**
   * Record visitor method.
   *
   * @exception java.io.IOException Thrown by IO errors.
   */
  public void visit(WmfLineTo r)
      throws IOException, InterruptedException {
    PAN_CtlPoint p = r.getPoint();
    // The pen must be applied before drawing, and drawLine reads the old current point before
    // moveCurrentPoint replaces it with the end point.
    resetPenState();
    getGraphics().drawLine(getCurrentPoint(), p);
    moveCurrentPoint(p);
  }

  /**
   * Record visitor method.
   *
   * @exception java.io.IOException Thrown by IO errors.
   */
  public void visit(MoveToRecord r)
      throws IOException, InterruptedException {
    // Only the current position changes; nothing is drawn.
    moveCurrentPoint(r.getPoint());
  }

  /**
   * Record visitor method.  Fills the region with the current brush,
   * without the background inversion.
   *
   * @exception java.io.IOException Thrown by IO errors.
   */
  public void visit(PaintRegionRecord r)
      throws IOException, InterruptedException {
    // Background inversion is switched off during the fill and put back after it, so brush colors
    // equal to the background are not flipped here.
    if (getBrushAttributes().hasFill()) {
      boolean invert = isBackgroundFlag();
      setBackgroundFlag(false);
      applyBrushPaint();
      // The region is looked up by the record's object index and filled with the brush paint set
      // just before.
      getGraphics().fill(((RegionAttribute) this.objectTable.get(r.getIndex())).getShape());
      setBackgroundFlag(invert);
    }
  }

  /**
   * Record visitor method.
   *
   * @exception java.io.IOException Thrown by IO errors.
   */
  public void visit(PieRecord r)
      throws IOException, InterruptedException {
    // Pie type 2 is closed, so drawArcShape fills it with the brush before stroking.
    drawArcShape(r.getBounds(),
       r.getStart(),
       r.getEnd(),
       2);
  }

  /**
   * Record visitor method.
   * 
   * @exception java.io.IOException Thrown by IO errors.
   */
  public void visit(WmfSetBackgroundColor r)
      throws IOException, InterruptedException {
    // Only stored; it is used when opaque text backgrounds and pattern brushes are drawn.
    getDeviceContext().setBgColor(r.getColor());
  }

  /**
   * Record visitor method.
   * 
   * @exception java.io.IOException Thrown by IO errors.
   */
  public void visit(PolygonRecord r)
      throws IOException, InterruptedException {
    // Fill rule, fill and outline are handled by drawPolygonShape.
    drawPolygonShape(r.getPolygon());
  }

  /**
   * Record visitor method.
   *
   * @exception java.io.IOException Thrown by IO errors.
   */
  public void visit(WmfPolyline r)
      throws IOException, InterruptedException {
    // Stroke only, with no fill, and the current position is not moved.
    resetPenState();
    getGraphics().draw(r.getPolygon());
  }

  /**
   * Record visitor method.
   * 
   * @exception java.io.IOException Thrown by IO errors.
   */
  public void visit(WmfPolyPolygon r)
      throws IOException, InterruptedException {
    // The point counts split the single point list into separate polygons for
    // drawPolyPolygonShape.
    drawPolyPolygonShape(r.getPointCounts(), r.getPolygon());
  }

  /**
   * Record visitor method.
   * 
   * @exception java.io.IOException Thrown by IO errors.
   */
  public void visit(WmfRectangle r)
      throws IOException, InterruptedException {
    // Copied into scratchRect so the inside-frame inset in drawShape does not change the record's
    // bounds.
    this.scratchRect.setRectangle(r.getBounds());
    drawShape(this.scratchRect, true);
  }

  /**
   * Record visitor method.
   * 
   * @exception java.io.IOException Thrown by IO errors.
   */
  public void visit(WmfRestoreContext r)
      throws IOException, InterruptedException {
    // Negative indices count back from the top of the saved stack; non-negative ones name an
    // absolute slot.
    int index = r.getIndex();
    WmfContext savedContext = null;

    // negative indices are relative to the top of the stack
    if (index < 0 && -index <= this.savedContextIndex) {
      // Example: with 3 saved contexts, index -1 moves the top to 2 and restores entry 2 (the last
      // save), while -3 restores entry 0.
      this.savedContextIndex += index;
      savedContext =
          (WmfContext) this.savedContexts.get(this.savedContextIndex);
    } else if (index >= 0 && index < this.savedContextIndex) {
      // Example: with 3 saved contexts, index 1 restores entry 1 and makes the stack depth 1.
      this.savedContextIndex = index;
      savedContext =
          (WmfContext) this.savedContexts.get(this.savedContextIndex);
    } else {
      // An out-of-range index, such as any restore on an empty stack, only logs; the current
      // context and depth stay unchanged.
      Messages.debugMsg("Unexpected index in WMFRestoreDC: " +index);
    }

    if (savedContext != null) {
      // The saved values are copied into the live context; the transform is rebuilt without
      // reading the graphics clip, because the restored context brings its own clip, which is then
      // set.
      getDeviceContext().copyFrom(savedContext);

      applyTransform(getDeviceContext().computeTransform(), false);
      setClipShape(getDeviceContext().getClipShape());
    }
  }

  /**
   * Record visitor method.
   * 
   * @exception java.io.IOException Thrown by IO errors.
   */
  public void visit(RoundRectangleRecord r)
      throws IOException, InterruptedException {
    // The copy keeps the record's shape unchanged when an inside-frame pen insets it.
    this.scratchRoundRect.setRoundRectangle(r.getRoundRectangle());
    drawRoundRectangleShape(this.scratchRoundRect);
  }

  /**
   * Record visitor method.
   * 
   * @exception java.io.IOException Thrown by IO errors.
   */
  public void visit(SaveContextRecord r)
      throws IOException, InterruptedException {
    // The list grows only when every existing entry is in use; entries above the current depth
    // stay allocated for later saves.
    if (this.savedContextIndex == this.savedContexts.size()) {
      this.savedContexts.add(new WmfContext());
    }

    // The current context is copied into the slot at the current depth, and the depth then grows
    // by one.
    WmfContext ctxt =
        (WmfContext) this.savedContexts.get(this.savedContextIndex);
    ctxt.copyFrom(getDeviceContext());
    this.savedContextIndex++;
  }

  /**
   * Record visitor method.
   * 
   * @exception java.io.IOException Thrown by IO errors.
   */
  public void visit(SetPixelRecord r)
      throws IOException, InterruptedException {
    PAN_CtlPoint p = r.getPoint();
    CGraphics2D g2d = getGraphics();
    // The pixel color is set on the graphics only for this point; the previous graphics color is
    // put back afterwards.
    Color saveColor = g2d.getColor();
    g2d.setColor(r.getPixel().getColor());
    g2d.drawPoint(p.x, p.y);
    g2d.setColor(saveColor);
  }

  public void visit(WmfScaleViewportExtents r)
       throws IOException, InterruptedException {
    // Scales the viewport extent and rebuilds the transform and clip.
    drawLineTo(r.getScaleX(), r.getScaleY());
  }

  public void visit(ScaleWindowExtentsRecord r)
       throws IOException, InterruptedException {
    // Scales the window extent and rebuilds the transform and clip.
    drawRectangleCoords(r.getScaleX(), r.getScaleY());
  }

  public void visit(SelectClipRegionRecord r)
       throws IOException, InterruptedException {
    // Only index 0 is acted on: it brings back the clip that applyTransform cached last.
    int clipIndex = r.getIndex();
    if (clipIndex == 0) {
      // shape type 2 is a rectangle; select a copy of it
      if (this.clipShape.getType() == 2) {
        // A rectangular clip is copied into clipFrame, so the device context does not share the
        // frameRect object that applyTransform overwrites.
        this.clipFrame.setFrame((PAN_Rectangle)this.clipShape);
        getDeviceContext().setClipShape((PAN_Shape)this.clipFrame);
      } else
        getDeviceContext().setClipShape(this.clipShape);
      // The graphics clip follows the device-context clip just chosen.
      setClipShape(getDeviceContext().getClipShape());
    } else {
      Messages.debugMsg("SelectClipRegion index=" + clipIndex +
                  " IGNORED.  This record is implemented only for index 0!");
    }
  }

  public void visit(SelectObjectRecord r)
       throws IOException, InterruptedException {
    // Index lookup and type checks are in selectObject.
    selectObject(r.getIndex());
  }

  public void visit(SelectPaletteRecord r)
       throws IOException, InterruptedException {
    // Palettes go through the same selectObject path as pens, brushes and fonts.
    selectObject(r.getIndex());
  }

  public void visit(SetBackgroundModeRecord r)
       throws IOException, InterruptedException {
    // Read later: mode 1 makes pattern brushes transparent, mode 2 makes text backgrounds opaque.
    getDeviceContext().setBgMode(r.getMode());
  }

  /**
   * Map-mode records are accepted and discarded.
   */
  public void visit(SetMapModeRecord r)
       throws IOException, InterruptedException {
  }

  /**
   * Unknown records are accepted and discarded.
   */
  public void visit(UnknownRecord r)
       throws IOException, InterruptedException {
  }

  public void visit(SetPolyFillModeRecord r)
       throws IOException, InterruptedException {
    // Mode 2 later selects fill rule 1 for polygons and poly-polygons.
    getDeviceContext().setPolyfillMode(r.getMode());
  }

  public void visit(SetRopRecord r)
       throws IOException, InterruptedException {
    // with a forced foreground color the raster op is always 13 (copy pen)
    int mapMode = r.getRop();
    // Example: with a foreground color set through setPenColor, a record with op 7 is stored as
    // 13; the device context's map-mode slot is what applyPenStyle and applyFillAttributes read
    // back as the raster op.
    if (getDeviceContext().getFgColor() != null)
      mapMode = 13;
    getDeviceContext().setMapMode(mapMode);
  }

  public void visit(SetTextAlignRecord r)
       throws IOException, InterruptedException {
    // Read by computeTextRect and drawTextRun through getSavedDepth.
    getDeviceContext().setTextAlign(r.getMode());
  }

  public void visit(WmfSetTextColor r)
       throws IOException, InterruptedException {
    // Used by text drawing and as the foreground of pattern brushes.
    getDeviceContext().setTextColor(r.getColor());
  }

  public void visit(WmfSetViewportExtents r)
       throws IOException, InterruptedException {
    // The viewport extent from this record is discarded.
    noopPointB(r.getPoint());
  }

  public void visit(WmfSetWindowOrigin r)
       throws IOException, InterruptedException {
    // Sets the window origin and rebuilds the transform and clip.
    moveToPoint(r.getPoint());
  }

  public void visit(WmfSetViewportOrigin r)
       throws IOException, InterruptedException {
    // The viewport origin from this record is discarded.
    noopPoint(r.getPoint());
  }

  public void visit(SetWindowExtentsRecord r)
       throws IOException, InterruptedException {
    // Sets the window extent and rebuilds the transform and clip.
    setBkPoint(r.getPoint());
  }

  public void visit(StretchDibRecord r)
       throws IOException, InterruptedException {
    // Handled like DibStretchBlt: bounds into scratchRect, and the record's transform composed in
    // drawScaledImage.
    compositeDib(r.getRasterOp(), r.getBounds(this.scratchRect), r.getBitmap(), r.getTransform());
  }

  public void visit(WmfTextOut r)
       throws IOException, InterruptedException {
    // No face name is passed, and true lets drawTextRun mirror text when the view scale is
    // negative.
    drawTextAt(r.getChars((String) null),
       r.getCharCount(null),
       r.getPoint(),
       true);
  }

  public void visit(IntersectClipRectRecord r)
       throws IOException, InterruptedException {
    // The device context intersects and keeps the new clip; the result is pushed to the graphics.
    setClipShape(getDeviceContext().intersectClip(r.getClipRect()));
  }

  public void visit(WmfOffsetWindowOrigin r)
       throws IOException, InterruptedException {
    // Offsets the window origin and rebuilds the transform and clip.
    setPixelPoint(r.getPoint());
  }

  /**
   * Used by window and viewport changes, which also take the graphics clip as the new
   * device-context clip.
   */
  private void setTransformAndApply(Transform2D transform) {
    applyTransform(transform, true);
  }

  private void applyTransform(Transform2D transform, boolean updateClip) {
    // The new graphics transform is the device-context transform combined with the base transform
    // from construction, never with the previous graphics transform.
    Transform2D work = getWorkTransform();
    work.setTransform(transform);
    work.applyTransform(baseTransform);

    getGraphics().setTransform(work);

    // With updateClip the device-context clip is replaced by the graphics clip read back after the
    // new transform is set.
    if (updateClip)
      getDeviceContext().setClipShape(getGraphics().getClip());

    // keep a copy of the clip; shape type 2 is a rectangle
    PAN_Shape clip = getDeviceContext().getClipShape();
    // A rectangular clip is copied into frameRect and any other clip is copied into a new area,
    // giving SelectClipRegion index 0 something to restore.
    if (clip.getType() == 2) {
      this.frameRect.setFrame(clip.getBounds());
      this.clipShape = this.frameRect;
    } else {
      this.clipShape = Graphics2DFactory.createArea(clip);
    }

    // Pen widths are measured through the transform, so the cached stroke is dropped and rebuilt
    // on the next pen use.
    this.currentStroke = null;
  }

  private void setClipShape(PAN_Shape s) {
    getGraphics().setClip(s);
  }

  /**
   * Makes the range's max point the window extent and sets the view range, then rebuilds the
   * transform and clip.
   */
  void setRangeClip(PAN_CtlRange r) {
    PAN_CtlPoint ext = r.max;

    getDeviceContext().setWindowExtent(ext);
    Transform2D viewRange = getDeviceContext().setViewRange(r);
    setTransformAndApply(viewRange);
  }

  /**
   * Viewport origin points are discarded.
   */
  private void noopPoint(PAN_CtlPoint p) {
    // ignored
  }

  /**
   * Viewport extent points are discarded.
   */
  private void noopPointB(PAN_CtlPoint p) {
    // ignored
  }

  /**
   * Scales the viewport extent and applies the resulting clip.
   */
  private void drawLineTo(double x, double y) {
    // The device context scales its viewport extent and returns the resulting transform.
    Transform2D clip = getDeviceContext().scaleViewExtent(x, y);
    setTransformAndApply(clip);
  }

  /**
   * Sets the window origin and applies the resulting clip.
   */
  private void moveToPoint(PAN_CtlPoint p) {
    // The device context sets its window origin and returns the resulting transform.
    setTransformAndApply(getDeviceContext().setWindowOrigin(p));
  }

  /**
   * Sets the window extent and applies the resulting clip.
   */
  private void setBkPoint(PAN_CtlPoint p) {
    // The device context sets its window extent and returns the resulting transform.
    setTransformAndApply(getDeviceContext().setWindowExtent(p));
  }

  /**
   * Scales the window extent and applies the resulting clip.
   */
  private void drawRectangleCoords(double w, double h) {
    // The device context scales its window extent and returns the resulting transform.
    setTransformAndApply(getDeviceContext().scaleWindowExtent(w, h));
  }

  /**
   * Offsets the window origin and applies the resulting clip.
   */
  private void setPixelPoint(PAN_CtlPoint p) {
    // The device context offsets its window origin and returns the resulting transform.
    setTransformAndApply(getDeviceContext().offsetWindow(p));
  }

  /**
   * Moves the current drawing position.
   * @param p the new current position
   */
  private void moveCurrentPoint(PAN_CtlPoint p) {
    // Kept in the device context, so it is saved and restored with it.
    getDeviceContext().setPosition(p);
  }

  /**
   * Gets the current drawing position.
   */
  private PAN_CtlPoint getCurrentPoint() {
    return getDeviceContext().getPosition();
  }

  /**
   * Stores the flag as the device context's isotropic setting.
   */
  void setAttributeFlag(boolean f) {
    getDeviceContext().setIsotropic(f);
  }

  boolean isAttributeFlag() {
    return getDeviceContext().isIsotropic();
  }

  /**
   * Returns the device context's text color, used for text and as the foreground of pattern
   * brushes.
   */
  private BrushAttributes getTextAttributes() {
    return getDeviceContext().getTextColor();
  }

  private PenAttribute getPenAttributes() {
    return getDeviceContext().getPen();
  }

  private BrushAttribute getBrushAttributes() {
    return getDeviceContext().getBrush();
  }

  private FontAttribute getFontAttributes() {
    return getDeviceContext().getFont();
  }

  private BrushAttributes getBkAttributes() {
    return getDeviceContext().getBgColor();
  }

  /**
   * Returns the device context's text alignment value; computeTextRect and drawTextRun split it
   * into horizontal and vertical parts.
   */
  private int getSavedDepth() {
    return getDeviceContext().getTextAlign();
  }

  /**
   * Applies the current pen to the graphics.
   */
  private void resetPenState() {
    // Normal pen setup: a flat stroke is not forced and the cached stroke may be reused.
    applyPenStyle(false);
  }

  /**
   * Sets pen color, raster op and stroke on the graphics; with forceFlat it builds an uncached
   * stroke with butt caps and miter joins.
   */
  private void applyPenStyle(boolean forceFlat) {
    PenAttribute penAttribute = getPenAttributes();

    // The pen color is set first so that a fixed raster-op color (black or white) set by
    // applyRopMode afterwards replaces it.
    applyColorAttributes(penAttribute);

    // an invisible pen draws with raster op 11 (no-op) instead of 13 (copy pen)
    int ropMode = getDeviceContext().getMapMode();
    // Example: an invisible pen under op 13 switches to op 11, whose cached composite differs from
    // the one used for 13.
    if (ropMode == 13 && !penAttribute.isVisible()) {
      ropMode = 11;
    }

    applyRopMode(ropMode);

    // Unless a flat stroke is forced, a cached stroke is put back on the graphics and reused.
    CStroke stroke = forceFlat ? null : this.currentStroke;
    // A cached stroke is only reinstalled; the cache stays valid until applyTransform or a pen
    // change clears it.
    if (stroke != null) {
      getGraphics().setStroke(stroke);
      return;
    }

    // The width is sent through the current transform as a relative vector; for example width 2
    // under an x scale of 3 becomes (6, 0), and the larger component, 6, is used.
    PAN_CtlPoint pt = getScratchPoint();
    pt.setPoint(penAttribute.getWidth(), 0.0);
    pt =
        getCurrentTransform().transformRelative(pt, pt);
    float penWidthValue = (float)Math.max(pt.x, pt.y);

    // cap style: 0 butt, 1 round, 2 square; join style: 0 miter, 1 round, 2 bevel
    int capStyle = 1;
    int joinStyle = 1;
    float miterLineLimit = MITER_LIMIT;

    // The flat stroke keeps corners inside the inset frame used for inside-frame pens.
    if (forceFlat) {
      capStyle = 0;
      joinStyle = 0;
    } else {
      int penStyle = penAttribute.getStyle();

      // end cap flags of the pen style
      if ((penStyle & 0x200) != 0) {
        // When both end-cap flags are set, 0x200 wins and the cap is butt.
        capStyle = 0;
      } else if ((penStyle & 0x100) != 0) {
        capStyle = 2;
      }

      // join flags of the pen style
      if ((penStyle & 0x1000) != 0) {
        // When both join flags are set, 0x1000 wins and the join is bevel.
        joinStyle = 2;
      } else if ((penStyle & 0x2000) != 0) {
        joinStyle = 0;
      }
    }

    float[] dashArray = null;
    float dashPhase = 0.0f;

    if (penAttribute.isInsideFrame()) {
    }

    // No dash pattern is given, so every stroke is solid.
    stroke = Graphics2DFactory.createBasicStroke(
        penWidthValue,
        capStyle,
        joinStyle,
        miterLineLimit,
        dashArray,
        dashPhase);

    getGraphics().setStroke(stroke);

    // Only non-flat strokes are cached, so inside-frame drawing does not replace the stroke that
    // ordinary lines reuse.
    if (!forceFlat)
      this.currentStroke = stroke;
  }

  private void applyBrushPaint() {
    // Brush color or pattern paint first, then the device context's raster op.
    applyFillAttributes(getBrushAttributes());
  }

  private void applyFillAttributes(BrushAttribute brushAttribute) {
    // The raster op comes second so that ops 1 and 16 override the brush color with black or
    // white.
    applyBrushColor(brushAttribute);
    applyRopMode(getDeviceContext().getMapMode());
  }

  private void applyBrushColor(BrushAttribute brushAttribute) {
    // Pattern brushes become a paint built from text color, background color and transparency;
    // other brushes go through the palette and inversion logic.
    if (brushAttribute.isPatternBrush()) {
      // background mode 1 is transparent
      boolean isTransparent =
        getDeviceContext().getBgMode() == 1;

      // Background mode 1 makes the pattern's background transparent; otherwise the background
      // color is used.
      setPaintValue(
          brushAttribute.createPaint(
            getDeviceContext().getTextColor(),
            isTransparent,
            getDeviceContext().getBgColor()));
    } else {
      // Solid brushes share the color rules used for pens and text.
      applyColorAttributes(brushAttribute);
    }
  }

  private void storeObject(EmfAttribute attribute) {
    // Example: with table [A, null, C] a new object goes to slot 1; with [A, B] it is appended as
    // slot 2.
    int index = -1;

    // reuse the first free slot
    for (int i = 0; i < this.objectTable.size(); i++) {
      if (this.objectTable.get(i) == null) {
        index = i;
        break;
      }
    }

    // No free slot found, so the table grows by one.
    if (index < 0) {
      index = this.objectTable.size();
      this.objectTable.add(attribute);
    } else {
      this.objectTable.set(index, attribute);
    }
  }

  /**
   * Frees a slot so storeObject can reuse it; indices at or past the end, and slots already empty,
   * are ignored.
   */
  private void releaseObject(int index) {
    try {
      if (index < this.objectTable.size()) {
        Object attr = this.objectTable.get(index);
        if (attr != null) {
          // The attribute goes back to the store before its slot is cleared.
          getAttributes().releaseAttribute((EmfAttribute) attr);
          this.objectTable.set(index, null);
        }
      }
      
    } catch (Throwable t) {
      // Any failure while releasing is logged and not passed on, so rendering goes on with the
      // next record.
      Messages.msg("Error removing object at " + index, t);
    }
  }

  /**
   * Copies a table entry into the device context; empty slots and regions leave the context
   * unchanged.
   */
  private void selectObject(int objectIndex) {
    // attribute type 5 is not selected; type 4 is a pen
    EmfAttribute attribute = (EmfAttribute) this.objectTable.get(objectIndex);
    // Regions take table slots but selecting them does nothing.
    if (attribute == null || attribute.getAttributeType() == EmfAttribute.REGION) {
      return;
    }

    PenAttribute previousPen = null;
    
    if (attribute.getAttributeType() == EmfAttribute.PEN) {
      // The old pen is kept only to compare its stroke with the new one.
      previousPen = getDeviceContext().getPen();
    }

    // unwrap the attribute and set it
    getDeviceContext().applyAttribute(attribute);

    // a different pen stroke invalidates the cached stroke
    if (previousPen != null &&
        !previousPen.hasSameStroke((PenAttribute) attribute))
      this.currentStroke = null;
  }

  /**
   * Builds a full ellipse on the bounds and then limits it to the angles given by the start and
   * end points.
   */
  private PAN_Arc computeArc(PAN_Rectangle boundingRect,
                           PAN_CtlPoint start,
                           PAN_CtlPoint end,
                           PAN_Arc arc) {
    // Starts as a complete 360-degree arc so that setAngles works from the whole ellipse.
    arc.setArc(boundingRect, 0.0, 360.0, 0);
    
    arc.setAngles(start, end);
    
    return arc;
  }

  private void drawArcShape(PAN_Rectangle boundingRect,
                               PAN_CtlPoint start,
                               PAN_CtlPoint end,
                               int type) {
    // Bounds and points are copied into scratch objects, so computing and insetting the arc never
    // touches the record's own objects.
    this.scratchRect.setRectangle(boundingRect);
    this.arcStart.setPoint(start.x, start.y);
    this.arcEnd.setPoint(end.x, end.y);

    computeArc(this.scratchRect,
               this.arcStart,
               this.arcEnd,
               this.scratchArc);
    
    // The type is set after computeArc because computeArc always sets type 0.
    this.scratchArc.setArcType(type);

    // open arcs (type 0) are not filled
    drawShape(this.scratchArc, !(type == 0));
  }

  /**
   * draws a shape, with the current pen and brush;
   * if a brush exists, the shape will be filled.
   * @param which The shape to be drawn or filled.
   * @param fillBrush if true, then do all attempts to draw brush
   */
  private void drawShape(PAN_RectangularShape which,
                         boolean fillBrush) {
    // The fill is drawn first, with the original frame, so the outline lands on top and is not
    // affected by the fill.
    if (fillBrush) {
      if (getBrushAttributes().hasFill()) {
        applyBrushPaint();
        getGraphics().fill(which);
      }
    }

    // An invisible pen skips the stroke completely, so a shape with neither fill nor visible pen
    // draws nothing.
    if (getPenAttributes().isVisible()) {
      PenAttribute pen = getPenAttributes();
      // Inside-frame pens get a flat stroke that is not cached; other pens use or build the cached
      // stroke.
      applyPenStyle(pen.isInsideFrame());

      if (pen.isInsideFrame()) {
        // keep the stroke inside the shape's frame
        insetShape(which, pen.getWidth() / 2.0);
      }

      // Draws the possibly inset shape; the inset stays on the scratch shape until it is reset by
      // the next record.
      getGraphics().draw(which);
    }
  }

  /**
   * Same fill-then-stroke order as drawShape, with the corner arcs also shrunk for inside-frame
   * pens.
   */
  private void drawRoundRectangleShape(PAN_RoundRectangle which) {
    if (getBrushAttributes().hasFill()) {
      applyBrushPaint();
      getGraphics().fill(which);
    }

    if (getPenAttributes().isVisible()) {
      PenAttribute pen = getPenAttributes();
      applyPenStyle(pen.isInsideFrame());

      if (pen.isInsideFrame()) {
        // keep the stroke inside the frame and shrink the arc size too
        double inset = pen.getWidth() / 2.0;
        insetShape(which, inset);

        // Example: arcs of 20 by 20 with a pen of width 10 (inset 5) become 15 by 15.
        which.setArc(which.getArcWidth()-inset,
                     which.getArcHeight()-inset);                     
      }

      getGraphics().draw(which);
    }
  }

  /**
   * Moves every edge inward by amt; for example frame (0, 0, 100, 50) with amt 5 becomes (5, 5,
   * 90, 40).
   */
  private void insetShape(PAN_RectangularShape which,
                          double amt) {
    double w = which.getWidth();
    double h = which.getHeight();
    which.setFrame(which.getMinX()+amt,
                   which.getMinY()+amt,
                   w-2*amt,
                   h-2*amt);
  }

  /**
   * Draws the image stretched into rect under the record transform (if any) combined with the
   * current transform, then puts the current transform back.
   */
  private void drawScaledImage(Image image,
                                  PAN_Rectangle rect,
                                  Transform2D wtSrc) {
    Transform2D currentTransform = getCurrentTransform();
    Transform2D wt = getWorkTransform();

    // A missing or identity record transform leaves only the current transform.
    if (wtSrc == null || wtSrc.isIdentity())
      wt.setTransform(currentTransform);
    else {
      wt.setTransform(wtSrc);
      wt.applyTransform(currentTransform);
    }

    PAN_CtlPoint drawPos = getScratchDrawPosition();
    // The rectangle's corner is transformed so that scaling can be done about that point in device
    // space.
    drawPos.setPoint(rect.getX(), rect.getY());
    wt.transform(drawPos, drawPos);

    // scale the image to the rectangle around its transformed origin
    wt.translate(-drawPos.x, -drawPos.y);
    // Example: a 50 by 25 pixel image into a 100 by 100 rectangle is scaled by 2 across and 4 down
    // about the transformed corner.
    wt.scale(rect.getWidth() / image.getWidth(null),
             rect.getHeight() / image.getHeight(null));
    wt.translate(drawPos.x, drawPos.y);

    // The scaled transform is set only for the drawImage call and reset afterwards.
    getGraphics().setTransform(wt);
    try {
      getGraphics().drawImage(image, rect.getX(), rect.getY(), null);
    } catch (RasterFormatException rfe) {
      // Raster format and internal errors from drawing the image are logged and the image is
      // skipped.
      Messages.debugMsg("Warning:  wmfDrawImage caught " + rfe);
    } catch (InternalError ie) {
      Messages.debugMsg("Warning:  wmfDrawImage caught " + ie);
    }
    // Restores the transform read at the start, so the scaling never leaks into later records.
    getGraphics().setTransform(currentTransform);
  }

  /**
   * Draws a poly-polygon; polyfill mode 2 (winding) selects fill rule 1.
   */
  private void drawPolyPolygonShape(int[] countsArray,
                                       PAN_CtlPolygon polygon) {
    // Poly-fill mode 2 gives fill rule 1, every other mode gives 0.
    int poly_fillRule = 0;
    if (getDeviceContext().getPolyfillMode() == 2)
      poly_fillRule = 1;

    if (getBrushAttributes().hasFill()) {
      applyBrushPaint();
      // All polygons are filled in one call, so the fill rule applies across their overlaps.
      getGraphics().fillPolyPolygon(countsArray.length, countsArray, polygon.points, poly_fillRule);
    }
    if (getPenAttributes().isVisible()) {
      resetPenState();
      // The outline uses the same counts and points as the fill.
      getGraphics().drawPolyPolygon(countsArray.length, countsArray, polygon.points, poly_fillRule);
    }
  }

  /**
   * Fill and outline of one polygon, in the same order as the other shapes.
   */
  private void drawPolygonShape(PAN_CtlPolygon which) {
    // polyfill mode 2 (winding) selects winding rule 1
    int contourWindingRule = 0;
    if (getDeviceContext().getPolyfillMode() == 2)
      contourWindingRule = 1;

    // The winding rule is written into the polygon object before it is filled.
    which.setWindingRule(contourWindingRule);

    if (getBrushAttributes().hasFill()) {
      applyBrushPaint();
      getGraphics().fill(which);
    }

    if (getPenAttributes().isVisible()) {
      resetPenState();
      getGraphics().draw(which);
    }
  }

  /**
   * Performs one raster-op record on rect: a fill for COMPOSE_NONE ops, the bitmap for
   * COMPOSE_ALPHA ops, nothing for COMPOSE_SOLID ops.
   */
  private void compositeDib(int raster_op,
                            PAN_Rectangle rect,
                            DibBitmap image,
                            Transform2D wt) {

    // An op with no known name is logged and ignored before any graphics state is touched.
    if (DibRecord.getRasterOpName(raster_op) == null) {
      Messages.debugMsg("Warning: unrecognized raster op "
          + Integer.toHexString(raster_op) + " ignored.");
      return;
    }
    // remember all the state we must restore
    CGraphics2D gr = getGraphics();

    // Composite and color are saved here and put back at the end, whichever branch is taken.
    CComposite composite = gr.getComposite();

    Color c = gr.getColor();

    // Ops missing from mapRasterOp's table fall to the warning branch and draw nothing.
    if (mapRasterOp(raster_op, this.rasterOpState)) {
      gr.setComposite(this.rasterOpState.getComposite());

      if (!this.rasterOpState.isTransparent()) {
        // COMPOSE_NONE ops fill without a bitmap; PatBlt passes no bitmap and lets only these ops
        // through, so the image branch is not reached for it.
        if (this.rasterOpState.isOpaque()) {
          // Only the black and white ops carry a fixed color; other fill ops use the brush if it
          // has a fill.
          Color pc = this.rasterOpState.getColor();

          if (pc != null) {
            // we can do a simple fill; brush not used
            gr.setColor(pc);
            getGraphics().fill(rect);
          } else if (getBrushAttributes().hasFill()) {
            // Uses the brush color or pattern paint without resetting the raster-op composite set
            // above.
            applyBrushColor(getBrushAttributes());
            getGraphics().fill(rect);
          }
        } else
          drawScaledImage(image.getImage(), rect, wt);
      }
    } else {
      // Reached for ops that have a name but no entry in mapRasterOp.
      Messages.debugMsg(
          "Warning:  emfCompositeDib: non-one-shot rop not yet implemented:  " +
          DibRecord.getRasterOpName(raster_op) +
          ".  Ignored.");
    }

    // Restores the color and composite saved at entry.
    gr.setColor(c);
    gr.setComposite(composite);
  }

  /**
   * Computes the bounding rectangle of a text run, adjusted for the
   * text alignment.
   * @param boundingRect rectangle in which the result is returned
   * @return the bounding rectangle
   */
  private PAN_Rectangle computeTextRect(char[] text,
                                     int textLength,
                                     CFont currentFont,
                                     int currentTextAlignment,
                                     PAN_CtlPoint ctlPoint,
                                     PAN_Rectangle boundingRect) {
    // Metrics for the first textLength characters give the width and height of the box.
    CTextMetrics tm = currentFont.getTextMetrics(text, 0, textLength);

    double textWidth = tm.getWidth();
    double textHeight = tm.getHeight();

    // horizontal adjustment.
    int horiz = SetTextAlignRecord.horizontalAlignment(currentTextAlignment);

    double rectX = ctlPoint.getX();

    // Example: width 80 at x = 100 starts the box at 20 for horizontal value 2 and at 60 for value
    // 1; any other value keeps 100.
    if (horiz == 2) {
      // right aligned: shift to the left
      rectX -= textWidth;
    } else if (horiz == 1) {
      // centered: shift left half the text length
      rectX -= textWidth / 2.0;
    }

    // vertical adjustment.
    int vert = SetTextAlignRecord.verticalAlignment(currentTextAlignment);

    double rectY = ctlPoint.getY();

    // Vertical value 0 moves the box up by its full height, value 3 by the ascent; other values
    // keep y.
    if (vert == 0) {
      rectY -= textHeight;
    } else if (vert == 3) {
      // shift up the text tm.getAscent() amount
      rectY -= tm.getAscent();
    }

    // The result goes into the caller's rectangle, which is also returned.
    boundingRect.setRectangle(rectX,
                              rectY,
                              textWidth,
                              textHeight);

    return boundingRect;
  }

  /**
   * Draws a text run at a position; with background mode 2 (opaque) the
   * text rectangle is filled first.
   * @param ctlPoint the origin of the text run in world coordinates.
   */
  private void drawTextAt(char[] text,
                          int textLength,
                          PAN_CtlPoint ctlPoint,
                          boolean setViewScale) {
    // Only background mode 2 gets a filled background rectangle behind the text.
    boolean opaque = getDeviceContext().getBgMode() == 2;

    // Transparent text is drawn with no rectangle.
    if (!opaque) {
      drawTextRun(text,
                  textLength,
                  ctlPoint,
                  null,
                  null,
                  opaque,
                  setViewScale);
    }
    else {
      // The background box is computed into scratchRect from the current font and alignment.
      this.scratchRect = computeTextRect(text,
         textLength,
         getFontAttributes().getFont(),
         getSavedDepth(),
         ctlPoint,
         this.scratchRect);

      drawTextRun(text,
         textLength,
         ctlPoint,
         this.scratchRect, null,
         opaque,
         setViewScale);
    }
  }

  private void drawTextRun(char[] text,
                              int textLength,
                              PAN_CtlPoint ctlPoint,
                              PAN_Rectangle customRectangle,
                              short[] derived_spacingArray,
                              boolean opaque,
                              boolean setViewScale) {
    // The graphics color is saved and set back at the end through setInvertedColor.
    Color originalColor = getGraphics().getColor();
    // draw the rectangle
    if (opaque) {
      // The background is filled with the background color before the text color is applied.
      applyColorAttributes(getBkAttributes());
      getGraphics().fill(customRectangle);
    }

    // Font and text color are set before any transform change, so they are in effect for
    // drawChars.
    CFont currentFont = getFontAttributes().getFont();
    applyColorAttributes(getTextAttributes());

    CGraphics2D g = getGraphics();
    g.setFont(currentFont);

    int currentTextAlignment = getSavedDepth();

    // A non-zero escapement rotates the text about its origin.
    int escapement = getFontAttributes().getEscapement();

    Transform2D currentTransform = null;
    double adjx, adjy;
    adjx = 1.0;
    adjy = 1.0;

    // Example: escapement 450 is 45.0 degrees, applied as a rotation of minus 45 degrees, in
    // radians, about the text origin.
    if (escapement != 0) {
      // escapement is in tenths of degrees
      double escapementDouble = escapement / 10.0;

      // The transform is saved before the first change so it can be put back after drawing.
      currentTransform = getCurrentTransform();

      Transform2D wt = getWorkTransform();

      // The rotation is built about the text origin and added to the graphics transform.
      wt.identity();
      wt.translate(-ctlPoint.x, -ctlPoint.y);
      wt.rotate(- Math.toRadians(escapementDouble));
      wt.translate(ctlPoint.x, ctlPoint.y);
      getGraphics().transform(wt);
    }

    // Only TextOut requests this; ExtTextOut passes false.
    if (setViewScale) {
      // mirror the text where the view is mirrored
      adjy = getDeviceContext().getScaleY() < 0 ? -1.0 : 1.0;
      adjx = getDeviceContext().getScaleX() < 0 ? -1.0 : 1.0;
      
      // Example: a negative x scale in the device context applies a scale of -1 across about the
      // text origin, after any rotation.
      if (adjx < 0 || adjy < 0) {
        if (currentTransform == null) {
          currentTransform = getCurrentTransform();
        }

        Transform2D wt = getWorkTransform();
        wt.identity();
        wt.translate(-ctlPoint.x, -ctlPoint.y);
        wt.scale(adjx, adjy);
        wt.translate(ctlPoint.x, ctlPoint.y);
        getGraphics().transform(wt);
      }
    }

    // The alignment is passed to drawChars split into its horizontal and vertical parts.
    g.drawChars(text, 0, textLength,
                ctlPoint.x, ctlPoint.y,
                SetTextAlignRecord.horizontalAlignment(currentTextAlignment),
                SetTextAlignRecord.verticalAlignment(currentTextAlignment),
                null);

    // Put back only if rotation or mirroring changed it.
    if (currentTransform != null) {
      getGraphics().setTransform(currentTransform);
    }

    // The saved color comes back, inverted if inversion is on and it equals the background.
    setInvertedColor(originalColor);
  }

  /**
   * When set, colors equal to the graphics background are inverted before use.
   */
  void setBackgroundFlag(boolean flag) {
    this.invertColors = flag;
  }

  private boolean isBackgroundFlag() {
    return this.invertColors;
  }

  /**
   * Example: with inversion on and a white background, white (255, 255, 255) becomes (0, 0, 0);
   * other colors are set unchanged.
   */
  private void setInvertedColor(Color color) {
    if (isBackgroundFlag() && color.equals(getGraphics().getBackground())) {
    color =
        new Color(Math.abs(color.getRed() - 255),
                  Math.abs(color.getGreen() - 255),
                  Math.abs(color.getBlue() - 255));
    }
    getGraphics().setColor(color);
  }

  private void applyColorAttributes(BrushAttributes attrs) {
    Color c = null;

    // A palette index is used only if the device context has a palette; otherwise the attribute's
    // own color is used.
    if (getDeviceContext().hasPalette() && attrs.isPaletteIndex()) {
      PaletteAttribute p =
          getDeviceContext().getPalette();
      int highestIdx = p.getColorCount() - 1;
      int idx = attrs.getPaletteIndex();
      // Indices above the palette's top are clamped; for example index 20 in a 16-color palette
      // uses entry 15.
      if (idx > highestIdx)
        idx = highestIdx;
      c = p.getColor(idx);
    } else {
      c = attrs.getColor();
    }

    // a color equal to the background is inverted when the flag is set
    if (isBackgroundFlag() && c.equals(getGraphics().getBackground())) {
      // Each component becomes 255 minus itself, so a color equal to the background does not
      // disappear against it.
      c =
          new Color(Math.abs(c.getRed() - 255),
                    Math.abs(c.getGreen() - 255),
                    Math.abs(c.getBlue() - 255));
    }

    // a forced foreground color replaces everything but white, which
    // becomes transparent unless forced to black
    Color fgColor = getDeviceContext().getFgColor();

    // With a foreground color set, it replaces every color except white.
    if (fgColor != null) {
      if (c.equals(Color.white)) {
        // White becomes fully transparent, unless force-to-black is set, in which case white is
        // kept.
        if (!getDeviceContext().isForceToBlack())
          c = new Color(0xFFFFFF, true);
      } else {
        c = fgColor;
      }
    }
    // Raster-op colors set later by applyRopMode can still replace this color.
    getGraphics().setColor(c);
  }

  /**
   * Stores the foreground color that applyColorAttributes puts in place of non-white colors and
   * that makes SetRop store op 13.
   */
  void setPenColor(Color c) {
    getDeviceContext().setFgColor(c);
  }

  /**
   * Stores the device context's force-to-black setting, which keeps white opaque when a foreground
   * color is set.
   */
  void setTextFlag(boolean flag) {
    getDeviceContext().setForceToBlack(flag);
  }

  /**
   * The graphics background is the color the inversion logic compares against.
   */
  void setBackgroundColor(Color c) {
    getGraphics().setBackground(c);
  }

  /**
   * Used for pattern brushes, whose paint replaces the plain color.
   */
  private void setPaintValue(CPaint p) {
    getGraphics().setPaint(p);
  }

  /**
   * Resets the graphics to its plain paint mode.
   */
  void setPaintModeOpaque() {
    getGraphics().setPaintMode();
  }

  /* RasterOp Utilities */
  private void applyRopMode(int ropMode) {
    // compare with last drawn paint mode
    if (ropMode != this.lastPaintMode) {
      // binary raster ops range from 1 to 16
      if (ropMode < 1 ||
          ropMode > 16) {
        // Ops outside 1 to 16 are ignored; composite, color and lastPaintMode stay as they were.
        return;
      }

      // A new op installs its composite and its fixed color, if it has one.
      CGraphics2D g2d = getGraphics();
      g2d.setComposite(getComposite(ropMode));
      // Black for 1, white for 16, otherwise null so the attribute color is left in place.
      this.paintColor = getRopColor(ropMode);
      if (this.paintColor != null)
        g2d.setColor(this.paintColor);
      // Recorded so repeated calls with the same op skip getComposite.
      this.lastPaintMode = ropMode;
    } else {
      // On a repeat only the fixed color is set again, because applyColorAttributes may have
      // changed the color in between.
      if (this.paintColor != null)
        getGraphics().setColor(this.paintColor);
    }
  }

  /**
   * Fills the cache on first use with alpha composites for ops 1, 11, 13 and 16; the rest are made
   * on demand.
   */
  private void initCompositeCache() {
    if (this.compositeCache == null) {
      this.compositeCache = new IntHashtable();

      // The rule 3 composite is shared by ops 1, 13 and 16; op 11 gets the rule 4 composite.
      CAlphaComposite copy =
          Graphics2DFactory.createAlphaComposite(3, 1.0f);

      CAlphaComposite not_copy =
          Graphics2DFactory.createAlphaComposite(
              4,
              1.0f);
      // Ops 1 and 16 use the plain composite, leaving black and white to the fixed color from
      // getRopColor.
      this.compositeCache.put(1, copy);
      this.compositeCache.put(11, not_copy);
      this.compositeCache.put(13, copy);
      this.compositeCache.put(16, copy);
    }
  }

  /**
   * Returns the cached composite for an op, creating and caching one backed by
   * RasterOpCompositeContext on first use.
   */
  private CComposite getComposite(int ropMode) {
    initCompositeCache();

    CComposite composite = (CComposite)
        this.compositeCache.get(ropMode);
    // Each op not seeded in initCompositeCache gets its own context, built once and reused.
    if (composite == null) {
      CCompositeContext ctx = new RasterOpCompositeContext(ropMode);
      composite = Graphics2DFactory.createComposite(ctx);
      this.compositeCache.put(ropMode, composite);
    }

    return composite;
  }

  /**
   * Only ops 1 and 16 carry a fixed color; every other op, including 4, returns null.
   */
  private Color getRopColor(int ropMode) {
    switch (ropMode) {
    case 1:
      return Color.black;
    case 4:
      return null;
    case 16:
      return Color.white;
    default:
      return null;
    }
  }

  /**
   * Maps a ternary raster op index to a binary raster op, color and
   * composite mode.
   */
  private boolean mapRasterOp(int rop, RasterOpState state) {
    // -1 means no mapping; it stays -1 for every op outside the table.
    int rasterOp = -1;
    Color color = null;
    int compositeMode = -1;

    // Each listed ternary op sets a binary op for the composite and a mode that tells compositeDib
    // how to draw.
    switch (rop) {
    case 0x00: // BLACKNESS
      rasterOp = 0x1;
      color = Color.BLACK;
      compositeMode = RasterOpState.COMPOSE_NONE;
      break;
    case 0x05:
      rasterOp = 0x2;
      compositeMode = RasterOpState.COMPOSE_NONE;
      break;
    case 0x0a:
      rasterOp = 0x3;
      compositeMode = RasterOpState.COMPOSE_NONE;
      break;
    case 0x0f:
      rasterOp = 0x4;
      compositeMode = RasterOpState.COMPOSE_NONE;
      break;
    case 0x11:
      rasterOp = 0x2;
      compositeMode = RasterOpState.COMPOSE_ALPHA;
      break;
    case 0x22:
      rasterOp = 0x3;
      compositeMode = RasterOpState.COMPOSE_ALPHA;
      break;
    case 0x33:
      rasterOp = 0x4;
      compositeMode = RasterOpState.COMPOSE_ALPHA;
      break;
    case 0x44:
      rasterOp = 0x5;
      compositeMode = RasterOpState.COMPOSE_ALPHA;
      break;
    case 0x50:
      rasterOp = 0x5;
      compositeMode = RasterOpState.COMPOSE_NONE;
      break;
    case 0x55:
      rasterOp = 0x6;
      compositeMode = RasterOpState.COMPOSE_NONE;
      break;
    case 0x5a:
      rasterOp = 0x7;
      compositeMode = RasterOpState.COMPOSE_NONE;
      break;
    case 0x5f:
      rasterOp = 0x8;
      compositeMode = RasterOpState.COMPOSE_NONE;
      break;
    case 0x66:
      rasterOp = 0x7;
      compositeMode = RasterOpState.COMPOSE_ALPHA;
      break;
    case 0x77:
      rasterOp = 0x8;
      compositeMode = RasterOpState.COMPOSE_ALPHA;
      break;
    case 0x88:
      rasterOp = 0x9;
      compositeMode = RasterOpState.COMPOSE_ALPHA;
      break;
    case 0x99:
      rasterOp = 0xa;
      compositeMode = RasterOpState.COMPOSE_ALPHA;
      break;
    case 0xa0:
      rasterOp = 0x9;
      compositeMode = RasterOpState.COMPOSE_NONE;
      break;
    case 0xa5:
      rasterOp = 0xa;
      compositeMode = RasterOpState.COMPOSE_NONE;
      break;
    case 0xaa:
      rasterOp = 0xb;
      compositeMode = RasterOpState.COMPOSE_SOLID;
      break;
    case 0xaf:
      rasterOp = 0xc;
      compositeMode = RasterOpState.COMPOSE_NONE;
      break;
    case 0xbb:
      rasterOp = 0xc;
      compositeMode = RasterOpState.COMPOSE_ALPHA;
      break;
    case 0xc0:
      rasterOp = 0x9;
      compositeMode = RasterOpState.COMPOSE_ALPHA;
      break;
    case 0xcc:
      rasterOp = 0xd;
      compositeMode = RasterOpState.COMPOSE_ALPHA;
      break;
    case 0xdd:
      rasterOp = 0xe;
      compositeMode = RasterOpState.COMPOSE_ALPHA;
      break;
    case 0xee:
      rasterOp = 0xf;
      compositeMode = RasterOpState.COMPOSE_ALPHA;
      break;
    case 0xf0:
      rasterOp = 0xd;
      compositeMode = RasterOpState.COMPOSE_NONE;
      break;
    case 0xf5:
      rasterOp = 0xe;
      compositeMode = RasterOpState.COMPOSE_NONE;
      break;
    case 0xfa:
      rasterOp = 0xf;
      compositeMode = RasterOpState.COMPOSE_NONE;
      break;
    case 0xff: // WHITENESS
      rasterOp = 0x10;
      color = Color.WHITE;
      compositeMode = RasterOpState.COMPOSE_NONE;
      break;
    default:
      break;
    }

    // A mapped op fills the shared state with its composite, color and mode.
    if (rasterOp >= 0) {
      state.configure(rop,
                      getComposite(rasterOp),
                      color,
                      compositeMode);

      return true;
    }

    // Unmapped ops leave the state from the previous mapping untouched.
    return false;
  }

  /**
   * Logs a debug warning that the described record was skipped during rendering.
   */
  private void warnIgnored(String what) {
    Messages.debugMsg("Warning:  " + what + " " +
        "encountered and ignored during rendering.");
  }
}
