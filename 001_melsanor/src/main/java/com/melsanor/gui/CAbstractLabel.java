/*
 * Contract for a toolkit label with text, an icon and a LEFT, CENTER or RIGHT horizontal alignment
 * code.
 */
package com.melsanor.gui;

public abstract interface CAbstractLabel extends CComponent
{
	public static final int LEFT = 0;
	public static final int CENTER = 1;
	public static final int RIGHT = 2;

	void setCHorizontalAlignment(int alignment);
	void setText(String text);
	String getText();
	void setIcon(CIcon label);
	CIcon getCIcon();
}
