/*
 * Listens for tab changes on a view bar: each state change fetches the manager's tabbed pane and
 * has the manager save its tab. The tagged constructor only delegates to the plain one.
 */
package com.melsanor.vueframe;

import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CTabbedPane;

import java.util.EventObject;

/*package*/ class BarTabListener implements CChangeListener {
	
	private final ViewBarManager manager;

/**
* Constructor.
*/	
	
	/*package*/ BarTabListener(ViewBarManager viewbarmanager) {
		manager = viewbarmanager;
	}
	
	public void stateChanged(EventObject eventobject) {
	    CTabbedPane ctabbedpane = ViewBarManager.tabbedPaneOf(manager);
		ViewBarManager.saveTabOf(manager, ctabbedpane);
	}

/**
* Constructor.
*/	
	
	/*package*/ BarTabListener(ViewBarManager viewbarmanager, ConstructorTag constructortag) {
		this(viewbarmanager);
	}
}
