/*
 * Decodes a masked bit-block transfer record: destination bounds and rectangle, the raster
 * operation, source origin, source transform, background colour, colour usage and source bitmap
 * offsets. It then reads an 8-byte block into srcSize, skips 20 bytes of mask fields and reads the
 * source bitmap when one is present. The transform object comes from the shared ScratchBuffers and
 * is filled in place, then passed to computeTransform once every field has been read. Accessors
 * expose the decoded values to the visitor reached through accept.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.BrushAttributes;
import com.melsanor.meta.dib.DibBitmap;

import java.io.DataInput;
import java.io.IOException;

public class MaskBltRecord extends BitBltRecordBase
{
    
    /**
     * Size of the fixed part of the record (header included) that the source bitmap follows.
     */
    private static int fixedSize = 128;
    
    protected int rasterOp = 0;
    
    protected int rasterOpCode;
    
    /**
     * This is the instance returned by ScratchBuffers.getTransform, so every record built from one
     * ScratchBuffers writes into the same transform. Its contents hold for this record only until
     * the next such record is read.
     */
    protected Transform2D transform = null;
    
    protected BrushAttributes bkColor = new BrushAttributes();
    
    protected int usageSrc = 0;
    
    protected BitmapSize srcSize = new BitmapSize();
    
    protected final DibBitmap dib = new DibBitmap();
    
    
    
    public MaskBltRecord(ScratchBuffers data)
    {
        super(data);
        
        this.transform = data.getTransform();
    }
    
    
    public int getRasterOp()
    {
        return rasterOp;
    }
    
    
    public int getRasterOpCode()
    {
        return rasterOpCode;
    }
    
    
    public Transform2D getTransform()
    {
        return transform;
    }
    
    
    public BrushAttributes getBkColor()
    {
        return bkColor;
    }
    
    
    public int getUsageSrc()
    {
        return usageSrc;
    }
    
    
    public BitmapSize getSrcSize()
    {
        return srcSize;
    }
    
    
    public DibBitmap getDib()
    {
        return dib;
    }
    
	
	@Override
	public void read(DataInput dataIn, EmfReadContext context) throws IOException
    {
        readBounds(dataIn);								// 16
        readDestRect(dataIn);						// 16
        
        this.rasterOp = dataIn.readInt();				// 4 bytes  
        // Bits 16-23 of the raster operation are kept as the op code, e.g. 0x00CC0020 gives
        // 0xCC.
        this.rasterOpCode = ((rasterOp >>> 16) & 0x000000FF);
        
        readSrcOrigin(dataIn);						// 8
        
        readTransform(dataIn, transform);				// 24
        
        readColorRef(dataIn, bkColor);				    // 4
        
        this.usageSrc = dataIn.readInt();				// 4
        
        readBitmapOffsets(dataIn);		// 16
        
        srcSize.read(dataIn);							// 8 mask origin
        
        // With the fields above, this brings the read to 128 bytes from the record start (8 header
        // + 16 + 16 + 4 + 8 + 24 + 4 + 4 + 16 + 8 + 20), matching fixedSize.
        dataIn.skipBytes(20);							// 20 mask usage, mask bitmap offsets
		
		readBitmapBits(dataIn);
		
		// Uses the values readTransform stored above; it runs last, after every field of the
		// record has been consumed.
		computeTransform(transform);
    }
    
	
    protected void readBitmapBits(DataInput dataIn) throws IOException
    {
    	// Bits are read only when the record has a source bitmap; otherwise the dib is left
    	// untouched and nothing is read.
    	if(hasBitmap())
    	{
    	    // The header offset counts from the record start, so subtracting the 128 bytes already
    	    // read gives the gap to skip. An offset of 140 skips 12 bytes; an offset of 128 skips
    	    // none.
    	    dataIn.skipBytes(getBitmapHeaderOffset() - fixedSize);
    	    dib.read(dataIn, null, false);
    	}
    }
    
    
    public boolean hasBitmap()
    {
        // A zero header size is how the record marks that no source bitmap follows, and
        // readBitmapBits then reads nothing.
        return getBitmapHeaderSize() != 0;
    }
    
    
    @Override
    public void accept(EmfRecordVisitor visitor) throws InterruptedException
    {
        visitor.visit(this);
    }

    
    @Override
    public String toString()
    {
        return "EMF MaskBlt: "
        + "\n  bounds: " + recordBounds
        + "\n  xDest,yDest: " + getDestOrigin()
        + "\n  Dest w,h: " + getDestWidth() + ", " + getDestHeight()
        + "\n  BitBltRasterOperation:  0x" + Integer.toHexString(getRasterOp())
        + "\n  xSrc,ySrc: " + getSrcOrigin()
        + "\n  xFormSrc: " + getTransform()
        + "\n  BkColorSrc: " + getBkColor()
        + "\n  UsageSrc: " + usageName(getUsageSrc()) + " (" + getUsageSrc() + ")"
    	+ "\n  bitmap hdr offset: " + getBitmapHeaderOffset()
    	+ "\n  bitmap hdr size: " + getBitmapHeaderSize()
    	+ "\n  bitmap bits offset: " + getBitmapBitsOffset()
        + "\n  bitmap bits size: " + getBitmapBitsSize()
		+ getSrcSize().toString();
    }
}
