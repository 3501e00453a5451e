package com.melsanor.gui.swing;

/**
 * This is the container used by the popup for
 * our day-picker panel
 */
class DatePickerPopup extends javax.swing.JPopupMenu
{
	private final DatePicker owner;
	
	DatePickerPopup(DatePicker owner)
	{
		this.owner = owner;
	}
	
	public void setVisible(boolean visible)
	{
		try
		{
			boolean canceled = Boolean.TRUE.equals(this.getClientProperty("JPopupMenu.firePopupMenuCanceled"));
			
			// An outside hide is turned into a hide and immediate reshow, keeping the picker open;
			// only a hide by the picker or a popup-menu cancel really hides it.
			if (!visible && !DatePicker.isSuppressingPopupHide(owner) && !canceled)
			{
				super.setVisible(false);
				super.setVisible(true);
			}
			else
				super.setVisible(visible);
		}
		catch(Exception err) {}
	}
}
