/*
 * Runs a glyph outline through a tessellation sink and collects what the sink reports back through
 * the listener callbacks. tessellate registers this object, resets the four result vectors and
 * feeds each contour's points in with their original index. The sink then calls beginPrimitive,
 * vertex, createVertex and endPrimitive, which record primitive flags, emitted vertex indices,
 * running vertex totals and any newly created points. The getters copy the vectors into arrays, so
 * tessellate must run before them.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.TessellationListener;
import com.melsanor.geom3d.TessellationSink;
import com.melsanor.util.Messages;

import java.util.Vector;

/**
 * Vastly simplified version of the tessellation listener,
 * made explicitly for text.
 * @see TextPrimitive
 */

class GlyphTessellator implements TessellationListener
{
	/**
	 * Passed to the sink as the polygon normal, the +Z axis.
	 */
	private static final PAN_CtlPoint UP_NORMAL
							   = new PAN_CtlPoint(0.0, 0.0, 1.0);

	private TessellationSink tessellator = null;

	/**
	 * Emitted vertex indices in order: values below indexOffset refer to the outline's own points,
	 * higher ones to points in the points vector.
	 */
	private Vector vertexIndices = null;

	/**
	 * One entry per endPrimitive, holding the running vertex total since tessellate began, so
	 * entries act as end positions; primitives of 3 and 4 vertices give 3 and 7.
	 */
	private Vector contourSizes = null;

	/**
	 * The value passed to each beginPrimitive, one entry per primitive.
	 */
	private Vector edgeFlags = null;

	private int pendingVertices = 0;

	/**
	 * Points created by the sink through createVertex, in creation order.
	 */
	private Vector points = null;

	private int indexOffset = 0;

	public GlyphTessellator(TessellationSink t, int indexOffset)
	{
		tessellator = t;
		this.indexOffset = indexOffset;
	}

	/**
	 * Tesselates the outline, and stores
	 * results inside this object.
	 */
	int tessellate(CharOutline outline)
	{
		// Registration comes first so the callbacks below reach this object's fresh vectors.
		tessellator.register(this);
		PAN_CtlPoint[] points = outline.getPoints();
		int[] indices = outline.getIndices();
		vertexIndices = new Vector();
		contourSizes = new Vector();
		edgeFlags = new Vector();
		this.points = new Vector();

		// The fill rule is chosen by the outline's kind.
		tessellator.setEvenOddFill(outline.isKindThree());
		tessellator.addNormal(UP_NORMAL);
		tessellator.beginPolygon();
		pendingVertices = 0;
		int start = 0;
		for (int i = 0; i < indices.length; i++)
		{
			tessellator.beginContour();
			int end = indices[i];
			// Each entry of indices is a contour's inclusive last position; for indices [3, 7] the
			// contours are points 0..3 and 4..7, walked backwards for kind-four outlines.
			if (outline.isKindFour())
			{
				for (int j = end; j >= start; j--)
					tessellator.addVertex(points[j], j);
			}
			else
			{
				for (int j = start; j <= end; j++)
					tessellator.addVertex(points[j], j);
			}
			start = indices[i] + 1;
			tessellator.endContour();
		}
		tessellator.endPolygon();
		pendingVertices = 0;
		return 0;
	}

	public void error(int code, String error)
	{
		Messages.debugMsg("Error during tessellation: "
									   + error
									   + " (#" + code + ")");
	}

	public void beginPrimitive(int n)
	{
		edgeFlags.add(new Integer(n));
	}

	public void vertex(int n)
	{
		pendingVertices++;
		vertexIndices.add(new Integer(n));
	}

	/**
	 * With indexOffset 10, the third created point gets index 12.
	 */
	public int createVertex(PAN_CtlPoint point)
	{
		int index = indexOffset + points.size();
		points.add(point);
		return index;
	}

	public void endPrimitive()
	{
		contourSizes.add(new Integer(pendingVertices));
	}

	public int[] getVertexIndices()
	{
		int[] hold = new int[vertexIndices.size()];
		for (int i = 0; i < vertexIndices.size(); i++)
			hold[i] = ((Integer)vertexIndices.get(i)).intValue();
		return hold;
	}

	public int[] getContourSizes()
	{
		int[] hold = new int[contourSizes.size()];
		for (int i = 0; i < contourSizes.size(); i++)
			hold[i] = ((Integer)contourSizes.get(i)).intValue();
		return hold;
	}

	public int[] getEdgeFlags()
	{
		int[] hold = new int[edgeFlags.size()];
		for (int i = 0; i < edgeFlags.size(); i++)
			hold[i] = ((Integer)edgeFlags.get(i)).intValue();
		return hold;
	}

	public PAN_CtlPoint[] getPoints()
	{
		PAN_CtlPoint[] hold = new PAN_CtlPoint[points.size()];
		for (int i = 0; i < points.size(); i++)
			hold[i] = (PAN_CtlPoint)points.get(i);
		return hold;
	}
};
