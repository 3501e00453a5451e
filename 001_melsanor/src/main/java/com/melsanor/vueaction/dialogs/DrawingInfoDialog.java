/*
 * Shows drawing information as read-only text in a titled, scrolling panel, with an XDATA button
 * that opens a nested copy of the same dialog for extra data. The constructor creates the
 * components and buildDialog lays them out. Callers fill the dialog with showText and
 * setBorderTitle and supply extra data through setXdata. Pressing XDATA builds a child dialog from
 * that stored data.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.CTextScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Dialog showing drawing information as read-only text.
 */
public class DrawingInfoDialog extends VueBasicDialog implements KeyListener
{

	// constants
	private static final String[] buttonNames = {"OK", "XDATA"};
	CTextScrollPane textScroll;
	CTextArea textArea;
	CPanel panel;
	CTitledBorder border;
	/**
	 * Extra data stored by setXdata and read only when the XDATA button is pressed.
	 */
	String text = null;
	String title = null;
	String borderTitle = null;

	public DrawingInfoDialog(VueFrame frame, String title)
	{
		super (frame, title, buttonNames, null, true);
		createComponents();
		construct();
	}

	protected void createComponents()
	{
		// The bundle name is saved and restored after creation, so lookups made while creating the
		// components use the "VueDialog" bundle without changing it for later lookups.
		String old = Resources.getBundleName();
		Resources.setBundleName("VueDialog");
		// create the textArea, textScrollPane, panel, and border
		textScroll = GUIFactory.createTextScrollPane();
		textScroll.setPreferredSize(new Dimension(600, 300));
		panel = GUIFactory.createPanel();
		textArea = textScroll.getTextArea();
		border = GUIFactory.createTitledBorder("something");
		Resources.setBundleName(old);
	}
	//control creation
	protected void buildDialog()
	{
		super.buildDialog();
		
		panel.setLayout(new StackLayout(1));
		panel.setBorder(border);
		
		addCenterComponent(panel);
		panel.add(textScroll);
		textArea.setEditable(false);
		// Listening for keys lets Tab, Home and End act on the text area itself.
		textArea.setTabSize(4);
		((Component) textArea).addKeyListener(this);
	}

	public void keyPressed(KeyEvent e)
	{
		if (e.getSource() == textArea)
		{
			switch (e.getKeyCode())
			{
				case KeyEvent.VK_TAB:
					// Button 0 is OK, since buttonNames lists it first, so Tab moves focus out of
					// the text area to OK.
					getButtons()[0].requestFocus();
					break;
				case KeyEvent.VK_HOME:
					textArea.setCaretPosition(0);
					break;
				case KeyEvent.VK_END:
					textArea.setCaretPosition(textArea.getText().length());
					break;
			}
		}
	}
	public void keyReleased(KeyEvent e)
	{

	}

	public void keyTyped(KeyEvent e)
	{
		
	}

	public void showText(String text)
	{
		textArea.setText(text);
		textArea.setCaretPosition(0);
	}

	public void setDialogTitle(String title)
	{
		this.setTitle(title);
	}

	/**
	 * @param s the new title of the border
	 */
	public void setBorderTitle(String s)
	{
		border.setTitle(s);
	}
	/**
	 * Sets the Xdata button, for showing context specific Xdata, enabled or disabled.
	 * 
	 * @param enableXdata  (true for enabled, false for disabled)
	 */
	public void setXdataEnabled(boolean enableXdata)
	{
		if (enableXdata)
			getButtons()[1].setEnabled(true);
		else
			getButtons()[1].setEnabled(false);
	}
    /**
     * @param text
     * @param title
     * @param borderTitle
     */
    public void setXdata(String text, String title, String borderTitle)
    {
        this.text = text;
        // Null or empty text disables XDATA; the titles are kept only when there is text, so
        // otherwise earlier titles remain.
        if (this.text == null || this.text.equals(""))
            getButtons()[1].setEnabled(false);
        else
        {
            getButtons()[1].setEnabled(true);
            this.title = title;
            this.borderTitle = borderTitle;
        }
    }
	protected void buttonAction(int id) 
	{
		switch (id)
		{
			case 1: //xdata
				// The child shows the stored text under the stored titles, and its XDATA button is
				// disabled below, so it cannot open a further level.
				DrawingInfoDialog dialog = new DrawingInfoDialog(m_frame, title);
				dialog.setOwner(this);
				dialog.center();
				dialog.setBorderTitle(borderTitle);
				dialog.showText(text);
				dialog.setXdataEnabled(false);
				dialog.show();
				break;
			default:
				// Any other id, such as OK, is handled by the superclass.
				super.buttonAction(id);
		}
	}

}
