package com.melsanor.jvue3d;

/**
 * This interface defines the parametric information
 * for arcs.
 */
public interface VueArcInfo {
	 
	/**
	 * Returns the center of the Arc.
	 * @param result optionally specifies a point to store the center in.
	 * @return the parameter passed if not null, otherwise a new point
	 *         object.
	 */
  public com.melsanor.core.PAN_CtlPoint getCenter(com.melsanor.core.PAN_CtlPoint result);
	/**
	 * Returns one of the axis of the ellipse.
	 * 
	 * Returned vector is of norm equal to radius.
	 * 
	 * @param result optionally specifies a vector to store the major axis in.
	 * @return the parameter passed if not null, otherwise a new vector
	 *         object.
	 */
	public com.melsanor.core.PAN_CtlPoint getMajorAxis(com.melsanor.core.PAN_CtlPoint result);
	/**
	 * Returns one of the axis of the ellipse.
	 * 
	 * Returned vector is of norm equal to radius.
	 * 
	 * @param result optionally specifies a vector to store the minor axis in.
	 * @return the parameter passed if not null, otherwise a new vector
	 *         object.
	 */
	public com.melsanor.core.PAN_CtlPoint getMinorAxis(com.melsanor.core.PAN_CtlPoint result);
	/**
	 * Returns the start angle of an arc.
	 */
	public double getStartAngle();
	 
	/**
	 * Returns the end angle of an arc.
	 */
	public double getEndAngle();
	 
}
