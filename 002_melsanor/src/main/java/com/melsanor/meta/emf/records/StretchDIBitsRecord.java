package com.melsanor.meta.emf.records;

import com.melsanor.graphics2d.Transform2D;

import java.io.DataInput;
import java.io.IOException;

/**
 * The StretchDIBits record: a rectangle of pixels of a device-independent
 * bitmap stretched into a destination rectangle.
 */
public class StretchDIBitsRecord extends EmfBitmapRecord
{
    /**
     * Usage and raster operation come after the bitmap info and before the destination size in the
     * stream.
     */
    private static int recordType = 80;
    protected int      usage      = 0;
    protected int      rasterOp   = 0; // BitBlt raster operation
    protected Transform2D     xFormSrc = null;
    
    public StretchDIBitsRecord(ScratchBuffers scratch)
    {
        super(scratch);
        xFormSrc = scratch.getTransform();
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
    public void read( DataInput anInput, EmfReadContext aContext ) throws IOException
    {
        readBounds(anInput);
        readDestOrigin(anInput);
        readSrcOrigin(anInput);
        readSrcSize(anInput);
        readBitmapOffsets(anInput);
        usage    = anInput.readInt();
        
        // Right shift keeps the high 16 bits, e.g. 0x00CC0020 becomes 0xCC. It is a signed shift,
        // so a negative word stays negative.
        rasterOp = anInput.readInt();
        // convert to 16-bit rasterop
        rasterOp >>= 16;
        
        // The destination size is read after the source fields; computeTransform needs both
        // extents, so it must follow.
        readDestSize(anInput);
        readBitmap(anInput, recordType);
        // Starts from identity; the source-to-destination mapping mirrors the bitmap on an axis
        // where the source and destination extents differ in sign.
        xFormSrc.identity();
        computeTransform(xFormSrc);
    }

    @Override
    public void accept( EmfRecordVisitor aVisitor ) throws InterruptedException
    {
        aVisitor.visit(this);
    }

    @Override
    public String toString()
    {
        return "EMF StretchDIBits: " +
        "\n  bounds: "              + recordBounds         +
        "\n  xDest,yDest: "          + getDestOrigin()      +
        "\n  Dest w,h: "            + getDestWidth()        + ", " + getDestHeight() +
        "\n  xSrc,ySrc: "           + getSrcOrigin()       +
        "\n  Src w,h: "             + getSrcWidth()    + ", " + getSrcHeight()       +
        "\n  bitmap hdr offset: "    + getBitmapHeaderOffset()     +
        "\n  bitmap hdr size: "      + getBitmapHeaderSize()    +
        "\n  bitmap bits offset: "   + getBitmapBitsOffset()     +
        "\n  bitmap bits size: "     + getBitmapBitsSize()     +
        "\n  UsageSrc: "            + usageName(getUsage())   + " (" + getUsage() + ")" +
        "\n  BitBltRasterOperation:  0x" + Integer.toHexString(getRasterOp());
    }


}
