package com.melsanor.util;

/**
 * An order relation that objects use to compare themselves.
 */
public interface Orderable {

	/** Returns true if <code>this</code> is considered 
	 *  less than or equal to <code>that</code>.
	 */
	public boolean le(Orderable that);
}
