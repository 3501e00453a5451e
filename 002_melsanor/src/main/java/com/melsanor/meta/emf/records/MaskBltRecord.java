/*
 * Parses a MaskBlt record: a destination rectangle, a raster-operation word, a source origin, a
 * source transform, a background colour, a usage value, the bitmap sizes, the mask sizes, the
 * source bitmap and, when present, a mask bitmap. read walks the DataInput in that fixed order.
 * maskInfo is filled before readBitmap, and hasMask later checks it to decide whether readMask
 * takes a mask bitmap from the stream. The mask bitmap field is final, so every read fills the
 * same instance.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.AttributeSet;
import com.melsanor.meta.dib.DibBitmap;

import java.io.DataInput;
import java.io.IOException;

public class MaskBltRecord extends SourceRecord
{
    private static int recordType = 128;
    
    /**
     * Holds the full raster-operation word as read; only bits 16-23 are kept in rasterOpCode.
     */
    protected int                rasterOpFlags = 0;    
    protected int                rasterOpCode;               // the specifier for what to do with Source, Pattern and Dest bits
    
    protected Transform2D        xFormSrc      = null; // transform to be applied to source bitmap
    protected AttributeSet       bkColorSrc    = new AttributeSet();  // background color of the source bitmap
    protected int                usageSrc      = 0;
    /**
     * Header and bits sizes of the mask bitmap; hasMask reports a mask only when both are
     * non-zero.
     */
    protected RecordSize     maskInfo      = new RecordSize();
    protected final DibBitmap      maskBitmap    = new DibBitmap();
    
    public MaskBltRecord(RecordHeader aRecHeader)
    {
        super(aRecHeader);
        // Transform taken from the header; readXForm fills it and initTransform completes it at
        // the end of read.
        xFormSrc = aRecHeader.getTransform();
    }
    
    public int getRasterOpFlags()
    {
        return rasterOpFlags;
    }

    public int getRasterOpCode()
    {
        return rasterOpCode;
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

    public RecordSize getMaskInfo()
    {
        return maskInfo;
    }

    public DibBitmap getMaskBitmap()
    {
        return maskBitmap;
    }

    @Override
    public void read( DataInput anInput, ParseContext aContext ) throws IOException
    {
        readBounds(anInput);
        readDestRect(anInput);
        rasterOpFlags = anInput.readInt();
        // Keeps bits 16-23, e.g. 0x00CC0020 gives 0xCC.
        rasterOpCode  =  (rasterOpFlags >>> 16) & 0xFF;
        readSrcPoint(anInput);
        readXForm(anInput, xFormSrc);
        readColor(anInput, bkColorSrc);
        usageSrc  = anInput.readInt();
        readBitmapInfo(anInput);
        // The mask sizes sit between the source bitmap sizes and the bitmap data, so they must be
        // read here, before readBitmap.
        maskInfo.read(anInput) ;
        readBitmap(anInput, recordType);
        // The mask data follows the source bitmap in the stream, so readMask has to come after
        // readBitmap.
        readMask(anInput);
        initTransform(xFormSrc);
    }

    protected void readMask(DataInput anInput) throws IOException
    {
        // When either size is zero nothing is read and the mask bitmap keeps whatever it held.
        if (hasMask()) {
            maskBitmap.read(anInput, null, false);
        }
    }

    public boolean hasMask()
    {
        // For example, a header size of 40 with a bits size of 0 gives false; true needs both
        // sizes non-zero.
        if ((maskInfo.getHeaderSize() != 0) &&
            (maskInfo.getBitsSize() != 0)) {
            return true;
        }
        return false;
    }
    
    @Override
    public void accept(RecordVisitor aVisitor) throws InterruptedException
    {
       aVisitor.visitMaskBlt(this);
    }

    @Override
    public String toString()
    {
        // Adds the mask sizes after the bitmap fields through RecordSize.toString.
        return "EMF MaskBlt: " +
            "\n  bounds: "              + bounds            +
            "\n  xDest,yDest: "         + getDestPoint()            +
            "\n  Dest w,h: "            + getDestWidth()        + ", " + getDestHeight()                +
            "\n  BitBltRasterOperation:  0x" + Integer.toHexString(getRasterOp()) +
            "\n  xSrc,ySrc: "           + getSrcPoint()                +
            "\n  xFormSrc: "            + getXFormSrc()      +
            "\n  BkColorSrc: "          + getBkColorSrc()    +
            "\n  UsageSrc: "            + usageName(getUsageSrc()) + " (" + getUsageSrc() + ")" +
            "\n  bitmap hdr offset: "    + getBitmapHeaderOffset()      +
            "\n  bitmap hdr size: "      + getBitmapHeaderSize()     +
            "\n  bitmap bits offset: "   + getBitmapBitsOffset()     +
            "\n  bitmap bits size: "     + getBitmapBitsSize()     + 
            getMaskInfo().toString();
    }    
}
