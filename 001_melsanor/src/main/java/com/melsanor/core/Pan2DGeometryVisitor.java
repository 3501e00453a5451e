package com.melsanor.core;

/**
 * Visitor over the 2D geometry types; each geometry's accept calls the matching method.
 */
public interface Pan2DGeometryVisitor {

	/**
	 * Adding a method without a default breaks every visitor; visitPath has one so existing
	 * visitors still compile.
	 */
	public void visitPoint(Pan2DPoint point);

	public void visitLine(Pan2DLine line);

	public void visitArc(Pan2DArc arc);

	public void visitPoly(Pan2DPoly poly);

	public void visitPolyPolygon(Pan2DPolyPolygon polyPolygon);

	public void visitRectangle(Pan2DRectangle rectangle);

	public void visitTextBBox(Pan2DTextBBox textBBox);

	/**
	 * Paths are ignored unless a visitor handles them.
	 */
	public default void visitPath(Pan2DPath path) {
	}
}
