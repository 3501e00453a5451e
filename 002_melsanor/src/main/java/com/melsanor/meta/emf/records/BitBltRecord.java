package com.melsanor.meta.emf.records;

import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.AttributeSet;

import java.io.DataInput;
import java.io.IOException;

/**
 * Parses a BitBlt record; the source transform object from the header is filled while reading.
 */
public class BitBltRecord extends SourceRecord
{
    private static int recordType = 100;
    
    protected int                rasterOp      = 0;
    protected Transform2D        xFormSrc      = null; // transform to be applied source bitmap
    protected AttributeSet       bkColorSrc    = new AttributeSet();  // background color of the source bitmap
    protected int                usageSrc      = 0;
    
    public BitBltRecord(RecordHeader aRecHeader)
    {
        super(aRecHeader);
        xFormSrc = aRecHeader.getTransform();
    }
    
    @Override
    public int getRasterOp()
    {
        return rasterOp;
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
        // The full 32-bit raster operation word is read here.
        rasterOp = anInput.readInt();
        // convert to 16-bit rasterop
        rasterOp >>= 16;
        readSrcPoint(anInput);
        readXForm(anInput, xFormSrc);
        readColor(anInput, bkColorSrc);
        
        usageSrc  = anInput.readInt();
        // The bitmap info must precede readBitmap, which uses its offsets and sizes.
        readBitmapInfo(anInput);
        readBitmap(anInput, recordType);
        // Runs last, after the transform has been filled from the stream.
        initTransform(xFormSrc);
    }

    
    @Override
    public void accept(RecordVisitor aVisitor) throws InterruptedException
    {
       aVisitor.visitBitBlt(this);
    }

    @Override
    public String toString()
    {
        return "EMF BitBlt: " +
            "\n  bounds: "              + bounds         +
            "\n  xDest,yDest: "         + getDestPoint()        +
            "\n  Dest w,h: "            + getDestWidth()        + ", " + getDestHeight()        +
            "\n  BitBltRasterOperation:  0x" + Integer.toHexString(getRasterOp()) +
            "\n  xSrc,ySrc: "           + getSrcPoint()                +
            "\n  xFormSrc: "            + getXFormSrc()    +
            "\n  BkColorSrc: "          + getBkColorSrc() + 
            "\n  UsageSrc: "            + usageName(getUsageSrc()) + " (" + getUsageSrc() + ")" +
            "\n  bitmap hdr offset: "    + getBitmapHeaderOffset()     +
            "\n  bitmap hdr size: "      + getBitmapHeaderSize()    +
            "\n  bitmap bits offset: "   + getBitmapBitsOffset()     +
            "\n  bitmap bits size: "     + getBitmapBitsSize()     ;
    }

}
