package com.melsanor.vueframe;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Hands the frame to its frame manager when the window is closing.
 */
class FrameClosingHandler extends WindowAdapter
{
	private final VueFrame frame;

	FrameClosingHandler(final VueFrame f)
	{
		super();
		this.frame = f;
	}

	public void windowClosing(final WindowEvent e)
	{
		// The parent frame removes and destroys this child frame.
		VueFrame.getParentFrameOf(this.frame).removeChildFrame(this.frame);
	}

}
