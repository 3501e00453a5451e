package com.melsanor.core;

/**
 * A 2D geometry found by hit testing. Type codes: 1 point, 2 line, 4 arc, 8 poly,
 * 16 poly polygon, 32 rectangle, 64 text box, 128 path.
 */
public interface Pan2DGeometry {

	/**
	 * One of the codes above. Pan2DRectangle returns 32 although it is a poly, so test the code,
	 * not the class.
	 */
	public int getGeometryType();

	public boolean isFilled();

	public boolean contains(PAN_CtlPoint p);

	/**
	 * Number of the simpler geometries (points, lines, arcs) that bound this one.
	 */
	public int getNumBoundingGeometries();

	/**
	 * The bounding geometry with the given index, taken from the pool.
	 */
	public Pan2DGeometry getBoundingGeometry(int index, Pan2DGeometryPool pool);

	/**
	 * Calls the visitor method for this geometry's type.
	 */
	public void accept(Pan2DGeometryVisitor visitor);

	/**
	 * Pan2DPolyPolygon starts with -1 here and -1.0 for thickness until these are set.
	 */
	public void setLayerIndex(int index);

	public int getLayerIndex();

	public void setThickness(double thickness);

	public double getThickness();
}
