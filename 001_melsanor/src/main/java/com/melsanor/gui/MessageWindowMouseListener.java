package com.melsanor.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Hides the message window when the mouse is released over it.
 */
class MessageWindowMouseListener extends MouseAdapter
{
	private final SMessageWindow window;

	MessageWindowMouseListener(SMessageWindow window)
	{
		this.window = window;
	}

	/**
	 * Released rather than clicked, so a press that moves before release still hides the window.
	 */
	public void mouseReleased(MouseEvent e)
	{
		window.setVisible(false);
	}
}
