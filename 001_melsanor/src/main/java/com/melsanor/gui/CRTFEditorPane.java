/*
 * Text component contract that reads and writes its content as RTF bytes, appends text with
 * optional color and font, and prints.
 */
package com.melsanor.gui;

import java.awt.Color;
import java.awt.Font;

public interface CRTFEditorPane extends CTextComponent
{
	boolean isScrolled();

	CMenuItem createMenuItem(String label);
	
	void printText();

	byte[] getRTF();

	void setRTF(byte[] RTFText);

	String getText(int pos0, int pos1);

	public void append(String s);

	public void append(String s, Color c);

	public void append(String s, Color c, Font f);
}
