package com.melsanor.core;

/**
 * Maps points from one coordinate space to another.
 */
public interface Transform {

	/**
	 * Maps src into dst (a new point when null; it may be src) and returns the result.
	 */
	public PAN_CtlPoint transform(PAN_CtlPoint src, PAN_CtlPoint dst);
}
