package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;

/**
 * An abstract base class for any EMF record that does not provide bounds 
 * information. 
 *  
 */
public abstract class NoBoundsRecord extends EmfBoundedRecord 
{
	/**
	 * Returns null indicating that no bounds can be computed. 
	 */
	@Override
	public final PAN_Rectangle computeBounds(PAN_Rectangle result)
	{
		return null;
	}
}
