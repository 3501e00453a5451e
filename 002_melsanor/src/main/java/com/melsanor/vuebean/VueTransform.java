package com.melsanor.vuebean;

import com.melsanor.core.PAN_CtlRange;

import java.awt.Rectangle;

/** 
 * VueTransform Contract for View Transforms 
 */
public interface VueTransform extends VueNonMutableTransform
{
	/**
	 * Set the view extents range
	 *
	 * @see #getViewExtentsRange
	 */
	void setViewExtentsRange(PAN_CtlRange newViewExtentsRange) ;
	
	/**
	 * Get the view extents range
	 *
	 * @see #setViewExtentsRange
	 */
	PAN_CtlRange getViewExtentsRange() ;
	
	
	/**
	 * Set the client rectangle
	 *
	 * @see #getClientRect
	 */
    void setClientRect(Rectangle clientRect);

	
	/**
	 * Get the client rectangle
	 *
	 * @see #setClientRect
     */
    Rectangle getClientRect(Rectangle clientRect);

}
