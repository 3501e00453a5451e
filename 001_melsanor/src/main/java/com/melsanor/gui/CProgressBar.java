/*
 * Progress bar contract: a value between a settable minimum and maximum, an optional painted
 * string, and an indeterminate mode.
 */
package com.melsanor.gui;

public interface CProgressBar extends CComponent
{
	void setMinimum(int n); 	
	void setMaximum(int n); 	
	void setValue(int n);
	int  getValue();
	boolean isStringPainted();
	void setStringPainted(boolean b);
	String getString();
	void setString(String s);
	

	void setIndeterminate(boolean indeterminate);
}
