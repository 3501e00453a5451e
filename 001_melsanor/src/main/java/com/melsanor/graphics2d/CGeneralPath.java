package com.melsanor.graphics2d;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;

import java.awt.font.GlyphVector;

/**
 * A path of lines and curves. Winding rules: 0 even-odd, 1 non-zero.
 */
public interface CGeneralPath extends PAN_Shape
{
    public void moveTo(double x, double y);

    public void lineTo(double x, double y);

    /**
     * (x1, y1) is the control point and (x2, y2) is the end point.
     */
    public void quadTo(double x1, double y1, double x2, double y2);

    /**
     * (x1, y1) and (x2, y2) are the control points, and (x3, y3) is the end point.
     */
    public void curveTo(double x1, double y1, double x2, double y2, double x3, double y3);

    /**
     * Joins the current point back to the start of the current subpath.
     */
    public void closePath();

    /**
     * Appends the outline of the glyphs placed at (x, y), joined to the current point when connect
     * is true.
     */
    public void appendOutline(GlyphVector glyphs, double x, double y, boolean connect);

    /**
     * Empties the path.
     */
    public void reset();

    public int getWindingRule();

    /**
     * Maps the path in place.
     */
    public void transform(Transform2D transform);

    /**
     * Fills r (a new rectangle when null) with the bounds of the path.
     */
    public PAN_Rectangle getBounds(PAN_Rectangle r);

    /**
     * @param transform applied to the returned coordinates; may be null
     */
    public CPathIterator getPathIterator(Transform2D transform);

    /**
     * Signed enclosed area of the flattened path.
     */
    public double getArea();

    /**
     * Length of the flattened path, closing segments included.
     */
    public double getPerimeter();
}
