package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/** 
 * Sets RGB (red, green, blue) color values and flags in a range of entries in a logical palette. 
 * The system maps the specified colors to the physical palette. 
 */
public class SetPaletteEntriesRecord extends EmfObjectHandleRecord {
	private int start;	// The first entry in the logical palette that is to be set.
	private int count; 	// The number of entries in the logical palette that are to be set.
	private int[] entries;

	/**
	 * @return the start
	 */
	public final int getStart() {
		return start;
	}

	/**
	 * @return the count
	 */
	public final int getCount() {
		return count;
	}

	/**
	 * @return the entries
	 */
	public final int[] getEntries() {
		return entries;
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException {
		super.read(in, context);
		start = in.readInt();
		int ncnt = in.readInt();
		// A count over the record size divided by four cannot fit, so it is rejected before any
		// allocation.
		if (ncnt < 0 || ncnt > context.getRecordSize() / 4) {
			throw new IOException("Invalid palette entry count: " + ncnt);
		}
		count = ncnt;
		int[] pln = entries;
		// The array is grown only when too small and otherwise reused, so its length can exceed
		// count; only the first count entries are valid.
		if (pln == null ||  pln.length < ncnt) {
			pln = new int[ncnt];
			entries = pln;
		}
		for (int i = 0; i < ncnt; i++) {
			pln[i] = in.readInt(); // a LogPaletteEntry
		}	
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return "EMF SetPaletteEntries: 0x" + Integer.toHexString(getObjectHandle())
				+ ", start: " + getStart() + ", number of entries: " + getCount();
	}

}
