package com.melsanor.meta.emf.records;

import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.BrushAttributes;

import java.io.DataInput;
import java.io.IOException;

/**
 * The EMF TransparentBlt record: a bitmap transfer with a transparent color.
 * 
 */
public class TransparentBltRecord extends EmfBitmapRecord
{	
	private static int SIZE = 108;
	
	protected BrushAttributes transparentColor = new BrushAttributes();
	/**
	 * Null only until the constructor sets the scratch transform; readTransform needs it to be
	 * non-null.
	 */
	protected Transform2D transform = null;
	protected BrushAttributes bkColor = new BrushAttributes();
	
 	protected int usage;
	

	/**
	 * Creates a new instance of this record type.
	 */
	public TransparentBltRecord(ScratchBuffers scratch)
	{
		super(scratch);
		
		transform = scratch.getTransform();
		return;
	}
	
	
	
	public BrushAttributes getTransparentColor()
	{
		return transparentColor;
	}
	
	
	
	public Transform2D getTransform()
	{
		return transform;
	}
	
	
	
	public BrushAttributes getBkColor()
	{
		return bkColor;
	}
	
	
	
	public int getUsage()
	{
		return usage;
	}

	
	/**
	 * Reads the meta-file record from the EMF.
	 * 
	 * @param in The source stream. 
	 * 
	 * @param context The read context, not used by this record. 
	 */
	@Override
	public void read(DataInput in, EmfReadContext context)throws IOException
    {
 		// Fields are read in stream order, so moving any call shifts every later field.
 		readBounds(in);

		readDestRect(in);

		// [ 4 bytes ] transparent color
		readColorRef(in, transparentColor);
		
		readSrcOrigin(in);

		// [ 24 bytes ] source transform
		readTransform(in, transform);
	
		// [ 4 bytes ] background color
		readColorRef(in, bkColor);
	
		// [ 4 bytes ]
		usage = in.readInt();
		
		readBitmapOffsets(in);

		readSrcSize(in);

		// The transparent color is passed to the bitmap reader together with the fixed size.
		readBitmap(in, SIZE, getTransparentColor());
		
		// Runs last, so every field, including the source size and the transform read above, is
		// already set.
		computeTransform(transform);
		return;
    }
    

	/**
	 * Accepts the visitor and performs the appropriate operations for this
	 * instance. This is the only place that the appropriate EMF class to 
	 * visit is known.
	 */
	@Override
	public void accept(EmfRecordVisitor visitor)throws InterruptedException
	{
		visitor.visit(this);
		return;
	}
	
	
	
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append("EMF TransparentBlt: ");
      
		buff.append("\n  bounds: ").append(recordBounds);	
		buff.append("\n  xDest,yDest: ").append(getDestOrigin());
		buff.append("\n  Dest w,h: ").append(getDestWidth()).append(", ").append(getDestHeight());
	
		buff.append("\n  Transp clr: ").append(getTransparentColor());

		buff.append("\n  xSrc,ySrc: ").append(getSrcOrigin());
		buff.append("\n  Src w,h: ").append(getSrcWidth()).append(", ").append(getSrcHeight());
 
		buff.append("\n  xFormSrc: ").append(getTransform());
		
		buff.append("\n  BkColorSrc: ").append(getBkColor());
		// Prints the usage name followed by the raw number.
		buff.append("\n  UsageSrc: ").append(usageName(getUsage()));
		buff.append(" (").append(getUsage()).append(")");

		buff.append("\n  bitmap hdr offset: ").append(getBitmapHeaderOffset());
		buff.append("\n  bitmap hdr size: ").append(getBitmapHeaderSize());

		buff.append("\n  bitmap bits offset: ").append(getBitmapBitsOffset());
		buff.append("\n  bitmap bits size: ").append(getBitmapBitsSize());		
		return buff.toString();
	}
}
