// Stand-in for com.sun.java.swing.plaf.windows.WindowsGraphicsUtils of the Windows look and feel,
// which the JDK holds only on Windows; only paintText, drawn as the basic look and feel draws
// button text.
package com.sun.java.swing.plaf.windows;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicGraphicsUtils;

public class WindowsGraphicsUtils
{
	/**
	 * Draws the text of the button in the rectangle, moved right and down by the shift offset,
	 * with the mnemonic underlined; disabled buttons use the disabled text colour.
	 */
	public static void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text,
			int textShiftOffset)
	{
		FontMetrics fm = b.getFontMetrics(g.getFont());
		int mnemonicIndex = b.getDisplayedMnemonicIndex();
		if (b.getModel().isEnabled())
		{
			g.setColor(b.getForeground());
		}
		else
		{
			g.setColor(UIManager.getColor("Button.disabledForeground"));
		}
		BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, mnemonicIndex,
				textRect.x + textShiftOffset, textRect.y + fm.getAscent() + textShiftOffset);
	}
}
