package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;

/**
 * Base of the EMF records that create a graphics object in the object table; they draw nothing.
 */
public abstract class EmfBaseRecord extends EmfBoundedRecord
{
	@Override
	public PAN_Rectangle computeBounds(PAN_Rectangle result)
	{
		// Null tells the caller that this record adds no drawn area.
		return null;
	}
}
