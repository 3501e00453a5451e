package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.meta.attributes.RegionAttribute;
import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_EXTSELECTCLIPRGN: combines the clipping region with a region (device units) by a mode;
 * without region data, RGN_COPY resets the clipping region.
 */
public class ExtSelectClipRgnRecord extends EmfClipRecord
{
	private int mode;
	private RegionAttribute region;
	private PAN_Rectangle scratchRect = new PAN_Rectangle();

	public final int getMode()
	{
		return mode;
	}

	/**
	 * @return the region, or null when the record carries none
	 */
	public final RegionAttribute getRegion()
	{
		return region;
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		// Byte size of the region data that follows; zero or less means no region is read.
		int dataSize = in.readInt();
		mode = in.readInt();
		// Cleared first so a record without data doesn't keep the region of an earlier read.
		region = null;
		if (dataSize > 0)
		{
			// A new region each read, so a region returned earlier by getRegion is not changed by
			// later reads.
			region = new RegionAttribute();
			readRectangles(in, region, scratchRect);
		}
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF ExtSelectClipRgn mode: " + clipModeName(mode)
			+ (region != null ? ", bounds " + region.getBounds() : ", no region");
	}
}
