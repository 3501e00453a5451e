package com.melsanor.gui.swing;

/** 
 * BorderableProgressBar is a Swing JProgressBar that
 * accepts a CBorder. A CBorder that is not a Swing
 * Border is ignored.
 * @see com.melsanor.gui.CProgressBar
 */
public class BorderableProgressBar extends javax.swing.JProgressBar implements com.melsanor.gui.CProgressBar
{
	public void setBorder(com.melsanor.gui.border.CBorder border)
	{
		// A CBorder that is not a Swing Border is dropped and the current border is kept.
		if (border instanceof javax.swing.border.Border)
			super.setBorder((javax.swing.border.Border)border);
	}
}
