/*
 * Toolbar contract with a name, a preferred side given as a char code, a fixed orientation, and
 * components that can be marked floatable when added.
 */
package com.melsanor.gui;

import java.awt.Component;
import java.awt.Frame;

public interface CToolBar extends CContainer
{
  /**
   * Char codes for setPreferredLocation and getPreferredLocation.
   */
  public static final char WEST = 'w';
  public static final char EAST = 'e';
  public static final char NORTH = 'n';
  public static final char SOUTH = 's';

  /**
   * Orientation values, equal to SwingConstants.HORIZONTAL and SwingConstants.VERTICAL.
   */
  public static final int HORIZONTAL = 0;
  public static final int VERTICAL = 1;

  /**
   * Redeclaring add and remove for CComponent here drops the CContainer defaults, so every
   * CToolBar implementation must supply both itself.
   */
  Component add(CComponent comp);

  Component add(CComponent comp, boolean floatable);

  void remove(CComponent comp);

  int getPermanentOrientation();

  void setPermanentOrientation(int orient);

  void setFloatable(boolean value);

  String getName();

  void setName(String name);

  void setPreferredLocation(char l);

  char getPreferredLocation();

  int getToolbarComponentCount();

	void setFrame(Frame f);	
}
