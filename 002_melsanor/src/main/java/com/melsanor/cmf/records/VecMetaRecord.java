package com.melsanor.cmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * The meta-records class.
 * 
 */
public abstract class VecMetaRecord {

    /*
     * Public final variables
     */
    /** End of meta-records. */
    public static final int VEC_EOM = 0x0000;
    /** 0x0001 Line */
    public static final int VEC_LINE = 0x0001;
    /** 0x0002 Polygon */
    public static final int VEC_POLY = 0x0002;
    /** 0x0004 Rectangle */
    public static final int VEC_RECT = 0x0004;
    /** 0x0008 Elliptical arc */
    public static final int VEC_ELLIPARC = 0x0008;
    /** 0x0010 Ellipse */
    public static final int VEC_ELLIPSE = 0x0010;
    /** 0x0020 Truetype text */
    public static final int VEC_TTEXT = 0x0020;
    /** 0x0040 Monochrome bitmap */
    public static final int VEC_MONOBITMAP = 0x0040;
    /** 0x0080 Thick line */
    public static final int VEC_THICKLINE = 0x0080;
    /** 0x0100 Thick polygon */
    public static final int VEC_THICKPOLY = 0x0100;
    /** 0x0200 Truetype string */
    public static final int VEC_TSTRING = 0x0200;
    /** 0x0400 Set handle */
    public static final int VEC_SETHANDLE = 0x0400;
    /** 0x0800 Push a block */
    public static final int VEC_PUSHBLOCK = 0x0800;
    /** 0x1000 Pop a block */
    public static final int VEC_POPBLOCK = 0x1000;
    /** 0x2000 Device Independent Bitmap */
    public static final int VEC_DIB = 0x2000;
    /** 0x4000 OLE object */
    public static final int VEC_OVLOBJECT = 0x4000;
    /** 0x8000 Path */
    public static final int VEC_PATH = 0x8000;
    /** 0x01 0000 Group */
    public static final int VEC_GROUP = 0x01 << 16;
    /** 0x02 0000 Set line style */
    public static final int VEC_SETLINESTYLE = 0x02 << 16;
    /** 0x04 0000 Text */
    public static final int VEC_TEXT = 0x04 << 16;
    /** 0x08 0000 Polypolygon */
    public static final int VEC_POLYPOLYGON = 0x08 << 16;
    /** 0x10 0000 Text index */
    public static final int VEC_TEXTINDEX = 0x10 << 16;
    /** 0x20 0000 Textpolypolygon */
    public static final int VEC_TEXTPOLYPOLYGON = 0x20 << 16;
    /** 0x40 0000 Embedded metafile */
    public static final int VEC_METAFILE = 0x40 << 16;
    /** 0x80 0000 Block cross refference */
    public static final int VEC_BLOCKXREF = 0x80 << 16;
    /** 0x0100 0000 Point */
    public static final int VEC_POINTS = 0x0100 << 16;
    /** 0x0200 0000 Begin group link */
    public static final int VEC_BEGINLINK = 0x0200 << 16;
    /** 0x0400 0000 End group link */
    public static final int VEC_ENDLINK = 0x0400 << 16;
    /** 0x0800 0000 Embedded text extended */
    public static final int VEC_EMBTEXTEX = 0x0800 << 16;
    /** 0x1000 0000 Begin entity  */
    public static final int VEC_BEGINENTITY = 0x1000 << 16;
    /** 0x2000 0000 End entity  */
    public static final int VEC_ENDENTITY = 0x2000 << 16;
    /** 0x4000 0000 Block insert */
    public static final int VEC_BLOCKINSERT = 0x4000 << 16;
    /** 0x8000 0000 Symbols */
    public static final int VEC_SYMBOLS = 0x8000 << 16;

    /**
     * Stays -1 whenever the record type stores no data, so -1 means "no stored index" to callers
     * of getIndex.
     */
    private int index = -1;

    /**
     * Reads the data in the file.
     * 
     * @param is The data input stream.
     * @param p The read context.
     * @throws IOException The exception thrown if any errors occur.
     */
    public void read(DataInput is, ReadContext p) throws IOException {
        // The stream position depends on this check: a subclass that reports stored data consumes
        // four extra bytes here, and one that does not consumes none, so overriding hasStoredData
        // changes how the rest of the record is read.
        if (hasStoredData()) {
            index = is.readInt();
        } else {
            // Reset on every read so a reused instance never keeps an index from an earlier
            // record.
            index = -1;
        }
    }

    /**
     * Renders a single meta-record.
     * 
     * @param p The render context.
     * @throws IOException The exception thrown if any errors occur.
     * @throws InterruptedException If rendering was interrupted.
     */
    public abstract void render(RenderContext p)
            throws IOException, InterruptedException;

    /**
     * Transforms the bounds.
     * 
     * @param extent The extent.
     * @return The extent.
     */
    public abstract PAN_Rectangle transformBounds(PAN_Rectangle extent);

    /**
     * Returns whether the meta-record has stored data.
     * 
     * @return boolean true if it contains stored data otherwise false.
     */
    public boolean hasStoredData() {
        // Default for record types with no stored index; subclasses override this to make read
        // consume an int.
        return false;
    }

    /**
     * Checks whether a meta record may be rendered.
     * 
     * @return boolean true if the record can be rendered.
     */
    public boolean isRenderable() {
        // Default for all record types; subclasses override to keep a record out of rendering.
        return true;
    }

    /**
     * Checks whether a meta record may be selected.
     * 
     * @return boolean true if the record is selectable.
     */
    public boolean isSelectable() {
        // Default for all record types; subclasses override to keep a record out of selection.
        return true;
    }

    /**
     * Returns the name of the meta-record type (for debugging purposes).
     * 
     * @param type Meta-record type.
     * @return String The name of the meta-record type.
     */
    public static String getTypeName(int type) {
        // Each type code is a distinct single bit, so the cases never collide; a value with more
        // than one bit set, such as VEC_LINE | VEC_POLY (0x0003), falls to the default and yields
        // "UNKNOWN".
        switch (type) {
        case VEC_EOM:
            return "VECMETAREC_EOM";
        case VEC_LINE:
            return "VECMETAREC_LINE";
        case VEC_POLY:
            return "VECMETAREC_POLY";
        case VEC_RECT:
            return "VECMETAREC_RECT";
        case VEC_ELLIPARC:
            return "VECMETAREC_ELLIPARC";
        case VEC_ELLIPSE:
            return "VECMETAREC_ELLIPSE";
        case VEC_TTEXT:
            return "VECMETAREC_TTEXT";
        case VEC_MONOBITMAP:
            return "VECMETAREC_MONOBITMAP";
        case VEC_THICKLINE:
            return "VECMETAREC_THICKLINE";
        case VEC_THICKPOLY:
            return "VECMETAREC_THICKPOLY";
        case VEC_TSTRING:
            return "VECMETAREC_TSTRING";
        case VEC_SETHANDLE:
            return "VECMETAREC_SETHANDLE";
        case VEC_PUSHBLOCK:
            return "VECMETAREC_PUSHBLOCK";
        case VEC_POPBLOCK:
            return "VECMETAREC_POPBLOCK";
        case VEC_DIB:
            return "VECMETAREC_DIB";
        case VEC_OVLOBJECT:
            return "VECMETAREC_OVLOBJECT";
        case VEC_PATH:
            return "VECMETAREC_PATH";
        case VEC_GROUP:
            return "VECMETAREC_GROUP";
        case VEC_SETLINESTYLE:
            return "VECMETAREC_SETLINESTYLE";
        case VEC_TEXT:
            return "VECMETAREC_TEXT";
        case VEC_POLYPOLYGON:
            return "VECMETAREC_POLYPOLYGON";
        case VEC_TEXTINDEX:
            return "VECMETAREC_TEXTINDEX";
        case VEC_TEXTPOLYPOLYGON:
            return "VECMETAREC_TEXTPOLYPOLYGON";
        case VEC_METAFILE:
            return "VECMETAREC_METAFILE";
        case VEC_BLOCKXREF:
            return "VECMETAREC_BLOCKXREF";
        case VEC_POINTS:
            return "VECMETAREC_POINTS";
        case VEC_BEGINLINK:
            return "VECMETAREC_BEGINLINK";
        case VEC_ENDLINK:
            return "VECMETAREC_ENDLINK";
        case VEC_EMBTEXTEX:
            return "VECMETAREC_EMBTEXTEX";
        case VEC_BEGINENTITY:
            return "VECMETAREC_BEGINENTITY";
        case VEC_ENDENTITY:
            return "VECMETAREC_ENDENTITY";
        case VEC_BLOCKINSERT:
            return "VECMETAREC_BLOCKINSERT";
        // VEC_SYMBOLS is 0x8000 << 16, which sets the sign bit of an int and is therefore negative
        // (Integer.MIN_VALUE); compare it as a bit pattern, not as a magnitude.
        case VEC_SYMBOLS:
            return "VECMETAREC_SYMBOLS";
        default:
            return "UNKNOWN";
        }
    }

    /**
     * Returns the meta-record index.
     * 
     * @return int Meta-record index.
     */
    public int getIndex() {
        // Returns -1 when hasStoredData was false at the last read, or when read has not been
        // called.
        return index;
    }
}
