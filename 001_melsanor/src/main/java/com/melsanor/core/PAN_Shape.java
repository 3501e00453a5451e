/*
 * Declares what all pan shapes share: a type code, a PAN_Rectangle bounding box, point and
 * rectangle containment, rectangle intersection and translation. Extending Serializable makes
 * every implementer serializable.
 */
package com.melsanor.core;

import java.io.Serializable;

/**
 * Common interface of the pan geometric shapes.
 */
public interface PAN_Shape extends Serializable {

	/**
	 * Codes returned by getType to identify the concrete shape; PAN_Rectangle answers
	 * TYPE_RECTANGLE.
	 */
	public static final int TYPE_UNKNOWN	= 0;

	public static final int TYPE_LINE		= 1;

	public static final int TYPE_RECTANGLE	= 2;

	public static final int TYPE_POLYGON	= 3;

	public static final int TYPE_ARC		= 4;

	public static final int TYPE_ELLIPSE	= 5;

	public static final int TYPE_AREA		= 6;

	public static final int TYPE_PATH		= 7;
	
	
	public int getType();
	
	public PAN_Rectangle getBounds();
	
	public boolean contains(double x, double y);
	
	public boolean contains(PAN_CtlPoint _p);
	
	public boolean contains(double x, double y, double w, double h);
	
	public boolean contains(PAN_CtlPoint _p, PAN_CtlDimensions _d);
	
	public boolean contains(PAN_Rectangle r);
	
	public boolean intersects(double x, double y, double w, double h);
	
	public boolean intersects(PAN_CtlPoint _p, PAN_CtlDimensions _d);
	
	public boolean intersects(PAN_Rectangle r);
	
	public void translate(double dx, double dy);
	
	public void translate(PAN_CtlPoint _p);
	
}
