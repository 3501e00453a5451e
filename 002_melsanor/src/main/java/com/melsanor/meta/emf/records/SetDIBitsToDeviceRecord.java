/*
 * Parses a SetDIBitsToDevice record: a destination point, the source origin and size, the bitmap
 * sizes, a usage value, the first scan line and the scan-line count, then the bitmap data. No
 * transform or background colour is read from this record's stream, so xFormSrc gets its final
 * form only from initTransform, applied to the fields read here.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.graphics2d.Transform2D;

import java.awt.Dimension;
import java.io.DataInput;
import java.io.IOException;

/**
 * The transform taken from the header is reset to identity
 * before it is set up for this record.
 */
public class SetDIBitsToDeviceRecord extends SourceRecord
{
    private static int recordType = 76;
    /**
     * Source extent; getSrcWidth and getSrcHeight return its width and height as doubles.
     */
    protected Dimension srcSize        = new Dimension();
    protected int       usageSrc;
    protected int       startScan;         // first scan line
    /**
     * Stored exactly as read and printed by toString together with startScan.
     */
    protected int       scanLineCount;     // how many scan lines to copy
    protected Transform2D      xFormSrc=null;
    
    public SetDIBitsToDeviceRecord(RecordHeader aRecHeader)
    {
        super(aRecHeader);
        xFormSrc = aRecHeader.getTransform();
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
    
    public int getUsageSrc()
    {
        return usageSrc;
    }

    public int getStartScan()
    {
        return startScan;
    }

    public int getScanLineCount()
    {
        return scanLineCount;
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
        readSrcSize(anInput);
        readBitmapInfo(anInput);
        
        // These three ints follow the bitmap sizes and come before the bitmap data in the stream;
        // moving them would shift every field read after them.
        usageSrc      = anInput.readInt();
        startScan     = anInput.readInt();
        scanLineCount = anInput.readInt();

        readBitmap(anInput, recordType);
        // Throws away whatever the header's transform held, since no transform is read for this
        // record.
        xFormSrc.identity();
        initTransform(xFormSrc);
    }

    /**
     * Reads width and height into srcSize through the inherited readSize.
     */
    protected void readSrcSize(DataInput anInput) throws IOException
    {
        readSize(anInput, srcSize);
    }

    @Override
    public void accept( RecordVisitor aVisitor ) throws InterruptedException
    {
        aVisitor.visitSetDIBitsToDevice(this);
    }

    @Override
    public String toString()
    {
        return "EMF SetDIBitsToDevice: " +
            "\n  bounds: "              + bounds    +
            "\n  xDest,yDest: "         + getDestPoint()      +
            "\n  xSrc,ySrc: "           + getSrcPoint()       +
            "\n  Src w,h: "             + getSrcWidth() + ", " + getSrcHeight()     +
            "\n  bitmap hdr offset: "    + getBitmapHeaderOffset()     +
            "\n  bitmap hdr size: "      + getBitmapHeaderSize()    +
            "\n  bitmap bits offset: "   + getBitmapBitsOffset()     +
            "\n  bitmap bits size: "     + getBitmapBitsSize()     +
            "\n  UsageSrc: "            + usageName(getUsageSrc()) + " (" + getUsageSrc() + ")" +
            "\n  iStartScan: "          + getStartScan()               +
            "\n  num scan lines: "      + getScanLineCount();
    }

}
