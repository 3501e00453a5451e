package com.melsanor.gui;

/**
 * Group of buttons of which only one is selected at a time.
 */
public interface CButtonGroup
{
	/**
	 * An added button takes part in the rule that only one is selected.
	 */
	void add(CAbstractButton button);

	void remove(CAbstractButton button);
}
