package com.melsanor.meta.emf.records;

/** 
 * Draws a chord (a region bounded by the intersection of an ellipse and a line segment), 
 * using the current pen. The chord is filled using the current brush. 
 *    
 */
public class ChordRecord extends ArcRecord {
	
	public ChordRecord(ScratchBuffers scratch) {
		// Reading is inherited from ArcRecord; only the visitor dispatch and label differ.
		super(scratch);
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException {
		visitor.visit(this);
	}
	
	@Override
	public String toString() {
		// describe() comes from ArcRecord, so the text matches the arc fields.
		return "EMF Chord: " + describe();
	}

}
