/*
 * Label contract extended with a displayed mnemonic key code.
 */
package com.melsanor.gui;

public interface CLabel extends CAbstractLabel
{
	void setDisplayedMnemonic(int key);
}
