package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.meta.attributes.RegionAttribute;
import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_FILLRGN: the bounds, the size of the region data, the brush handle, then the region
 * (logical units) to fill with that brush.
 */
public class FillRgnRecord extends BoundsRecordBase
{
	private PAN_Rectangle bounds;
	private int brushHandle;
	/**
	 * One region object per record, refilled by readRectangles on every read.
	 */
	private RegionAttribute region = new RegionAttribute();
	private PAN_Rectangle scratchRect = new PAN_Rectangle();

	public FillRgnRecord(ScratchBuffers scratch)
	{
		bounds = scratch.getBounds();
	}

	public final int getBrushHandle()
	{
		return brushHandle;
	}

	public final RegionAttribute getRegion()
	{
		return region;
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		readRectangle(in, bounds);
		// Read only to advance to the brush handle; the size itself is not used.
		in.readInt(); // size of the region data
		brushHandle = in.readInt();
		// The region is in logical units. The brush handle is kept raw and resolved by whoever
		// visits the record.
		readRectangles(in, region, scratchRect);
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public PAN_Rectangle computeBounds(PAN_Rectangle result)
	{
		// Reports the stored bounds, not the extent of the region.
		result.setRectangle(bounds);
		return result;
	}

	@Override
	public String toString()
	{
		return "EMF FillRgn: brush 0x" + Integer.toHexString(brushHandle) + ", " + region.getBounds();
	}
}
