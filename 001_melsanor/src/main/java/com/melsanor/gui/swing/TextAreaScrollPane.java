/*
 * Puts an STextArea inside a Swing scroll pane and exposes it as a CTextArea; CBorder and
 * CComponent arguments are cast to their Swing types before reaching JScrollPane.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.CTextScrollPane;

class TextAreaScrollPane extends javax.swing.JScrollPane implements CScrollPane, CTextScrollPane
{
	private STextArea textArea = new STextArea();
	
	public TextAreaScrollPane()
	{
		super();
		setViewportView((java.awt.Component) textArea);
	}
	
	public void setBorder(com.melsanor.gui.border.CBorder border) {super.setBorder((javax.swing.border.Border)border);}
	public void setViewportView(com.melsanor.gui.CComponent view) {super.setViewportView((java.awt.Component)view);}
	public CTextArea getTextArea() {return textArea;}

}
