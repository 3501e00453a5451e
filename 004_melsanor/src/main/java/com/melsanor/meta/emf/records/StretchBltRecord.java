/*
 * Reads an EMR_STRETCHBLT record field by field in file order, then loads the bitmap and builds
 * the transform with computeTransform. The transform object comes from the scratch buffers.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.BrushAttributes;
import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_STRETCHBLT: bounds, destination rectangle, raster operation, source origin, source
 * transform, background colour, colour usage, bitmap offsets, source extent, then the bitmap.
 */
public class StretchBltRecord extends BitBltRecordBase
{
	/**
	 * Fixed part before the bitmap data in the EMF format: 8 bytes of type and size plus the 100
	 * bytes read here up to the source extent.
	 */
	private static final int HEADER_SIZE = 108;

	private int rasterOp;
	private Transform2D transform;
	private BrushAttributes bkColor = new BrushAttributes();
	private int usage;

	public StretchBltRecord(ScratchBuffers scratch)
	{
		super(scratch);
		transform = scratch.getTransform();
	}

	/**
	 * @return the raster operation index (bits 16-23 of the ternary raster operation)
	 */
	@Override
	public int getRasterOp()
	{
		// For SRCCOPY, 0x00CC0020, the shift and mask give 0xCC.
		return (rasterOp >>> 16) & 0xFF;
	}

	public Transform2D getTransform()
	{
		return transform;
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		// These reads follow the record layout; reordering any of them shifts every later field.
		readBounds(in);
		readDestRect(in);
		rasterOp = in.readInt();
		readSrcOrigin(in);
		readTransform(in, transform);
		readColorRef(in, bkColor);
		usage = in.readInt();
		readBitmapOffsets(in);
		readSrcSize(in);
		readBitmap(in, HEADER_SIZE);
		// Reset to identity before computeTransform fills it, so getTransform returns the computed
		// transform.
		transform.identity();
		computeTransform(transform);
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF StretchBlt: \n  bounds: " + recordBounds
			+ "\n  xDest,yDest: " + getDestOrigin()
			+ "\n  Dest w,h: " + getDestWidth() + ", " + getDestHeight()
			+ "\n  rop: 0x" + Integer.toHexString(rasterOp)
			+ "\n  xSrc,ySrc: " + getSrcOrigin()
			+ "\n  Src w,h: " + getSrcWidth() + ", " + getSrcHeight()
			+ "\n  UsageSrc: " + usageName(usage);
	}
}
