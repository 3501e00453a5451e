/*
 * Callback told when the contents of a list's data change.
 */
package com.melsanor.gui.event;

import java.util.EventObject;

public interface CListDataListener
{
	void contentsChanged(EventObject e);
}
