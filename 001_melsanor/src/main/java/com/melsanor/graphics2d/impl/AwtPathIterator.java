/*
 * Adapts a java.awt.geom.PathIterator to CPathIterator by forwarding each call to the wrapped
 * iterator. Winding rules and segment codes are translated into the 2D API's integer values, while
 * the coordinate arrays are filled directly by the AWT iterator.
 */
package com.melsanor.graphics2d.impl;

import com.melsanor.graphics2d.CPathIterator;

import java.awt.geom.PathIterator;

/**
 *<p>Basic implementation of CPathIterator to map Java Awt
 * path iteration (java.awt.geom.PathIterator) to 2D API.
 */
public class AwtPathIterator implements CPathIterator
{   
	///////////////////////////////////////////////////////////////////
	//
	// CLASS DATA
	//
	///////////////////////////////////////////////////////////////////

	private PathIterator i = null;


	///////////////////////////////////////////////////////////////////
	//
	// CONSTRUCTOR
	//
	///////////////////////////////////////////////////////////////////

	public AwtPathIterator(PathIterator i)
	{
		this.i = i;
	}

	public int getWindingRule()
	{
		// Even-odd maps to 0, and AWT's only other rule, non-zero, maps to 1.
		if ( i.getWindingRule() == PathIterator.WIND_EVEN_ODD )
			return 0;
		else
			return 1;
	}

	public boolean isDone()
	{
		return i.isDone();
	}

	public void next()
	{
		i.next();
	}

	public int currentSegment(float[] coords)
	{
		return mapSegmentType(i.currentSegment(coords));
	}

	public int currentSegment(double[] coords)
	{
		return mapSegmentType(i.currentSegment(coords));
	}

	private int mapSegmentType(int segmentType)
	{
		// Starts at 4 so that an unrecognized AWT code is reported the same way as a close
		// segment.
		int rtrn = 4;

		switch ( segmentType )
		{
			case PathIterator.SEG_CUBICTO:
				rtrn = 3;
				break;
			case PathIterator.SEG_QUADTO:
				rtrn = 2;
				break;
			case PathIterator.SEG_LINETO:
				rtrn = 1;
				break;
			case PathIterator.SEG_MOVETO:
				rtrn = 0;
				break;
			case PathIterator.SEG_CLOSE:
				rtrn = 4;
				break;
		}
		return rtrn;
	}
}
