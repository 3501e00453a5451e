/*
 * Holds a point array, a start and end position in it and an optional transform, which
 * TextPrimitive refills for one segment at a time before reading points through it. The static
 * helpers give package classes access to the private setSlice and pointAt of a given instance.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;

/**
 * A slice of a point array with an optional transform.
 */

public final class PointSlice
{
	private PAN_CtlPoint[] points = null;

	private int start = 0;

	/**
	 * One past the last position; TextPrimitive sets it to the array length for box and underline
	 * points.
	 */
	private int end = 0;

	private HMatrix transform = null;

	private final void setSlice(PAN_CtlPoint[] points,
							   int first,
							   int last)
	{
		this.points= points;
		this.start = first;
		this.end = last;
	}

	/**
	 * Copies points[n] into store, allocating only when store is null so callers can reuse one
	 * point; n is an absolute index into the array, not relative to start.
	 */
	private PAN_CtlPoint pointAt(int n, PAN_CtlPoint store)
	{
		if (store == null)
			store = new PAN_CtlPoint(points[n]);
		else
			store.setPoint(points[n]);
		return store;
	}

	public final PAN_CtlPoint[] getPoints()
	{
		return points;
	}

	public HMatrix getTransform()
	{
		return transform;
	}

	void setTransform(HMatrix matrix)
	{
		this.transform = matrix;
	}

	public final int getStart()
	{
		return start;
	}

	public final int getEnd()
	{
		return end;
	}

	/**
	 * Same value as getStart.
	 */
	public final int getBegin()
	{
		return start;
	}

	/*
	 * Package-level static access to the private
	 * methods above.
	 */

	static void setSlice(PointSlice w,
						 PAN_CtlPoint[] points,
						 int first, int last)
	{
		w.setSlice(points, first, last);
	}

	static PAN_CtlPoint pointAt(PointSlice w, int n, PAN_CtlPoint store)
	{
		return w.pointAt(n, store);
	}
};
