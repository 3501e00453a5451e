/*
 * Declares a CContainer toolbar that holds CComponents, can float, has a name and a design Frame,
 * and keeps a preferred side and a permanent orientation.
 */
package com.melsanor.gui;

import java.awt.Component;
import java.awt.Frame;

public interface CToolBar extends CContainer
{
	/**
	 * Side codes used by setPreferredLocation and getPreferredLocation.
	 */
	final char WEST  = 'w';
	final char EAST  = 'e';
	final char NORTH = 'n';
	final char SOUTH = 's';
	/**
	 * Orientation values for the permanent orientation getter and setter.
	 */
	final int HORIZONTAL = 0;
	final int VERTICAL = 1;

	public Component add(CComponent component);

	public void remove(CComponent component);

	public int getPermanentOrientation();

	public void setPermanentOrientation(int permOrientation);

	public void setFloatable(boolean newValue);

	public String getName();

	public void setName(String name);

	public void setPreferredLocation(char location);

	public char getPreferredLocation();

	public int getToolbarComponentCount();

	public void setFrame(Frame designFrame);
}
