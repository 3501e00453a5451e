/*
 * Parses a PlgBlt record, which maps a source rectangle of a bitmap onto a parallelogram given by
 * three corner points. read fills the three corners, the source origin and size, the source
 * transform, the background colour, the usage value, the bitmap sizes, the extra sizes and the
 * bitmap in stream order, and initTransform then completes xFormSrc. getLowerRight derives the
 * fourth corner on demand, and computeFrame builds an axis-aligned frame from the upper-left
 * corner.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.AttributeSet;

import java.awt.Dimension;
import java.io.DataInput;
import java.io.IOException;

public class PlgBltRecord extends SourceRecord
{
    private static int recordType = 140;
    
    // The three given corner points of the parallelogram.
    // The lower-right corner is not stored; it is implied by the other three.
    //
    protected PAN_CtlPoint upperLeft  = new PAN_CtlPoint();
    protected PAN_CtlPoint upperRight = new PAN_CtlPoint();
    protected PAN_CtlPoint lowerLeft  = new PAN_CtlPoint();
    /**
     * Stays null until getLowerRight first runs, and after that holds the derived corner.
     */
    protected PAN_CtlPoint lowerRight = null;

    /**
     * Source extent read from the stream; getSrcWidth and getSrcHeight return its values instead
     * of the superclass versions.
     */
    protected Dimension          srcSize       = new Dimension();
    protected Transform2D        xFormSrc      = null; // transform to be applied to source bitmap
    protected AttributeSet       bkColorSrc    = new AttributeSet();  // background color of the source bitmap
    protected int                usageSrc      = 0;
    /**
     * A second pair of sizes, read after the source bitmap sizes and before the bitmap data;
     * toString prints it last.
     */
    protected RecordSize     extraInfo     = new RecordSize();
    
    public PlgBltRecord(RecordHeader aRecHeader)
    {
        super(aRecHeader);
        xFormSrc = aRecHeader.getTransform();
    }
    
    public final PAN_CtlPoint getUpperLeft()
    {
        return upperLeft;
    }

    public final PAN_CtlPoint getUpperRight()
    {
        return upperRight;
    }
    
    /**
     * Fills the given frame and returns it, using the upper-left corner, only the x of the
     * upper-right and only the y of the lower-left. For example, UL (2,3), UR (12,3) and LL (2,9)
     * give a frame at (2,3) of 10 by 6. Skew is ignored, so UR (12,5) would give the same width.
     */
    public PAN_Rectangle computeFrame(PAN_Rectangle aFrame)
    {
        double w = upperRight.x - upperLeft.x;
        double h = lowerLeft.y - upperLeft.y;
        aFrame.setFrame(upperLeft.x, upperLeft.y, w, h);
        return aFrame;
    }

    public final PAN_CtlPoint getLowerLeft()
    {
        return lowerLeft;
    }
    
    public final PAN_CtlPoint getLowerRight()
    {
        // Worked out once, on the first call, and kept in lowerRight.
        if (lowerRight ==  null) {
            // give the implied point.
            double x = lowerLeft.x + upperRight.x - upperLeft.x;
            double y = lowerLeft.y + upperRight.y - upperLeft.y;
            lowerRight = new PAN_CtlPoint(x, y);   
        }
        return lowerRight;
    }
    
    @Override
    public final double getSrcWidth()
    {
        return srcSize.getWidth();
    }

    @Override
    public final double getSrcHeight()
    {
        return srcSize.getHeight();
    }

    public Transform2D getXFormSrc()
    {
        return xFormSrc;
    }

    public AttributeSet getBkColorSrc()
    {
        return bkColorSrc;
    }

    public int getUsageSrc()
    {
        return usageSrc;
    }

    public RecordSize getExtraInfo()
    {
        return extraInfo;
    }

    @Override
    public void read(DataInput anInput, ParseContext aContext) throws IOException
    {
        readBounds(anInput);
        readPoint(anInput, upperLeft);
        readPoint(anInput, upperRight);
        readPoint(anInput, lowerLeft);
        readSrcPoint(anInput);
        // The source size follows the source origin in the stream; readSrcSize stores it in
        // srcSize.
        readSrcSize(anInput);
        readXForm(anInput, xFormSrc);
        readColor(anInput, bkColorSrc);
        usageSrc  = anInput.readInt();
        readBitmapInfo(anInput);
        // Read between the bitmap sizes and the bitmap data, so this order matches the stream.
        extraInfo.read(anInput) ;
        readBitmap(anInput, recordType);
        initTransform(xFormSrc);
    }
    
    protected void readSrcSize(DataInput anInput) throws IOException
    {
        readSize(anInput, srcSize);
    }

    @Override
    public void accept( RecordVisitor aVisitor ) throws InterruptedException
    {
        aVisitor.visitPlgBlt(this);
    }

    @Override
    public String toString()
    {
        // Prints the three given corners; the derived lower-right corner is not printed.
        return "EMF PlgBlt: " +
        "\n  bounds: "              + bounds            +
        "\n  plg upper-left: ("      + getUpperLeft().getX()   + ", " + getUpperLeft().getY() + ")" +
        "\n  plg upper-right:("      + getUpperRight().getX()  + ", " + getUpperRight().getY() + ")" +
        "\n  plg lower-left: ("      + getLowerLeft().getX()   + ", " + getLowerLeft().getY() + ")"   +
        "\n  xSrc,ySrc: "           + getSrcPoint()                +
        "\n  Src w,h: "             + getSrcWidth()      + ", " + getSrcHeight()                         +
        "\n  xFormSrc: "            + getXFormSrc()      +
        "\n  BkColorSrc: "          + getBkColorSrc()    +
        "\n  UsageSrc: "            + usageName(getUsageSrc()) + " (" + getUsageSrc() + ")" +
        "\n  bitmap hdr offset: "    + getBitmapHeaderOffset()      +
        "\n  bitmap hdr size: "      + getBitmapHeaderSize()     +
        "\n  bitmap bits offset: "   + getBitmapBitsOffset()     +
        "\n  bitmap bits size: "     + getBitmapBitsSize()     + 
        getExtraInfo().toString();
    }
}
