/*
 * Reads a 16-bit PolyBezierTo record. Unlike PolyBezierRecord, no start point is read: the curves
 * begin at the context's last point when one exists. Every point in the count therefore belongs to
 * a curve triple, and readShort sign-extends each coordinate before it becomes a double.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.CGeneralPath;

import java.io.DataInput;
import java.io.IOException;

/** 
 * Draws one or more Bezier curves and updates the current position. 
 *    
 */
public class PolyBezierTo16Record extends PolyBezier16Record { 
  
	public PolyBezierTo16Record(ScratchBuffers scratch) {
		super(scratch);
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException {
		readRectangle(in, getBounds());
		int numPoints = in.readInt();
		
		CGeneralPath p = context.getPathBracket();
		if (null == p) {
			p = getPath();
			p.reset();
		}
		
		if (numPoints > 0) {
			PAN_CtlPoint pos = context.getLastPoint();
			if (pos != null) {
				p.moveTo(pos.x, pos.y);
			}
			// Every point is a curve point here, so 6 points give 6/3 = 2 curves.
			int nseg = numPoints/3;
			for (int i = 0; i < nseg; i++) {
			    double x1 = in.readShort();
			    double y1 = in.readShort();
			    double x2 = in.readShort();
			    double y2 = in.readShort();
			    double x3 = in.readShort();
			    double y3 = in.readShort();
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
		return "EMF PolyBezierTo16: " + getPath();
	}
	
}
