/*
 * Menu bar container that takes whole menus through add(CMenu).
 */
package com.melsanor.gui;

public interface CMenuBar extends CContainer
{
	void add(CMenu menu);
}
