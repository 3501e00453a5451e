package com.melsanor.vueaction;

import com.melsanor.dialogs.Callback;

/**
 * Implements a callback to be executed when this dialog is closed.
 */
class MenuDialogCloseListener implements Callback
{
	/**
	 * Default constructor.
	 */
	MenuDialogCloseListener(final VueActionAbstractMenu aMenu)
	{
		menu = aMenu;
	}

	/**
	 * Receives notification when the dialog is dismissed.
	 */
	public void perform()
	{
		// This forwards the dialog's dismissal to the menu given at construction.
		menu.onDialogClosing();
	}

	/** The parent menu. */
	private final VueActionAbstractMenu menu;
}
