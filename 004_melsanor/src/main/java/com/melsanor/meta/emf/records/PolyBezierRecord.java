/*
 * Reads a PolyBezier record with 32-bit coordinates: bounds, a point count, one start point, then
 * triples of points that each become a cubic curve. If the read context has an open path bracket,
 * the curves are appended to that path. Otherwise the record's own scratch path is reset and
 * filled. computeBounds copies the stored bounds into the caller's rectangle.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGeneralPath;

import java.io.DataInput;
import java.io.IOException;

/** 
 * Draws one or more Bezier curves.  
 *    
 */
public class PolyBezierRecord extends BoundsRecordBase {    
    private PAN_Rectangle bounds;
    private CGeneralPath path;
    
	public PolyBezierRecord(ScratchBuffers scratch) {
		bounds = scratch.getBounds();
		path = scratch.getPath();
	}
	
	
	public final PAN_Rectangle getBounds() {
		return bounds;
	}
	

	public final CGeneralPath getPath() {
		return path;
	}	
	

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException {
		readRectangle(in, bounds);
		int numPoints = in.readInt();
		
		// An open bracket path collects geometry across records, so it is not reset here.
		CGeneralPath p = context.getPathBracket();
		if (null == p) {
			p = getPath();
			p.reset();
		}
		
		if (numPoints > 0) {
			p.moveTo(in.readInt(), in.readInt());
			// The first point is consumed by moveTo, so the rest form curves of three points each;
			// with 7 points, (7-1)/3 gives 2 curves.
			int nseg = (numPoints-1)/3;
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
	public void accept(EmfRecordVisitor visitor) throws InterruptedException {
		visitor.visit(this);
	}
	

	@Override
	public PAN_Rectangle computeBounds(PAN_Rectangle thisBounds) {
		thisBounds.setRectangle(bounds);
		return thisBounds;
	}


	@Override
	public String toString() {
		return "EMF PolyBezier: " + path;
	}	
}
