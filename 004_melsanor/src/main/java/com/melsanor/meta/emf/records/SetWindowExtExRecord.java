package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;

import java.io.DataInput;
import java.io.IOException;

/** 
 * Specifies the window extents in logical units. The window is a rectangular area in logical space that is 
 * mapped to a viewport by GDI. The origin and orientation of the rectangle can be modified using the 
 * SetWindowOrgEx record. The window is used in conjunction with a viewport. 
 */
public class SetWindowExtExRecord extends NoBoundsRecord {
	/**
	 * One instance is reused and overwritten by each read.
	 */
	private PAN_CtlPoint windowExt = new PAN_CtlPoint();

	/**
	 * @return the windowExt
	 */
	public final PAN_CtlPoint getWindowExt() {
		return windowExt;
	}
    
	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException {
		// The point holds the x and y extents, not a position.
		readPoint(in, windowExt);
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return "EMF SetWindowExtEx: " + windowExt;
	}
}
