package com.melsanor.meta.emf.records;

import com.melsanor.graphics2d.Transform2D;

import java.io.DataInput;
import java.io.IOException;

/**
 * The StretchDIBits record: a rectangle of pixels of a device-independent
 * bitmap stretched into a destination rectangle.
 */
public class StretchDIBitsRecord extends DestRecord
{
    /**
     * Usage and raster operation come after the bitmap info and before the destination size in the
     * stream.
     */
    private static int recordType = 80;
    protected int      usage      = 0;
    protected int      rasterOp   = 0; // BitBlt raster operation
    protected Transform2D     xFormSrc = null;
    
    public StretchDIBitsRecord(RecordHeader aRecHeader)
    {
        super(aRecHeader);
        xFormSrc = aRecHeader.getTransform();
    }
    
    public int getUsage()
    {
        return usage;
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

    @Override
    public void read( DataInput anInput, ParseContext aContext ) throws IOException
    {
        readBounds(anInput);
        readDestPoint(anInput);
        readSrcPoint(anInput);
        readSrcExtent(anInput);
        readBitmapInfo(anInput);
        usage    = anInput.readInt();
        
        // Right shift keeps the high 16 bits, e.g. 0x00CC0020 becomes 0xCC. It is a signed shift,
        // so a negative word stays negative.
        rasterOp = anInput.readInt();
        // convert to 16-bit rasterop
        rasterOp >>= 16;
        
        // The destination size is read after the source fields; applyFlips needs both extents, so
        // it must follow.
        readDestSize(anInput);
        readBitmap(anInput, recordType);
        // Starts from identity so that only the mirroring from applyFlips is applied.
        xFormSrc.identity();
        applyFlips();
    }

    // mirror the transform on an axis where source and destination extents differ in sign
    private void applyFlips()
    {
        // Each factor is -1 only when source and destination extents have opposite signs; a zero
        // extent leaves the factor 1.
        double fx=1, fy=1;
        
        if (getSrcWidth()*getDestWidth()<0) {
            fx = -1;
        }
        if (getSrcHeight()*getDestHeight()<0) {
            fy = -1;
        }
        initFlippedTransform(xFormSrc, fx, fy);
    }

    @Override
    public void accept( RecordVisitor aVisitor ) throws InterruptedException
    {
        aVisitor.visitStretchDIBits(this);
    }

    @Override
    public String toString()
    {
        return "EMF StretchDIBits: " +
        "\n  bounds: "              + bounds         +
        "\n  xDest,yDest: "          + getDestPoint()      +
        "\n  Dest w,h: "            + getDestWidth()        + ", " + getDestHeight() +
        "\n  xSrc,ySrc: "           + getSrcPoint()       +
        "\n  Src w,h: "             + getSrcWidth()    + ", " + getSrcHeight()       +
        "\n  bitmap hdr offset: "    + getBitmapHeaderOffset()     +
        "\n  bitmap hdr size: "      + getBitmapHeaderSize()    +
        "\n  bitmap bits offset: "   + getBitmapBitsOffset()     +
        "\n  bitmap bits size: "     + getBitmapBitsSize()     +
        "\n  UsageSrc: "            + usageName(getUsage())   + " (" + getUsage() + ")" +
        "\n  BitBltRasterOperation:  0x" + Integer.toHexString(getRasterOp());
    }


}
