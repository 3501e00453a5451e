package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;

import java.io.DataInput;
import java.io.IOException;

/** 
 *  Updates the current position to the specified point and optionally returns the previous position. 
 *    
 */
public class MoveToExRecord extends NoBoundsRecord {
	private PAN_CtlPoint point = new PAN_CtlPoint();

	/**
	 * @return the point
	 */
	public final PAN_CtlPoint getPoint() {
		return point;
	}
    
	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException {
		// One instance is reused, so the returned point changes on the next read.
		readPoint(in, point);
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException {
		visitor.visit(this);
	}
	
	@Override
	public String toString() {
		return "EMF MoveToEx: " + point;
	}
}
