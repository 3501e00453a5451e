/*
 * Plays EMF records onto a CGraphics2D as a record visitor. All playback state sits in one
 * EmfContext; SaveDC pushes copies of it onto a stack and RestoreDC copies one back. Created
 * objects go into a table keyed by handle until SelectObject applies them to the context. While a
 * BeginPath bracket is open, drawing records go to an EmfPathBuilder instead of the graphics.
 * FillPath, StrokePath, StrokeAndFillPath and SelectClipPath then use that path and reset it. Each
 * draw rebuilds the chain from logical units through the world transform, the window/viewport
 * mapping and the header placement to the graphics' starting transform, so the header must be
 * visited (after setTargetRange) before mapping or drawing records.
 */
package com.melsanor.meta.emf;

import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_RoundRectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CArea;
import com.melsanor.graphics2d.CComposite;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CPathIterator;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.meta.attributes.BrushAttribute;
import com.melsanor.meta.attributes.BrushAttributes;
import com.melsanor.meta.attributes.EmfAttribute;
import com.melsanor.meta.attributes.FontAttribute;
import com.melsanor.meta.attributes.PaletteAttribute;
import com.melsanor.meta.attributes.PenAttribute;
import com.melsanor.meta.attributes.RegionAttribute;
import com.melsanor.meta.dib.DibBitmap;
import com.melsanor.meta.emf.records.AbortPathRecord;
import com.melsanor.meta.emf.records.AlphaBlendRecord;
import com.melsanor.meta.emf.records.AngleArcRecord;
import com.melsanor.meta.emf.records.ArcRecord;
import com.melsanor.meta.emf.records.ArcToRecord;
import com.melsanor.meta.emf.records.BeginPathRecord;
import com.melsanor.meta.emf.records.BitBltRecord;
import com.melsanor.meta.emf.records.ChordRecord;
import com.melsanor.meta.emf.records.CloseFigureRecord;
import com.melsanor.meta.emf.records.CreateBrushIndirectRecord;
import com.melsanor.meta.emf.records.CreateDibPatternBrushPtRecord;
import com.melsanor.meta.emf.records.CreateFontRecord;
import com.melsanor.meta.emf.records.CreatePaletteRecord;
import com.melsanor.meta.emf.records.CreatePenRecord;
import com.melsanor.meta.emf.records.DeleteObjectRecord;
import com.melsanor.meta.emf.records.EllipseRecord;
import com.melsanor.meta.emf.records.EmfBitmapRecord;
import com.melsanor.meta.emf.records.EmfBoundedRecord;
import com.melsanor.meta.emf.records.EmfObjectHandleRecord;
import com.melsanor.meta.emf.records.EmfPolygonBaseRecord;
import com.melsanor.meta.emf.records.EmfReadContext;
import com.melsanor.meta.emf.records.EmfRecordVisitor;
import com.melsanor.meta.emf.records.EndPathRecord;
import com.melsanor.meta.emf.records.EofRecord;
import com.melsanor.meta.emf.records.ExcludeClipRectRecord;
import com.melsanor.meta.emf.records.ExtCreatePenRecord;
import com.melsanor.meta.emf.records.ExtFloodFillRecord;
import com.melsanor.meta.emf.records.ExtSelectClipRgnRecord;
import com.melsanor.meta.emf.records.ExtTextOutRecord;
import com.melsanor.meta.emf.records.ExtTextOutWRecord;
import com.melsanor.meta.emf.records.FillPathRecord;
import com.melsanor.meta.emf.records.FillRgnRecord;
import com.melsanor.meta.emf.records.GdiCommentRecord;
import com.melsanor.meta.emf.records.IntersectClipRectRecord;
import com.melsanor.meta.emf.records.LineToRecord;
import com.melsanor.meta.emf.records.MaskBltRecord;
import com.melsanor.meta.emf.records.MetafileHeaderRecord;
import com.melsanor.meta.emf.records.ModifyWorldTransformRecord;
import com.melsanor.meta.emf.records.MoveToExRecord;
import com.melsanor.meta.emf.records.OffsetClipRgnRecord;
import com.melsanor.meta.emf.records.PieRecord;
import com.melsanor.meta.emf.records.PolyBezier16Record;
import com.melsanor.meta.emf.records.PolyBezierRecord;
import com.melsanor.meta.emf.records.PolyBezierTo16Record;
import com.melsanor.meta.emf.records.PolyBezierToRecord;
import com.melsanor.meta.emf.records.PolyDrawRecord;
import com.melsanor.meta.emf.records.PolyPolygon16Record;
import com.melsanor.meta.emf.records.PolyPolygonRecord;
import com.melsanor.meta.emf.records.PolyPolyline16Record;
import com.melsanor.meta.emf.records.PolyPolylineRecord;
import com.melsanor.meta.emf.records.Polygon16Record;
import com.melsanor.meta.emf.records.PolygonRecord;
import com.melsanor.meta.emf.records.PolygonRecordBase;
import com.melsanor.meta.emf.records.PolylineTo16Record;
import com.melsanor.meta.emf.records.PolylineToRecord;
import com.melsanor.meta.emf.records.RealizePaletteRecord;
import com.melsanor.meta.emf.records.RecordTable;
import com.melsanor.meta.emf.records.RectangleRecord;
import com.melsanor.meta.emf.records.RestoreDcRecord;
import com.melsanor.meta.emf.records.RoundRectRecord;
import com.melsanor.meta.emf.records.SaveDcRecord;
import com.melsanor.meta.emf.records.ScaleViewportExtExRecord;
import com.melsanor.meta.emf.records.ScaleWindowExtExRecord;
import com.melsanor.meta.emf.records.SelectClipPathRecord;
import com.melsanor.meta.emf.records.SelectObjectRecord;
import com.melsanor.meta.emf.records.SelectPaletteRecord;
import com.melsanor.meta.emf.records.SetArcDirectionRecord;
import com.melsanor.meta.emf.records.SetBkColorRecord;
import com.melsanor.meta.emf.records.SetBkModeRecord;
import com.melsanor.meta.emf.records.SetBrushOrgExRecord;
import com.melsanor.meta.emf.records.SetDIBitsToDeviceRecord;
import com.melsanor.meta.emf.records.SetMapModeRecord;
import com.melsanor.meta.emf.records.SetMapperFlagsRecord;
import com.melsanor.meta.emf.records.SetMetaRgnRecord;
import com.melsanor.meta.emf.records.SetMiterLimitRecord;
import com.melsanor.meta.emf.records.SetPaletteEntriesRecord;
import com.melsanor.meta.emf.records.SetPixelVRecord;
import com.melsanor.meta.emf.records.SetPolyFillModeRecord;
import com.melsanor.meta.emf.records.SetRop2Record;
import com.melsanor.meta.emf.records.SetStretchBltModeRecord;
import com.melsanor.meta.emf.records.SetTextAlignRecord;
import com.melsanor.meta.emf.records.SetTextColorRecord;
import com.melsanor.meta.emf.records.SetViewportExtExRecord;
import com.melsanor.meta.emf.records.SetViewportOrgExRecord;
import com.melsanor.meta.emf.records.SetWindowExtExRecord;
import com.melsanor.meta.emf.records.SetWindowOrgExRecord;
import com.melsanor.meta.emf.records.SetWorldTransformRecord;
import com.melsanor.meta.emf.records.StretchBltRecord;
import com.melsanor.meta.emf.records.StretchDIBitsRecord;
import com.melsanor.meta.emf.records.StrokeAndFillPathRecord;
import com.melsanor.meta.emf.records.StrokePathRecord;
import com.melsanor.meta.emf.records.TransparentBltRecord;
import com.melsanor.meta.wmf.WmfRenderVisitor;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Paints EMF records into a graphics: keeps the playback state (an {@link EmfContext}: mapping,
 * world transform, pen, brush, font, colours, clipping), the object table and the path bracket,
 * and draws each drawing record with the current pen and brush. The metafile device space (the
 * bounds of the header) is mapped onto the target range.
 */
final class EmfRenderer implements EmfRecordVisitor {

   /** Handles with this bit set name stock objects. */
   private static final int STOCK_OBJECT = 0x80000000;

   /** Brush styles: null (hollow) and hatched. */
   private static final int BS_NULL = 1;

   /** Map modes. */
   private static final int MM_ISOTROPIC = 7;
   private static final int MM_ANISOTROPIC = 8;

   /** Region combination modes. */
   private static final int RGN_AND = 1;
   private static final int RGN_OR = 2;
   private static final int RGN_XOR = 3;
   private static final int RGN_DIFF = 4;
   private static final int RGN_COPY = 5;

   /** World transform modification modes. */
   private static final int MWT_IDENTITY = 1;
   /**
    * Any other mode in a ModifyWorldTransform record replaces the world transform with the
    * record's transform.
    */
   private static final int MWT_LEFTMULTIPLY = 2;
   private static final int MWT_RIGHTMULTIPLY = 3;

   /** Text alignment: update the current position. */
   private static final int TA_UPDATECP = 1;

   /** Raster operation indices drawn by the bitmap records. */
   private static final int ROP_BLACKNESS = 0x00;
   /**
    * drawBitmap compares these with a one-byte raster operation index; every other index draws the
    * source image.
    */
   private static final int ROP_PATCOPY = 0xF0;
   private static final int ROP_WHITENESS = 0xFF;
   private static final int ROP_DSTCOPY = 0xAA;

   /** Segments per full turn when arcs are flattened into a path. */
   private static final int ARC_STEPS = 72;

   /**
    * Paint target. Its transform, colour, stroke, composite and clip are changed by every record
    * and are not restored afterwards, except the composite.
    */
   private final CGraphics2D graphics;

   /** Transform of the graphics when playing starts; the metafile mapping is applied on it. */
   private final Transform2D graphicsTransform;

   /** Clip of the graphics when playing starts. */
   private final PAN_Shape initialClip;

   /**
    * Current playback state. RestoreDC copies a saved state into this same object rather than
    * replacing it.
    */
   private EmfContext context = new EmfContext();

   /**
    * Stack of SaveDC copies; index 0 holds the first saved state, and the last element the most
    * recent one.
    */
   private final ArrayList<EmfContext> savedContexts = new ArrayList<EmfContext>();

   /** Object table: graphics objects by handle. */
   private final Map<Integer, EmfAttribute> objects = new HashMap<Integer, EmfAttribute>();

   /** Collects the path bracket (BeginPath .. EndPath) and the glyph outlines of text. */
   private final EmfPathBuilder pathBuilder;

   /**
    * True from BeginPath until EndPath or AbortPath. While set, toPath sends drawing records to
    * pathBuilder, and ArcTo and AngleArc append to its path.
    */
   private boolean inPath;

   /** Metafile device bounds (from the header), mapped onto the target range. */
   private final PAN_Rectangle deviceBounds = new PAN_Rectangle();

   /**
    * Read only when the header is visited, so it must be set before playback reaches the header.
    * Null leaves the placement as identity.
    */
   private PAN_CtlRange targetRange;

   /** Size of the reference device in pixels and millimetres (from the header). */
   private final Dimension devicePixels = new Dimension();
   /**
    * Together with devicePixels, gives SetMapMode the device pixels per millimetre on each axis.
    */
   private final Dimension deviceMillimeters = new Dimension();

   /** Invert colours equal to the graphics background. */
   private boolean backgroundFlag;

   /**
    * Created once, on the first request made when the target has no AWT Graphics2D, then reused.
    * Being a 1x1 image, it serves only to measure fonts.
    */
   private Graphics2D fontGraphics;

   /**
    * Answers are read from the live fields at each call, so a record read now sees the current
    * position and the bracket that is open at that moment.
    */
   private final EmfReadContext.State state = new EmfReadContext.State() {
      public PAN_CtlPoint getLastPoint() {
         return context.getPosition();
      }

      public CGeneralPath getPathBracket() {
         // Null outside a bracket, so readers have no path to append to.
         return inPath ? pathBuilder.getPath() : null;
      }
   };

   /**
    * @param graphics the graphics to paint into
    * @param in the metafile stream (read by the player)
    * @param recordTable the records of the metafile (filled by the player)
    */
   EmfRenderer(CGraphics2D graphics, ConvertedInputStream in, RecordTable recordTable) {
      this.graphics = graphics;
      // Copied at construction. Every later transform is built on top of this starting transform,
      // and resetClip goes back to it.
      this.graphicsTransform = new Transform2D(graphics.getTransform());
      // Restored by resetClip, and by RGN_COPY, which then intersects with it. So metafile
      // clipping can never reach outside this clip.
      this.initialClip = graphics.getClip();
      // The builder gets this renderer so it can read the selected font, the text alignment and
      // the state.
      this.pathBuilder = new EmfPathBuilder(this);
   }

   /**
    * @return the state records read against (current position, path bracket)
    */
   EmfReadContext.State getState() {
      return this.state;
   }

   /**
    * @return the selected font
    */
   FontAttribute getFontState() {
      return this.context.getFont();
   }

   /**
    * Alignment flags of the current state. Bit TA_UPDATECP makes drawText start at the current
    * position instead of the record's reference point.
    */
   int getTextAlign() {
      return this.context.getTextAlign();
   }

   /**
    * @return an AWT graphics for font measurement
    */
   Graphics2D getGraphics() {
      // The target's own AWT graphics is used when it has one, so measurements match the device
      // drawn on.
      Graphics g = this.graphics.getGraphics();
      if (g instanceof Graphics2D) {
         return (Graphics2D) g;
      }
      if (this.fontGraphics == null) {
         this.fontGraphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
      }
      return this.fontGraphics;
   }

   /**
    * Sets the range the metafile bounds are mapped onto (null keeps metafile device units).
    */
   void setTargetRange(PAN_CtlRange range) {
      // Copied, so later changes to the caller's range do not move the mapping.
      this.targetRange = range == null ? null : new PAN_CtlRange(range);
   }

   void setBackgroundColor(Color color) {
      // A null colour leaves the graphics background as it is.
      if (color != null) {
         this.graphics.setBackground(color);
      }
   }

   void setBackgroundFlag(boolean flag) {
      // Read by resolveColor: a colour equal to the background is inverted. For example, black
      // drawn on a black background becomes 255-0 on each channel, i.e. white.
      this.backgroundFlag = flag;
   }

   /**
    * Draws in black and white: the forced foreground colour (when set) is black.
    */
   void setForceToBlack(boolean flag) {
      // Stored in the context, where resolveColor reads it. With no forced colour, every non-white
      // colour then becomes black.
      this.context.setForceToBlack(flag);
   }

   /**
    * Forces every colour but white to the given colour.
    */
   void setSelectionColor(Color color) {
      // Null turns the forced colour off, because resolveColor only replaces colours when it is
      // non-null.
      this.context.setFgColor(color);
   }

   /* ---------------------------------------------------------------- transforms */

   /**
    * @return the transform from EMF device units to the graphics
    */
   private Transform2D deviceTransform() {
      // Placement of the header bounds onto the target range, combined with the starting transform
      // of the graphics.
      Transform2D t = new Transform2D(this.context.getBaseTransform());
      t.applyTransform(this.graphicsTransform);
      return t;
   }

   /**
    * @return the transform from logical units to EMF device units
    */
   private Transform2D pageTransform() {
      // World transform combined with the window/viewport mapping computed by the context from the
      // current map mode, origins and extents.
      Transform2D t = new Transform2D(this.context.getWorldTransform());
      t.applyTransform(this.context.computeMapTransform());
      return t;
   }

   /**
    * @return the transform from logical units to the graphics
    */
   private Transform2D fullTransform() {
      // Built fresh on each call, so a change to the world transform or to the mapping takes
      // effect at the next drawn record.
      Transform2D t = pageTransform();
      t.applyTransform(this.context.getBaseTransform());
      t.applyTransform(this.graphicsTransform);
      return t;
   }

   private void applyLogicalTransform() {
      // Each drawing path calls this first, because clipping and bitmap code leave other
      // transforms set on the graphics.
      this.graphics.setTransform(fullTransform());
   }

   /**
    * @return the size of one device pixel in logical units
    */
   private double pixelSize() {
      Transform2D t = pageTransform();
      // The square root of the absolute determinant is the mean scale of the page transform. For a
      // scale of 2 in x and 8 in y, det = 16, scale = 4, and one pixel is 0.25 logical units. A
      // degenerate transform counts as 1.
      double scale = Math.sqrt(Math.abs(t.getM11() * t.getM22() - t.getM12() * t.getM21()));
      return scale == 0 ? 1 : 1 / scale;
   }

   /* ---------------------------------------------------------------- colours, pen, brush */

   private Color resolveColor(BrushAttributes attrs) {
      Color c;
      PaletteAttribute palette = this.context.getPalette();
      if (attrs.isPaletteIndex() && this.context.hasPalette()) {
         // An index past the palette end is clamped to the last entry; for example, index 300 in a
         // 256-entry palette reads entry 255.
         int idx = Math.min(attrs.getPaletteIndex(), palette.getColorCount() - 1);
         c = palette.getColor(idx);
      } else {
         c = attrs.getColor();
      }
      // The inversion happens before forced colours are applied, so a forced foreground can still
      // replace the inverted colour.
      if (this.backgroundFlag && c.equals(this.graphics.getBackground())) {
         c = new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue());
      }
      // a forced foreground colour replaces every colour but white, which becomes transparent
      // unless forced to black
      Color fg = this.context.getFgColor();
      if (fg != null) {
         if (c.equals(Color.white)) {
            if (!this.context.isForceToBlack()) {
               // RGB white with alpha 0, i.e. fully transparent, so white areas vanish under a
               // selection colour.
               c = new Color(0xFFFFFF, true);
            }
         } else {
            c = fg;
         }
      } else if (this.context.isForceToBlack() && !c.equals(Color.white)) {
         c = Color.black;
      }
      return c;
   }

   private boolean hasFill() {
      BrushAttribute brush = this.context.getBrush();
      // With no brush selected, nothing is filled; the brush itself decides whether it fills.
      return brush != null && brush.hasFill();
   }

   private boolean hasPen() {
      PenAttribute pen = this.context.getPen();
      return pen != null && pen.isVisible();
   }

   private void applyBrush(BrushAttribute brush) {
      // A pattern paint is built from the text colour, the background colour and whether the
      // background mode is 1. It does not pass through resolveColor, so forced colours do not
      // change it.
      if (brush.isPatternBrush()) {
         this.graphics.setPaint(brush.createPaint(this.context.getTextColor(),
            this.context.getBgMode() == 1, this.context.getBgColor()));
      } else {
         this.graphics.setColor(resolveColor(brush));
      }
   }

   private void applyPen() {
      PenAttribute pen = this.context.getPen();
      this.graphics.setColor(resolveColor(pen));
      int style = pen.getStyle();
      double unit = pixelSize();
      // A width of zero or less becomes one device pixel in logical units, so thin pens stay one
      // pixel wide at any zoom.
      double width = pen.getWidth() > 0 ? pen.getWidth() : unit;
      // geometric pens (0x10000) carry the cap and join; cosmetic pens are round
      int cap = 1;
      int join = 1;
      if ((style & 0x10000) != 0) {
         switch (style & 0xF00) {
            case 0x100: cap = 2; break;
            case 0x200: cap = 0; break;
            default: cap = 1; break;
         }
         switch (style & 0xF000) {
            case 0x1000: join = 2; break;
            case 0x2000: join = 0; break;
            default: join = 1; break;
         }
      }
      float[] dash = null;
      // Pens wider than 1 scale their dash patterns by their width, thinner ones by the pixel
      // size. A width-4 pen of style 1 dashes 72 on, 24 off.
      double dashUnit = pen.getWidth() > 1 ? width : unit;
      // Styles 1 to 4 use fixed patterns and 7 uses the pen's own entries. Every other style, 0
      // among them, is drawn solid.
      switch (style & 0xF) {
         case 1: dash = dashes(dashUnit, 18, 6); break;
         case 2: dash = dashes(dashUnit, 3, 3); break;
         case 3: dash = dashes(dashUnit, 9, 6, 3, 6); break;
         case 4: dash = dashes(dashUnit, 9, 3, 3, 3, 3, 3); break;
         case 7: {
            float[] entries = pen.getStyleEntries();
            if (entries != null && entries.length > 0) {
               dash = new float[entries.length];
               for (int i = 0; i < entries.length; i++) {
                  // User entries are counted in device pixels whatever the pen width, and each is
                  // at least one pixel long.
                  dash[i] = (float) Math.max(entries[i] * unit, unit);
               }
            }
            break;
         }
         default:
            break;
      }
      // The miter limit is clamped to at least 1. The dash phase always starts at 0.
      this.graphics.setStroke(Graphics2DFactory.createBasicStroke((float) width, cap, join,
         Math.max(1f, this.context.getMiterLimit()), dash, 0f));
   }

   /**
    * Multiplies each length by the unit; for example, unit 0.5 with lengths (3, 3) gives 1.5 on,
    * 1.5 off.
    */
   private static float[] dashes(double unit, int... lengths) {
      float[] dash = new float[lengths.length];
      for (int i = 0; i < lengths.length; i++) {
         dash[i] = (float) (lengths[i] * unit);
      }
      return dash;
   }

   /**
    * Fills the shape with the current brush (when it fills) and outlines it with the current pen.
    */
   private void paint(PAN_Shape shape, boolean fill) {
      // Shapes are given in logical units, so the full transform is set before filling or drawing.
      applyLogicalTransform();
      // binary raster operations other than copy (13) combine pen and brush with the destination
      int rop2 = this.context.getRop2();
      CComposite saved = this.graphics.getComposite();
      // Only binary raster operations 1 to 16 other than copy get the raster-op composite;
      // out-of-range values draw as plain copies.
      boolean rop = rop2 != 13 && rop2 >= 1 && rop2 <= 16;
      if (rop) {
         this.graphics.setComposite(Graphics2DFactory.createComposite(
            new WmfRenderVisitor.RasterOpCompositeContext(rop2)));
      }
      // The fill comes before the outline, so the pen is painted over the brush.
      if (fill && hasFill()) {
         applyBrush(this.context.getBrush());
         this.graphics.fill(shape);
      }
      if (hasPen()) {
         applyPen();
         this.graphics.draw(shape);
      }
      if (rop) {
         // source over (3) is the default composite of a graphics
         this.graphics.setComposite(saved != null ? saved
            : Graphics2DFactory.createAlphaComposite(3, 1f));
      }
   }

   private void stroke(PAN_Shape shape) {
      // Same as paint without the fill, so raster operations and pen handling are shared.
      paint(shape, false);
   }

   private CGeneralPath polygonPath(PAN_CtlPolygon polygon, boolean close) {
      // ALTERNATE (1) is even-odd, WINDING (2) non-zero
      CGeneralPath path = Graphics2DFactory.createGeneralPath(this.context.getPolyfillMode() == 2 ? 1 : 0);
      for (int i = 0; i < polygon.npoints; i++) {
         PAN_CtlPoint p = polygon.points[i];
         if (i == 0) {
            path.moveTo(p.x, p.y);
         } else {
            path.lineTo(p.x, p.y);
         }
      }
      // An empty polygon gives an empty path; it is never closed, since closing needs a starting
      // point.
      if (close && polygon.npoints > 0) {
         path.closePath();
      }
      return path;
   }

   /** The current position moves to the end of the path's last segment. */
   private void setPosition(CGeneralPath path) {
      double[] coords = new double[6];
      // Walks every segment and keeps the end point of the last one. Close segments (4) are
      // skipped. A cubic's end point is at coords[4..5], a quadratic's at coords[2..3], and a move
      // or line's at coords[0..1].
      for (CPathIterator i = path.getPathIterator(null); !i.isDone(); i.next()) {
         int type = i.currentSegment(coords);
         if (type != 4) {
            int n = (type == 3) ? 4 : (type == 2) ? 2 : 0;
            this.context.setPosition(coords[n], coords[n + 1]);
         }
      }
   }

   private void setPosition(PAN_CtlPolygon polygon) {
      // An empty polygon leaves the current position unchanged.
      if (polygon.npoints > 0) {
         PAN_CtlPoint last = polygon.points[polygon.npoints - 1];
         this.context.setPosition(last.x, last.y);
      }
   }

   /**
    * Sends the record to the path bracket when one is open.
    * @return true if the record went to the path
    */
   private boolean toPath(EmfBoundedRecord record) throws InterruptedException {
      if (this.inPath) {
         // When this returns true the caller skips painting; the record's geometry exists only in
         // the bracket path.
         record.accept(this.pathBuilder);
         return true;
      }
      return false;
   }

   private PAN_Arc arc(PAN_Rectangle box, PAN_CtlPoint start, PAN_CtlPoint end, int type) {
      PAN_Arc arc = new PAN_Arc();
      // Starts from the full ellipse of the box, so only the start and end radials choose the
      // piece of it.
      arc.setArc(box, 0.0, 360.0, 0);
      // In the clockwise direction the start and end points are swapped, so the piece between them
      // is taken in the opposite sense.
      if (this.context.isArcDirectionCW()) {
         arc.setAngles(new PAN_CtlPoint(end), new PAN_CtlPoint(start));
      } else {
         arc.setAngles(new PAN_CtlPoint(start), new PAN_CtlPoint(end));
      }
      // The callers pass type 0 for Arc, 1 for Chord and 2 for Pie.
      arc.setArcType(type);
      return arc;
   }

   /**
    * Appends to the path the arc of the ellipse in <code>box</code> from the radial through
    * <code>start</code> to the radial through <code>end</code> (in the arc direction), joined by
    * a line from the current point; returns the end point of the arc.
    */
   private PAN_CtlPoint appendArc(CGeneralPath path, double cx, double cy, double rx, double ry,
                                  double startAngle, double sweep) {
      // The step count is proportional to the sweep, and at least one. A quarter turn gives 72/4 =
      // 18 steps and 19 points.
      int steps = Math.max(1, (int) Math.ceil(Math.abs(sweep) / (2 * Math.PI) * ARC_STEPS));
      PAN_CtlPoint p = new PAN_CtlPoint();
      // The loop starts at i = 0 with lineTo, which draws the joining line from the path's current
      // point. Callers that start a new path therefore call moveTo first.
      for (int i = 0; i <= steps; i++) {
         double a = startAngle + sweep * i / steps;
         // angles are counterclockwise on the screen, where y grows downwards
         p.setPoint(cx + rx * Math.cos(a), cy - ry * Math.sin(a));
         path.lineTo(p.x, p.y);
      }
      return p;
   }

   private static double radialAngle(PAN_Rectangle box, PAN_CtlPoint p) {
      double rx = box.getWidth() / 2;
      double ry = box.getHeight() / 2;
      // Dividing by the radii turns a point on the ellipse into its parametric angle; a zero
      // radius divides by 1 instead. For box (0,0,200,100), point (100,0) gives dx 0, dy -1, so
      // the angle is atan2(1, 0) = pi/2, the top.
      double dx = (p.x - box.getCenterX()) / (rx == 0 ? 1 : rx);
      double dy = (p.y - box.getCenterY()) / (ry == 0 ? 1 : ry);
      return Math.atan2(-dy, dx);
   }

   /* ---------------------------------------------------------------- clipping */

   private PAN_Shape getDeviceClip() {
      // The clip is read under the device transform, so it is in device units. That transform
      // stays set on the graphics.
      this.graphics.setTransform(deviceTransform());
      return this.graphics.getClip();
   }

   private void resetClip() {
      // The transform is set first, because the initial clip was captured in the starting
      // coordinates.
      this.graphics.setTransform(this.graphicsTransform);
      this.graphics.setClip(this.initialClip);
   }

   /**
    * Combines the clipping region with a shape given in logical units (or in device units).
    */
   private void combineClip(PAN_Shape shape, Transform2D shapeTransform, int mode) {
      switch (mode) {
         case RGN_COPY:
            // Copy means the initial clip intersected with the shape. It is never the shape alone.
            resetClip();
            this.graphics.setTransform(shapeTransform);
            this.graphics.clip(shape);
            break;
         case RGN_AND:
            this.graphics.setTransform(shapeTransform);
            this.graphics.clip(shape);
            break;
         case RGN_OR:
         case RGN_XOR:
         case RGN_DIFF: {
            this.graphics.setTransform(shapeTransform);
            PAN_Shape current = this.graphics.getClip();
            // A null clip means that everything is visible.
            if (current == null) {
               // everything is visible: a union stays everything, a difference cannot be built
               if (mode != RGN_OR) {
                  Messages.debugMsg("EMF clip mode " + mode + " without a clip region ignored");
               }
               break;
            }
            // The current clip is read under the shape's transform, so both areas are in the same
            // units before they are combined.
            CArea area = Graphics2DFactory.createArea(current);
            CArea other = Graphics2DFactory.createArea(shape);
            if (mode == RGN_OR) {
               area.add(other);
            } else if (mode == RGN_XOR) {
               area.exclusiveOr(other);
            } else {
               area.subtract(other);
            }
            this.graphics.setClip(area);
            break;
         }
         default:
            Messages.debugMsg("Unknown EMF clip mode " + mode);
            break;
      }
      // The result is kept in device units. SaveDC/RestoreDC and OffsetClipRgn then do not depend
      // on later world transform changes.
      this.context.setClipShape(getDeviceClip());
   }

   /* ---------------------------------------------------------------- objects */

   private void storeObject(int handle, EmfAttribute attribute) {
      // A handle that is reused replaces the stored object. Objects already selected into the
      // context are not touched.
      this.objects.put(Integer.valueOf(handle), attribute);
   }

   private void selectStockObject(int index) {
      BrushAttribute brush;
      PenAttribute pen;
      switch (index) {
         case 0: case 1: case 2: case 3: case 4: case 18: {
            // white, light grey, grey, dark grey, black brushes; DC brush (white)
            int[] grey = {0xFFFFFF, 0xC0C0C0, 0x808080, 0x404040, 0x000000};
            brush = new BrushAttribute();
            // Index 18 is white; indices 0 to 4 pick from the grey ramp, from white down to black.
            brush.setColor(index == 18 ? 0xFFFFFF : grey[index]);
            this.context.setBrush(brush);
            break;
         }
         case 5:
            brush = new BrushAttribute();
            brush.setStyle(BS_NULL);
            this.context.setBrush(brush);
            break;
         case 6: case 7: case 19:
            // white pen, black pen, DC pen (black)
            pen = new PenAttribute();
            // Stock pen 6 is white; 7 and 19 are black.
            pen.setColor(index == 6 ? 0xFFFFFF : 0);
            this.context.setPen(pen);
            break;
         case 8:
            pen = new PenAttribute();
            pen.set(5, 0);
            this.context.setPen(pen);
            break;
         case 10: case 11: case 12: case 13: case 14: case 16: case 17:
            // Each stock font index selects a default FontAttribute.
            this.context.setFont(new FontAttribute());
            break;
         default:
            // the default palette has no entries
            break;
      }
   }

   /* ---------------------------------------------------------------- header and state */

   public void visit(MetafileHeaderRecord record) throws InterruptedException {
      // The bounds and the reference device sizes are kept for SetMapMode and for the placement
      // below.
      this.deviceBounds.setRectangle(record.getBounds());
      this.devicePixels.setSize(record.getDevice());
      this.deviceMillimeters.setSize(record.getMillimeters());
      Transform2D placement = new Transform2D();
      if (this.targetRange != null) {
         double w = this.deviceBounds.getWidth();
         double h = this.deviceBounds.getHeight();
         // Scales each axis separately, and keeps scale 1 on an axis of zero size. Example: bounds
         // x=10 y=20 w=100 h=50 onto a range from (0,0), 200 by 200, give sx 2, sy 4 and offset
         // (-20, -80), so (10,20) maps to (0,0).
         double sx = w == 0 ? 1 : this.targetRange.width() / w;
         double sy = h == 0 ? 1 : this.targetRange.height() / h;
         placement.setMatrix(sx, 0, 0, sy);
         placement.setOffset(this.targetRange.min.x - sx * this.deviceBounds.getX(),
            this.targetRange.min.y - sy * this.deviceBounds.getY());
      }
      // Identity when no target range is set, so the graphics receives metafile device units.
      this.context.setBaseTransform(placement);
   }

   public void visit(EofRecord record) throws InterruptedException {
   }

   public void visit(GdiCommentRecord record) throws InterruptedException {
   }

   public void visit(SaveDcRecord record) throws InterruptedException {
      // The clip is captured in device units before copying, so RestoreDC can put the region back.
      this.context.setClipShape(getDeviceClip());
      // A separate copy, so later changes to the live context do not alter the saved state.
      EmfContext saved = new EmfContext();
      saved.copyFrom(this.context);
      this.savedContexts.add(saved);
   }

   public void visit(RestoreDcRecord record) throws InterruptedException {
      int n = record.getSavedDc();
      // negative: relative to the last saved state; positive: the n-th saved state
      int index = n < 0 ? this.savedContexts.size() + n : n - 1;
      if (index < 0 || index >= this.savedContexts.size()) {
         Messages.debugMsg("EMF RestoreDC " + n + " ignored: " + this.savedContexts.size() + " saved");
         return;
      }
      EmfContext restored = this.savedContexts.get(index);
      // Pops the restored state and every state above it. A restore therefore consumes its entry.
      while (this.savedContexts.size() > index) {
         this.savedContexts.remove(this.savedContexts.size() - 1);
      }
      this.context.copyFrom(restored);
      PAN_Shape clip = this.context.getClipShape();
      // A restored state without a clip returns to the initial clip of the graphics.
      if (clip == null) {
         resetClip();
      } else {
         this.graphics.setTransform(deviceTransform());
         this.graphics.setClip(clip);
      }
   }

   public void visit(SetMapModeRecord record) throws InterruptedException {
      int mode = record.getMapMode();
      this.context.setMapMode(mode);
      // fixed mapping modes: logical units per millimetre, y axis up
      double unitsPerMm;
      // Units per millimetre: 10 and 100 are tenths and hundredths of a millimetre; 100/25.4,
      // 1000/25.4 and 1440/25.4 are 100, 1000 and 1440 units per inch. Other modes return here and
      // keep the extents they have.
      switch (mode) {
         case 2: unitsPerMm = 10; break;
         case 3: unitsPerMm = 100; break;
         case 4: unitsPerMm = 100 / 25.4; break;
         case 5: unitsPerMm = 1000 / 25.4; break;
         case 6: unitsPerMm = 1440 / 25.4; break;
         default: return;
      }
      // Device pixels per millimetre come from the header. A zero millimetre size falls back to 1,
      // which also happens when no header has been seen yet.
      double pxPerMmX = this.deviceMillimeters.width == 0 ? 1
         : (double) this.devicePixels.width / this.deviceMillimeters.width;
      double pxPerMmY = this.deviceMillimeters.height == 0 ? 1
         : (double) this.devicePixels.height / this.deviceMillimeters.height;
      this.context.setWindowSize(unitsPerMm, unitsPerMm);
      // The negated viewport height flips y, so logical y grows upward. Example: mode 2 on 1024 px
      // over 320 mm gives 3.2 px/mm, and 10 logical units map to 3.2 pixels.
      this.context.setViewSize(pxPerMmX, -pxPerMmY);
   }

   private boolean hasExtents() {
      int mode = this.context.getMapMode();
      // Window and viewport extents are only taken in these two modes; origins are taken in every
      // mode.
      return mode == MM_ISOTROPIC || mode == MM_ANISOTROPIC;
   }

   public void visit(SetWindowExtExRecord record) throws InterruptedException {
      if (hasExtents()) {
         PAN_CtlPoint ext = record.getWindowExt();
         this.context.setWindowSize(ext.x, ext.y);
      }
   }

   public void visit(SetWindowOrgExRecord record) throws InterruptedException {
      PAN_CtlPoint p = record.getPoint();
      this.context.setWindowOrigin(p.x, p.y);
   }

   public void visit(SetViewportExtExRecord record) throws InterruptedException {
      if (hasExtents()) {
         PAN_CtlPoint ext = record.getPoint();
         this.context.setViewSize(ext.x, ext.y);
      }
   }

   public void visit(SetViewportOrgExRecord record) throws InterruptedException {
      PAN_CtlPoint p = record.getPoint();
      this.context.setViewOrigin(p.x, p.y);
   }

   /**
    * The point holds the numerator (x) and denominator (y) of the scale on each axis.
    */
   public void visit(ScaleViewportExtExRecord record) throws InterruptedException {
      if (hasExtents()) {
         PAN_CtlPoint p = record.getPoint();
         // The context scales the viewport extents by these numerator/denominator pairs.
         this.context.scaleViewSize(p.x, p.y);
      }
   }

   public void visit(ScaleWindowExtExRecord record) throws InterruptedException {
      if (hasExtents()) {
         PAN_CtlPoint p = record.getPoint();
         this.context.scaleWindowSize(p.x, p.y);
      }
   }

   public void visit(SetWorldTransformRecord record) throws InterruptedException {
      this.context.setWorldTransform(record.getTransform());
   }

   public void visit(ModifyWorldTransformRecord record) throws InterruptedException {
      Transform2D world = this.context.getWorldTransform();
      switch (record.getMode()) {
         case MWT_IDENTITY:
            // Identity resets the world transform; LEFTMULTIPLY places the record's transform
            // before the current one; RIGHTMULTIPLY places it after.
            world.identity();
            break;
         case MWT_LEFTMULTIPLY: {
            Transform2D t = new Transform2D(record.getTransform());
            t.applyTransform(world);
            this.context.setWorldTransform(t);
            break;
         }
         case MWT_RIGHTMULTIPLY:
            world.applyTransform(record.getTransform());
            break;
         default:
            this.context.setWorldTransform(record.getTransform());
            break;
      }
   }

   public void visit(SetBkModeRecord record) throws InterruptedException {
      // Background, text and fill settings are only stored here and take effect at the next drawn
      // record.
      this.context.setBgMode(record.getBkMode());
   }

   public void visit(SetBkColorRecord record) throws InterruptedException {
      this.context.setBgColor(record.getColor());
   }

   public void visit(SetTextColorRecord record) throws InterruptedException {
      this.context.setTextColor(record.getColor());
   }

   public void visit(SetTextAlignRecord record) throws InterruptedException {
      this.context.setTextAlign(record.getAlign());
   }

   public void visit(SetPolyFillModeRecord record) throws InterruptedException {
      this.context.setPolyfillMode(record.getFillMode());
   }

   public void visit(SetArcDirectionRecord record) throws InterruptedException {
      this.context.setArcDirectionCW(record.isClockwise());
   }

   public void visit(SetMiterLimitRecord record) throws InterruptedException {
      this.context.setMiterLimit(record.getLimit());
   }

   public void visit(SetStretchBltModeRecord record) throws InterruptedException {
      this.context.setStretchBltMode(record.getStretchMode());
   }

   public void visit(SetRop2Record record) throws InterruptedException {
      // Read by paint; 13 is plain copy.
      this.context.setRop2(record.getRop2());
   }

   /**
    * Mapper flags, brush origin and palette realization have no effect on drawing here.
    */
   public void visit(SetMapperFlagsRecord record) throws InterruptedException {
   }

   public void visit(SetBrushOrgExRecord record) throws InterruptedException {
   }

   public void visit(RealizePaletteRecord record) throws InterruptedException {
   }

   /* ---------------------------------------------------------------- objects */

   public void visit(CreatePenRecord record) throws InterruptedException {
      storeObject(record.getHandleIndex(), record.getPen());
   }

   public void visit(ExtCreatePenRecord record) throws InterruptedException {
      PenAttribute pen = new PenAttribute();
      // The pen read from the record is copied into a new PenAttribute, which is stored under the
      // record's pen index.
      pen.set(record.getPen());
      storeObject(record.getPenIndex(), pen);
   }

   public void visit(CreateBrushIndirectRecord record) throws InterruptedException {
      BrushAttribute brush = new BrushAttribute();
      brush.set(record.getBrush());
      storeObject(record.getHandleIndex(), brush);
   }

   /**
    * The first field of the record, read as its style, is the object handle.
    */
   public void visit(CreateDibPatternBrushPtRecord record) throws InterruptedException {
      storeObject(record.getStyle(), record.getBrush());
   }

   public void visit(CreateFontRecord record) throws InterruptedException {
      storeObject(record.getHandleIndex(), record.getFont());
   }

   public void visit(CreatePaletteRecord record) throws InterruptedException {
      storeObject(record.getHandleIndex(), record.getPalette());
   }

   public void visit(SelectObjectRecord record) throws InterruptedException {
      int handle = record.getHandle();
      // The high bit marks a stock object; the rest of the handle is its index.
      if ((handle & STOCK_OBJECT) != 0) {
         selectStockObject(handle & ~STOCK_OBJECT);
         return;
      }
      EmfAttribute attribute = this.objects.get(Integer.valueOf(handle));
      // An unknown handle is logged and leaves the selection unchanged.
      if (attribute == null) {
         Messages.debugMsg("EMF SelectObject: no object 0x" + Integer.toHexString(handle));
         return;
      }
      // The context applies the object as pen, brush, font, palette or whatever its type is.
      this.context.applyAttribute(attribute);
   }

   public void visit(SelectPaletteRecord record) throws InterruptedException {
      int handle = record.getObjectHandle();
      EmfAttribute attribute = this.objects.get(Integer.valueOf(handle));
      // An unknown handle is skipped without a message.
      if (attribute != null) {
         this.context.applyAttribute(attribute);
      }
   }

   public void visit(DeleteObjectRecord record) throws InterruptedException {
      // Removes only the table entry; an object that is still selected stays in the context.
      this.objects.remove(Integer.valueOf(record.getObjectHandle()));
   }

   public void visit(SetPaletteEntriesRecord record) throws InterruptedException {
      EmfAttribute attribute = this.objects.get(Integer.valueOf(record.getObjectHandle()));
      // Only a stored palette is updated; any other handle is ignored.
      if (!(attribute instanceof PaletteAttribute)) {
         return;
      }
      Color[] colors = ((PaletteAttribute) attribute).getColors();
      int[] entries = record.getEntries();
      // Writing stops at the count or at the palette end, whichever comes first. Start 250 with
      // count 10 in a 256-entry palette writes 6 entries.
      for (int i = 0; i < record.getCount() && record.getStart() + i < colors.length; i++) {
         int e = entries[i];
         // The low byte is red, the next green, the third blue; the top byte is ignored.
         colors[record.getStart() + i] = new Color(e & 0xFF, (e >> 8) & 0xFF, (e >> 16) & 0xFF);
      }
   }

   public void visit(EmfObjectHandleRecord record) throws InterruptedException {
   }

   /* ---------------------------------------------------------------- position and lines */

   public void visit(MoveToExRecord record) throws InterruptedException {
      PAN_CtlPoint p = record.getPoint();
      // The position is updated whether or not a bracket is open.
      this.context.setPosition(p.x, p.y);
      toPath(record);
   }

   public void visit(LineToRecord record) throws InterruptedException {
      PAN_CtlPoint p2 = record.getLine().p2;
      // The record is drawn before the position moves, so the path builder still reads the old
      // position as the line's start.
      if (!toPath(record)) {
         stroke(record.getLine());
      }
      this.context.setPosition(p2.x, p2.y);
   }

   public void visit(PolygonRecordBase record) throws InterruptedException {
      if (!toPath(record)) {
         // Polylines are drawn open and never filled.
         stroke(polygonPath(record.getPolygon(), false));
      }
   }

   public void visit(EmfPolygonBaseRecord record) throws InterruptedException {
      if (!toPath(record)) {
         stroke(polygonPath(record.getPolygon(), false));
      }
   }

   public void visit(PolylineToRecord record) throws InterruptedException {
      if (!toPath(record)) {
         stroke(polygonPath(record.getPolygon(), false));
      }
      // The position moves to the polygon's last point in and out of a bracket.
      setPosition(record.getPolygon());
   }

   public void visit(PolylineTo16Record record) throws InterruptedException {
      if (!toPath(record)) {
         stroke(polygonPath(record.getPolygon(), false));
      }
      setPosition(record.getPolygon());
   }

   public void visit(PolygonRecord record) throws InterruptedException {
      if (!toPath(record)) {
         // Polygons are closed, filled with the brush and outlined with the pen.
         paint(polygonPath(record.getPolygon(), true), true);
      }
   }

   public void visit(Polygon16Record record) throws InterruptedException {
      if (!toPath(record)) {
         paint(polygonPath(record.getPolygon(), true), true);
      }
   }

   /* the records below append to the open path bracket themselves while they are read */

   public void visit(PolyPolylineRecord record) throws InterruptedException {
      if (!toPath(record)) {
         stroke(record.getPath());
      }
   }

   public void visit(PolyPolyline16Record record) throws InterruptedException {
      if (!toPath(record)) {
         stroke(record.getPath());
      }
   }

   public void visit(PolyPolygonRecord record) throws InterruptedException {
      if (!toPath(record)) {
         paint(record.getPath(), true);
      }
   }

   public void visit(PolyPolygon16Record record) throws InterruptedException {
      if (!toPath(record)) {
         paint(record.getPath(), true);
      }
   }

   public void visit(PolyBezierRecord record) throws InterruptedException {
      if (!toPath(record)) {
         stroke(record.getPath());
      }
   }

   public void visit(PolyBezier16Record record) throws InterruptedException {
      if (!toPath(record)) {
         stroke(record.getPath());
      }
   }

   public void visit(PolyBezierToRecord record) throws InterruptedException {
      if (!toPath(record)) {
         stroke(record.getPath());
      }
      // Inside a bracket the position is taken from the whole bracket path, whose last segment is
      // this record's; outside, from the record's own path.
      setPosition(this.inPath ? this.pathBuilder.getPath() : record.getPath());
   }

   public void visit(PolyBezierTo16Record record) throws InterruptedException {
      if (!toPath(record)) {
         stroke(record.getPath());
      }
      setPosition(this.inPath ? this.pathBuilder.getPath() : record.getPath());
   }

   public void visit(PolyDrawRecord record) throws InterruptedException {
      if (!toPath(record)) {
         stroke(record.getPath());
      }
   }

   /* ---------------------------------------------------------------- shapes */

   public void visit(RectangleRecord record) throws InterruptedException {
      if (!toPath(record)) {
         // Drawn on a copy of the record's bounds.
         paint(new PAN_Rectangle(record.getBounds()), true);
      }
   }

   public void visit(RoundRectRecord record) throws InterruptedException {
      if (!toPath(record)) {
         PAN_Rectangle b = record.getBounds();
         PAN_RoundRectangle shape = new PAN_RoundRectangle();
         // The corner point gives the width and height of the corner ellipse.
         shape.setRoundRectangle(b.getX(), b.getY(), b.getWidth(), b.getHeight(),
            record.getCorner().x, record.getCorner().y);
         paint(shape, true);
      }
   }

   public void visit(EllipseRecord record) throws InterruptedException {
      if (!toPath(record)) {
         PAN_Arc shape = new PAN_Arc();
         // A full 360 degree arc of type 0 across the bounds.
         shape.setArc(record.getBounds(), 0.0, 360.0, 0);
         paint(shape, true);
      }
   }

   public void visit(ArcRecord record) throws InterruptedException {
      if (!toPath(record)) {
         stroke(arc(record.getBounds(), record.getStart(), record.getEnd(), 0));
      }
   }

   public void visit(ChordRecord record) throws InterruptedException {
      if (!toPath(record)) {
         paint(arc(record.getBounds(), record.getStart(), record.getEnd(), 1), true);
      }
   }

   public void visit(PieRecord record) throws InterruptedException {
      if (!toPath(record)) {
         paint(arc(record.getBounds(), record.getStart(), record.getEnd(), 2), true);
      }
   }

   /**
    * A line from the current position to the start of the arc, then the arc; the current
    * position moves to the end of the arc.
    */
   public void visit(ArcToRecord record) throws InterruptedException {
      PAN_Rectangle box = record.getBounds();
      double start = radialAngle(box, record.getStart());
      double end = radialAngle(box, record.getEnd());
      // The sweep is normalized to the arc direction: clockwise to [-2pi, 0), counterclockwise to
      // (0, 2pi]. For start 0 and end pi/2, counterclockwise gives pi/2 and clockwise -3pi/2;
      // equal angles give a full turn.
      double sweep = end - start;
      if (this.context.isArcDirectionCW()) {
         while (sweep >= 0) {
            sweep -= 2 * Math.PI;
         }
      } else {
         while (sweep <= 0) {
            sweep += 2 * Math.PI;
         }
      }
      // Inside a bracket the arc extends the bracket path from its current point. Outside, a new
      // path starts at the current position and is stroked at once.
      CGeneralPath path = this.inPath ? this.pathBuilder.getPath() : Graphics2DFactory.createGeneralPath(1);
      PAN_CtlPoint pos = this.context.getPosition();
      if (!this.inPath) {
         path.moveTo(pos.x, pos.y);
      }
      PAN_CtlPoint last = appendArc(path, box.getCenterX(), box.getCenterY(), box.getWidth() / 2,
         box.getHeight() / 2, start, sweep);
      if (!this.inPath) {
         stroke(path);
      }
      // The position moves to the last flattened point, which lies on the end radial.
      this.context.setPosition(last.x, last.y);
   }

   /**
    * A line from the current position to the start of the circular arc, then the arc (angles in
    * degrees, counterclockwise); the current position moves to the end of the arc.
    */
   public void visit(AngleArcRecord record) throws InterruptedException {
      PAN_CtlPoint c = record.getCenter();
      double r = record.getRadius();
      CGeneralPath path = this.inPath ? this.pathBuilder.getPath() : Graphics2DFactory.createGeneralPath(1);
      PAN_CtlPoint pos = this.context.getPosition();
      if (!this.inPath) {
         path.moveTo(pos.x, pos.y);
      }
      // Degrees are turned into radians and the same radius is used on both axes, so the arc is
      // circular.
      PAN_CtlPoint last = appendArc(path, c.x, c.y, r, r, Math.toRadians(record.getStartDegrees()),
         Math.toRadians(record.getSweepDegrees()));
      if (!this.inPath) {
         stroke(path);
      }
      this.context.setPosition(last.x, last.y);
   }

   public void visit(SetPixelVRecord record) throws InterruptedException {
      PAN_CtlPoint p = record.getPoint();
      // The pixel is a 1x1 square in logical units, not one device pixel.
      applyLogicalTransform();
      this.graphics.setColor(resolveColor(record.getColor()));
      this.graphics.fill(new PAN_Rectangle(p.x, p.y, 1, 1));
   }

   public void visit(ExtFloodFillRecord record) throws InterruptedException {
      Messages.debugMsg("EMF ExtFloodFill ignored");
   }

   public void visit(FillRgnRecord record) throws InterruptedException {
      // The brush comes from the table by handle; the selected brush is not used and not changed.
      // A stock handle is not in the table, so nothing is drawn for it.
      EmfAttribute attribute = this.objects.get(Integer.valueOf(record.getBrushHandle()));
      if (attribute instanceof BrushAttribute && ((BrushAttribute) attribute).hasFill()) {
         applyLogicalTransform();
         applyBrush((BrushAttribute) attribute);
         this.graphics.fill(record.getRegion().getShape());
      }
   }

   /* ---------------------------------------------------------------- text */

   public void visit(ExtTextOutRecord record) throws InterruptedException {
      drawText(record);
   }

   public void visit(ExtTextOutWRecord record) throws InterruptedException {
      drawText(record);
   }

   private void drawText(ExtTextOutRecord record) throws InterruptedException {
      // Inside a bracket the glyph outlines go to the bracket path and nothing is painted.
      if (toPath(record)) {
         return;
      }
      applyLogicalTransform();
      if (record.isOpaque()) {
         // The opaque rectangle is filled with the background colour before the glyphs.
         this.graphics.setColor(resolveColor(this.context.getBgColor()));
         this.graphics.fill(new PAN_Rectangle(record.getRectangle()));
      }
      // the text is drawn as glyph outlines in logical units
      EmfPathBuilder textBuilder = new EmfPathBuilder(this);
      boolean updatePosition = (this.context.getTextAlign() & TA_UPDATECP) != 0;
      PAN_CtlPoint reference = record.getReferencePoint();
      PAN_CtlPoint saved = new PAN_CtlPoint(reference);
      if (updatePosition) {
         // The reference point is moved to the current position while the outlines are built, then
         // restored below, so the record keeps its own point afterwards.
         reference.setPoint(this.context.getPosition().x, this.context.getPosition().y);
      }
      textBuilder.visit(record);
      reference.setPoint(saved.x, saved.y);
      CGeneralPath path = textBuilder.getPath();
      int escapement = this.context.getFont().getEscapement();
      if (escapement != 0) {
         Transform2D rotation = new Transform2D();
         // Turns the outlines about the record's reference point, also when they were laid out at
         // the current position. Escapement 900 means 90 degrees, a rotation by -pi/2.
         rotation.translate(-saved.x, -saved.y);
         // tenths of a degree, counterclockwise on the screen where y grows downwards
         rotation.rotate(-Math.toRadians(escapement / 10.0));
         rotation.translate(saved.x, saved.y);
         path.transform(rotation);
      }
      // Glyphs are filled with the text colour and are not outlined.
      this.graphics.setColor(resolveColor(this.context.getTextColor()));
      this.graphics.fill(path);
   }

   /* ---------------------------------------------------------------- path bracket */

   public void visit(BeginPathRecord record) throws InterruptedException {
      // Any path not yet used by a fill, stroke or clip is dropped.
      this.pathBuilder.reset();
      this.inPath = true;
   }

   public void visit(EndPathRecord record) throws InterruptedException {
      // The builder finishes the bracket; its path stays for the next fill, stroke or clip record.
      this.pathBuilder.visit(record);
      this.inPath = false;
   }

   public void visit(AbortPathRecord record) throws InterruptedException {
      this.pathBuilder.reset();
      this.inPath = false;
   }

   /**
    * Closes the current figure only inside a bracket; outside one it does nothing.
    */
   public void visit(CloseFigureRecord record) throws InterruptedException {
      toPath(record);
   }

   public void visit(FillPathRecord record) throws InterruptedException {
      // Uses the current brush; the pen and the raster operation are not applied.
      applyLogicalTransform();
      if (hasFill()) {
         applyBrush(this.context.getBrush());
         this.graphics.fill(this.pathBuilder.getPath());
      }
      // The path is reset after use, so each path is consumed once.
      this.pathBuilder.reset();
   }

   public void visit(StrokePathRecord record) throws InterruptedException {
      stroke(this.pathBuilder.getPath());
      this.pathBuilder.reset();
   }

   public void visit(StrokeAndFillPathRecord record) throws InterruptedException {
      // Fills with the brush and outlines with the pen, as for a closed shape.
      paint(this.pathBuilder.getPath(), true);
      this.pathBuilder.reset();
   }

   /* ---------------------------------------------------------------- clipping */

   public void visit(SelectClipPathRecord record) throws InterruptedException {
      // The path is in logical units, hence the full transform; the mode comes from the record.
      combineClip(this.pathBuilder.getPath(), fullTransform(), record.getMode());
      this.pathBuilder.reset();
   }

   public void visit(IntersectClipRectRecord record) throws InterruptedException {
      // The rectangle is in logical units and is intersected with the clip.
      combineClip(new PAN_Rectangle(record.getClipRect()), fullTransform(), RGN_AND);
   }

   public void visit(ExcludeClipRectRecord record) throws InterruptedException {
      // Excluding means subtracting the rectangle. With no clip region yet, this is logged and
      // skipped.
      combineClip(new PAN_Rectangle(record.getClipRect()), fullTransform(), RGN_DIFF);
   }

   /**
    * The region is in device units; without a region, RGN_COPY resets the clipping region.
    */
   public void visit(ExtSelectClipRgnRecord record) throws InterruptedException {
      RegionAttribute region = record.getRegion();
      if (region == null) {
         // Without a region, only RGN_COPY does something; other modes leave the clip as it is.
         if (record.getMode() == RGN_COPY) {
            resetClip();
            this.context.setClipShape(null);
         }
         return;
      }
      // The region's shape is in device units, so only the placement and starting transform apply.
      combineClip(region.getShape(), deviceTransform(), record.getMode());
   }

   public void visit(OffsetClipRgnRecord record) throws InterruptedException {
      if (this.context.getClipShape() == null) {
         // no clipping region to move
         return;
      }
      // the clip read in logical units is set again with the logical units shifted by the offset
      applyLogicalTransform();
      // The clip is read under the logical transform, so it is expressed in logical units.
      PAN_Shape clip = this.graphics.getClip();
      Transform2D moved = new Transform2D();
      // The offset is applied before the full transform, shifting in logical units. An offset of
      // (10, 0) moves the clip 10 logical units along x.
      moved.setOffset(record.getOffset());
      moved.applyTransform(fullTransform());
      combineClip(clip, moved, RGN_COPY);
   }

   public void visit(SetMetaRgnRecord record) throws InterruptedException {
   }

   /* ---------------------------------------------------------------- bitmaps */

   /**
    * Draws the bitmap of a record through its transform (bitmap pixels to logical units), or
    * fills the destination for the raster operations that do not use the source.
    */
   private void drawBitmap(EmfBitmapRecord record, int rop, Transform2D bitmapTransform,
                           CComposite composite) {
      applyLogicalTransform();
      // The destination rectangle is in logical units and is the area filled by the operations
      // that ignore the source.
      PAN_Rectangle dest = destination(record);
      switch (rop) {
         case ROP_BLACKNESS:
            // Blackness and whiteness fill fixed colours that are not passed through resolveColor.
            this.graphics.setColor(Color.black);
            this.graphics.fill(dest);
            return;
         case ROP_WHITENESS:
            this.graphics.setColor(Color.white);
            this.graphics.fill(dest);
            return;
         case ROP_PATCOPY:
            // Pattern copy fills with the selected brush, or leaves the area as it is when the
            // brush does not fill.
            if (hasFill()) {
               applyBrush(this.context.getBrush());
               this.graphics.fill(dest);
            }
            return;
         case ROP_DSTCOPY:
            return;
         default:
            break;
      }
      DibBitmap bitmap = record.getBitmap();
      Image image = bitmap == null ? null : bitmap.getImage();
      // A record without a bitmap or image draws nothing.
      if (image == null) {
         return;
      }
      // The record's transform maps bitmap pixels to logical units; the full transform then maps
      // them to the graphics, so the image is drawn at (0,0).
      Transform2D t = new Transform2D(bitmapTransform);
      t.applyTransform(fullTransform());
      this.graphics.setTransform(t);
      CComposite saved = this.graphics.getComposite();
      if (composite != null) {
         this.graphics.setComposite(composite);
      }
      this.graphics.drawImage(image, 0, 0, null);
      // The composite is restored only when one was set for this record.
      if (composite != null) {
         this.graphics.setComposite(saved);
      }
   }

   private static PAN_Rectangle destination(EmfBitmapRecord record) {
      PAN_CtlPoint o = record.getDestOrigin();
      // A zero destination size falls back to the source size. Negative sizes flip: origin x 100
      // with width -40 gives x 60, width 40.
      double w = record.getDestWidth() != 0 ? record.getDestWidth() : record.getSrcWidth();
      double h = record.getDestHeight() != 0 ? record.getDestHeight() : record.getSrcHeight();
      return new PAN_Rectangle(Math.min(o.x, o.x + w), Math.min(o.y, o.y + h), Math.abs(w), Math.abs(h));
   }

   public void visit(BitBltRecord record) throws InterruptedException {
      // Only the low byte of the raster operation is compared.
      drawBitmap(record, record.getRasterOp() & 0xFF, record.getXFormSrc(), null);
   }

   public void visit(StretchBltRecord record) throws InterruptedException {
      drawBitmap(record, record.getRasterOp(), record.getTransform(), null);
   }

   public void visit(StretchDIBitsRecord record) throws InterruptedException {
      drawBitmap(record, record.getRasterOp() & 0xFF, record.getXFormSrc(), null);
   }

   public void visit(SetDIBitsToDeviceRecord record) throws InterruptedException {
      drawBitmap(record, record.getRasterOp(), record.getTransform(), null);
   }

   public void visit(MaskBltRecord record) throws InterruptedException {
      // the source bitmap is drawn without its mask
      DibBitmap dib = record.getDib();
      // With a source bitmap, the image is drawn directly under the record's transform and no
      // raster operation is applied. Without one, the byte in bits 16 to 23 picks the fill
      // operation.
      if (record.hasBitmap() && dib.getImage() != null) {
         Transform2D t = new Transform2D(record.getTransform());
         t.applyTransform(fullTransform());
         this.graphics.setTransform(t);
         this.graphics.drawImage(dib.getImage(), 0, 0, null);
      } else {
         drawBitmap(record, (record.getRasterOp() >>> 16) & 0xFF, record.getTransform(), null);
      }
   }

   public void visit(AlphaBlendRecord record) throws InterruptedException {
      // SRC_OVER with the constant alpha of the blend function
      drawBitmap(record, record.getRasterOp(), record.getTransform(),
         Graphics2DFactory.createAlphaComposite(3, record.getAlpha()));
   }

   public void visit(TransparentBltRecord record) throws InterruptedException {
      // Drawn through drawBitmap with no composite.
      drawBitmap(record, record.getRasterOp(), record.getTransform(), null);
   }
}
