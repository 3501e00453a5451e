package com.melsanor.cmf.records;

import com.melsanor.cmf.util.DataReader;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * Meta Draw File Line record object.
 *
 */
public class LineRecord2
    extends MetaRecord
{

    /**
     * Bitmask for a detected arrow at the starting point.
     */
    private static final byte START_ARROW_FLAG = 1 << 0;

    /**
     * Bitmask for a detected arrow at the ending point.
     */
    private static final byte END_ARROW_FLAG = 1 << 1;

    /**
     * Number of header fields to read.
     */
    private static final int HEADER_LENGTH = 4;

    /**
     * The line geometry.
     */
    private PAN_Line line = new PAN_Line();

    /**
     * Bitmask for presence/absence of arrows.
     */
    private byte flags;

    /**
     * Arrow width.
     */
    private double arrowWidth;

    /**
     * Arrow height.
     */
    private double arrowHeight;

    /**
     * Start arrow offset.
     */
    private PAN_CtlPoint startOffset = new PAN_CtlPoint();

    /**
     * End arrow offset.
     */
    private PAN_CtlPoint endOffset = new PAN_CtlPoint();

    /**
     * Coordinate data.
     */
    private double[] coords = new double[4];

    /**
     * Outline polygon.
     */
    private PAN_CtlPolygon outline = new PAN_CtlPolygon(4);

    /**
     * Reads in the data for this record from the stream.
     *
     * @param    input    The input stream; never <code>null</code>.
     * @param    header    The processed record header.
     *
     * @exception   IOException if an I/O error has occurred.
     */
    public void read(DataInput input, RecordHeader header)
        throws IOException
    {

        // Clearing the outline to zero points makes getBounds rebuild it from the newly read line
        // and offsets instead of reusing the corners of the previous record.
        outline.reset(4);

        // Bit 0 marks a start arrow and bit 1 an end arrow; any other bits are kept in flags but
        // never tested.
        flags = input.readByte();
        double[] values = coords;
        // The stream interleaves fields, reading all four X values and then all four Y values, so
        // both passes reuse the same scratch array.
        DataReader.readDoubles(input, 4, values);
        startOffset.x = values[0];
        endOffset.x = values[1];
        double x1 = values[2];
        double x2 = values[3];

        // This overwrites coords, so every X value has to be copied out of it before the second
        // read.
        DataReader.readDoubles(input, 4, values);
        startOffset.y = values[0];
        endOffset.y = values[1];
        double y1 = values[2];
        double y2 = values[3];

        line.setLine(x1, y1, x2, y2);
        // The two arrow sizes are only present in the stream when at least one arrow flag is set;
        // reading them in any other case would misalign every following field.
        if (hasStartArrow() || hasEndArrow())
        {
            DataReader.readDoubles(input, 2, values);
            arrowWidth = values[0];
            arrowHeight = values[1];
        }
        else
        {
            // Zeroed here so that a reused record never reports arrow sizes left over from an
            // earlier read.
            arrowWidth = arrowHeight = 0.0;
        }

        // The base class data follows this record's own fields, so it has to be read last.
        super.read(input, header);
    }

    /**
     * Accepts a visitor to this object.
     *
     * @param   visitor     The visitor.
     *
     * @exception    IOException if an I/O error has occurred.
     * @exception InterruptedException if the operation was interrupted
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
     * @param   result      An existing bounding rectangle for recyling.
     *
     * @return  The bounding rectangle.
     */
    public PAN_Rectangle getBounds(PAN_Rectangle result)
    {
        PAN_CtlPolygon o = outline;
        // The outline is rebuilt only while it lacks four points, which after a read is always the
        // case on the first call.
        if (o.npoints != 4)
        {
            toPolygon(o);
        }
        return (o.getBounds(result));
    }

    /**
     * Gets the polygon outline of this line.
     *
     * @param   result      An existing polygon for recyling.
     *
     * @return  The outline polygon.
     */
    public PAN_CtlPolygon toPolygon(PAN_CtlPolygon result)
    {
        if (result == null)
        {
            result = new PAN_CtlPolygon(4);
        }

        // Always refills exactly four corners, discarding whatever points the recycled polygon
        // held before.
        result.reset(4);

        PAN_Line line = this.line;
        double x0 = line.getX1();
        double y0 = line.getY1();
        double x1 = line.getX2();
        double y1 = line.getY2();
        PAN_CtlPoint start = startOffset;
        PAN_CtlPoint end = endOffset;

        // Each end is widened by half of its offset vector on either side, giving a quad around
        // the line. For example, a start of (0,0) with an offset of (0,2) gives the corners (0,-1)
        // and (0,1).
        result.addPoint(x0 - start.x / 2, y0 - start.y / 2);
        result.addPoint(x1 - end.x / 2, y1 - end.y / 2);
        result.addPoint(x1 + end.x / 2, y1 + end.y / 2);
        result.addPoint(x0 + start.x / 2, y0 + start.y / 2);

        return (result);
    }

    /**
     * Gets the line geometry.
     *
     * @return  The geometry.
     */
    public PAN_Line getLine()
    {
        return (line);
    }

    /**
     * Gets the arrow width (X direction).
     *
     * @return  The width.
     */
    public double getArrowWidth()
    {
        return (arrowWidth);
    }

    /**
     * Gets the arrow height (Y direction).
     *
     * @return  The height.
     */
    public double getArrowHeight()
    {
        return (arrowHeight);
    }

    /**
     * Checks for a starting arrow.
     *
     * @return  <code>true</code> if there is a starting arrow; else
     * <code>false</code>
     */
    public boolean hasStartArrow()
    {
        return ((flags & START_ARROW_FLAG) != 0);
    }

    /**
     * Checks for an ending arrow.
     *
     * @return  <code>true</code> if there is an ending arrow; else
     * <code>false</code>
     */
    public boolean hasEndArrow()
    {
        return ((flags & END_ARROW_FLAG) != 0);
    }

    /**
     * Gets the start offset.
     *
     * @return  The offset.
     */
    public PAN_CtlPoint getStartOffset()
    {
        return (startOffset);
    }

    /**
     * Gets the end offset.
     *
     * @return  The offset.
     */
    public PAN_CtlPoint getEndOffset()
    {
        return (endOffset);
    }

} // end class LineRecord2
