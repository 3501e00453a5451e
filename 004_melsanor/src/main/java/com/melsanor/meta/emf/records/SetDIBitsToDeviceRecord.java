package com.melsanor.meta.emf.records;

import com.melsanor.graphics2d.Transform2D;

import java.awt.Dimension;
import java.io.DataInput;
import java.io.IOException;

/** 
 * This record operates on a DIB. This record has the same effect as the EMR_BITBLT record when the rop parameter 
 * specifies SRCCOPY. 
 *
 * The EMR_SETDIBITSTODEVICE record specifies an operation to transfer a block of pixels according to the specified 
 * raster operation from a DIB to a specified rectangular block of the destination bitmap. 
 * 
 * The source rectangle is defined by the xSrc and ySrc (origin) and the cxSrc and cySrc members of the 
 * EMR_SETDIBITSTODEVICE record. Scan lines are copied from the source rectangle of the DIB to the specified 
 * rectangle of the recording device context. 
 *    
 */
public class SetDIBitsToDeviceRecord extends BitBltRecordBase {
	/**
	 * Fixed part of the record before the bitmap offsets are resolved; readBitmap uses it to place
	 * the header and bits relative to the record start.
	 */
	private static int HEADER_SIZE = 76;

	protected Dimension srcSize = new Dimension();
	protected int usage;
	protected int startScan;
	protected int scanLines;
	/**
	 * Shared with the scratch buffers, so every record built from the same scratch reuses one
	 * transform instance.
	 */
	protected Transform2D transform = null;

	/******************************************************************************************
	 * Constructs an SetDIBitsToDeviceRecord
	 ******************************************************************************************/
	public SetDIBitsToDeviceRecord(ScratchBuffers scratch) {
		super(scratch);
		// The transform comes from the shared scratch and is overwritten by each read, so callers
		// must use it before the next record is read.
		transform = scratch.getTransform();
	}
	
	
	/**
	 * @return the source width
	 */
	@Override
	public final double getSrcWidth() {
		return srcSize.getWidth();
	}
	
	/**
	 * @return the source height
	 */
	@Override
	public final double getSrcHeight() {
		return srcSize.getHeight();
	}
	
	
	/**
	 * @return the "UsageSrc" mode.
	 */
	public int getUsage() {
		return usage;
	}

	/**
	 * @return iStartScan - index of the first scan line in the array.
	 */
	public int getStartScan() {
		return startScan;
	}

	/**
	 * @return cScans - The number of scan lines contained in the DIB array.
	 */
	public int getScanLines() {
		return scanLines;
	}
	
	/**
	 * @return the transform
	 */
	public Transform2D getTransform() {
		return transform;
	}
	
	
	/**
	 * Field order follows the record layout and must not be rearranged: bounds, destination
	 * origin, source origin, source size, bitmap offsets, usage, start scan, scan count, then the
	 * bitmap.
	 */
	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException {
		readBounds(in);
		readDestOrigin(in);
		readSrcOrigin(in);
		readSrcSize(in);
		readBitmapOffsets(in);
		usage = in.readInt();
		startScan = in.readInt();
		scanLines = in.readInt();
		readBitmap(in, HEADER_SIZE);
		
		// Reset first because the scratch transform still holds the previous record's matrix;
		// without this computeTransform would compose onto stale values.
		transform.identity();
		computeTransform(transform);		
	}
	
	/**
	 * Reads the source width and height.
	 * @param in
	 * @throws IOException
	 */
	protected void readSrcSize(DataInput in) throws IOException {
		readDimension(in, srcSize);	
	}
	
	
	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException {
		visitor.visit(this);
	}	
	
	@Override
	public String toString() {
		return "EMF SetDIBitsToDevice: \n"
			+ "  bounds: " + recordBounds
			+ "\n  xDest,yDest: " + getDestOrigin() 
			+ "\n  xSrc,ySrc: " + getSrcOrigin() 
			+ "\n  Src w,h: " + getSrcWidth() + ", " + getSrcHeight() 
			+ "\n  bitmap hdr offset: " + getBitmapHeaderOffset()
			+ "\n  bitmap hdr size: " + getBitmapHeaderSize()
			+  "\n  bitmap bits offset: " + getBitmapBitsOffset()
			+  "\n  bitmap bits size: " + getBitmapBitsSize()
			+  "\n  UsageSrc: " + usageName(getUsage())
			+ " (" + getUsage() + ")"
			+  "\n  iStartScan: " + getStartScan()
			+ "\n  num scan lines: " + getScanLines();
	}	
}
