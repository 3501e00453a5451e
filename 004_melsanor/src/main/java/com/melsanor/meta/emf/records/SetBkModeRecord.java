/*
 * Reads the background mix mode as one int and stores it without checking it against
 * BK_TRANSPARENT or BK_OPAQUE; toString prints the raw number.
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/** 
 * Defines the background mix mode in the specified device context.  
 *    
 */
public class SetBkModeRecord extends NoBoundsRecord {
	public static final int BK_TRANSPARENT = 1;
	public static final int BK_OPAQUE = 2;
	
	private int bkMode;
	
	
	/**
	 * @return the bkMode
	 */
	public final int getBkMode() {
		return bkMode;
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException {
		bkMode = in.readInt();	
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return "EMF SetBkMode: " + bkMode;
	}

}
