package com.melsanor.wmf;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Point;
import java.io.Serializable;

/**
 * This class represent the Device Context (DC). It maintains 
 * all the current settings and attributes (colors, fonts, 
 * transforms etc). As commands come in they will be executed
 * and modify the DC appropriately 
 */
public class DeviceContext extends WmfBase implements Serializable {
    /** The current mapping from coordinate space to world space. */
    private  Transform2D transform = new Transform2D();

    /** The viewport range is stored in read space i.e Y increases downward. */
    private  PAN_CtlRange viewport = new PAN_CtlRange(0.0,1.0,1.0,0.0);

    /** The window range. */
    private  PAN_CtlRange window = new PAN_CtlRange(0.0,0.0,1.0,1.0);

    /** The position of the pen these coords are in the Java2D coordinate space*/
    private  PAN_CtlPoint position = new PAN_CtlPoint();

    /** The current pen */
    private  WmfPen pen = new WmfPen();

    /** The current brush */
    private  WmfBrush brush = new WmfBrush();

    /** The current font */
    private FontAttribute font  = new FontAttribute();

    /** The current palette (if any) */
    private PaletteAttribute  palette = null;

    /** The current text color */
    private Color textColor    = Color.black;

    /** Is the transform isotropic */
    private boolean isotropic  = true;

    /** The current text alignment */
    private int textAlignment  =  0;

    /** The current raster operation used for drawing */
    int drawMode   = 1;

    /** The current background color */
    Color backgroundColor=null;

    /** The current fill mode */
    private int fillMode = 0;

    /**
     * Create the context using default pen, brush and fonts.
     */
    DeviceContext() {
    }


    /**
     * Make the context using a given pen, brush and font
     *
     * @param wmfPen Pen to use
     * @param wmfBrush Brush to use
     * @param font Font to use
     */
    DeviceContext(WmfPen wmfPen, WmfBrush wmfBrush,
            FontAttribute font) {
        // Chaining to the no-argument constructor runs the field initialisers first, so the
        // viewport, window, transform and position defaults still hold when explicit pen, brush
        // and font are given.
        this();
        this.pen   = wmfPen;
        this.brush = wmfBrush;
        this.font  = font;
    }

    /**
     * Set the origin of the window
     *
     * @param pt Window origin
     * @return new graphics transform
     */
    public Transform2D setWindowOrigin(Point pt) {
        window.min.x = pt.x;
        window.min.y = pt.y;
        return computeTransform();
    }

    /**
     * Set the extents of the window
     *
     * @param pt Extent of the window
     *
     * @return new graphics transform
     */
    public Transform2D extendWindow(Point pt) {
        // The extent is relative to the current origin, so a later setWindowOrigin moves min
        // without moving max; send origin before extent to keep the size.
        window.max.x = window.min.x+pt.x;
        window.max.y = window.min.y+pt.y;
        return computeTransform();
    }


    /**
     * Scale the extent of the window
     *
     * @param sx x scale factor
     * @param sy y scale factor
     *
     * @return new graphics transform
     */
    public Transform2D scaleWindow(double sx, double sy) {
        // Scaling keeps min fixed and rescales width and height; for example a window of width 100
        // at min.x 10 with sx 0.5 gets max.x 60.
        window.max.x = window.min.x+sx*window.width();
        window.max.y = window.min.y+sy*window.height();
        return computeTransform();
    }

    /**
     * Translate the window range 
     *
     * @param delta translation
     * @return new graphics transform
     */
    public Transform2D translateWindow(Point delta) {
        // Translation moves min and max together, so the extent stays unchanged.
        window.translate(delta.x, delta.y);
        return computeTransform();
    }

    /**
     * Set the viewport range
     *
     * @param newRange to set
     * @return new graphics transform
     */
    public Transform2D setViewportRange(PAN_CtlRange newRange) {
        // Copies the coordinates into the existing points rather than keeping the caller's range,
        // so later changes to newRange do not reach this context.
        viewport.min.setPoint(newRange.min);
        viewport.max.setPoint(newRange.max);
        return computeTransform();
    }

    /**
     * Set the origin of the viewport
     *
     * @param pt Origin of the viewport
     * @return new graphics transform
     */
    public Transform2D setViewportOrigin(Point pt) {
        viewport.min.x = pt.x;
        viewport.min.y = pt.y;
        return  computeTransform();
    }


    /**
     * Set the extents of the viewport
     *
     * @param pt Extents cooridinates
     * @return new graphics transform
     */
    public Transform2D extendViewport(Point pt) {
        // Like the window, the viewport extent is measured from the current origin, so origin
        // changes made afterwards leave max where it was.
        viewport.max.x = viewport.min.x + pt.x;
        viewport.max.y = viewport.min.y + pt.y;
        return  computeTransform();
    }

    /**
     * Scale the extent of the viewport
     *
     * @param sx x scale factor
     * @param sy y scale factor
     * @return new graphics transform
     */
    public Transform2D scaleViewport(double sx, double sy) {
        // Scaling keeps the viewport origin fixed; a width of 200 scaled by 1.5 gives max.x equal
        // to min.x plus 300.
        viewport.max.x = 
            viewport.min.x + sx * viewport.width();
        viewport.max.y = 
            viewport.min.y + sy * viewport.height();
        return  computeTransform();
    }

    /**
     * Set the isotropic mode
     *
     * @param b isotropic mode
     */
    public void setIsotropic(boolean b) {
        // Only the flag changes here; the transform is not recomputed until the next window or
        // viewport change.
        isotropic = b;
    }

    /**
     * Get the isotropic mode
     *
     * @return true if isotropic mode else false
     */
    public boolean isIsotropic() {
        return isotropic;
    }

    /**
     * Set the pen position
     *
     * @param pt new pen position
     */
    public void setPosition(PAN_CtlPoint pt) {
        position.setPoint(pt);
    }

    /**
     * Get the graphics  position
     *
     * @return graphics pen position
     */
    public PAN_CtlPoint getPosition() {
        // Returns the live point, so a caller that changes it moves the pen position of this
        // context.
        return this.position;
    }

    /**
     * Set the pen
     *
     * @param wmfPen new pen
     */
    public void setPen(WmfPen wmfPen) {
        this.pen = wmfPen;
    }

    /**
     * Get the pen
     *
     * @return graphics pen
     */
    public WmfPen getPen() {
        return pen;
    }

    /**
     * Set the brush
     *
     * @param wmfBrush new brush
     */
    public void setBrush(WmfBrush wmfBrush) {
        this.brush = wmfBrush;
    }

    /**
     * Get the brush
     *
     * @return graphics brush
     */
    public WmfBrush getBrush() {
        return brush;
    }

    /**
     * Set the font 
     *
     * @param font new font
     */
    public void setFont(FontAttribute font) {
        this.font = font;
    }

    /**
     * Get the font 
     *
     * @return graphics font
     */
    public FontAttribute getFont() {
        return font;
    }

    /**
     * Get the text color
     *
     * @return text color
     */
    public Color getTextColor() {
        return textColor;
    }

    /**
     * Set the text color
     *
     * @param c text color
     */
    public void setTextColor(Color c) {
        textColor = c;
    }

    /**
     * Set the draw mode
     *
     * @param n draw mode
     */
    public void setDrawMode(int n) {
        drawMode = n;
    }


    /**
     * Set the background color
     *
     * @param c background color
     */
    public void setBackgroundColor(Color c) {
        backgroundColor = c;
    }

    /**
     * Set the fill mode
     *
     * @param n  fill mode
     */
    public void setFillMode(int n) {
        fillMode = n;
    }

    /**
     * Get the fill mode
     *
     * @return fillmode
     */
    public int getFillMode() {
        return fillMode;
    }

    /**
     * Apply the attribte to this DC
     *
     * @param attr to apply
     */
    public void applyAttribute(WmfBase attr) {
        // A null attribute is ignored and leaves the context unchanged.
        if(attr == null) return;
        // Pen and brush are tested inside ColoredObject; any other ColoredObject subtype is
        // silently ignored and does not reach the unknown-attribute message.
        if(attr instanceof ColoredObject) {
            if(attr instanceof  WmfPen)
                setPen((WmfPen)attr);
            else if(attr instanceof WmfBrush)
                setBrush((WmfBrush)attr);
        } else if(attr instanceof FontAttribute) {
            font = (FontAttribute)attr;
        } else if(attr instanceof  PaletteAttribute) {
            palette = (PaletteAttribute)attr;
        } else {
            Messages.msg("Unknown attribute " + attr);
        }
    }

    /**
     * Flip the viewport vertically. Values from WMF are oriented so that 
     * Y increases downward.
     *
     * @return new graphics transform
     */
    public Transform2D flipViewportVertically() {
        // Swapping min.y and max.y negates the viewport height, which makes the Y scale in
        // computeTransform negative and flips the output.
        double y = viewport.min.y;
        viewport.min.y = viewport.max.y;
        viewport.max.y = y;
        return computeTransform();
    }

    

    /**
     * Calculate the transform required to map from the window to the viewport
     *
     * @return graphics transfrom 
     */
    public final Transform2D computeTransform() {
        double sx, sy;
        sx = 1.0;
        // A zero window width or height would divide by zero, so the scale on that axis falls back
        // to 1.
        if (window.width() != 0) {
            sx = viewport.width()/ window.width();
        }
        sy = 1.0;
        if (window.height() != 0) {
            sy = viewport.height()/ window.height();
        }      

        // In isotropic mode the larger magnitude is reduced to the smaller one while its sign is
        // kept; for example sx 4 and sy -2 become sx 2 and sy -2.
        if (isIsotropic()) {
           if(Math.abs(sx) > Math.abs(sy))
               sx = sx*Math.abs(sy)/Math.abs(sx);
           else
               sy = sy*Math.abs(sx)/Math.abs(sy);
        } 

        // The offsets map window.min exactly onto viewport.min; for example window.min.x 10, sx 2
        // and viewport.min.x 0 give xoffset -20.
        double xoffset = viewport.min.x - sx*window.min.x;
        double yoffset = viewport.min.y - sy*window.min.y;
        // The same Transform2D instance is updated and returned on every call, so a caller that
        // must keep a result has to copy it.
        transform.setMatrix(sx,0,0,sy);
        transform.setOffset(xoffset,yoffset);
        return transform;
    }

    
    /**
     * Set the text alignment
     *
     * @param n text alignment attributes
     */
    public void setTextAlignment(int n) {
        textAlignment = n;
    }

    /**
     * Get the text alignment
     *
     * @return text alignment attributes
     */
    public int getTextAlignment() {
        return textAlignment;
    }
}
