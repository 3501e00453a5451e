/*
 * Lists the markups of the markup bean in a combo box and makes the chosen one active. The list is
 * reloaded and the active markup reselected on view activation and on markup events 8, 10, 11 and
 * 12.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.event.MarkupEvent;

/**
 * Markups pull-down (active markup).
 */
public class MrkActionMarkupsCombo extends MrkActionCombo 
{
	
	public MrkActionMarkupsCombo() 
	{
		super(null);
	}
	
	private void loadMarkupNames() {
		Markup[] markups = getMarkupBean().getMarkups();
		if (markups != null) {
			Object[] markupList = new Object[markups.length];
			for (int i = 0; i < markups.length; i++) {
				final String markupName = markups[i].getName();
				// Each item is its own object that shows the markup name, so items stay distinct
				// even when two markups share a name.
				markupList[i] = new Object() {
					public String toString() {
						return markupName;
					}
				};
			}
			setValues(markupList);
		} else {
			resetValues();
		}
	}

	/**
	 * Matches by identity; if the active markup is not found, the current choice stays as it is.
	 */
	private void selectMarkup(Markup activeMarkup)
	{
		Markup[] markups = getMarkupBean().getMarkups();
		if (markups == null) {
			return;
		}
		for (int i = 0; i < markups.length; i++)
		{
			if (activeMarkup == markups[i])
			{
				setChoice(i);
				return;
			}
		}
	}


	/**
	 * Activates the chosen markup.
	 */
	public void choiceAction(int choice) {
		Markup[] markups = getMarkupBean().getMarkups();
		if (markups != null && choice >= 0 && choice < markups.length) {
			getMarkupBean().setActiveMarkup(markups[choice]);
		}
	}

	/**
	 * Refreshes the markup list on markup changes.
	 * 
	 * @param e
	 *            MarkupEvent
	 */
	public void onMarkupEvent(MarkupEvent e) {
		switch (e.getEvent()) {
		case 10:
		case 8:
		case 11:
		case 12:
			updateMarkups();
			break;
		}
	}

	public void viewActivated() {
		super.viewActivated();
		updateMarkups();
	}
	
	public void updateMarkups()
	{
	    // The loading helpers use the bean without null checks, so nothing is refreshed while no
	    // bean is present.
	    if (getMarkupBean() == null)
	        return;
	    
        loadMarkupNames();
        selectMarkup(getMarkupBean().getActiveMarkup());
	}
}
