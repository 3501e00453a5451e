package com.melsanor.mrkaction.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Selection and clicks in the layer table of a MarkupLayerDialog update its buttons.
 */
class LayerTableActionListener implements ActionListener {

	private final MarkupLayerDialog dialog;

	LayerTableActionListener(MarkupLayerDialog dialog) {
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		// Every action event refreshes the buttons; the event itself is not looked at.
		MarkupLayerDialog.refreshButtons(dialog);
	}
}
