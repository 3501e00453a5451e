/*
 * Parses a TransparentBlt record: a destination rectangle, a transparent colour, a source origin,
 * a source transform, a background colour, a usage value, the bitmap sizes and the source extent,
 * then the bitmap itself. The transparent colour is read early and passed to
 * readTransparentBitmap, so loading the bitmap can use it. initTransform then completes xFormSrc
 * from the fields read.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.AttributeSet;

import java.io.DataInput;
import java.io.IOException;

public class TransparentBltRecord extends DestRecord
{
    private static int recordType = 108;
    /**
     * Filled by read before the bitmap data and passed to readTransparentBitmap.
     */
    protected AttributeSet  transpColor = new AttributeSet();      // transparent color in bitmap
    protected Transform2D   xFormSrc    = null;                    // transform to be applied to the source bitmap 
    protected AttributeSet  bkColorSrc  = new AttributeSet();  // background color of the source bitmap
    protected int           usageSrc;
    
    public TransparentBltRecord(RecordHeader aRecHeader)
    {
        super(aRecHeader);
        // Transform taken from the header; readXForm fills it and initTransform completes it.
        xFormSrc = aRecHeader.getTransform();
    }

    public AttributeSet getTranspColor()
    {
        return transpColor;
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
    
    @Override
    public void read( DataInput anInput, ParseContext aContext ) throws IOException
    {
        readBounds(anInput);
        readDestRect(anInput);
        readColor(anInput, transpColor);
        readSrcPoint(anInput);
        readXForm(anInput, xFormSrc);
        readColor(anInput, bkColorSrc);
        usageSrc       = anInput.readInt();
        readBitmapInfo(anInput);
        // Here the source extent comes after the bitmap sizes and before the bitmap data.
        readSrcExtent(anInput);
        // Needs transpColor to be read already, which is why its readColor runs near the start of
        // read.
        readTransparentBitmap(anInput, recordType, getTranspColor());
        initTransform(xFormSrc);
    }

    @Override
    public void accept( RecordVisitor aVisitor ) throws InterruptedException
    {
        aVisitor.visitTransparentBlt(this);
    }

    @Override
    public String toString()
    {
        // Also prints the source size, which comes from getSrcWidth and getSrcHeight once
        // readSrcExtent has run.
        return "EMF TransparentBlt: " +
            "\n  bounds: "              + bounds         +
            "\n  xDest,yDest: "         + getDestPoint()        +
            "\n  Dest w,h: "            + getDestWidth()        + ", " + getDestHeight()        +
            "\n  Transp clr: "          + getTranspColor()            +
            "\n  xSrc,ySrc: "           + getSrcPoint()                +
            "\n  Src w,h: "             + getSrcWidth()         + ", " + getSrcHeight()         +
            "\n  xFormSrc: "            + getXFormSrc()  +
            "\n  BkColorSrc: "          + getBkColorSrc() +
            "\n  UsageSrc: "            + usageName(getUsageSrc()) + " (" + getUsageSrc() + ")" +
            "\n  bitmap hdr offset: "    + getBitmapHeaderOffset()     +
            "\n  bitmap hdr size: "      + getBitmapHeaderSize()    +
            "\n  bitmap bits offset: "   + getBitmapBitsOffset()     +
            "\n  bitmap bits size: "     + getBitmapBitsSize()     ;
    }

}
