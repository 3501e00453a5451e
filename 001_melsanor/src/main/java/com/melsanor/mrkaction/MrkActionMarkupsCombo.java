/*
 * Combo box listing the bean's markups by name and selecting the active one. updateMarkups
 * rebuilds the entries and reselects the active markup on view activation and on markup create,
 * save, change and active-markup events. choiceAction maps the chosen index back into the same
 * getMarkups array to set the active markup.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.event.MarkupEvent;

public class MrkActionMarkupsCombo extends MrkActionCombo {

	public MrkActionMarkupsCombo() {
		super(null);
	}

	private void updateMarkupChoices() {
		Markup[] markups = getMarkupBean().getMarkups();
		if (markups != null) {
			// Wrapping each name keeps combo index i aligned with markups[i].
			Object[] choices = new Object[markups.length];
			for (int i = 0; i < markups.length; i++) {
				String name = markups[i].getName();
				choices[i] = new MarkupChoice(name);
			}
			setValues(choices);
		} else
			resetValues();
	}

	private void selectMarkup(Markup markup) {
		Markup[] markups = getMarkupBean().getMarkups();
		if (markups == null)
			return;
		for (int i = 0; i < markups.length; i++)
			if (markup == markups[i]) {
				setChoice(i);
				return;
			}
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// Events
	// ////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Choice changed by the user
	 */
    @Override
	public void choiceAction(int i) {
		Markup[] markups = getMarkupBean().getMarkups();
		// Negative or out-of-range indices are ignored, as is a missing markup list.
		if (markups != null && i >= 0 && i < markups.length)
			getMarkupBean().setActiveMarkup(markups[i]);
	}

	/**
	 * Markup event from bean
	 */
    @Override
	public void onMarkupEvent(MarkupEvent e) {
		if (e.getEvent() == MarkupEvent.ONACTIVEMARKUPCHANGED || e.getEvent() == MarkupEvent.ONCREATEMARKUP
				|| e.getEvent() == MarkupEvent.ONMARKUPSAVED || e.getEvent() == MarkupEvent.ONMARKUPCHANGED)
			updateMarkups();
	}

	/**
	 * File activated - not firing buttons
	 */
    @Override
	public void viewActivated() {
		super.viewActivated();
		updateMarkups();
	}

	public void updateMarkups() {
		// Without a bean the combo is left untouched.
		if (getMarkupBean() == null)
			return;
		updateMarkupChoices();
		selectMarkup(getMarkupBean().getActiveMarkup());
	}

	/**
	 * Combo entry showing a markup name; two markups with the same name stay separate entries.
	 */
	private static class MarkupChoice {
		private final String name;

		MarkupChoice(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}
}
