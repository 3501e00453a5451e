/*
 * Check box with a third, indeterminate state, read and set as an int.
 */
package com.melsanor.gui;

public interface CTriStateCheckBox extends CCheckBox
{
	/**
	 * 0 unchecked, 1 checked, 2 indeterminate.
	 */
	int getState();

	boolean isTriStateEditMode();

	void setState(int state);

	void setTriStateEditMode(boolean triStateEditMode);
}
