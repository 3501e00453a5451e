package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/** 
 * Specifies a graphics object to be selected as the current object. 
 */
public class SelectObjectRecord extends NullBoundsRecord {
	private int handle;

	/**
	 * @return the handle
	 */
	public final int getHandle() {
		return handle;
	}
    
	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException {
		// The handle is kept as read; stock objects and table indices are not told apart here.
		handle = in.readInt();
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return "EMF SelectObject: 0x" + Integer.toHexString(handle);
	}
}
