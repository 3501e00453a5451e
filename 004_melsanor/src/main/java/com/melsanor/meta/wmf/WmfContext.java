package com.melsanor.meta.wmf;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CArea;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.BrushAttributes;
import com.melsanor.meta.attributes.EmfAttribute;
import com.melsanor.meta.attributes.FontAttribute;
import com.melsanor.meta.attributes.BrushAttribute;
import com.melsanor.meta.attributes.PaletteAttribute;
import com.melsanor.meta.attributes.PenAttribute;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Point;

/**
 * Holds the current WMF state information as records are processed.
 */
public final class WmfContext
{
    /**
     * One transform instance is reused and overwritten by computeTransform, so callers holding the
     * returned reference see later changes.
     */
    private Transform2D transform = new Transform2D();
    /**
     * The view starts with min.y 1 and max.y 0, giving a negative view height and so a vertically
     * flipped mapping until it is set.
     */
    private PAN_CtlRange viewRect = new PAN_CtlRange(0, 1, 1, 0);
    private PAN_CtlRange windowRect = new PAN_CtlRange(0, 0, 1, 1);
    private PAN_CtlPoint position = new PAN_CtlPoint();
    private PAN_Shape clipShape = null;
    private PenAttribute pen = new PenAttribute();
    private BrushAttribute brush = new BrushAttribute();
    private FontAttribute font = new FontAttribute();
    private PaletteAttribute palette = new PaletteAttribute();
    private BrushAttributes textColor = new BrushAttributes();
    private BrushAttributes bgColor = new BrushAttributes();
    private Color fgColor = null;
    private boolean forceToBlack = false;
    private boolean isotropic = true;
    private int textAlign = 0;
    private int polyfillMode = 0;
    private int bgMode = 1;
    private int mapMode = 13;

    /**
     * Create a default context.
     */
    WmfContext()
    {
        // package-accessible only
    }

    /**
     * Copy values from another WmfContext instance.
     * @param from the WmfContext to copy
     */
    public void copyFrom(WmfContext from)
    {
        // Geometry, position and colors are copied into this context's own objects, while pen,
        // brush, font and palette are shared by reference with the source.
        transform.setTransform(from.transform);
        viewRect.setRange(from.viewRect);
        windowRect.setRange(from.windowRect);
        position.setPoint(from.getPosition());
        // The clip shape is copied because intersectClip can change a shape in place.
        clipShape = copyShape(from.getClipShape());
        pen = from.getPen();
        brush = from.getBrush();
        font = from.getFont();
        palette = from.palette;
        textColor.copyFrom(from.getTextColor());
        bgColor.copyFrom(from.getBgColor());
        fgColor = from.getFgColor();
        forceToBlack = from.isForceToBlack();
        isotropic = from.isIsotropic();
        textAlign = from.getTextAlign();
        polyfillMode  = from.getPolyfillMode();
        bgMode = from.bgMode;
        mapMode = from.mapMode;
    }

    /**
     * Set the origin of the window, and return the calculated transform.
     * @param origin the origin of the window
     * @return the newly calculated transform between the window and view
     */
    public Transform2D setWindowOrigin(PAN_CtlPoint origin)
    {
        // Moves the window so its minimum corner lands on the origin; the window extent is
        // unchanged.
        double dx = origin.x - windowRect.min.x;
        double dy = origin.y - windowRect.min.y;

        windowRect.translate(dx, dy);
        return computeTransform();
    }

    /**
     * Sets the window size relative to the current minimum corner, so set the origin first or the
     * extent follows a later origin move.
     */
    public Transform2D setWindowExtent(PAN_CtlPoint windowExtent)
    {
        windowRect.max.x = windowRect.min.x + windowExtent.x;
        windowRect.max.y = windowRect.min.y + windowExtent.y;

        return computeTransform();
    }

    /**
     * Scale the Window without changing the origin. Depending on the sign of
     * the sdx and sdy parameters the Window will be flipped about the x- and/or y-axis.
     * @param sdx Scale factor that will be applied to the width of the window
     * @param sdy scale factor applied to the height of the window
     * @return Transformation that represents the change in the scaled window
     */
    public Transform2D scaleWindowExtent(double sdx, double sdy)
    {
        // A negative factor puts max before min and flips the window about that axis; for example
        // width 100 and sdx -1 leaves max.x at min.x - 100.
        windowRect.max.x = windowRect.min.x + sdx * windowRect.width();
        windowRect.max.y = windowRect.min.y + sdy * windowRect.height();

        return computeTransform();
    }

    /**
     * Offset the window by the given distance.
     * @param delta Delta distance the window is to be translated
     * @return Transform respresenting the change in the window
     */
    public Transform2D offsetWindow(PAN_CtlPoint delta)
    {
        windowRect.translate(delta.x, delta.y);
        return computeTransform();
    }

    /**
     * Set the viewport coordinates using the given range.
     * @param range A range representing the new viewport
     * @return the newly calculated transform between the window and view
     */
    public Transform2D setViewRange(PAN_CtlRange range)
    {
        viewRect.min.setPoint(range.min);
        viewRect.max.setPoint(range.max);
        return computeTransform();
    }

    /**
     * Set the viewport origin (viewRect.min) to the given parameter.
     * @param viewOrigin the new origin of the view
     * @return the newly calculated transform between the window and view
     */
    public Transform2D setViewOrigin(Point viewOrigin)
    {
        // Only min moves, so the viewport extent changes unless setViewExtent is called after
        // this.
        viewRect.min.x = viewOrigin.x;
        viewRect.min.y = viewOrigin.y;
        return computeTransform();
    }

    /**
     * Set the viewport extent (viewRect.max) using the given parameters.
     * @param viewExtent the viewport extent represented by a point
     * 			with given width and height
     * @return the newly calculated transform between the window and view
     */
    public Transform2D setViewExtent(Point viewExtent)
    {
        viewRect.max.x = viewRect.min.x + viewExtent.x;
        viewRect.max.y = viewRect.min.y + viewExtent.y;
        return computeTransform();
    }

    /**
     * Scale the viewport without changing the origin.
     * @param sdx Scale factor that will be applied to the width of the viewport
     * @param sdy scale factor applied to the height of the viewport
     * @return the newly calculated transform between the window and view
     */
    public Transform2D scaleViewExtent(double sdx, double sdy)
    {
        viewRect.max.x = viewRect.min.x + sdx * viewRect.width();
        viewRect.max.y = viewRect.min.y + sdy * viewRect.height();

        return computeTransform();
    }

    /**
     * Set the current clip shape.
     * @param shape the new clip shape
     */
    public void setClipShape(PAN_Shape shape)
    {
        clipShape = shape;
    }

    /**
     * Return the current clip shape, or null if no shape has been
     * set.
     * @return a shape representing the current clip shape
     */
    public PAN_Shape getClipShape()
    {
        return clipShape;
    }

    /**
     * Intersect the current clip with the this rectangle.
     * @param rect the new rectangle to intersect the clip shape
     * @return the clip shape resulting from applying the given rectangle
     */
    public PAN_Shape intersectClip(PAN_Rectangle rect)
    {
        // With no clip set, the rectangle is not stored as a clip and null is returned.
        if (clipShape == null)
        {
            return null;
        }

        switch (clipShape.getType())
        {
            case 2:
                // Type 2 shapes are rectangles and are replaced by the intersection; type 6 areas
                // are intersected in place.
                PAN_Rectangle rectShape = (PAN_Rectangle) clipShape;
                clipShape = rectShape.intersect(rect, rectShape);
                break;
            case 6:
                CArea newClipArea = Graphics2DFactory.createArea(rect);
                ((CArea) clipShape).intersect(newClipArea);
                break;

            // Other shape types leave the clip unchanged.
            default:
                Messages.debugMsg("Shape type " + clipShape.getType() + " is unexpected!");
        }

        return clipShape;
    }

    /**
     * Return a copy of a clip shape, or null if the given shape is null.
     * Shapes of an unexpected type are returned as they are.
     * @param shape the shape to copy
     * @return a copy of the given shape, or null if the given shape was null
     */
    public PAN_Shape copyShape(PAN_Shape shape)
    {
        // Shapes of an unexpected type are returned as is, so they stay shared with the caller.
        PAN_Shape newShape = shape;
        if (shape == null)
        {
            return null;
        }

        switch (shape.getType())
        {
            case 2:
                newShape = new PAN_Rectangle((PAN_Rectangle) shape);
                break;
            case 6:
                newShape = Graphics2DFactory.createArea((CArea) shape);
                break;
            default:
                Messages.debugMsg("Shape type " + shape.getType() + " is unexpected!");
        }
        return newShape;
    }

    /**
     * Set whether the conversion to the physical output device must
     * be isotropic, or can be anisotropic.
     * @param isotropic true if the conversion must be isotropic, or
     * false if the conversion can be anisotropic
     */
    public void setIsotropic(boolean isotropic)
    {
        this.isotropic = isotropic;
    }

    /**
     * Return whether the conversion to the physical output device must
     * be isotropic, or can be anisotropic.
     * @return the true if the conversion must be isotropic, or false if
     * the conversion can be anisotropic
     */
    public boolean isIsotropic()
    {
        return isotropic;
    }

    /**
     * Set the current object position.
     * @param point the new position
     */
    public void setPosition(PAN_CtlPoint point)
    {
        position.setPoint(point);
    }

    /**
     * Return the current object position.
     * @return the current object position
     */
    public PAN_CtlPoint getPosition()
    {
        return position;
    }

    /**
     * Set the current Pen.
     * @param pen the new pen
     */
    public void setPen(PenAttribute pen)
    {
        this.pen = pen;
    }

    /**
     * Return the current pen.
     * @return the current pen
     */
    public PenAttribute getPen()
    {
        return pen;
    }

    /**
     * Set the current brush.
     * @param brush the new brush
     */
    public void setBrush(BrushAttribute brush)
    {
        this.brush = brush;
    }

    /**
     * Return the current brush.
     * @return the current brush
     */
    public BrushAttribute getBrush()
    {
        return brush;
    }

    /**
     * Set the current font.
     * @param font the new font
     */
    public void setFont(FontAttribute font)
    {
        this.font = font;
    }

    /**
     * Return the current font.
     * @return the current font
     */
    public FontAttribute getFont()
    {
        return font;
    }

    /**
     * Return the current palatte.
     * @return the current palette
     */
    public PaletteAttribute getPalette()
    {
        return palette;
    }

    /**
     * Return true if there are entries in the current palette.
     * @return true if there are entries in the current palette
     */
    public boolean hasPalette()
    {
        // A null palette counts as having no entries.
        PaletteAttribute palette = getPalette();
        return palette != null && palette.getColorCount() > 0;
    }

    /**
     * Return the current text color.
     * @return the current text color
     */
    public BrushAttributes getTextColor()
    {
        return textColor;
    }

    /**
     * Set the current text color attribute.
     * @param textColor the new text color
     */
    public void setTextColor(BrushAttributes textColor)
    {
        // The values are copied into the context's own object, so later changes to the argument do
        // not reach the context.
        this.textColor.copyFrom(textColor);
    }

    /**
     * Set the background mode.
     * @param bgMode the new background mode
     */
    public void setBgMode(int bgMode)
    {
        this.bgMode = bgMode;
    }

    /**
     * Return the background mode.
     * @return the current background mode
     */
    public int getBgMode()
    {
        return bgMode;
    }

    /**
     * Set the mapping mode.
     * @param mapMode the new mapping mode
     */
    public void setMapMode(int mapMode)
    {
        this.mapMode = mapMode;
    }

    /**
     * Return the mapping mode.
     * @return the current mapping mode
     */
    public int getMapMode()
    {
        return mapMode;
    }

    /**
     * Set the background color attribute.
     * @param bgColor the new background color
     */
    public void setBgColor(BrushAttributes bgColor)
    {
        this.bgColor.copyFrom(bgColor);
    }

    /**
     * Return the current background color.
     * @return the current background color
     */
    public BrushAttributes getBgColor()
    {
        return bgColor;
    }

    /**
     * Set the foreground color.
     * @param fgColor the new foreground color
     */
    public void setFgColor(Color fgColor)
    {
        this.fgColor = fgColor;
    }

    /**
     * Return the current foreground color.
     * @return the current foreground color
     */
    public Color getFgColor()
    {
        return fgColor;
    }

    /**
     * Return true if rendering is forced to black and white, return false
     * if color should be used when rendering records.
     * @return true if rendering for black and white
     */
    public boolean isForceToBlack()
    {
        return forceToBlack;
    }

    /**
     * Set the flag indicating if rendering should be forced to black and white.
     * @param forceBW true if rendering should be forced to black and white
     */
    public void setForceToBlack(boolean forceBW)
    {
        this.forceToBlack = forceBW;
    }

    /**
     * Set the polyfill fill mode.
     * @param mode the new polyfill mode
     */
    public void setPolyfillMode(int mode)
    {
        polyfillMode = mode;
    }

    /**
     * Return the polyfill mode.
     * @return the current polyfill mode
     */
    public int getPolyfillMode()
    {
        return polyfillMode;
    }

    /**
     * Update the context to use the given attribute's data.
     * @param attr the new attribute
     */
    public final void applyAttribute(EmfAttribute attr)
    {
        // Type 5 is accepted and ignored; any other unknown type only logs a debug message.
        switch (attr.getAttributeType())
        {
            case EmfAttribute.BRUSH:
                brush = (BrushAttribute) attr;
                break;
            case EmfAttribute.FONT:
                font = (FontAttribute) attr;
                break;
            case EmfAttribute.PALETTE:
                palette = (PaletteAttribute) attr;
                break;
            case EmfAttribute.PEN:
                pen = (PenAttribute) attr;
                break;
            case EmfAttribute.REGION:
                break;
            default:
                Messages.debugMsg("Unknown attribute: " + attr);
        }
    }

    /**
     * Flip the current view by changing its vertical orientation.
     * @return the newly calculated transform between the window and view
     */
    public Transform2D flipViewVertically()
    {
        // Swapping min.y and max.y negates the view height and so the vertical scale.
        double tmp = viewRect.min.y;
        viewRect.min.y = viewRect.max.y;
        viewRect.max.y = tmp;
        return computeTransform();
    }

    /**
     * Calculate the transform between the window and view.
     * @return the newly calculated transform between the window and view
     */
    public final Transform2D computeTransform()
    {
        // compute scale
        double scaleX = 1;
        // A zero window width or height leaves that scale at 1 instead of dividing by zero.
        if (windowRect.width() != 0)
        {
            scaleX = viewRect.width() / windowRect.width();
        }
        double scaleY = 1;
        if (windowRect.height() != 0)
        {
            scaleY = viewRect.height() / windowRect.height();
        }
        // In isotropic mode the larger magnitude is reduced to the smaller one and each keeps its
        // own sign; for example scaleX 4 and scaleY -2 become 2 and -2.
        if (isIsotropic())
        {
            if (Math.abs(scaleX) > Math.abs(scaleY))
            {
                scaleX = Math.abs(scaleY) * scaleX / Math.abs(scaleX);
            }
            else
            {
                scaleY = Math.abs(scaleX) * scaleY / Math.abs(scaleY);
            }
        }

        // The offset maps the window minimum onto the view minimum; for example view min 10,
        // window min 5 and scale 2 give offset 0.
        double offsetX = viewRect.min.x - (scaleX * windowRect.min.x);
        double offsetY = viewRect.min.y - (scaleY * windowRect.min.y);
        transform.setMatrix(scaleX, 0, 0, scaleY);
        transform.setOffset(offsetX, offsetY);
        return transform;
    }

    /**
     * Set the text alignment mode.
     * @param textAlign the new text alignment mode
     */
    public void setTextAlign(int textAlign)
    {
        this.textAlign = textAlign;
    }

    /**
     * Return the text alignment mode.
     * @return the current alignment mode
     */
    public int getTextAlign()
    {
        return textAlign;
    }

    /**
     * Return the horizontal scaling factor.
     * @return the horizontal scaling factor
     */
    public double getScaleX()
    {
        // This reflects only the last computed transform, so it is stale if the rectangles changed
        // without a recompute.
        return transform.getM11();
    }

    /**
     * Return the vertical scaling factor.
     * @return the vertical scaling factor
     */
    public double getScaleY()
    {
        return transform.getM22();
    }

    /**
     * Return combined state of the context as a string for debugging.
     * @return the current state of the context
     */
    @Override
    public String toString()
    {
        return "WMFContext transform: " + transform + ", m_viewRect: " + viewRect + ", windowRect: " + windowRect + ", position: " + position
               + ", clipShape: " + clipShape + ", pen: " + pen + ", brush: " + brush + ", font: " + font + ", palette: " + palette
               + ", textColor: "
               + textColor + ", bgColor: " + bgColor + ", fgColor: " + fgColor + ", forceToBlack: " + forceToBlack + ", isotropic: "
               + isotropic + ", textAlign: " + textAlign + ", polyfillMode: " + polyfillMode + ", bgMode: " + bgMode;
    }
}
