package com.melsanor.core;

/**
 * Reusable geometries handed out by getBoundingGeometry. Each type comes from a small ring, so
 * a returned object stays untouched until that many more of its type have been asked for.
 */
public class Pan2DGeometryPool {
	/**
	 * A caller may hold at most four objects of one type at once. The fifth request returns the
	 * first object again.
	 */
	private static final int SIZE = 4;

	private final Pan2DPoint[] points = new Pan2DPoint[SIZE];
	private final Pan2DLine[] lines = new Pan2DLine[SIZE];
	private final Pan2DArc[] arcs = new Pan2DArc[SIZE];
	private int nextPoint, nextLine, nextArc;

	public Pan2DGeometryPool() {
	}

	public Pan2DPoint getPoint() {
		int i = nextPoint;
		// Wraps to 0 after 3. Objects are created on first use and then reused, so copy any you
		// keep.
		nextPoint = (i + 1) % SIZE;
		if (points[i] == null)
			points[i] = new Pan2DPoint();
		return points[i];
	}

	public Pan2DLine getLine() {
		int i = nextLine;
		nextLine = (i + 1) % SIZE;
		if (lines[i] == null)
			lines[i] = new Pan2DLine();
		return lines[i];
	}

	public Pan2DArc getArc() {
		int i = nextArc;
		nextArc = (i + 1) % SIZE;
		if (arcs[i] == null)
			arcs[i] = new Pan2DArc();
		return arcs[i];
	}
}
