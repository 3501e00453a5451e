package com.melsanor.cmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * MetaRecord is the base class for all vector metafile records.
 * This base class encapsulates the data and operations that are common to
 * most of the derived classes.  This class also
 * exposes a set of static Types that represent the varius records.
 * 
 */
public abstract class MetaRecord {

    /**
     * The type name for a VECMETAREC_EOM - end-of-metafile record.
     */
    public static final int TYPE_EOM          = 0x00000000;
    /**
     * The type name for a VECMETAREC_LINE - a simple line.
     */
    public static final int TYPE_LINE         = 0x00000001;
    /**
     * The type name for a VECMETAREC_POLY - a closed polygon.
     */
    public static final int TYPE_POLY         = 0x00000002;
    /**
     * The type name for a VECMETAREC_RECT - a (possibly rounded edged) rectangle.
     */
    public static final int TYPE_RECT         = 0x00000004;
    /**
     * The type name for a VECMETAREC_ELLIPARC - an arc of an ellipse or circle.
     */
    public static final int TYPE_ELLIPARC     = 0x00000008;
    /**
     * The type name for a VECMETAREC_ELLIPSE - a meta-ellipse record (ellipse or circle).
     */
    public static final int TYPE_ELLIPSE      = 0x00000010;
    /**
     * The type name for a VECMETAREC_TTEXT - a single bounded, true type text string.
     */
    public static final int TYPE_TTEXT        = 0x00000020;
    /**
     * The type name for a VECMETAREC_MONOBITMAP - a mono-bitmapped image.
     */
    public static final int TYPE_MONOBITMAP   = 0x00000040;
    /**
     * The type name for a VECMETAREC_THICKLINE - a wide line with start and end styles.
     */
    public static final int TYPE_THICKLINE    = 0x00000080;
    /**
     * The type name for a VECMETAREC_THICKPOLY - a wide closed polygon with line styles.
     */
    public static final int TYPE_THICKPOLY    = 0x00000100;
    /**
     * The type name for a VECMETAREC_TSTRING - a single line text string (old version).
     */
    public static final int TYPE_TSTRING      = 0x00000200;
    /**
     * The type name for a VECMETAREC_SETHANDLE - an entity handle to associate with subsequent records.
     */
    public static final int TYPE_SETHANDLE    = 0x00000400;
    /**
     * The type name for a VECMETAREC_PUSHBLOCK - pushs rendering attributes onto the graphics state stack.
     */
    public static final int TYPE_PUSHBLOCK    = 0x00000800;
    /**
     * The type name for a VECMETAREC_POPBLOCK - pops rendering attributes from the graphics state stack.
     */
    public static final int TYPE_POPBLOCK     = 0x00001000;
    /**
     * The type name for a VECMETAREC_CLIP - establishes the clipping rectangle..
     */
    public static final int TYPE_CLIP         = 0x00002000;
    /**
     * The type name for a VECMETAREC_OVLOBJECT - a cimBlock's attributes and transformation.
     */
    public static final int TYPE_OVLOBJECT    = 0x00004000;
    /**
     * The type name for a VECMETAREC_FONT - the cimFont's font name.
     */
    public static final int TYPE_FONT         = 0x00008000;
    /**
     * The type name for a VECMETAREC_PTEXT - an obsolete text string (point sized font).
     */
    public static final int TYPE_PTEXT        = 0x00010000;
    /**
     * The type name for a VECMETAREC_SETLINESTYLE - the start and end styles of line drawing calls.
     */
    public static final int TYPE_SETLINESTYLE = 0x00020000;
    /**
     * The type name for a VECMETAREC_TEXT - a bounded, single line text string with layout options..
     */
    public static final int TYPE_TEXT         = 0x00040000;
    /**
     * The type name for a VECMETAREC_POLYPOLYGON - a set of closed polygons.
     */
    public static final int TYPE_POLYPOLYGON  = 0x00080000;
    /**
     * The type name for a VECMETAREC_TEXTINDEX - an index of text strings that can be accessed by searching.
     */
    public static final int TYPE_TEXTINDEX    = 0x00100000;
    /**
     * The type name for a VECMETAREC_TEXTPOLYPOLYGON - a set of polygons representing a bounded, single line text string.
     */
    public static final int TYPE_TEXTPOLYPOLYGON = 0x00200000;
    /**
     * The type name for a VECMETAREC_METAFILE - a cimBlockRefImage to an entire vector metafile.
     */
    public static final int TYPE_METAFILE     = 0x00400000;
    /**
     * The type name for a VECMETAREC_BLOCKXREF - a block cross-reference.
     */
    public static final int TYPE_BLOCKXREF    = 0x00800000;
    /**
     * The type name for a VECMETAREC_POINTS - a collection of points to be rendered symbolically.
     */
    public static final int TYPE_POINTS       = 0x01000000;
    /**
     * The type name for a VECMETAREC_BEGINLINK - an obsolte begin session instance map link.
     */
    public static final int TYPE_BEGINLINK    = 0x02000000;
    /**
     * The type name for a VECMETAREC_ENDLINK - an obsolte end session instance map link.
     */
    public static final int TYPE_ENDLINK      = 0x04000000;
    /**
     * The type name for a VECMETAREC_EMBTEXTEX - a list of boxes representing a text string to be rendered.
     */
    public static final int TYPE_EMBTEXTEX    = 0x08000000;
    /**
     * The type name for a VECMETAREC_BEGINENTITY - the start of a session instance map link.
     */
    public static final int TYPE_BEGINENTITY  = 0x10000000;
    /**
     * The type name for a VECMETAREC_ENDENTITY - an end to a session instance map link
     */
    public static final int TYPE_ENDENTITY    = 0x20000000;
    /**
     * The type name for a VECMETAREC_BLOCKINSERT - a block insertion with its transformation.
     */
    public static final int TYPE_BLOCKINSERT  = 0x40000000;
    /**
     * The type name for a VECMETAREC_SYMBOLS - a collection of symbols.
     */
    public static final int TYPE_SYMBOLS      = 0x80000000;

    /**
     * Holds -1 when no handle was read. A record whose hasHandle() is false always keeps -1 here.
     */
    private int handle = -1;

    /**
     * Reads the common fields:  {@link #handle}, if the record has one.
     */
    public void read(DataInput in, RecordHeader header) throws IOException {
        // Subclasses call super.read after their own fields, so the handle is the last value in
        // their data. hasHandle() may depend on fields read just before, as in MetaEllipseRecord,
        // so those fields must be read first.
        if (hasHandle()) {
            handle = in.readInt();
        } else {
            handle = -1;
        }
    }

    /**
     * Accepts the visitor, which performs implementing operation based upon the
     * given type of record.
     * @param client the visitor
     * @throws IOException
     * @throws InterruptedException
     */
    public abstract void accept(RecordVisitor client) throws IOException, InterruptedException;

    /**
     * Returns the bounds - base class.
     * @param bounds the bounds
     * @return the bounds
     */
    public abstract PAN_Rectangle getBounds(PAN_Rectangle bounds);

    /**
     * Returns <tt>true</tt> if the MetaRecord has a handle - base class.
     * @return <tt>true</tt> if the MetaRecord has a handle
     */
    public boolean hasHandle() {
        // The base default reports no handle, so read() consumes no bytes for records that do not
        // override this.
        return false;
    }

    /**
     * Returns string representation of the specified type.  For instance,
     * the type for TYPE_BLOCKINSERT would return the name "VECMETAREC_BLOCKINSERT".
     * @param type the record type
     * @return the name
     * @see #TYPE_BLOCKINSERT
     * @see #TYPE_BEGINENTITY
     * @see #TYPE_BEGINLINK
     * @see #TYPE_BLOCKINSERT
     * @see #TYPE_BLOCKXREF
     * @see #TYPE_CLIP
     * @see #TYPE_EMBTEXTEX
     * @see #TYPE_ENDENTITY
     * @see #TYPE_ENDLINK
     * @see #TYPE_EOM
     * @see #TYPE_ELLIPARC
     * @see #TYPE_ELLIPSE
     * @see #TYPE_FONT
     * @see #TYPE_LINE
     * @see #TYPE_METAFILE
     * @see #TYPE_MONOBITMAP
     * @see #TYPE_OVLOBJECT
     * @see #TYPE_PTEXT
     * @see #TYPE_PUSHBLOCK
     * @see #TYPE_POINTS
     * @see #TYPE_POLY
     * @see #TYPE_POLYPOLYGON
     * @see #TYPE_POPBLOCK
     * @see #TYPE_RECT
     * @see #TYPE_SETHANDLE
     * @see #TYPE_SETLINESTYLE
     * @see #TYPE_SYMBOLS
     * @see #TYPE_THICKLINE
     * @see #TYPE_THICKPOLY
     * @see #TYPE_TEXT
     * @see #TYPE_TEXTINDEX
     * @see #TYPE_TEXTPOLYPOLYGON
     * @see #TYPE_TTEXT
     * @see #TYPE_TSTRING
     */
    public static String getTypeName(int type) {
        // The case labels repeat the TYPE_ constant values. Each type is a single bit, so a value
        // with several bits set, or any other value, gives "UNKNOWN".
        switch (type) {
            case 0x00000000: return "VECMETAREC_EOM";          // TYPE_EOM
            case 0x00000001: return "VECMETAREC_LINE";         // TYPE_LINE
            case 0x00000002: return "VECMETAREC_POLY";         // TYPE_POLY
            case 0x00000004: return "VECMETAREC_RECT";         // TYPE_RECT
            case 0x00000008: return "VECMETAREC_ELLIPARC";     // TYPE_ELLIPARC
            case 0x00000010: return "VECMETAREC_ELLIPSE";      // TYPE_ELLIPSE
            case 0x00000020: return "VECMETAREC_TTEXT";        // TYPE_TTEXT
            case 0x00000040: return "VECMETAREC_MONOBITMAP";   // TYPE_MONOBITMAP
            case 0x00000080: return "VECMETAREC_THICKLINE";    // TYPE_THICKLINE
            case 0x00000100: return "VECMETAREC_THICKPOLY";    // TYPE_THICKPOLY
            case 0x00000200: return "VECMETAREC_TSTRING";      // TYPE_TSTRING
            case 0x00000400: return "VECMETAREC_SETHANDLE";    // TYPE_SETHANDLE
            case 0x00000800: return "VECMETAREC_PUSHBLOCK";    // TYPE_PUSHBLOCK
            case 0x00001000: return "VECMETAREC_POPBLOCK";     // TYPE_POPBLOCK
            case 0x00002000: return "VECMETAREC_CLIP";         // TYPE_CLIP
            case 0x00004000: return "VECMETAREC_OVLOBJECT";    // TYPE_OVLOBJECT
            case 0x00008000: return "VECMETAREC_FONT";         // TYPE_FONT
            case 0x00010000: return "VECMETAREC_PTEXT";        // TYPE_PTEXT
            case 0x00020000: return "VECMETAREC_SETLINESTYLE"; // TYPE_SETLINESTYLE
            case 0x00040000: return "VECMETAREC_TEXT";         // TYPE_TEXT
            case 0x00080000: return "VECMETAREC_POLYPOLYGON";  // TYPE_POLYPOLYGON
            case 0x00100000: return "VECMETAREC_TEXTINDEX";    // TYPE_TEXTINDEX
            case 0x00200000: return "VECMETAREC_TEXTPOLYPOLYGON"; // TYPE_TEXTPOLYPOLYGON
            case 0x00400000: return "VECMETAREC_METAFILE";     // TYPE_METAFILE
            case 0x00800000: return "VECMETAREC_BLOCKXREF";    // TYPE_BLOCKXREF
            case 0x01000000: return "VECMETAREC_POINTS";       // TYPE_POINTS
            case 0x02000000: return "VECMETAREC_BEGINLINK";    // TYPE_BEGINLINK
            case 0x04000000: return "VECMETAREC_ENDLINK";      // TYPE_ENDLINK
            case 0x08000000: return "VECMETAREC_EMBTEXTEX";    // TYPE_EMBTEXTEX
            case 0x10000000: return "VECMETAREC_BEGINENTITY";  // TYPE_BEGINENTITY
            case 0x20000000: return "VECMETAREC_ENDENTITY";    // TYPE_ENDENTITY
            case 0x40000000: return "VECMETAREC_BLOCKINSERT";  // TYPE_BLOCKINSERT
            // This hex literal is a negative int (Integer.MIN_VALUE), the same value as
            // TYPE_SYMBOLS, so it still matches.
            case 0x80000000: return "VECMETAREC_SYMBOLS";      // TYPE_SYMBOLS
            default: return "UNKNOWN";
        }
    }


    /**
     * Returns the handle for this MetaRecord.
     * @return the handle associated with this MetaRecord
     * @see com.melsanor.cmf.records.MetaRecord#hasHandle()
     */
    public int getHandle() {
        // Returns -1 when the record has no handle or has not been read yet.
        return this.handle;
    }
}
