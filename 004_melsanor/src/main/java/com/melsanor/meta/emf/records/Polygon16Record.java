package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;

import java.io.DataInput;
import java.io.IOException;

/** 
 * Draws a polygon consisting of two or more vertices connected by straight lines. The polygon is outlined 
 * by using the current pen and filled by using the current brush and polyfill mode. The last point is 
 * connected to the first point. 
 *    
 */
public class Polygon16Record extends EmfPolygonBaseRecord {
	
	public Polygon16Record(ScratchBuffers scratch) {
		super(scratch);
	}
	
	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException {
		// Reads the points through the base class; the closing point is then appended.
		super.read(in, context);
		PAN_CtlPolygon pp = getPolygon();
		int n = pp.npoints;
		// Repeating the first vertex at the end closes the outline explicitly; an empty polygon is
		// left as is.
		if (n >= 1) {
			PAN_CtlPoint p = pp.points[0];
			pp.addPoint(p.x, p.y);
		}
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return "EMF Polygon16: " + getPolygon();
	}
}
