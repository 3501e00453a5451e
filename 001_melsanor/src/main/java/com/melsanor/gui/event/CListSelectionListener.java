/*
 * Callback told when a list or tree selection changes.
 */
package com.melsanor.gui.event;

import java.util.EventObject;

public interface CListSelectionListener
{
	void valueChanged(EventObject e);
}
