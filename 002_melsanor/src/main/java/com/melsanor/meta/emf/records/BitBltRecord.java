/*
 * Parses a BitBlt record from a sequential DataInput into a destination rectangle, a raster
 * operation, a source origin, a source transform, a background colour, a usage value and a bitmap,
 * and passes itself to a visitor through accept. read must take the fields in the stream's own
 * order, because each call advances the input; computeTransform then finishes xFormSrc from the
 * values already read.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.BrushAttributes;

import java.io.DataInput;
import java.io.IOException;

public class BitBltRecord extends BitBltRecordBase
{
    private static int recordType = 100;
    
    /**
     * Holds the raster-operation word after the shift in read, so only its upper half remains;
     * getRasterOp returns it and toString prints it in hex.
     */
    protected int                rasterOp      = 0;
    protected Transform2D        xFormSrc      = null; // transform to be applied source bitmap
    protected BrushAttributes    bkColorSrc    = new BrushAttributes();  // background color of the source bitmap
    protected int                usageSrc      = 0;
    
    public BitBltRecord(ScratchBuffers scratch)
    {
        super(scratch);
        // The source transform object comes from the scratch buffers and is later filled by
        // readTransform and adjusted by computeTransform.
        xFormSrc = scratch.getTransform();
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

    public BrushAttributes getBkColorSrc()
    {
        return bkColorSrc;
    }

    public int getUsageSrc()
    {
        return usageSrc;
    }

    @Override
    public void read( DataInput anInput, EmfReadContext aContext ) throws IOException
    {
        readBounds(anInput);
        readDestRect(anInput);
        rasterOp = anInput.readInt();
        // convert to 16-bit rasterop
        rasterOp >>= 16;
        readSrcOrigin(anInput);
        readTransform(anInput, xFormSrc);
        readColorRef(anInput, bkColorSrc);
        
        // The usage value is printed by toString both through usageName and as its raw number.
        usageSrc  = anInput.readInt();
        // The bitmap offsets must precede readBitmap, which uses them.
        readBitmapOffsets(anInput);
        readBitmap(anInput, recordType);
        // Runs last so that the destination rectangle, source origin and bitmap are all in place
        // when the transform is set up.
        computeTransform(xFormSrc);
    }

    
    @Override
    public void accept(EmfRecordVisitor aVisitor) throws InterruptedException
    {
       aVisitor.visit(this);
    }

    @Override
    public String toString()
    {
        return "EMF BitBlt: " +
            "\n  bounds: "              + recordBounds         +
            "\n  xDest,yDest: "         + getDestOrigin()        +
            "\n  Dest w,h: "            + getDestWidth()        + ", " + getDestHeight()        +
            "\n  BitBltRasterOperation:  0x" + Integer.toHexString(getRasterOp()) +
            "\n  xSrc,ySrc: "           + getSrcOrigin()                +
            "\n  xFormSrc: "            + getXFormSrc()    +
            "\n  BkColorSrc: "          + getBkColorSrc() + 
            "\n  UsageSrc: "            + usageName(getUsageSrc()) + " (" + getUsageSrc() + ")" +
            "\n  bitmap hdr offset: "    + getBitmapHeaderOffset()     +
            "\n  bitmap hdr size: "      + getBitmapHeaderSize()    +
            "\n  bitmap bits offset: "   + getBitmapBitsOffset()     +
            "\n  bitmap bits size: "     + getBitmapBitsSize()     ;
    }

}
