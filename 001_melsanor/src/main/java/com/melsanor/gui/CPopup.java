package com.melsanor.gui;

/**
 * A window-level popup placed at the position given when it was created.
 */
public interface CPopup
{
	/**
	 * The position cannot be changed here; it is fixed when the popup is created.
	 */
	void show();

	void hide();
}
