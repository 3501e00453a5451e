package com.melsanor.meta.emf.records;

/**
 * EMR_PIE: the box of the ellipse, then the end points of the radials that bound the pie.
 */
public class PieRecord extends ArcRecord
{
	/**
	 * Reads and describes itself like ArcRecord; only the visitor callback and the name differ.
	 */
	public PieRecord(ScratchBuffers scratch)
	{
		super(scratch);
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF Pie: " + describe();
	}
}
