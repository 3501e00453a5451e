/*
 * Reads a multi-polyline record with 32-bit coordinates: bounds, polyline count, a total point
 * count that is skipped, the per-polyline point counts, then each polyline's points. The points go
 * into the context's open bracket path, or otherwise into the record's reset scratch path.
 * readPolygons is shared with subclasses, which pass closePath true to close each figure.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGeneralPath;

import java.io.DataInput;
import java.io.IOException;

/** 
 * Draws a series of line segments by connecting the points in the specified arrays.  
 *    
 */
public class PolyPolylineRecord extends BoundsRecordBase {    
    private PAN_Rectangle bounds;
    private int pointCount;		// Number of polylines
    private int[] pointCounts;	// The number of points in each polyline
    private CGeneralPath path;
    
	public PolyPolylineRecord(ScratchBuffers scratch) {
		bounds = scratch.getBounds();
		path = scratch.getPath();
	}
	
	
	public final PAN_Rectangle getBounds() {
		return bounds;
	}
	

	public final int getPointCount() {
		return pointCount;
	}
	

	public final int[] getPointCounts() {
		return pointCounts;
	}


	public final CGeneralPath getPath() {
		return path;
	}	
	

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException {
		readPolygons(in, context, false);
	}

	
	protected final void readPolygons(DataInput in, EmfReadContext context, boolean closePath) throws IOException {
		readRectangle(in, bounds);
		int nPolys = in.readInt();
		// Each count takes at least 4 bytes, so the count cannot exceed recordSize/4; a 100-byte
		// record allows at most 25.
		if (nPolys < 0 || nPolys > context.getRecordSize() / 4) {
			throw new IOException("Invalid polyline count: " + nPolys);
		}
		pointCount = nPolys;
		in.readInt(); // total number of points
		// The counts array is reused and grown only when too small, so its length can exceed
		// pointCount; only the first pointCount entries belong to this record.
		int[] polys = pointCounts;
		if (polys == null || polys.length < nPolys) {
			polys = new int[nPolys];
			pointCounts = polys;
		}

		for (int i = 0; i < nPolys; i++) {
			polys[i] = in.readInt();
		}

		CGeneralPath p = context.getPathBracket();
		if (null == p) {
			p = getPath();
			p.reset();
		}


		for (int i = 0; i < nPolys; i++) {
			p.moveTo(in.readInt(), in.readInt());
			int nseg = polys[i];
			// j starts at 1 because moveTo already took the first point, so a polyline with 3
			// points gives one moveTo and two lineTo calls.
			for (int j = 1; j < nseg; j++) {
				p.lineTo(in.readInt(), in.readInt());
			}
			if (closePath)
				p.closePath();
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
		return "EMF PolyPolyline: " + path;
	}
}
