package com.melsanor.gui;

import com.melsanor.gui.border.CBorder;

/**
 * Toolkit-neutral face of every widget; the toolkit classes get the other members from their
 * component class.
 */
public interface CComponent
{
	void setBorder(CBorder border);
}
