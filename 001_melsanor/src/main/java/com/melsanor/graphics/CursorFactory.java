package com.melsanor.graphics;

import java.awt.Cursor;
import java.util.Hashtable;

/**
 * Cursors by id. Ids 0 to 13 are the java.awt.Cursor types; the tool ids above them (14/15 zoom
 * in/out, 17-20 zoom, pan, rotate and spin while dragging, 30-34 the same tools at rest) are
 * shown with the closest predefined cursor.
 */
public class CursorFactory
{
    /** Cursors already created, by id. */
    private static final Hashtable cursors = new Hashtable();

    /**
     * Returns the cursor for the id, creating it on first use.
     */
    public static synchronized Cursor getCursor(int id)
    {
        // Under this lock each id is created once, and the same Cursor is returned afterwards.
        Integer key = new Integer(id);
        Cursor cursor = (Cursor) cursors.get(key);
        if (cursor == null)
        {
            cursor = createCursor(id);
            cursors.put(key, cursor);
        }
        return cursor;
    }

    /**
     * Creates the cursor for the id; unknown ids give the default cursor.
     */
    public static Cursor createCursor(int id)
    {
        int type;
        switch (id)
        {
            case 14: // zoom in
            case 15: // zoom out
            case 30: // zoom box
                type = Cursor.CROSSHAIR_CURSOR;
                break;
            case 17: // dynamic zoom, dragging
            case 31: // dynamic zoom
                type = Cursor.N_RESIZE_CURSOR;
                break;
            case 18: // pan, dragging
                type = Cursor.MOVE_CURSOR;
                break;
            case 19: // rotate, dragging
            case 20: // spin, dragging
            case 32: // pan
            case 33: // rotate
            case 34: // spin
                type = Cursor.HAND_CURSOR;
                break;
            default:
                // DEFAULT_CURSOR is 0 and MOVE_CURSOR is 13, so ids 0 to 13 pass through. Ids 16,
                // 21 to 29, negatives and anything above 34 get the default cursor.
                type = (id >= Cursor.DEFAULT_CURSOR && id <= Cursor.MOVE_CURSOR) ? id : Cursor.DEFAULT_CURSOR;
        }
        return Cursor.getPredefinedCursor(type);
    }
}
