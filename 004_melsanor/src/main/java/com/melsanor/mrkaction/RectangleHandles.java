package com.melsanor.mrkaction;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Rectangular Markup Handles class
 */
public class RectangleHandles extends EditablePolygon
{
    private static final Cursor cursorNE = new Cursor(Cursor.NE_RESIZE_CURSOR);
    private static final Cursor cursorNW = new Cursor(Cursor.NW_RESIZE_CURSOR);
    private static final Cursor cursorSW = new Cursor(Cursor.SW_RESIZE_CURSOR);
    private static final Cursor cursorSE = new Cursor(Cursor.SE_RESIZE_CURSOR);

    /**
     * Holds a reference to the rectangle passed in, not a copy. It is null until updateHandles is
     * first called.
     */
    Rectangle bounds = null;

    public RectangleHandles()
    {
        super();
    }

    ///////////////////////////////////////////////////////////////////
    //
    // HANDLES
    //
    ///////////////////////////////////////////////////////////////////

    /**
     * Replaces the handles by one vertex for each corner and midpoint
     * of the given rectangle; corners carry a resize cursor.
     * Adds handles in the following order: NW,N,NE,E,SE,S,SW,W
     *
     * @param rect the rectangle the handles are placed on
     */
    public void updateHandles(Rectangle rect)
    {
        // All old vertices are cleared first, so exactly eight handles exist afterwards, in a
        // fixed order.
        bounds = rect;
        clear(); // all existing vertices

        // Setup constraint flags:
        int xEq0 = 1;
        int yEq0 = 2;
        // xEq0 | yEq0 is 3, used for the corners. Midpoints carry only one of the two flags.
        int xyEq0 = xEq0 | yEq0;

        addVertexWithCursor(new Point(rect.x, rect.y), xyEq0 | 0x20 | 0x100, cursorNW); // NW
        // Midpoints use integer division: x=10, width=7 puts N at x=13.
        addVertex(new Point(rect.x + (rect.width / 2), rect.y), yEq0 | 0x20 | 0x200 | 0x1000); // N
        addVertexWithCursor(new Point(rect.x + rect.width, rect.y), xyEq0 | 0x10 | 0x200, cursorNE); // NE
        addVertex(new Point(rect.x + rect.width, rect.y + (rect.height / 2)), xEq0 | 0x10 | 0x100 | 0x1000); // E
        addVertexWithCursor(new Point(rect.x + rect.width, rect.y + rect.height), xyEq0 | 0x20 | 0x100, cursorSE); // SE
        addVertex(new Point(rect.x + (rect.width / 2), rect.y + rect.height), yEq0 | 0x20 | 0x200 | 0x1000); // S
        addVertexWithCursor(new Point(rect.x, rect.y + rect.height), xyEq0 | 0x10 | 0x200, cursorSW); // SW
        addVertex(new Point(rect.x, rect.y + (rect.height / 2)), xEq0 | 0x10 | 0x100 | 0x1000); // W
    }

    /**
     * Returns the rectangle the handles were last placed on
     */
    public Rectangle updateMidpoints()
    {
        // Returns the same reference given to updateHandles, or null before it is called.
        return bounds;
    }
}
