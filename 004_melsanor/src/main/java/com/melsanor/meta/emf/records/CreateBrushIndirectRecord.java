/*
 * Reads a brush-creation record as four ints in stream order: handle index, style, a color
 * reference, then hatch. All three brush values go into one BrushAttribute created with the
 * record, so getBrush returns that same instance with whatever the last read wrote.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.meta.attributes.BrushAttribute;

import java.io.DataInput;
import java.io.IOException;

/** 
 * Creates a logical brush.  
 *    
 */
public class CreateBrushIndirectRecord extends EmfBaseRecord {
	private int handleIndex;
	private BrushAttribute brush = new BrushAttribute();

	/**
	 * @return the handleIndex
	 */
	public final int getHandleIndex() {
		return handleIndex;
	}

	/**
	 * @return the brush
	 */
	public final BrushAttribute getBrush() {
		return brush;
	}
	
	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException {
		handleIndex = in.readInt();
		brush.setStyle(in.readInt()); // brush style
		readColorRef(in, brush); // brush color
		brush.setHatch(in.readInt()); // brush hatch 		
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return "EMF CreateBrushIndirect: " + brush;
	}

}
