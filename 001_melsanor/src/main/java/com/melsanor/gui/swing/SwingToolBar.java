/*
 * A JToolBar behind the CToolBar interface. It stores an orientation and a preferred location for
 * callers, and ties its own visibility to the flag passed when a component is added. Under the
 * Windows look and feel it reports its own UI class ID, so a matching UI delegate is chosen.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.border.CBorder;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JToolBar;
import javax.swing.border.Border;

class SwingToolBar extends JToolBar implements CToolBar {
	/**
	 * Starts at 1; setPermanentOrientation also applies the value to the bar.
	 */
	private int permanentOrientation = 1;
	private char preferredLocation;
	private static final String windowsUIClassId = "SWindowsToolBarUI";

	SwingToolBar(Frame frame) {
		super();
	}

	public void setBorder(CBorder border) {
		super.setBorder((Border)border);
	}

	public Component add(CComponent component) {
		return add(component, true);
	}

	/**
	 * The bar's visibility follows the flag of the most recent add.
	 */
	public Component add(CComponent component, boolean visible) {
		Component added = super.add((Component)component);
		if (getComponentCount() > 0) {
			this.setVisible(visible);
		} else {
			this.setVisible(false);
		}
		return added;
	}

	public void remove(CComponent component) {
		super.remove((Component)component);
	}

	public void setFrame(Frame frame) {
		// do nothing
	}

	public int getPermanentOrientation() {
		return permanentOrientation;
	}

	public void setPermanentOrientation(int orientation) {
		permanentOrientation = orientation;
		setOrientation(orientation);
	}

	public void setPreferredLocation(char location) {
		preferredLocation = location;
	}

	public char getPreferredLocation() {
		return preferredLocation;
	}

	public int getToolbarComponentCount() {
		return getComponentCount();
	}

	/**
	 * Also called from updateUI during construction, so it relies only on static state.
	 */
	public String getUIClassID() {
		String id;
		if (SwingObjectCreator.isWindowsLookAndFeel())
			id = getWindowsUIClassId();
		else
			id = super.getUIClassID();
		return id;
	}

	static String getWindowsUIClassId() {
		return windowsUIClassId;
	}
}
