package com.melsanor.core;

// A pattern entry of a line style definition.
//
interface LineStylePattern {
	/**
	 * Whether the pattern's data can be used; each implementation defines its own test.
	 */
	public boolean isValid();
	public boolean isSolid();
} /* interface LineStylePattern */
