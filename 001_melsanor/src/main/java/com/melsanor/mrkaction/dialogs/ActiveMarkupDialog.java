package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.Markup;
import com.melsanor.vueframe.VueFrame;

/**
 * This dialog lets the user choose a markup as active markup 
 * and later make markup entities to draw on.   
 *
 */
public class ActiveMarkupDialog extends VueBasicDialog
{
	private CComboBox markupCombo = null;
	
	/**
	 * Creates an instance of the active markup dialog
	 * @param frame		the parent frame
	 */
	public ActiveMarkupDialog(VueFrame frame)
	{
		// Only an OK button is offered, so the dialog has no cancel path.
		super(frame, "SET_ACTIVE_MARKUP", new String[]{"OK"}, null, true);

		markupCombo = GUIFactory.createComboBox();
	}

	/**
	 * @see com.melsanor.dialogs.VueBasicDialog#buildDialog
	 */
	protected void buildDialog()
	{
		super.buildDialog();
		CPanel rowPanel = createRowPanel("SELECT_ACTIVE_MARKUP", markupCombo);
		markupCombo.setMaximumRowCount(5);
		addCenterComponent(rowPanel);
	}
		
	/**
	 * Fills the combo box with the markups and selects the active one.
	 */
	public void setMarkups(Markup[] markups, Markup activeMarkup)
	{
		// Clears previous entries so repeated calls do not accumulate markups.
		markupCombo.removeAllItems();
		for (int i = 0; i < markups.length; i++)
		{
			markupCombo.addItem(new MarkupItem(markups[i]));
			// Identity comparison, so the active markup must be the same instance as one in the
			// array. If none matches, the combo keeps its default selection.
			if (markups[i] == activeMarkup)
				markupCombo.setSelectedIndex(i);
		}
	}
		
	/**
	 * Get the Markup object corresponding to the selected item.
	 * @return			the selected Markup
	 */
	public Markup getSelectedMarkup()
	{
		MarkupItem item = (MarkupItem)this.markupCombo.getCSelectedItem();
		if (item != null)
			return item.getMarkup();
			
		// Returns null when the combo box has no selection, for example after an empty array was
		// passed to setMarkups.
		return (Markup)null;
	}
}
