package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;

import java.awt.Dimension;
import java.io.DataInput;
import java.io.IOException;

/** 
 * The Header record contains information pertaining to an enhanced metafile. 
 *    
 */
public class MetafileHeaderRecord extends EmfBoundedRecord {
	
	/**
	 * Both rectangles and dimensions are allocated once and refilled by each read.
	 */
	private PAN_Rectangle bounds = new PAN_Rectangle();
	/**
	 * Frame is kept as read; no unit conversion is applied here.
	 */
	private PAN_Rectangle frame  = new PAN_Rectangle(); // Inclusive-inclusive rectangle of the metafile picture dimensions.
	private int signature;	// recording signature
	private int version;
	private int bytes;	// Size of the enhanced metafile
	private int records;
	private short handles;
	private short reserved;
	private int nDescription;	// length of the optional description
	private int offDescription;  // Offset of description
	private int nPalEntries;
	private Dimension device = new Dimension();
	private Dimension millimeters = new Dimension();
	
	
	/**
	 * @return the bounds
	 */
	public PAN_Rectangle getBounds() {
		return bounds;
	}
	
	/**
	 * @return the frame
	 */
	public PAN_Rectangle getFrame() {
		return frame;
	}

	/**
	 * @return the signature
	 */
	public int getSignature() {
		return signature;
	}

	/**
	 * @return the version field
	 */
	public int getVersion() {
		return version;
	}
	
	/**
	 * @return the size of the file in bytes (including this header record)
	 */	
	public int getBytes() {
		return bytes;
	}
	
	/**
	 * @return the total number of records
	 */
	public int getRecords() {
		return records;
	}

	/**
	 * @return the number of graphics objects stored in the metafile's object table
	 */
	public short getHandles() {
		return handles;
	}
	
	/**
	 * @return the value reserved
	 */	
	public short getReserved() {
		return reserved;
	}

	/**
	 * @return the nDescription field
	 */
	public int getNDescription() {
		return nDescription;
	}

	/**
	 * @return the offset from the beginning of this record to the metafile description.
	 */
	public int getOffDescription() {
		return offDescription;
	}

	/**
	 * @return the number of entries in the optional system palette.
	 */
	public int getNPalEntries() {
		return nPalEntries;
	}

	/**
	 * @return the size, in pixels, of the device that this metafile was recorded for.
	 */
	public Dimension getDevice() {
		return device;
	}

	/**
	 * @return the size, in millimeters, of the device that this metafile was recorded for.
	 */
	public Dimension getMillimeters() {
		return millimeters;
	}
	
	
	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException {
		readRectangle(in, bounds);
		readRectangle(in, frame);
		signature = in.readInt();
		version = in.readInt();
		bytes = in.readInt();
		records = in.readInt();
		handles = in.readShort();
		reserved = in.readShort();
		nDescription = in.readInt();
		offDescription = in.readInt();
		nPalEntries = in.readInt();
		readDimension(in, device);
		readDimension(in, millimeters);
		// 88 is the number of bytes consumed above: two 16-byte rectangles, seven ints, two shorts
		// and two 8-byte dimensions. Headers longer than that (description, pixel format and later
		// fields) are skipped so the stream stays on the next record. A record size under 88 skips
		// nothing.
		int rest = context.getRecordSize() - 88;
		if (rest > 0) in.skipBytes(rest);
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException {
		visitor.visit(this);
	}
	
	@Override
	public PAN_Rectangle computeBounds(PAN_Rectangle bnds) {
		// The bounds are copied into the caller's rectangle rather than returned directly, so
		// callers cannot alter this record's state.
		bnds.setRectangle(bounds);	
		return bnds;
	}

	@Override
	public String toString() {
		return "EMF Metafile Header:\n  bounds: " + bounds
		+ "\n  frame: " + frame
		+ "\n  signature: " + signature
		+ "\n  version: " + version
		+ "\n  bytes: "+ bytes
		+ "\n  records: " + records
		+ "\n  handles: " + handles
		+ "\n  reserved: " + reserved
		+ "\n  nDescription: " + nDescription
		+ "\n  offDescription: " + offDescription
		+ "\n  nPalEntries: " + nPalEntries
		+ "\n  device: " + device
		+ "\n  millimeters: " + millimeters;
	}
	
	    
}
