package com.melsanor.cmf.records;

import com.melsanor.cmf.util.DataReader;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.DoubleArrayReader;

import java.io.DataInput;
import java.io.IOException;

/**
 * Meta record that represents polygon information.
 *
 */
public class PolygonRecord2
    extends MetaRecord
{

    /** Bit 0 */
    public static final short STYLE_BIT_0 = 1 << 0;

    /** Bit 1 */
    public static final short STYLE_BIT_1 = 1 << 1;

    /** Bit 2 */
    public static final short STYLE_BIT_2 = 1 << 2;

    /** Bit 3 */
    public static final short STYLE_BIT_3 = 1 << 3;

    /** Bit 4 */
    public static final short STYLE_BIT_4 = 1 << 4;

    /** Bit 5 */
    public static final short STYLE_BIT_5 = 1 << 5;

    /** Bit 6 */
    public static final short STYLE_BIT_6 = 1 << 6;

    /** Bit 7 */
    public static final short STYLE_BIT_7 = 1 << 7;

    /**
     * Mask highest bit so we don't incorrectly get the sign.
     */
    private static final int VALUE_MASK = 0x7FFFFFFF;

    /**
     * Sign bit mask.
     */
    private static final int SIGN_BIT = 1 << 31;

    /**
     * The raw encoded width; the highest bit contains the handle flag
     * and the bits of {@link #VALUE_MASK} contain the value.
     */
    private int rawWidth;

    /**
     * Style flags.
     */
    private int styleFlags;

    /**
     * Polygon defined by the meta records.
     */
    private PAN_CtlPolygon points = new PAN_CtlPolygon();

    /**
     * Scratch storage.
     */
    private int[] scratch = new int[4];

    /**
     * Reads in the data for this record from the stream.
     *
     * @param   input      The input; never <code>null</code>.
     * @param   header     The processed record header.
     *
     * @exception   IOException if an I/O error has occurred.
     */
    public void read(DataInput input, RecordHeader header)
        throws IOException
    {

        int[] ints = scratch;

        // Packed and unpacked records store the same data in different orders: packed puts the
        // polygon first and the style before the width, while unpacked puts the width before the
        // style and the polygon last.
        if (header.isPacked())
        {
            DoubleArrayReader.readPolygon(input, points);
            DataReader.readInts(input, 2, ints);
            styleFlags = ints[0];
            rawWidth = ints[1];
        }
        else
        {
            DataReader.readInts(input, 2, ints);
            rawWidth = ints[0];
            styleFlags = ints[1];
            DataReader.readPolygon(input, points, ints);
        }

        super.read(input, header);
    }

    /**
     * Accepts a visitor to this object.
     *
     * @param   visitor     The visitor.
     *
     * @exception   java.io.IOException if an I/O error has occurred
     * @exception   java.lang.InterruptedException if the operation was interrupted
     */
    public void accept(RecordVisitor visitor)
        throws IOException,
               InterruptedException
    {
        visitor.visit(this);
    }

    /**
     * Gets the bounding area.
     *
     * @param   result      Existing instance for recycling.
     *
     * @return  The bounding area.
     */
    public PAN_Rectangle getBounds(PAN_Rectangle result)
    {
        return (points.getBounds(result));
    }

    /**
     * Gets the polygon outline of the shape.
     *
     * @return  The outline.
     */
    public PAN_CtlPolygon getPolygon()
    {
        return (points);
    }

    /**
     * Checks to see is the width value is actually an resize handle.
     *
     * @return  <code>true</code> if there is a resize handle
     * associated with the width; else <code>false</code>
     */
    public boolean hasHandle()
    {
        // Tests bit 31, which is the handle flag, so a set flag makes rawWidth negative as an int.
        return ((rawWidth & SIGN_BIT) != 0);
    }

    /**
     * Gets the width or value of the resize handle associated with
     * this record.
     *
     * @return  The value or width.
     */
    public int getValue()
    {
        // Masks with 0x7FFFFFFF, which clears only bit 31, the handle flag. For example, a raw
        // value of 0x30000001 returns 0x30000001.
        return (rawWidth & VALUE_MASK);
    }

    /**
     * Gets the raw style flags.
     *
     * @return  The style flags.
     */
    public int getStyleFlags()
    {
        return (styleFlags);
    }

    /**
     * Checks if the interior of this shape is filled.
     *
     * @return  <code>true</code> if the interior is filled; else
     * <code>false</code>
     */
    public boolean isFilled()
    {
        // Bit 1 means the shape is filled, while bit 0, tested by isStroked, means its outline is
        // drawn.
        return ((styleFlags & STYLE_BIT_1) != 0);
    }

    /**
     * Checks if the outline of this shape is to be stroked.
     *
     * @return  <code>true</code> if the outline is stroked; else
     * <code>false</code>
     */
    public boolean isStroked()
    {
        return ((styleFlags & STYLE_BIT_0) != 0);
    }

    /**
     * Gets the fill mode
     *
     * @return 1 if bit 2 is set, 2 if bit 3 is set, else 0.
     */
    public int getFillMode()
    {

        // Bit 2 takes precedence, so when bits 2 and 3 are both set the result is 1.
        if ((styleFlags & STYLE_BIT_2) != 0)
        {
            return 1;
        }
        else if ((styleFlags & STYLE_BIT_3) != 0)
        {
            return 2;
        }

        return 0;

    } // end getFillMode

    /**
     * Gets the line join
     *
     * @return ODraw drawing attribute as a java.awt.BasicStroke join int.
     */
    public int getLineJoin()
    {

        // Bevel is checked before round, so when bits 5 and 7 are both set the join is bevel. When
        // neither is set the join falls back to miter.
        if ((styleFlags & STYLE_BIT_5) != 0)
        {
            return java.awt.BasicStroke.JOIN_BEVEL;
        }
        else if ((styleFlags & STYLE_BIT_7) != 0)
        {
            return java.awt.BasicStroke.JOIN_ROUND;
        }
        return java.awt.BasicStroke.JOIN_MITER;

    } // end getLineJoin

} // end class PolygonRecord2
