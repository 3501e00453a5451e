/*
 * A popup menu separator that, under the Windows look and feel as reported by SwingObjectCreator,
 * makes UIManager look up the UI registered under its own class ID; otherwise the standard
 * separator UI is used.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CPopupMenuSeparator;

public class WindowsPopupSeparator extends javax.swing.JPopupMenu.Separator implements CPopupMenuSeparator
{
	private static final String UI_CLASS_ID = "SWindowsPopupMenuSeparatorUI";

	static String getClassUiId()
	{
		return UI_CLASS_ID;
	}

	public void setBorder(com.melsanor.gui.border.CBorder border)
	{
		super.setBorder((javax.swing.border.Border)border);
	}

   
	public String getUIClassID()
	{
		String uiClassId = null;
		if ( SwingObjectCreator.isWindowsLookAndFeel() )
			uiClassId = WindowsPopupSeparator.getClassUiId();			
		else
			uiClassId = super.getUIClassID();
		return uiClassId;
	}
}
