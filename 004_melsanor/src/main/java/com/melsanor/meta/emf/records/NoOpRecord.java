/*
 * Base for records with no payload: read consumes no bytes and computeBounds always returns null,
 * which subclasses cannot override.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/** 
 * Base class for no-ops records.
 *    
 */
public abstract class NoOpRecord extends EmfBoundedRecord {
	
	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException {
	}

	@Override
	public final PAN_Rectangle computeBounds(PAN_Rectangle bnds) {
		return null;
	}
}
