/*
 * Declares a CAbstractButton used as a menu item, with an accelerator and a name.
 */
package com.melsanor.gui;

public interface CMenuItem extends CAbstractButton
{
	public void setAccelerator(CKeyStroke acceleratorKeyStroke);

	public void setName(String string);

	public String getName();
}
