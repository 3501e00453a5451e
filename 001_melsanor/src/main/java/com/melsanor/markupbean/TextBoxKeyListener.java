/*
 * Key handling for a text box editor: keypad plus and minus presses are consumed, and Escape on
 * release closes the editor and aborts creation.
 */
package com.melsanor.markupbean;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class TextBoxKeyListener extends KeyAdapter
{

	private final MarkupTextBox textBox;

	private final boolean ignoreKeys = false;

	TextBoxKeyListener(MarkupTextBox textBox)
	{
		this.textBox = textBox;
	}

	public void keyPressed(KeyEvent evt)
	{
		int keyCode = evt.getKeyCode();
		// Keypad plus and minus keys are ignored
		if (keyCode == KeyEvent.VK_ADD || keyCode == KeyEvent.VK_SUBTRACT)
			{
			// Consuming marks the event as handled for later listeners that check it.
			evt.consume();
			}
	}

	public void keyReleased(KeyEvent evt)
	{
		int keyCode = evt.getKeyCode();
		if (keyCode == KeyEvent.VK_ESCAPE)
			{
			this.textBox.closeEditor();
			this.textBox.getMarkupBean().entityCreationAborted();
			}
	}
}
