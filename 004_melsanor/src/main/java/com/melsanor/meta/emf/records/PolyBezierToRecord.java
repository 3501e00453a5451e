package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.CGeneralPath;

import java.io.DataInput;
import java.io.IOException;

/** 
 * Draws a series of Bezier curves and updates the current position. 
 * The first curve is drawn from the current position to the third point in the lpPoints array. The endpoint 
 * of the first curve becomes the starting point for the next curve; the next endpoint becomes the next 
 * starting point, and so on. When all of the curves have been drawn, the current position is updated to the 
 * ending point of the last curve. The current pen position is defined in logical coordinates. 
 *    
 */
public class PolyBezierToRecord extends PolyBezierRecord { 
  
	public PolyBezierToRecord(ScratchBuffers scratch) {
		super(scratch);
	}

	/**
	 * Unlike PolyBezier, no start point is stored in the record; the curve starts from the
	 * context's current position instead.
	 */
	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException {
		readRectangle(in, getBounds());
		int numPoints = in.readInt();
		
		// When a path bracket is open the curves are appended to it; otherwise the scratch path is
		// cleared so earlier records do not leak in.
		CGeneralPath p = context.getPathBracket();
		if (null == p) {
			p = getPath();
			p.reset();
		}
		
		if (numPoints > 0) {
			PAN_CtlPoint pos = context.getLastPoint();
			// With no current position the first curveTo has no preceding moveTo on a freshly
			// reset path.
			if (pos != null) {
				p.moveTo(pos.x, pos.y);
			}
			// Every segment takes three points; leftover points (e.g. 7 points gives 2 segments, 1
			// point) are never read from the stream.
			int nseg = numPoints/3;
			for (int i = 0; i < nseg; i++) {
			    double x1 = in.readInt();
			    double y1 = in.readInt();
			    double x2 = in.readInt();
			    double y2 = in.readInt();
			    double x3 = in.readInt();
			    double y3 = in.readInt();
			    p.curveTo(x1, y1, x2, y2, x3, y3);
			}		    
		}		
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException{
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return "EMF PolyBezierTo: " + getPath();
	}
	
}
