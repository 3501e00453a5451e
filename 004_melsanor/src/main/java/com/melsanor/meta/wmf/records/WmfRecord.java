package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.meta.attributes.BrushAttributes;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInput;
import java.io.IOException;

/**
 * Base of every WMF record: a subclass reads its parameters from the stream, reports its bounds
 * and hands itself to a RecordVisitor.
 */
public abstract class WmfRecord
{
    private String description;

    protected void setDescription(String desc)
    {
        description = desc;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Dispatches this record to the matching method of the visitor.
     */
    public abstract void accept(RecordVisitor player)
        throws IOException, InterruptedException;

    /**
     * Reads this record's parameters; the stream is left just after the words this method
     * consumes.
     */
    public abstract void read(DataInput stream, WmfRecordHeader header)
        throws IOException;
    /**
     * Implementations either fill and return the given rectangle or return null when the record
     * has no bounds.
     */
    public abstract PAN_Rectangle getBounds(PAN_Rectangle rect);

    /**
     *  Helper method to read a wmf color,
     *
     * @param  in            The DataInput stream we are reading from
     * @return The next Color in the data stream
     * @exception  IOException  If we cannot read color
     */
    public final Color readColor(DataInput in)
        throws IOException
    {
        // DataInput always reads big-endian, so the byte order seen here depends on how the stream
        // was set up.
        int rgb = in.readInt(); //big endian
        return Util.getRGBColor(rgb);
    }


    /** WMF colors have two elements: color and mode.
     *
     */
    public void readColorAttributes(DataInput in, BrushAttributes attr)
        throws IOException
    {
        // The low 24 bits hold the color and the top byte holds the mode, e.g. 0x02112233 gives
        // color 0x112233 and mode 2.
        int rgbInfo = in.readInt();
        int rgb = rgbInfo & 0xFFFFFF;
        int mode = (rgbInfo >>> 0x18) & 0xFF;
        attr.setColor(rgb);
        attr.setMode(mode);
    }

    /**
     * The stream stores y before x, so the first short read goes to y.
     */
    protected final Point readPoint(DataInput in, Point point)
        throws IOException
    {
        point.y = in.readShort(); // swap
        point.x = in.readShort();
        return point;
    }
    /**
     * Same y-then-x order as readPoint; the shorts are sign-extended.
     */
    protected final PAN_CtlPoint readCtlPoint(DataInput in, PAN_CtlPoint point)
        throws IOException
    {
         short y = in.readShort(); // swap
         short x = in.readShort();
         point.setPoint(x, y);

        return point;
    }

    /**
     *  Helper method to read a Rectangle in wmf format
     *
     * @param  in            The DataInput stream we are reading from
     * @return The next Rectangle in the data stream
     * @exception  IOException  If we cannot read the Rectangle
     */
    protected final Rectangle readRectangle(DataInput in, Rectangle rect)
        throws IOException
    {
        // The four shorts are read in stream order, but the first and third are used as y and the
        // second and fourth as x.
        int x1 = in.readShort();
        int y1 = in.readShort();
        int x2 = in.readShort();
        int y2 = in.readShort();

        // keep x,y top left and width and
        // height positive for Java rect
        rect.x = Math.min(y1, y2);
        // e.g. shorts (10, 5, 30, 20) give x=5, y=10, width=15, height=20.
        rect.y = Math.min(x1, x2);
        rect.width = Math.abs(y2 - y1);
        rect.height = Math.abs(x2 - x1);
        return rect;
    }

    /**
     * Same swapped corner order and normalisation as readRectangle, writing into a PAN_Rectangle.
     */
    protected final PAN_Rectangle readPanRectangle(DataInput in, PAN_Rectangle rect)
        throws IOException
    {
        short x1 = in.readShort();
        short y1 = in.readShort();
        short x2 = in.readShort();
        short y2 = in.readShort();

        // keep x,y top left and width and
        // height positive for Java rect
        rect.setFrame(     Math.min(y1, y2),
        	                                    Math.min(x1, x2),
        	                                    Math.abs(y2 - y1),
        	                                    Math.abs(x2 - x1));
        return rect;
    }

    /**
     *  Helper method to read the bounds of a Rectangle in wmf format
     *
     * @param  in            The DataInput stream we are reading from
     * @return The next Rectangle in the data stream
     * @exception  IOException  If we cannot read the Rectangle
     */
    protected final Rectangle readRectangleBounds(DataInput in, Rectangle rect)
        throws IOException
    {
        // Fields arrive in reverse order: height, width, y, then x.
        short h = in.readShort() ;
        short w = in.readShort() ;
        short y = in.readShort() ;
        short x = in.readShort() ;

        rect.setBounds(x, y, w, h) ;
        return rect ;
    }

    /**
     * Same reverse order as readRectangleBounds: height, width, y, x.
     */
    protected final PAN_Rectangle readPanRectangleBounds(DataInput in, PAN_Rectangle rect)
        throws IOException
    {
        short h = in.readShort() ;
        short w = in.readShort() ;
        short y = in.readShort() ;
        short x = in.readShort() ;

        rect.setFrame(x, y, w, h) ;
        return rect ;
    }

    /**
     *  Helper method to read the bounds of a Rectangle in wmf format. Here we are
     *  give the corners and asked to create a Rect
     *
     * @param  in            The DataInput stream we are reading from
     * @return The next Rectangle in the data stream
     * @exception  IOException  If we cannot read the Rectangle
     */
    protected final PAN_Rectangle readPanRectangleCorners(DataInput in, PAN_Rectangle rect)
        throws IOException
    {
        // Unlike readPanRectangle, the corners are read as x1, y1, x2, y2 with no swap.
        short x1 = in.readShort();
        short y1 = in.readShort();
        short x2 = in.readShort();
        short y2 = in.readShort();

        // keep x,y top left and width and
        // height positive for Java rect
        rect.setFrame(   Math.min(x1, x2),
        		         Math.min(y1, y2),
        		         Math.abs(x2 - x1),
        		         Math.abs(y2 - y1));

        return rect ;
    }

    /**
     * Clears the polygon for numPoints entries, then reads x before y for each point; zero points
     * leaves it empty.
     */
    protected final PAN_CtlPolygon readPolygon(DataInput in, int numPoints, PAN_CtlPolygon poly)
        throws IOException
    {
        int x;
        int y;
        poly.reset(numPoints);
        for (int j = 0; j < numPoints; j++)
        {
            x = in.readShort();
            y = in.readShort();
            poly.addPoint(x, y);
        }
        return poly;
    }

    @Override
    public String toString()
    {
        // Subclasses append their own details after this trailing space.
        return getDescription() + " ";
    }
}
