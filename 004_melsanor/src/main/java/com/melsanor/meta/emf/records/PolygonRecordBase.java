/*
 * Reads a polyline with 32-bit points in the same order as the 16-bit record: bounds, count,
 * points. They go into a rectangle and polygon obtained from ScratchBuffers at construction, so
 * the getters expose objects that the next read overwrites.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_POLYLINE, and base of the records with 32-bit points: bounds, point count, then the
 * points.
 */
public class PolygonRecordBase extends BoundsRecordBase
{
	private PAN_Rectangle bounds;
	private PAN_CtlPolygon polygon;

	public PolygonRecordBase(ScratchBuffers scratch)
	{
		bounds = scratch.getBounds();
		polygon = scratch.getPolygon();
	}

	public final PAN_Rectangle getBounds()
	{
		return bounds;
	}

	public final PAN_CtlPolygon getPolygon()
	{
		return polygon;
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		readRectangle(in, bounds);
		int count = in.readInt();
		// The count just read tells readIntPolygon how many points follow.
		readIntPolygon(in, count, polygon, null);
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public PAN_Rectangle computeBounds(PAN_Rectangle result)
	{
		// Reports the bounds stored in the record, not bounds computed from the points, copied
		// into the caller's non-null rectangle.
		result.setRectangle(bounds);
		return result;
	}

	@Override
	public String toString()
	{
		return "EMF Polyline: " + polygon;
	}
}
