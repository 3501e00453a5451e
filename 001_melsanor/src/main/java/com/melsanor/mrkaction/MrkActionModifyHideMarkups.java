/*
 * Checkbox menu that toggles whether all markups are shown. Each choice flips the performer's
 * visibility flag and switches the bean to mode 'S' when showing or 'D' when hiding. It then
 * clears the selection and sets every markup's visibility before repainting and notifying
 * listeners.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.event.MarkupEvent;

public class MrkActionModifyHideMarkups extends MrkActionMultiMenu {
	public static final String choiceKeys[] = {"MODIFY_HIDE_MARKUPS"};

	//
	// Constructors
	//	
	public MrkActionModifyHideMarkups() {
		super(null, null, choiceKeys);
		setExclusion(false);
		setCheckboxes(true);
	}
	
	public void choiceAction(int choice) {
		boolean visible = !getPerformer().isMarkupVisible();
		getPerformer().setMarkupVisible(visible);
		if (visible)
			getMarkupBean().setActionMode('S');
		else
			getMarkupBean().setActionMode('D');
		getMarkupBean().selectionClear();
		Markup[] markups = getMarkupBean().getMarkups();
		for (int i=0; i<markups.length; i++) {
			markups[i].setVisible(visible);
		}
		getMarkupBean().repaint();
		getMarkupBean().notifyMarkupChanged();
		setEnabled(true);
	}
	
	public void viewActivated() {
		setEnabled(getMarkupBean()!=null);	
		
		// The choice is checked while markups are hidden.
		setChoice(0, !getPerformer().isMarkupVisible());
	}
	
	public void onMarkupEvent(MarkupEvent event) {
		// A mode change also drives visibility: mode 'D' counts as hidden, any other as shown, and
		// the checkbox is resynced.
		if (event.getEvent() == MarkupEvent.ONMODECHANGED) { 
			char mode = ((Character) event.getParameter()).charValue();
			getPerformer().setMarkupVisible(mode!='D');
			viewActivated();
		} else {
			super.onMarkupEvent(event);
		}
	}

}
