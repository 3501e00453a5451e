package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;

/** 
 *  Base class for records that never report bounds.
 *    
 */
public abstract class NullBoundsRecord extends EmfBoundedRecord {
		
	@Override
	public final PAN_Rectangle computeBounds(PAN_Rectangle presize) {
		// Null means no bounds, and subclasses cannot override this.
		return null;
	}
	
}
