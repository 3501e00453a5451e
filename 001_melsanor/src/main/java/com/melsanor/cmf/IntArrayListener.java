/*
 * Callback that receives an int array, as Metafile.load accepts.
 */
package com.melsanor.cmf;

public interface IntArrayListener {

	public void accept( int[] intArray );	
}
