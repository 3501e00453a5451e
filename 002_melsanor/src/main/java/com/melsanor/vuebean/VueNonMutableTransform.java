package com.melsanor.vuebean;

import com.melsanor.core.PAN_CtlPoint;

/**
 * This interface defines the abstraction for types that convert points
 * between world coordinates and device coordinates.
 *
 */

public interface VueNonMutableTransform
{
	/**
	 * Convert the specified world coordinate into a device coordinate.
	 * @param worldCoord	The world coordinate
	 * @param devPoint	Point receiving the result
	 * @return	The device coordinate.
	 */
	public PAN_CtlPoint worldToDevice(PAN_CtlPoint worldCoord, PAN_CtlPoint devPoint);

	/**
	 * Convert the specified device coordinate into a world coordinate.
	 * @param pdeviceCoord	The device coordinate
	 * @param worldPoint	Point receiving the result
	 * @return	The world coordinate.
	 */
	public PAN_CtlPoint deviceToWorld(PAN_CtlPoint pdeviceCoord, PAN_CtlPoint
		worldPoint);
}
