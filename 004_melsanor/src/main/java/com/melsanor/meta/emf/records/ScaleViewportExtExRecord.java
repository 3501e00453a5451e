package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;

import java.io.DataInput;
import java.io.IOException;

/** 
 * Modifies the viewport for a device context by using the ratios formed by the specified multiplicands 
 * and divisors. GDI makes adjustments as necessary to ensure that the absolute values of the new viewport 
 * extents do not exceed the size of the virtual screen.       
 *    
 */
public class ScaleViewportExtExRecord extends NoBoundsRecord {
	private PAN_CtlPoint point = new PAN_CtlPoint();

	/**
	 * @return the point
	 */
	public final PAN_CtlPoint getPoint() {
		return point;
	}
    
	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException {
		// Read as doubles so the division below is floating point; for example 3/2 gives 1.5, not
		// 1.
		double xNum = in.readInt();
		double xDenom = in.readInt();
		double yNum = in.readInt();
		double yDenom = in.readInt();
		// A zero divisor is not checked, giving Infinity or NaN in the stored ratio.
		point.setPoint(xNum/xDenom, yNum/yDenom);
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return "EMF ScaleViewportExtEx: " + point;
	}
}
