package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/** 
 * Defines the bitmap stretching mode in the specified device context. The stretching mode defines how the 
 * system combines rows or columns of a bitmap with existing pixels on a display device when an application 
 * calls the StretchBlt or StretchDIBits method to stretch or compress a bitmap.  
 *    
 */
public class SetStretchBltModeRecord extends NoBoundsRecord {	
	public final static int STRETCH_AND_SCANS = 1;
	public final static int STRETCH_OR_SCANS = 2;
	public final static int STRETCH_DELETE_SCANS = 3;
	public final static int STRETCH_HALFTONE = 4;
	private int stretchMode;

	
	/**
	 * @return the stretchMode
	 */
	public final int getStretchMode() {
		return stretchMode;
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException {
		stretchMode = in.readInt();		
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException {
		visitor.visit(this);		
	}

	/**
	 * Returns an empty string for unknown modes, so toString then shows only the number in
	 * parentheses.
	 */
	public static String modeName(int stretchMode) {
		String stretchModeStr = "";
		switch (stretchMode) {
		case STRETCH_AND_SCANS:
			stretchModeStr = "STRETCH_ANDSCANS";
			break;
		case STRETCH_OR_SCANS:
			stretchModeStr = "STRETCH_ORSCANS";
			break;
		case STRETCH_DELETE_SCANS:
			stretchModeStr = "STRETCH_DELETESCANS";
			break;
		case STRETCH_HALFTONE:
			stretchModeStr = "STRETCH_HALFTONE";
			break;
		default:
			break;
		}
		return stretchModeStr;
	}
	
	@Override
	public String toString() {		
		return "EMF SetStretchBltMode: " + modeName(stretchMode) + " (" + stretchMode + ")";
	}	
}
