package com.melsanor.vueaction;

import com.melsanor.gui.CButtonMenu;
import com.melsanor.gui.event.CListSelectionListener;

import java.util.EventObject;

/**
 * Action used to remember the selected menu option for any button menu.
 */
class ButtonPopupSelectionListener
	implements CListSelectionListener
{
	/**
	 * Default constructor.
	 */
	ButtonPopupSelectionListener(final VueActionMultiMenu multiMenu,
		final String option)
	{
		menu = multiMenu;
		optionName = option;
	}

	/**
	 * Executed when a selection is made on a CButtonMenu.
	 */
	public void valueChanged(EventObject e)
	{
		final CButtonMenu bMenu = (CButtonMenu) e.getSource();		
		// The index is stored under "Options" as BUTTONPOPUP_ plus the option name. Option ZOOM
		// with index 2 stores BUTTONPOPUP_ZOOM = 2.
		menu.getPerformer().getProfile().addInteger(
			"Options", "BUTTONPOPUP_" +
			optionName, bMenu.getSelectedIndex());
	}

	/** The name of the option to be saved in a profile file. */
	private final String optionName;
	
	/** The multimenu containing the option. */
	private final VueActionMultiMenu menu;
}
