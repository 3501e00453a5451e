package com.melsanor.vuebean;

/**
 * This interface marks renditions that paint themselves. The viewer does
 * not refresh its client area after processing a display list of such a
 * rendition.
 */

public interface VueDirectRendition
{
	/**
	 * Signals the rendition that it should clear its display.
	 */
	public boolean clearDisplay();
}
