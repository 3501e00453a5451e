package com.melsanor.vuebean;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;

/**
 * Defines an interface to convert points and PAN_CtlRanges from worl coordinates
 * to device coordinates and vice-versa.
 */

public interface VueTransformWrapper extends VueNonMutableTransform{
	/**
	 * Each method converts its argument in place.
	 */
	public void worldToDevice(PAN_CtlRange rect);
	public void worldToDevice(PAN_Rectangle rect);
	public void worldToDevice(PAN_CtlPolygon poly);
	public void deviceToWorld(PAN_CtlRange rect);
	public void deviceToWorld(PAN_Rectangle rect);
	public void deviceToWorld(PAN_CtlPolygon poly);
	
	
}
