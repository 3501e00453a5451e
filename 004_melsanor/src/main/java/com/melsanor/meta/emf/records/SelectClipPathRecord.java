package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/** Selects the current path as a clipping region for a device context, 
 *  combining the new region with the existing clipping region using the specified mode.
 *    
 */
public class SelectClipPathRecord extends EmfClipRecord {
	private int mode;
	
		
	/**
	 * @return the mode
	 */
	public final int getMode() {
		return mode;
	}


	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException {
		// Kept as read; clipModeName handles the naming.
		mode = in.readInt();
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException {
		visitor.visit(this);
	}


	
	@Override
	public String toString() {
		return "EMF SelectClipPath mode: " + clipModeName(mode);
	}



}
