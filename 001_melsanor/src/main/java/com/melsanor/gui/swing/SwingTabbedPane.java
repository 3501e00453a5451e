/*
 * A JTabbedPane behind the CTabbedPane interface. Each added CChangeListener is wrapped in a new
 * ChangeListenerAdapter, and on removal the adapter is found again by comparing the listener it
 * wraps.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.border.CBorder;

import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeListener;

public class SwingTabbedPane extends JTabbedPane implements CTabbedPane {
	public void setBorder(CBorder border) {
		super.setBorder((Border)border);
	}

	public void addChangeListener(CChangeListener listener) {
		super.addChangeListener(new ChangeListenerAdapter(listener));
	}

	public void removeChangeListener(CChangeListener listener) {
		ChangeListener[] listeners = getChangeListeners();
		if ((listeners == null) || (listeners.length == 0)) {
			return;
		}

		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] instanceof ChangeListenerAdapter) {
				ChangeListenerAdapter changeListener = (ChangeListenerAdapter)listeners[i];
				// The comparison is by identity, and only the first matching adapter is removed,
				// so a listener added twice needs two removals.
				if (changeListener.getListener() == listener) {
					super.removeChangeListener(listeners[i]);
					break;
				}
			}
		}
	}

	/**
	 * Tab placement is limited to top or bottom.
	 */
	public void setTabPlacementTop(boolean top) {
		if (top) {
			super.setTabPlacement(SwingConstants.TOP);
		} else {
			super.setTabPlacement(SwingConstants.BOTTOM);
		}
	}
}
