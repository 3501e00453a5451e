package com.melsanor.gui;

import java.util.EventObject;

/**
 * Told when the state of a slider, tabbed pane or similar widget changes.
 */
public interface CChangeListener
{
	/**
	 * e is a plain EventObject; the Swing adapter passes its ChangeEvent through unchanged.
	 */
	void stateChanged(EventObject e);
}
