package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

/** 
 * Draws a series of closed polygons. Each polygon is outlined by using the current pen and filled by 
 * using the current brush and polygon fill mode. The polygons drawn by this function can overlap.          
 *    
 */
public class PolyPolygon16Record extends PolyPolyline16Record {
	
	public PolyPolygon16Record(ScratchBuffers scratch) {
		super(scratch);
	}
	
	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException {
		// Same reading as the polyline base but each sub-path is closed.
		readPolygons(in, context, true);
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return "EMF PolyPolygon16: " + getPath();
	}

}
