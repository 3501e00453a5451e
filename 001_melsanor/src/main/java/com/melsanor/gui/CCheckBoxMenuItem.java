/*
 * Menu item whose checked state is read and set through getState/setState.
 */
package com.melsanor.gui;

public interface CCheckBoxMenuItem extends CMenuItem
{
	boolean getState();

	void setState(boolean state);
}
