package com.melsanor.meta.emf;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CArea;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.BrushAttribute;
import com.melsanor.meta.attributes.BrushAttributes;
import com.melsanor.meta.attributes.EmfAttribute;
import com.melsanor.meta.attributes.FontAttribute;
import com.melsanor.meta.attributes.PaletteAttribute;
import com.melsanor.meta.attributes.PenAttribute;
import com.melsanor.util.Messages;

import java.awt.Color;

/**
 * Maintains an EMF context information used to play an EMF file.
 */
public final class EmfContext {

   /**
    * Default miter limit.
    */
   private static final float DEFAULT_SIZE = 10f;

   /**
    * Current mapping transformation.
    */
   private Transform2D mapTransform;

   /**
    * Current world to (device) transformation.
    */
   private Transform2D worldTransform;

   /**
    * The base transformation matrix.
    */
   private Transform2D baseTransform;

   /**
    * The current logical view range in device units.
    */
   private PAN_CtlRange viewRect;

   /**
    * The current similar to a viewport in MM coordinates.
    */
   private PAN_CtlRange windowRect;

   /**
    * The current logical position.
    */
   private PAN_CtlPoint position;

   /**
    * The current clipping shape.
    */
   private PAN_Shape clipShape;

   /**
    * The brush to be used when outlining a shape.
    */
   private PenAttribute pen;

   /**
    * The brush to be used when filling a shape.
    */
   private BrushAttribute brush;

   /**
    * The font to be used when it has not been explicitly changed.
    */
   private FontAttribute font;

   /**
    * The palette attribute.
    */
   private PaletteAttribute palette;

   /**
    * The current text color.
    */
   private BrushAttributes textColor;

   /**
    * The current background color.
    */
   private BrushAttributes bgColor;

   /**
    * The current foreground color.
    */
   private Color fgColor;

   /**
    * Do we force to use black instead of text or foreground color?
    */
   private boolean forceToBlack;

   /**
    * The miter limit.
    * Maximum ratio of miter length to linewidth for miter joins.
    * Default is 10. If the ratio of the miter length -- that is, the
    * diagonal length of the miter join -- to the line thickness exceeds
    * this value, the bevel join is used instead.
    */
   private float miterLimit;

   /**
    * Allow non-isotropic mapping modes?
    */
   private boolean isotropic;

   /**
    * The reference point for text alignment.
    */
   private int textAlign;

   /**
    * The current mapping mode.
    */
   private int mapMode;

   /**
    * The current polyline fill rule.
    */
   private int polyfillMode;

   /**
    * Current Background mix mode used for hatched brushes and wide pens.
    */
   private int bgMode;

   /**
    * The text flags.
    */
   private int textFlags;

   /**
    * The current direction in which arcs and arc segments are computed:
    * CW if true, CCW otherwise.
    */
   private boolean arcDirectionCW;

   /**
    * Current stretch blit mode.
    */
   private int stretchBltMode;

   /**
    * Current binary raster operation of pens and brushes (13: copy the pen).
    */
   private int rop2;

   /**
    * Constructs an <code>EmfContext</code>.
    */
   EmfContext() {
      // Each context owns its three transforms; copyFrom and the transform setters write into
      // these instances rather than replacing them, so references handed out by getWorldTransform,
      // getBaseTransform or computeMapTransform stay live and see later changes.
      this.mapTransform = new Transform2D();
      this.worldTransform = new Transform2D();
      this.baseTransform = new Transform2D();
      // View and window both start as the unit range (0,0)-(1,1), so until either is resized
      // computeMapTransform yields scale 1 and offset 0.
      this.viewRect = new PAN_CtlRange(0, 0, 1, 1);
      this.windowRect = new PAN_CtlRange(0, 0, 1, 1);
      this.position = new PAN_CtlPoint();
      this.clipShape = null;
      this.pen = new PenAttribute();
      this.brush = new BrushAttribute();
      this.font = new FontAttribute();
      this.palette = new PaletteAttribute();
      this.textColor = new BrushAttributes();
      this.bgColor = new BrushAttributes();
      this.fgColor = null;
      this.forceToBlack = false;
      this.miterLimit = DEFAULT_SIZE;
      this.isotropic = true;
      this.textAlign = 0;
      this.mapMode = 1;
      this.polyfillMode = 0;
      this.bgMode = 1;
      // Default text flags value 13; setTextFlags replaces the whole value, so callers that change
      // one flag must combine it with the current flags themselves.
      this.textFlags = 13;
      this.arcDirectionCW = false;
      this.stretchBltMode = 1;
      this.rop2 = 13;
   }

   /**
    * Copies the specified context into this one.
    * @param context The context to copy into this one.
    */
   public void copyFrom(EmfContext   context) {
      // Transforms, view and window ranges and position are copied by value into this context's
      // own objects, so later edits to the source do not leak into this one.
      this.mapTransform.setTransform(context.mapTransform);
      this.worldTransform.setTransform(context.worldTransform);
      this.baseTransform.setTransform(context.baseTransform);
      this.viewRect.setRange(context.viewRect);
      this.windowRect.setRange(context.windowRect);
      this.position.setPoint(context.getPosition());
      // Clip shape, pen, brush, font and palette are shared by reference with the source;
      // mutating one of them in place affects both contexts, which is why intersectClip on a
      // shared clip needs a copyShape first. Text and background colors are copied by value.
      this.clipShape = context.getClipShape();
      this.pen = context.getPen();
      this.brush = context.getBrush();
      this.font = context.getFont();
      // Palette, miter limit, background mode, text flags, arc direction and stretch mode are read
      // from fields directly because no getters exist for some of them; the result is the same as
      // the getters.
      this.palette = context.palette;
      this.textColor.copyFrom(context.getTextColor());
      this.miterLimit = context.miterLimit;
      this.bgColor.copyFrom(context.getBgColor());
      this.fgColor = context.getFgColor();
      this.forceToBlack = context.isForceToBlack();
      this.isotropic = context.isIsotropic();
      this.textAlign = context.getTextAlign();
      this.mapMode = context.getMapMode();
      this.polyfillMode = context.getPolyfillMode();
      this.bgMode = context.bgMode;
      this.textFlags = context.textFlags;
      this.arcDirectionCW = context.arcDirectionCW;
      this.stretchBltMode = context.stretchBltMode;
      this.rop2 = context.rop2;
   }

   /**
    * Sets the origin of the window.
    * @param x The origin x coordinate.
    * @param y The origin y coordinate.
    */
   public void setWindowOrigin(double x, double y) {
      // Only min is used as the origin; translating the whole range keeps the width and height
      // unchanged, e.g. min (2,3) max (12,8) moved to origin (0,0) gives max (10,5).
      double dx = x - this.windowRect.min.x;
      double dy = y - this.windowRect.min.y;
      this.windowRect.translate(dx, dy);
   }

   /**
    * Sets the window size.
    * @param height The height.
    * @param width The width.
    */
   public void setWindowSize(double width, double height) {
      // Size is measured from the current min, so setWindowOrigin after setWindowSize keeps the
      // size, while the reverse order also works; a negative size leaves max below min.
      this.windowRect.max.x = this.windowRect.min.x + width;
      this.windowRect.max.y = this.windowRect.min.y + height;
   }

   /**
    * Scales (enlarges) the window size.
    * @param scaleHeight The scale height.
    * @param scaleWidth The scale width.
    */
   public void scaleWindowSize(double scaleWidth, double scaleHeight) {
      // Scaling keeps min fixed and stretches from it, e.g. min x 5, width 10, factor 2 gives max
      // x 25.
      this.windowRect.max.x = this.windowRect.min.x
                              + scaleWidth * this.windowRect.width();
      this.windowRect.max.y = this.windowRect.min.y + scaleHeight
                               * this.windowRect.height();
   }

   /**
    * Translates the window by the specified delta.
    * @param dx The x offset amount.
    * @param dy The y offset amount.
    */
   public void translateWindow(double dx, double dy) {
      this.windowRect.translate(dx, dy);
   }

   /**
    * Sets the origin of the view.
    * @param x The origin x coordinate.
    * @param y The origin y coordinate.
    */
   public void setViewOrigin(double x, double y) {
      double dx = x - this.viewRect.min.x;
      double dy = y - this.viewRect.min.y;
      this.viewRect.translate(dx, dy);
   }

   /**
    * Sets the view size.
    * @param height The height.
    * @param width The width.
    */
   public void setViewSize(double width, double height) {
      // A negative height here puts max.y below min.y; flipViewVertically is the documented way to
      // get a vertical flip.
      this.viewRect.max.x = this.viewRect.min.x + width;
      this.viewRect.max.y = this.viewRect.min.y + height;
   }

   /**
    * Scales (enlarges) the view size.
    * @param scaleHeight The height scale factor.
    * @param scaleWidth The width scale factor.
    */
   public void scaleViewSize(double scaleWidth, double scaleHeight) {
      this.viewRect.max.x = this.viewRect.min.x
                            + scaleWidth * this.viewRect.width();
      this.viewRect.max.y = this.viewRect.min.y
                            + scaleHeight * this.viewRect.height();
   }

   /**
    * Sets the current clipping shape.
    * @param shape The shape to set.
    */
   public void setClipShape(PAN_Shape shape) {
      this.clipShape = shape;
   }

   /**
    * Returns the current clipping shape.
    * @return The current clipping shape.
    */
   public PAN_Shape getClipShape() {
      return this.clipShape;
   }

   /**
    * Intersects the current clipping with a rectangle.
    * @param rectangle The rectangle to intersect the current clipping with.
    * @return The result shape.
    */
   public PAN_Shape intersectClip(PAN_Rectangle rectangle) {
      // With no clip set there is nothing to narrow, so null is returned and the clip stays unset
      // rather than becoming the rectangle.
      if (this.clipShape == null) {
         return null;
      }
      switch (this.clipShape.getType()) {
         // Type 2 is a rectangle: the intersection result is stored back, replacing the clip
         // object.
         case 2:
            PAN_Rectangle rect = (PAN_Rectangle) this.clipShape;
            this.clipShape = rect.intersect(rectangle, rect);
            break;
         // Type 6 is an area: it is intersected in place, so any other holder of this same area
         // object sees the change.
         case 6:
            CArea area = Graphics2DFactory.createArea(rectangle);
            ((CArea) this.clipShape).intersect(area);
            break;
         // Other shape types leave the clip unchanged and only log a debug message.
         default:
            Messages.debugMsg("Shape type " + this.clipShape.getType()
                     + " is unexpected!");
            break;
      }
      return this.clipShape;
   }

   /**
    * Copies a shape.
    * @param shape The shape to copy.
    * @return The copied shape.
    */
   public PAN_Shape copyShape(PAN_Shape shape) {
      // Returns a new object for rectangles and areas so the caller can mutate the copy without
      // affecting the original; other types are returned as the same instance.
      if (shape == null) {
         return null;
      }
      switch (shape.getType()) {
         case 2:
            shape = new PAN_Rectangle((PAN_Rectangle) shape);
            break;
         case 6:
            shape = Graphics2DFactory.createArea((CArea) shape);
            break;
         default:
            Messages.debugMsg("Shape type " + shape.getType()
               + " is unexpected!");
            break;
      }
      return shape;
   }

   /**
    * Sets if non-isotropic mapping modes are allowed.
    * @param flag The flag to set.
    */
   public void setIsotropic(boolean flag) {
      this.isotropic = flag;
   }

   /**
    * Returns if non-isotropic mapping modes are allowed or not.
    * @return True if non-isotropic mapping modes are allowed.
    */
   public boolean isIsotropic() {
      return this.isotropic;
   }

   /**
    * Sets the current logical position.
    * @param x The x new position.
    * @param y The y new position.
    */
   public void setPosition(double x, double y) {
      this.position.setPoint(x, y);
   }

   /**
    * Returns the current logical position.
    * @return The current logical position.
    */
   public PAN_CtlPoint getPosition() {
      return this.position;
   }

   /**
    * Sets the current pen attribute.
    * @param pen The pen to set.
    */
   public void setPen(PenAttribute pen) {
      this.pen = pen;
   }

   /**
    * Returns the current pen attribute.
    * @return The current pen attribute.
    */
   public PenAttribute getPen() {
      return this.pen;
   }

   /**
    * Sets the current brush attribute.
    * @param brush The brush to set.
    */
   public void setBrush(BrushAttribute brush) {
      this.brush = brush;
   }

   /**
    * Returns the current brush attribute.
    * @return The current brush attribute.
    */
   public BrushAttribute getBrush() {
      return this.brush;
   }

   /**
    * Sets the current font attribute.
    * @param font The font to set.
    */
   public void setFont(FontAttribute font) {
      this.font = font;
   }

   /**
    * Returns the current font attribute.
    * @return The current font attribute.
    */
   public FontAttribute getFont() {
      return this.font;
   }

   /**
    * Returns the current palette attribute.
    * @return The current palette attribute.
    */
   public PaletteAttribute getPalette() {
      return this.palette;
   }

   /**
    * Returns if we have a current palette attribute with know colors.
    * @return If we have a current palette attribute with know colors.
    */
   public boolean hasPalette() {
      PaletteAttribute current = getPalette();
      // A palette with no colors counts as absent, so callers fall back to direct colors.
      return (current != null && current.getColorCount() > 0);
   }

   /**
    * Returns the attributes of used to draw text.
    * @return The attributes of used to draw text.
    */
   public BrushAttributes getTextColor() {
      return this.textColor;
   }

   /**
    * Sets the attributes of used to draw text.
    * @param textColor The text attributes to set.
    */
   public void setTextColor(BrushAttributes textColor) {
      // Text and background colors are copied into the owned objects rather than stored by
      // reference, so the caller's argument can be reused freely.
      this.textColor.copyFrom(textColor);
   }

   /**
    * Sets the current background color.
    * @param bgColor The new background color.
    */
   public void setBgColor(BrushAttributes bgColor) {
      this.bgColor.copyFrom(bgColor);
   }

   /**
    * Returns the current background color.
    * @return The current background color.
    */
   public BrushAttributes getBgColor() {
      return this.bgColor;
   }

   /**
    * Sets the miter limit.
    * @param miterLimit New miter limit.
    */
   public void setMiterLimit(float miterLimit) {
      this.miterLimit = miterLimit;
   }

   /**
    * Returns the current miter limit.
    * @return The current miter limit.
    */
   public float getMiterLimit() {
      return this.miterLimit;
   }

   /**
    * Sets the background mode.
    * @param bgMode New background mode.
    */
   public void setBgMode(int bgMode) {
      this.bgMode = bgMode;
   }

   /**
    * Returns the background mode.
    * @return The background mode.
    */
   public int getBgMode() {
      return this.bgMode;
   }

   /**
    * Sets the text flags.
    * @param textFlags The text flags to set.
    */
   public void setTextFlags(int textFlags) {
      this.textFlags = textFlags;
   }

   /**
    * Returns the text flags.
    * @return The text flags.
    */
   public int getTextFlags() {
      return this.textFlags;
   }

   /**
    * Sets if the arcs direction is CW or CCW.
    * @param arcDirectionCW The direction in which arcs and arc segments
    * are computed: CW if true, CCW otherwise.
    */
   public void setArcDirectionCW(boolean arcDirectionCW) {
      this.arcDirectionCW = arcDirectionCW;
   }

   /**
    * Returns if the arcs direction is CW or CCW.
    * @return <code>true</code> If the arcs direction is CW, otherwise CCW.
    */
   public boolean isArcDirectionCW() {
      return this.arcDirectionCW;
   }

   /**
    * Sets current stretch blit mode.
    * @param stretchBltMode Current stretch blit mode to set.
    */
   public void setStretchBltMode(int stretchBltMode) {
      this.stretchBltMode = stretchBltMode;
   }

   /**
    * Returns  current stretch blit mode.
    * @return Current stretch blit mode.
    */
   public int getStretchBltMode() {
      return this.stretchBltMode;
   }

   public void setRop2(int rop2) {
      this.rop2 = rop2;
   }

   public int getRop2() {
      return this.rop2;
   }

   /**
    * Sets the foreground color.
    * @param color The foreground color to set.
    */
   public void setFgColor(Color color) {
      this.fgColor = color;
   }

   /**
    * Returns the foreground color.
    * @return The foreground color.
    */
   public Color getFgColor() {
      return this.fgColor;
   }

   /**
    * Returns true if we should try to force to use black.
    * @return True if we should try to force to use black.
    */
   public boolean isForceToBlack() {
      return this.forceToBlack;
   }

   /**
    * Sets if we should try to force to use black.
    * @param forceToBlack True if we should try to force to use black.
    */
   public void setForceToBlack(boolean forceToBlack) {
      this.forceToBlack = forceToBlack;
   }

   /**
    * Sets the current polyline fill rule.
    * @param polyfillMode The polyline fill rule to set.
    */
   public void setPolyfillMode(int polyfillMode) {
      this.polyfillMode = polyfillMode;
   }

   /**
    * Returns the current polyline fill rule.
    * @return The current polyline fill rule.
    */
   public int getPolyfillMode() {
      return this.polyfillMode;
   }

   /**
    * Sets the reference point for text alignment.
    * @param textAlign The reference point for text alignment.
    */
   public void setTextAlign(int textAlign) {
      this.textAlign = textAlign;
   }

   /**
    * Returns the reference point for text alignment.
    * @return The reference point for text alignment.
    */
   public int getTextAlign() {
      return this.textAlign;
   }

   /**
    * Sets the mapping mode to the specified value.
    * @param mapMode The mapping mode to set.
    */
   public final void setMapMode(int mapMode) {
      this.mapMode = mapMode;
   }

   /**
    * Gets the mapping mode.
    * @return The mapping mode.
    */
   public final int getMapMode() {
      return this.mapMode;
   }

   /**
    * Applies a modifying attribute to this EMF context.
    * @param attr The attribute to apply.
    */
   public final void applyAttribute(EmfAttribute attr) {
      // Attribute type codes: 0 brush, 4 pen, 2 font, 3 palette; type 5 is accepted but has no
      // effect here. The cast relies on the type code matching the class.
      switch (attr.getAttributeType()) {
            case EmfAttribute.BRUSH:
               this.brush = (BrushAttribute) attr;
               break;
            case EmfAttribute.PEN:
               this.pen = (PenAttribute) attr;
               break;
            case EmfAttribute.FONT:
               this.font = (FontAttribute) attr;
               break;
            case EmfAttribute.PALETTE:
               this.palette = (PaletteAttribute) attr;
               break;
            case EmfAttribute.REGION:
               // do nothing
               break;
            default:
               Messages.debugMsg("Unknown attribute: " + attr);
               break;
      }
   }

   /**
    * Flips the current logical view vertically.
    * Call this method instead of <code>setViewSize</code> when
    * <code>height</code> is negative.
    */
   public void flipViewVertically() {
      // Swaps min.y and max.y so height becomes negative and the map transform's y scale changes
      // sign, e.g. min 0 max 100 becomes min 100 max 0.
      double temp = this.viewRect.min.y;
      this.viewRect.min.y = this.viewRect.max.y;
      this.viewRect.max.y = temp;
   }

   /**
    * Get the current mapping transformation used to map from world to
    * device coordinates.
    * @return The mapping transformation
    */
   public final Transform2D computeMapTransform() {
      // A zero window width or height would divide by zero, so the scale on that axis falls back
      // to 1.
      double scaleX = 1;
      if (this.windowRect.width() != 0) {
         scaleX = this.viewRect.width() / this.windowRect.width();
      }
      double scaleY = 1;
      if (this.windowRect.height() != 0) {
         scaleY = this.viewRect.height() / this.windowRect.height();
      }
      // Only map mode 8 keeps independent x and y scales
      if (getMapMode() != 8) {
         // Outside map mode 8 both axes take the smaller absolute scale while keeping each axis's
         // own sign, e.g. scaleX 4, scaleY -2 gives scaleX 2, scaleY -2.
         if (Math.abs(scaleX) > Math.abs(scaleY)) {
            scaleX = Math.abs(scaleY) * scaleX / Math.abs(scaleX);
         } else {
            scaleY = Math.abs(scaleX) * scaleY / Math.abs(scaleY);
         }
      }
      // Offsets map window min onto view min: device = scale * logical + offset, e.g. view min 10,
      // window min 5, scale 2 gives offset 0.
      double offsetX = this.viewRect.min.x - scaleX
                                             * this.windowRect.min.x;
      double offsetY = this.viewRect.min.y - scaleY
                                             * this.windowRect.min.y;
      // The returned transform is the context's own instance and is overwritten by the next call,
      // so callers needing a stable copy must copy it.
      this.mapTransform.setMatrix(scaleX, 0, 0, scaleY);
      this.mapTransform.setOffset(offsetX, offsetY);
      return this.mapTransform;
   }

   /**
    * Get the current world transformation used for world to
    * device coordinates mapping.
    * @return The current world transformation.
    */
   public Transform2D getWorldTransform() {
      return this.worldTransform;
   }

   /**
    * Set the new world transformation.
    * @param transform The new world transformation.
    */
   public void setWorldTransform(Transform2D transform) {
      this.worldTransform.setTransform(transform);
   }

   /**
    * Get the base transformation used for world to
    * device coordinates mapping.
    * @return The base transformation.
    */
   public Transform2D getBaseTransform() {
      return this.baseTransform;
   }

   /**
    * Set the new base transformation.
    * @param transform The new base transformation.
    */
   public void setBaseTransform(Transform2D transform) {
      this.baseTransform.setTransform(transform);
   }

   /**
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      return "EmfContext transform: " + this.mapTransform
             + ", m_viewRect: " + this.viewRect
             + ", windowRect: " + this.windowRect
             + ", position: " + this.position
             + ", clipShape: " + this.clipShape
             + ", pen: " + this.pen
             + ", brush: " + this.brush
             + ", font: " + this.font
             + ", palette: " + this.palette
             + ", textColor: " + this.textColor
             + ", miterLimit: " + this.miterLimit
             + ", bgColor: " + this.bgColor
             + ", fgColor: " + this.fgColor
             + ", forceToBlack: " + this.forceToBlack
             + ", isotropic: " + this.isotropic
             + ", textAlign: " + this.textAlign
             + ", mapMode: " + this.mapMode
             + ", polyfillMode: " + this.polyfillMode
             + ", bgMode: " + this.bgMode
             + ", isArcDirectionCW: " + this.arcDirectionCW
             + ", stretchBltMode: " + this.stretchBltMode;
   }
}
