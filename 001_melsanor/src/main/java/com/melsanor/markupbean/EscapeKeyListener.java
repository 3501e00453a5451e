/*
 * Tells the bean that entity creation was aborted when Escape is released; every other key is
 * ignored.
 */
package com.melsanor.markupbean;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EscapeKeyListener extends KeyAdapter
{
	private final MarkupBean bean;

	EscapeKeyListener(MarkupBean bean)
	{
		this.bean = bean;
	}

	public void keyReleased(KeyEvent evt)
	{
		int keyCode = evt.getKeyCode();
		if (keyCode == KeyEvent.VK_ESCAPE)
			{
			this.bean.entityCreationAborted();
			}
	}
}
