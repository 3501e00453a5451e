/*
 * Reads a polyline with 16-bit points: the bounds, then a point count, then that many points. They
 * go into a rectangle and a polygon obtained from ScratchBuffers when the record is built, and
 * both getters hand out those same objects. So a visitor sees the values of the latest read and
 * must copy them to keep them. computeBounds reports the bounds stored in the record and does not
 * measure the points.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * EMR_POLYLINE16, and base of the records with 16-bit points: bounds, point count, then the
 * points.
 */
public class EmfPolygonBaseRecord extends BoundsRecordBase
{
	private PAN_Rectangle bounds;
	private PAN_CtlPolygon polygon;

	public EmfPolygonBaseRecord(ScratchBuffers scratch)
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
		// The order has to follow the record layout: the count read next is what tells
		// readShortPolygon how many points to take.
		readRectangle(in, bounds);
		int count = in.readInt();
		readShortPolygon(in, count, polygon, null);
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public PAN_Rectangle computeBounds(PAN_Rectangle result)
	{
		// Copies into the caller's rectangle and returns it, so callers must pass a non-null
		// result.
		result.setRectangle(bounds);
		return result;
	}

	@Override
	public String toString()
	{
		return "EMF Polyline16: " + polygon;
	}
}
