/*
 * Reads an EMF alpha-blend record from the stream in fixed field order: bounds, destination
 * rectangle, two ignored blend bytes, constant alpha and alpha format, source origin, source
 * transform, background color, usage, bitmap offsets, source size and finally the bitmap itself.
 * The source transform is filled in place in the Transform2D taken from the scratch buffers, and
 * computeTransform runs on it only after every field has been read. accept hands the record to the
 * visitor's matching visit overload, and toString dumps every parsed field.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.BrushAttributes;

import java.io.DataInput;
import java.io.IOException;

/** 
 * Displays pixels in the specified source rectangle by using the AC_SRC_ALPHA value for the blending function. 
 *    
 */
public class AlphaBlendRecord extends EmfBitmapRecord {
	private static int HEADER_SIZE = 108;

	protected float alpha;	// constant alpha of the blend function, scaled to 0..1
	protected int format;	// alpha format of the blend function
	protected Transform2D transform = null;
	protected BrushAttributes bkColor = new BrushAttributes();
	protected int usage;
	
	/******************************************************************************************
	 * Constructs an AlphaBlendRecord
	 ******************************************************************************************/
	public AlphaBlendRecord(ScratchBuffers scratch) {
		super(scratch);
		// The record keeps the scratch transform rather than its own, and each read overwrites it
		// in place, so getTransform reflects the most recent read.
		transform = scratch.getTransform();
	}

	/**
	 * @return  the srcConstantAlpha
	 */
	public float getAlpha() {
		return alpha;
	}
	
	/**
	 * @return the alphaFormat
	 */
	protected int getFormat() {
		return format;
	}


	/**
	 * @return the xform
	 */
	public Transform2D getTransform() {
		return transform;
	}
	
	/**
	 * @return the bkColorSrc
	 */
	public BrushAttributes getBkColor() {
		return bkColor;
	}	
	
	/**
	 * @return the "UsageSrc" mode.
	 */
	public int getUsage() {
		return usage;
	}
	
	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException {
		readBounds(in);
		readDestRect(in);
		// Both blend bytes are consumed even though their values are dropped; skipping these reads
		// would shift every later field by two bytes.
		in.readByte(); // BlendOp
		in.readByte(); // BlendFlags
		// The unsigned byte 0..255 is scaled to 0..1, so 255 gives 1.0 and 128 gives about 0.502.
		alpha = in.readUnsignedByte()/255.0f;
		format = in.readUnsignedByte();
		readSrcOrigin(in);
		readTransform(in, transform);
		readColorRef(in, bkColor);
		usage = in.readInt();
		readBitmapOffsets(in);
		readSrcSize(in);
		readBitmap(in, HEADER_SIZE);
		// Must stay last, after readTransform has filled the transform and the size and bitmap
		// fields are set.
		computeTransform(transform);
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException{
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return "EMF AlphaBlend: \n"
			+ "  bounds: " + recordBounds
			+ "\n  xDest,yDest: " + getDestOrigin()
			+ "\n  Dest w,h: " + getDestWidth() + ", " + getDestHeight()
			+ "\n  srcConstantAlpha:  " + getAlpha()
			+ "\n  alphaFormat:  " + getFormat()			
			+ "\n  xSrc,ySrc: " + getSrcOrigin() 
			+ "\n  xFormSrc: " + getTransform()
			+ "\n  BkColorSrc: " + getBkColor()
			+ "\n  UsageSrc: " + usageName(getUsage())
			+ " (" + getUsage() + ")"
			+ "\n  bitmap hdr offset: " + getBitmapHeaderOffset()
			+ "\n  bitmap hdr size: " + getBitmapHeaderSize()
			+ "\n  bitmap bits offset: " + getBitmapBitsOffset()
			+ "\n  bitmap bits size: " + getBitmapBitsSize()
			+ "\n  Src w,h: " + getSrcWidth() + ", " + getSrcHeight();
	}	
}
