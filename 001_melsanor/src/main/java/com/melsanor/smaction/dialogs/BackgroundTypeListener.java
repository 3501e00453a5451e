package com.melsanor.smaction.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sets the background type of a BackgroundOptionsPage and shows its options. The type buttons
 * give a fixed type (PLAIN, the 90 degree gradient, the CENTER radial gradient); the angle and
 * position buttons pass null and give their action command.
 */
class BackgroundTypeListener implements ActionListener {
	private final BackgroundOptionsPage page;
	private final String type;

	BackgroundTypeListener( BackgroundOptionsPage page, String type )
	{
		this.page = page;
		this.type = type;
	}

	public void actionPerformed( ActionEvent e )
	{
		// A fixed type takes precedence; otherwise the button's action command is the type, so one
		// listener class serves all buttons.
		BackgroundOptionsPage.setBackgroundType( page, type != null ? type : e.getActionCommand() );
		// The type is set first, so the options shown match the new type.
		BackgroundOptionsPage.showSelectedType( page );
	}
}
