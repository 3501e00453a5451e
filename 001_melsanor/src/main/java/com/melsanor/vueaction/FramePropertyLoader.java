package com.melsanor.vueaction;

import com.melsanor.core.Property;
import com.melsanor.vueframe.VueFrame;

/**
 * Loads Property objects from the active bean of a frame.
 */
class FramePropertyLoader implements com.melsanor.dialogs.PropertyLoader
{
	/**
	 * Default constructor.
	 */
	FramePropertyLoader(final VueFrame aFrame)
	{
		frame = aFrame;
	}

	/**
	 * Returns the Property specified if it exists in the opened document.
	 * @param prop the Property to be loaded from the opened document
	 */
	public Property loadProperty(Property prop) throws Exception
	{
		// This reads from whichever bean is active at call time, not at construction. Exceptions
		// from the controller reach the caller.
		return frame.getActiveBean().getController().getProperty(prop);
	}

	/**
	 * The parent frame that contains the information being
	 * loaded.
	 */
	private final VueFrame frame;
}
