package com.melsanor.cmf.records;

import com.melsanor.cmf.util.ByteBufferStream;
import com.melsanor.cmf.util.DataReader;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.DoubleArrayReader;
import com.melsanor.util.EntityHandle;

import java.io.DataInput;
import java.io.IOException;

/**
 * Rsc Draw File visualization record object.
 *
 */
public class TextRecord2
    extends MetaRecord
{

    /**
     * Bitmask of the text length.
     */
    private static final int SIZE_MASK = 31;

    /** includes text length in 5 lsb. */
    private static final int BIT_0 = 0x0000;

    /**  owner handle. */
    private static final int BIT_5 = 0x0020;

    /**  position. */
    private static final int BIT_6 = 0x0040;

    /**  ascent. */
    private static final int BIT_7 = 0x0080;

    /**  descent. */
    private static final int BIT_8 = 0x0100;

    /** left bearing. */
    private static final int BIT_9 = 0x0200;

    /** right bearing. */
    private static final int BIT_10 = 0x0400;

    /** transform. */
    private static final int BIT_11 = 0x0800;

    /** index range and bounds. */
    private static final int BIT_12 = 0x1000;

    private static final int BIT_13 = 0x2000;

    private static final int BIT_14 = 0x4000;

    private static final int BIT_15 = 0x8000;

    /**
     * Actual text length.
     */
    private int textLength;

    /**
     * Text to be displayed.
     */
    private byte[] textBytes;

    /**
     * Unique ID of the component associated with this text element.
     */
    private int ownerHandle;

    /**
     * Position of the text.
     */
    private PAN_CtlPoint position;

    /**
     * Ascent.
     */
    private double ascent;

    /**
     * Descent.
     */
    private double descent;

    /**
     * Left bearing.
     */
    private double leftMargin;

    /**
     * Right bearing.
     */
    private double rightMargin;

    /**
     * Text stroke transform.
     */
    private HMatrix transform;

    /**
     * Text bounding range.
     */
    private PAN_CtlRange range;

    /**
     * Start text index.
     */
    private int startIndex;

    /**
     * End text index.
     */
    private int endIndex;

    /**
     * Scratch storage.
     */
    private int[] scratch = new int[2];

    /**
     * Flags that tell which optional fields are present.
     */
    private short flags;

    /**
     * Gets the length of the text.
     *
     * @return the length.
     */
    public int getLength()
    {
        return (textLength);
    }

    /**
     * Gets the raw text to be displayed.
     *
     * @return the raw text.
     */
    public byte[] getBytes()
    {
        return (textBytes);
    }

    /**
     * Gets the handle of the owner component.
     *
     * @return the owner handle, or <code>-1</code> if not present.
     */
    public int getOwnerHandle()
    {
        // Every optional getter checks its own flag, so a value read for an earlier record is
        // never returned when the current record omits that field.
        return ((flags & BIT_5) != 0 ? ownerHandle : -1);
    }

    /**
     * Gets the position of the text.
     *
     * @return  The position.
     */
    public PAN_CtlPoint getPosition()
    {
        return ((flags & BIT_6) != 0 ? position : null);
    }

    /**
     * Gets the ascent.
     *
     * @return  The ascent, or <code>0</code>.
     */
    public double getAscent()
    {
        return ((flags & BIT_7) != 0 ? ascent : 0.0);
    }

    /**
     * Gets the descent.
     *
     * @return  The descent, or <code>0</code>.
     */
    public double getDescent()
    {
        return ((flags & BIT_8) != 0 ? descent : 0.0);
    }

    /**
     * Gets the left bearing.
     *
     * @return  The bearing, or <code>0</code>.
     */
    public double getLeftMargin()
    {
        return ((flags & BIT_9) != 0 ? leftMargin : 0.0);
    }

    /**
     * Gets the right bearing.
     *
     * @return  The bearing, or <code>0</code>.
     */
    public double getRightMargin()
    {
        return ((flags & BIT_10) != 0 ? rightMargin : 0.0);
    }

    /**
     * Gets the text transform.
     *
     * @return  The transform, or <code>null</code> if not specified.
     */
    public HMatrix getTransform()
    {
        return ((flags & BIT_11) != 0 ? transform : null);
    }

    /**
     * Gets the starting index.
     *
     * @return  The starting index, or <code>-1</code>.
     */
    public int getStartIndex()
    {
        return ((flags & BIT_12) != 0 ? startIndex : -1);
    }

    /**
     * Gets the ending index.
     *
     * @return  The ending index, or <code>-1</code>.
     */
    public int getEndIndex()
    {
        return ((flags & BIT_12) != 0 ? endIndex : -1);
    }

    /**
     * Reads in the data for this record from the stream.
     *
     * @param    input    The input stream; never <code>null</code>.
     * @param    header    The prerocessed record header.
     *
     * @exception   IOException if an I/O error has occurred.
     */
    public void read(DataInput input, RecordHeader header)
        throws IOException
    {

        flags = input.readShort();
        // The low 5 bits hold the length directly, from 0 to 30. The value 31 means the real
        // length follows as an int.
        textLength = (flags & SIZE_MASK);
        if (textLength == SIZE_MASK)
        {
            DataReader.readInts(input, 1, scratch);
            textLength = scratch[0];
        }

        // Rejects a negative length and, when the input is a ByteBufferStream, any length larger
        // than the bytes left, before an array is allocated for it.
        if (textLength < 0
            || ((input instanceof ByteBufferStream)
                && (textLength > ((ByteBufferStream) input).remaining())))
        {
            throw new IOException("Invalid text length: " + textLength);
        }

        byte[] bytes = textBytes;
        // The array is reused and only grown, so it can be longer than the text; callers must use
        // getLength and not bytes.length.
        if (bytes == null || bytes.length < textLength)
        {
            textBytes = bytes = new byte[textLength];
        }

        input.readFully(bytes, 0, textLength);

        if ((flags & BIT_5) != 0)
        {
            DataReader.readInts(input, 2, scratch);
            ownerHandle = EntityHandle.getHandle(scratch[0], scratch[1]);
        }

        if ((flags & BIT_6) != 0)
        {
            position = DoubleArrayReader.readPoint(input, position);
        }

        if ((flags & BIT_7) != 0)
        {
            ascent = input.readDouble();
        }

        if ((flags & BIT_8) != 0)
        {
            descent = input.readDouble();
        }

        if ((flags & BIT_9) != 0)
        {
            leftMargin = input.readDouble();
        }

        if ((flags & BIT_10) != 0)
        {
            rightMargin = input.readDouble();
        }

        // The index range and bounds are read before the transform even though their flag bit is
        // higher. This order has to match the stream layout.
        if ((flags & BIT_12) != 0)
        {
            DataReader.readInts(input, 2, scratch);
            startIndex = scratch[0];
            endIndex = scratch[1];
            range = DoubleArrayReader.readRange(input, range);
        }

        if ((flags & BIT_11) != 0)
        {
            if (transform == null)
            {
                transform = new HMatrix();
            }
            DataReader.readMatrix(input, transform);
        }

        super.read(input, header);
    }

    /**
     * Rereads the record from the input.
     *
     * @param input The input.
     * @param header The record header.
     *
     * @exception   IOException if an I/O error has occurred.
     */
    public void reread(DataInput input, RecordHeader header)
        throws IOException
    {
        read(input, header);
    }

    /**
     * Checks for an object handle associated with this record.
     *
     * @return  <code>true</code> if there is an object handle; else
     * <code>false</code>
     */
    public boolean hasHandle()
    {
        return (false);
    }

    /**
     * Accepts a visitor to this object.
     *
     * @param   visitor     The visitor.
     *
     * @exception   IOException if an I/O error has occurred.
     * @exception   InterruptedException if the operation was interrupted
     * by an external signal.
     */
    public void accept(RecordVisitor visitor)
        throws IOException,
               InterruptedException
    {
        visitor.visit(this);
    }

    /**
     * Gets the bounds of this record.
     *
     * @param   result      Existing area for recyling.
     *
     * @return  The bounding area, or <code>null</code> if no range was read.
     */
    public PAN_Rectangle getBounds(PAN_Rectangle result)
    {
        if ((flags & BIT_12) != 0)
        {
            // Expects a non-null result argument and throws if one is not given while the range
            // flag is set.
            result.setFrameFromDiagonal(range.min, range.max);
        }
        else
        {
            result = null;
        }
        return (result);
    }

    /**
     * Returns a string representation of this object.
     *
     * @return  A fixed label.
     */
    public String toString()
    {
        return ("TString : ");
    }

} // end class TextRecord2
