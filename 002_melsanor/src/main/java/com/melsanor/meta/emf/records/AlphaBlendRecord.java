package com.melsanor.meta.emf.records;

import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.AttributeSet;

import java.io.DataInput;
import java.io.IOException;

/**
 * Parses an AlphaBlend record; the source transform object comes from the record header and is
 * filled in while reading.
 */
public class AlphaBlendRecord extends DestRecord
{
    /**
     * Shares its value with TransparentBltRecord; it is passed to readBitmap.
     */
    private static int recordType = 108;
    /**
     * Stored as a fraction: the raw byte 0..255 is divided by 255, so 128 gives about 0.502.
     */
    protected float srcConstantAlpha;         // The source alpha blending factor to be applied to the whole source bitmap.
    protected int   alphaFormat;              // alpha format of the source bitmap

    protected Transform2D     xFormSrc     = null; // transform to be applied to the source bitmap
    protected AttributeSet    bkColorSrc   = new AttributeSet();   // background color of the source bitmap
    protected int             usageSrc;
    
    public AlphaBlendRecord(RecordHeader aRecHeader)
    {
        super(aRecHeader);
        xFormSrc = aRecHeader.getTransform();
    }

    /**
     * @return the source alpha blending factor to be applied to the whole source bitmap, in [0,1].
     */
    public float getSrcConstantAlpha()
    {
        return srcConstantAlpha;
    }

    /**
     * @return the alpha format of the source bitmap
     */
    protected int getAlphaFormat()
    {
        return alphaFormat;
    }

    /**
     * @return transform to be applied to the source bitmap
     */
    public Transform2D getXFormSrc()
    {
        return xFormSrc;
    }

    /**
     * @return background color of the source bitmap
     */
    public AttributeSet getBkColorSrc()
    {
        return bkColorSrc;
    }

    /**
     * @return the usage value of the source bitmap
     */
    public int getUsageSrc()
    {
        return usageSrc;
    }

    @Override
    public void read( DataInput anInput, ParseContext aContext ) throws IOException
    {
        // Fields are read strictly in stream order; moving any call shifts every later field.
        readBounds(anInput);
        readDestRect(anInput);
        // These two bytes are consumed only to keep the stream aligned before the alpha byte.
        anInput.readByte(); // ignored
        anInput.readByte(); // ignored
        // Unsigned read keeps 255 as 1.0 instead of a negative value.
        srcConstantAlpha = ((float)anInput.readUnsignedByte()/255.0f);
        alphaFormat = anInput.readUnsignedByte();
        readSrcPoint(anInput);
        // Fills the header's transform in place, so the header and this record share one object.
        readXForm(anInput, xFormSrc);
        readColor(anInput, bkColorSrc);
        usageSrc = anInput.readInt();
        readBitmapInfo(anInput);
        readSrcExtent(anInput);
        readBitmap(anInput, recordType);
        // Runs last, after the source point, transform and extents it depends on have been read.
        initTransform(xFormSrc);
    }

    @Override
    public void accept( RecordVisitor aVisitor ) throws InterruptedException
    {
        aVisitor.visitAlphaBlend(this);
    }

    @Override
    public String toString()
    {
        return "EMF AlphaBlend: " +
        "\n  bounds: "              + bounds         +
        "\n  xDest,yDest: "         + getDestPoint()        +
        "\n  Dest w,h: "            + getDestWidth()        + ", " + getDestHeight()        +
        "\n  srcConstantAlpha:  "    + getSrcConstantAlpha() +
        "\n  alphaFormat:  "        + getAlphaFormat() +
        "\n  xSrc,ySrc: "           + getSrcPoint()        +
        "\n  xFormSrc: "            + getXFormSrc() +
        "\n  BkColorSrc: "          + getBkColorSrc() +
        "\n  UsageSrc: "            + usageName(getUsageSrc())   + " (" + getUsageSrc() + ")" +
        "\n  bitmap hdr offset: "    + getBitmapHeaderOffset()     +
        "\n  bitmap hdr size: "      + getBitmapHeaderSize()    +
        "\n  bitmap bits offset: "   + getBitmapBitsOffset()    +
        "\n  bitmap bits size: "     + getBitmapBitsSize()    +
        "\n  Src w,h: "             + getSrcWidth()   + ", " + getSrcHeight();
    }
}
