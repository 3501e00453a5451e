package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/** 
*  Sets the mapping mode in the device context, which maps logical units to physical units on an output device, and 
*  the x-axis and y-axis of the current window.  
*     
*/
public class SetMapModeRecord extends NoBoundsRecord {
	/** Each logical unit is mapped to one size device point (a pixel on a screen device or a dot on a printer device). */
	public final static int MAP_MODE_TEXT = 1;
	/** Each logical unit is mapped to 0.1 millimeters. */
	public final static int MAP_MODE_LOMETRIC = 2; 
	/** Each logical unit is mapped to 0.01 millimeters. */
	public final static int MAP_MODE_HIMETRIC = 3;
	/** Each logical unit is mapped to 0.01 inches. */
	public final static int MAP_MODE_LOENGLISH = 4;
	/** Each logical unit is mapped to 0.001 inches. */
	public final static int MAP_MODE_HIENGLISH = 5;
	/** Each logical unit is mapped to 1/20 of a printer's point (1/1440 of a logical inch, also called a twip). */
	public final static int MAP_MODE_TWIPS = 6;
	/** Logical units are mapped to arbitrary units with equally scaled axes; one unit along the x-axis is equal to 
	 * one unit along the y-axis. Use the SetWindowExtEx and SetViewportExtEx records to specify the desired units 
	 * and the orientation of the axes. GDI makes adjustments as necessary to ensure the x and y units remain the same 
	 * size (When the window extent is set, the viewport will be adjusted to keep the units isotropic).  */	
	public final static int MAP_MODE_ISOTROPIC = 7;
	/** Logical units are mapped to arbitrary units with arbitrarily scaled axes. Use the SetWindowExtEx and 
	 * SetViewportExtEx records to specify the desired units and the orientation of the axes.  */
	public final static int MAP_MODE_ANISOTROPIC = 8;
	
	private int mapMode;

	/**
	 * Get the mapMode
	 * 
	 * @return the mapMode
	 */
	public final int getMapMode() {
		return mapMode;
	}

	@Override
	public void read(DataInput in, EmfReadContext context)
			throws IOException {
		// The mode is kept as read; values outside 1..8 are not rejected and show as "UNKNOWN" in
		// toString.
		mapMode = in.readInt();		
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException{
		visitor.visit(this);
	}

	/**
	 * Maps a mode constant to its GDI name for diagnostics only; any value other than the eight
	 * constants yields "UNKNOWN" rather than an exception.
	 */
	private String modeName(int mode) {
		switch (mode) {
		case MAP_MODE_TEXT:
			return "MM_TEXT";
		case MAP_MODE_LOMETRIC:
			return "MM_LOMETRIC";
		case MAP_MODE_HIMETRIC:
			return "MM_HIMETRIC";
		case MAP_MODE_LOENGLISH:
			return "MM_LOENGLISH";
		case MAP_MODE_HIENGLISH:
			return "MM_HIENGLISH";
		case MAP_MODE_TWIPS:
			return "MM_TWIPS";
		case MAP_MODE_ISOTROPIC:
			return "MM_ISOTROPIC";
		case MAP_MODE_ANISOTROPIC:
			return "MM_ANISOTROPIC";
		default:
			break;
		}
		
		return "UNKNOWN";	
	}

	@Override
	public String toString() {
		// The raw integer is not printed, so an unknown mode loses its value in this text.
		return "EMF SetMapMode: " + modeName(mapMode);
	}

}
