/*
 * Status bar container whose only own setting is whether it floats.
 */
package com.melsanor.gui;

public interface CStatusBar extends CContainer
{
	void setFloatable(boolean floatable);
}
