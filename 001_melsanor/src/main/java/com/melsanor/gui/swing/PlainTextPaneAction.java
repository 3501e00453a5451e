package com.melsanor.gui.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTextPane;

/**
 * This class forces the JTextPane to display as a plain text component.  This makes sure
 * that all the tags that go to or come from the associated JTextPane are properly
 * stripped or inserted.
 */
class PlainTextPaneAction extends AbstractAction {
	private Action action = null;
	private final STextPane textPane;

	PlainTextPaneAction(STextPane textPane, Action action){
		super();
		this.textPane = textPane;
		this.action = action;
	}

	/**
	 * Performs the passed in action using a converted plain JTextPane
	 */
	public void actionPerformed(ActionEvent e) {
		// The wrapped action only sees this plain-text copy, and selection offsets are carried
		// over both ways so the caret survives the round trip.
		JTextPane plainPane = new JTextPane();
		plainPane.setContentType("text/plain");
		plainPane.setText(textPane.getText());
		plainPane.setSelectionStart(textPane.getSelectionStart());
		plainPane.setSelectionEnd(textPane.getSelectionEnd());
		
		e.setSource(plainPane);
		action.actionPerformed(e);
		// Whatever the action changed in the copy is written back before the selection, so the
		// restored offsets apply to the new text.
		textPane.setText(plainPane.getText());
		textPane.setSelectionStart(plainPane.getSelectionStart());
		textPane.setSelectionEnd(plainPane.getSelectionEnd());
	}
}
