package com.melsanor.vueframe;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class FrameCloseListener extends WindowAdapter
{
	private final VueFrame frame;

	FrameCloseListener(final VueFrame f)
	{
		super();
		this.frame = f;
	}

	/**
	 * Destroys the frame's owner when the window is closing.
	 *
	 * @param e window event
	 */
	public void windowClosing(final WindowEvent e)
	{
		// Closing the window destroys the frame's applet, passing true.
		VueFrame.getAppletOf(this.frame).destroy(true);
	}
}
