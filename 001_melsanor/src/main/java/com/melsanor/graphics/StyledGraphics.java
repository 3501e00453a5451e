package com.melsanor.graphics;

import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;

import java.awt.Graphics;

/**
 * Graphics object with a line width style.
 */
public class StyledGraphics extends BaseGraphics
{
    /** The line width, expressed in data space. */
    private double lineWidth = 1;

    /**
     * Not read or changed by any method here apart from the copy constructor.
     */
    private boolean antiAliasing = true;

    /**
     * Constructor. Create a StyledGraphics object.
     */
    public StyledGraphics(Graphics graphics)
    {
        super(graphics);
    }

    /**
     * Copy constructor.
     */
    public StyledGraphics(StyledGraphics rhs)
    {
        // Copies the line width and anti-aliasing flag too, unlike the BaseGraphics constructor.
        super(rhs);

        // Copy fields.
        this.lineWidth = rhs.lineWidth;
        this.antiAliasing = rhs.antiAliasing;
    }

    /**
     * Copy constructor.
     */
    public StyledGraphics(BaseGraphics rhs)
    {
        // Only the base state is copied; the line width resets to 1 and anti-aliasing to true.
        super(rhs);
    }

    /**
     * Set the line width.
     */
    public void setLineWidth(double lineWidth)
    {
        this.lineWidth = lineWidth;
    }

    /**
     * Return the dash style pattern for this line style; none by default.
     */
    public double[] getDashPattern()
    {
        // Subclasses override this to supply a dash pattern; null means a solid line.
        return(null);
    }

    /**
     * Return the line width in data units.
     */
    public double getLineWidth()
    {
        return(lineWidth);
    }

    /**
     * Draw a line between two points with the current line style
     */
    public void drawLine(PAN_CtlPoint p1, PAN_CtlPoint p2)
    {
        // Every current-style method below forwards getLineWidth() and getDashPattern(), so
        // overriding those two changes all of them.
        drawLine(p1, p2,
                   getLineWidth(), getDashPattern());
    }

    /**
     * Draw an arc with the current line style.
     */
    public void drawArc(PAN_Arc arc)
    {
        drawArc(arc, getLineWidth(),
                          getDashPattern());
    }

    /**
     * Draw a rectangle with current line style.
     */
    public void drawRectangle(PAN_Rectangle rectangle)
    {
        drawRectangle(rectangle, getLineWidth(),
                               getDashPattern());
    }

    /**
     * Draw a PAN_CtlRange with current line style.
     */
    public void drawRange(PAN_CtlRange ctlRange)
    {
        drawRange(ctlRange, getLineWidth(),
                            getDashPattern());
    }

    /**
     * Fill a polygon with the current line style.
     */
    public void fillPolygon(PAN_CtlPolygon polygon)
    {
        // Calls the four-argument drawPolygon with the fill flag true; the line width is still
        // passed in.
        drawPolygon(polygon, getLineWidth(),
                            getDashPattern(), true);
    }

    /**
     * Draw a polygon with the current line style without filling it.
     */
    public void drawPolygon(PAN_CtlPolygon polygon)
    {
        // The same call as fillPolygon with the fill flag false.
        drawPolygon(polygon, getLineWidth(),
                           getDashPattern(), false);
    }

    /**
     * Draw a polygon with the current line style optionally filling
     * it.
     *
     * @param polygon     polygon to be filled and/or drawn.
     * @param doFill      set to true to fill the polygon.
     * @param doStroke    set to true to draw an outline around the polygon.
     */
    public void drawPolygonFlags(PAN_CtlPolygon polygon, boolean doFill,
                                 boolean doStroke)
    {
        // Both flags may be false, in which case the call may draw nothing.
        drawPolygonFlags(polygon, getLineWidth(),
                                getDashPattern(), doFill, doStroke);
    }

    /**
     * Draw a polygon with the current line style together with a
     * bounding rectangle.
     *
     * @param polygon     polygon to be filled and/or drawn.
     * @param bounds      rectangle bounding the polygon.
     * @param fillPoly    set to true to fill the polygon.
     * @param doStroke    set to true to draw an outline around the polygon.
     */
    public void drawPolygonInRect(PAN_CtlPolygon polygon, PAN_Rectangle bounds,
                                  boolean fillPoly, boolean doStroke)
    {
        // Forwards the current width and dash pattern to the full overload.
        drawPolygonInRect(polygon, bounds,
                                getLineWidth(), getDashPattern(), fillPoly,
                                doStroke);
    }

    /**
     * Draw a polygon with the current line style together with a
     * bounding rectangle, controlling whether each is hilited.
     *
     * @param polygon       polygon to be filled and/or drawn.
     * @param bounds        rectangle bounding the polygon.
     * @param fillPoly      set to true to fill the polygon.
     * @param polyHilite    hilite the polygon.
     * @param drawRect      draw a rectangle around the polygon.
     * @param rectHilite    hilite the rectangle around the polygon.
     */
    public void drawPolygonInRectFlags(PAN_CtlPolygon polygon,
                                       PAN_Rectangle bounds,
                                       boolean fillPoly,
                                       boolean polyHilite,
                                       boolean drawRect,
                                       boolean rectHilite)
    {
        // The three hilite and rectangle flags are passed through unchanged.
        drawPolygonInRectFlags(polygon, bounds,
                                getLineWidth(), getDashPattern(), fillPoly,
                                polyHilite, drawRect, rectHilite);
    }

    /**
     * Draw a polygon within a rectangle with the current line style.
     * @param polygon	polygon to be drawn.
     * @param clipRect  bounding rectangle.
     */
    public void drawPolygonBounded(PAN_CtlPolygon polygon, PAN_Rectangle clipRect)
    {
        // Uses the current line width and dash pattern with the given clip rectangle.
        drawPolygonBounded(polygon, clipRect,
                                 getLineWidth(), getDashPattern());
    }
}
