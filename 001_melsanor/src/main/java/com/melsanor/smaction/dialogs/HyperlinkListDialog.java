/*
 * A resizable hyperlink list dialog that allows one selection, with Fire, Close and Help buttons.
 * Fire returns a true result and Close a false one, and both close the dialog.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.ListDialog;
import com.melsanor.vueframe.VueFrame;

import javax.swing.ListSelectionModel;

public class HyperlinkListDialog extends ListDialog
{
	public HyperlinkListDialog(VueFrame frame)
	{
		super(frame, "HYPERLINKS", "LIST_OF_HYPERLINKS", new String[]{"FIRE","CLOSE","HELP"}, null, true);
		setResizable(true);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}		
	
	public void setLinks(String[] items)
	{
		super.setItems(items);
	}
		
	public void setReadOnly(boolean bReadOnly)
	{
		// Button 0 is FIRE, following the order of the constructor's key array, and read-only mode
		// disables only that button.
		getButtons()[0].setEnabled(!bReadOnly);
	}
		
	/** Handles the fire, close and help buttons. */
	protected void buttonAction(int buttonNumber)
	{
		// Indexes follow the button key array, and any other index goes to ListDialog.
		switch(buttonNumber)
		{
		case 0:
			setResult(true);
			close();
			break;
		case 1:
			setResult(false);
			close();
			break;
		case 2:
			getFrame().showHelp();
			break;
		default:
			super.buttonAction(buttonNumber);
			break;
		}
	}
}
