package com.melsanor.jvue3d.strategy;

/**
 * NodeCursor iterates over a sequence of view nodes.
 */
public interface NodeCursor {

	/**
	 * Return whether there are more elements to return from iteration.
	 */
	boolean hasNext();

	/**
	 * Return the next element in the iteration.
	 */
	ViewNode next();

}
