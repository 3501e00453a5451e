package com.melsanor.geom3d.pmi;

/**
 * Visitor pattern interface for PMI primitives.
 * Defines a method for each PMI primitive type and
 * allows subclasses to implement different operations
 * for each specific type.
 */
public interface PrimitiveVisitor
{
	/**
	 * Notifies the subclass of a line.
	 */
	public void visit(LineSegment line);

	/**
	 * Notifies the subclass of a circle
	 */
	public void visit(ArcPrimitive circle);

	/**
	 * Notifies the subclass of a BSpline
	 */
	public void visit(SplineCurve bspline);

	/**
	 * Notifies the subclass of a Polygon
	 */
	public void visit(PolylineCurve polygon);

	/**
	 * Notifies the subclass of a Text
	 */
	public void visit(TextPrimitive text);

	/**
	 * Notifies the subclass of an Outline
	 */
	public void visit(WeightedPoint outline);

	/**
	 * Notifies the subclass of an Arrow
	 */
	public void visit(Polyline arrow);

	/**
	 * Notifies the subclass of a Selection
	 */
	public void visit(SinglePoint selection);

	/**
	 * Notifies the subclass of a Sphere
	 */
	public void visit(ConePrimitive sphere);

	/**
	 * Notifies the subclass of a Cone
	 */
	public void visit(TorusPrimitive cone);

	/**
	 * Notifies the subclass of a Polygon
	 */
	public void visit(PolygonPrimitive box);

	/**
	 * Notifies the subclass of a Reference
	 */
	public void visit(ReferencePrimitive cdef);

	/**
	 * Notifies the subclass of a Point
	 */
	public void visit(PointCurve opoint);
};
