/*
 * Shows a tabbed pane of PropertyPage panels, validating the current page before the user may
 * leave it. panelMap links each tab's component back to its PropertyPage, and currentPanel tracks
 * the page that was last validated and selected. Panels are added through addPanel before
 * buildDialog runs, and buildDialog selects the first tab when none was chosen. Confirming with
 * button 0 validates the current page and then asks every page to update its properties.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.Hashtable;

public class ConfigDialog extends VueBasicDialog implements ActionListener,CChangeListener {
	/**
	 * Keyed by the object each PropertyPage returns from getPanel(), which is also the component
	 * placed in the tab.
	 */
	private Hashtable panelMap;
	private CTabbedPane tabbedPane;
	private PropertyPage currentPanel = null;
	/**
	 * When false, stateChanged ignores change events; it is cleared only while the selection is
	 * being reverted.
	 */
	private boolean updatingSelection;
		
	public ConfigDialog(VueFrame frame) {
		super(frame,"CONFIG");
		panelMap = new Hashtable();
		tabbedPane = GUIFactory.createTabbedPane();
		currentPanel = null;
		updatingSelection = true;
	}

	protected void buildDialog(){
		super.buildDialog();
		addCenterComponent(tabbedPane);
		// Reads getComponentAt(0), so at least one panel must have been added before the dialog is
		// built.
		if (currentPanel == null){
			selectComponent(tabbedPane.getComponentAt(0));
			tabbedPane.setSelectedIndex(0);
		}
		// The listener is attached last, so the initial selection made above does not trigger
		// validation.
		tabbedPane.addChangeListener(this);
	}

	public void addPanel(PropertyPage panel){
		addPanel(panel,false);
	}

	public void addPanel(PropertyPage panel, boolean selectPanel) {
		panelMap.put(panel.getPanel(),panel);
		tabbedPane.add((Component) panel.getPanel());
		int index = tabbedPane.getTabCount()-1;
		// getTabCount()-1 is -1 when the add left the pane empty, and the title and selection are
		// skipped in that case.
		if (index >=0) { //check if sucessfully added
			tabbedPane.setTitleAt(index, panel.getTitle());
			if (selectPanel) {
				tabbedPane.setSelectedIndex(index);
				setCurrentPanel(panel);
			}//end if
		}//end if
	}//end addPanel

	protected void buttonAction(int buttonNo) {
		switch(buttonNo) {
		case 0:
			if (getCurrentPanel() == null || !getCurrentPanel().validateProperties()) {
				// Returning here skips super.buttonAction, so an invalid page leaves the dialog as
				// it was.
				return;//don't perform any action
			}
			int tabCount = tabbedPane.getTabCount();
			// Pages are updated in tab order; components with no PropertyPage in the map are
			// skipped by the instanceof test.
			for (int i=0;i<tabCount;i++) {
				Object curPanel = panelMap.get(tabbedPane.getComponentAt(i));
				if (curPanel instanceof PropertyPage)
					((PropertyPage)curPanel).updateProperties();
			}//end for				
			break;
		default:
			break;
		}//end switch
		super.buttonAction(buttonNo);
	}//end buttonAction
			
	private void setCurrentPanel(PropertyPage panel) {
		currentPanel = panel;
		currentPanel.selectNotify();
	}//end setCurrentPanel

	private void selectComponent(Object component) {
		// Returns null for a component not registered in panelMap, and selectNotify is then not
		// called.
		currentPanel = (PropertyPage)panelMap.get(component);
		if (currentPanel != null)
			currentPanel.selectNotify();
	} //end selectComponent

	private PropertyPage getCurrentPanel() {
		return currentPanel;
	}//end getCurrentPanel

	public void stateChanged(EventObject e) {
		// On an invalid page the selection is forced back, which fires another change event;
		// clearing the flag first keeps that event from being validated again.
		if (updatingSelection) {
			//Check to make sure current panel is valid.
			if (!currentPanel.validateProperties()) {
				updatingSelection = false;
				tabbedPane.setSelectedComponent((Component) currentPanel.getPanel());
				updatingSelection = true;
			}//end if
			else {
				selectComponent(tabbedPane.getSelectedComponent());
			}//end else
		}//end if
	}//end stateChanged
}//end ConfigDialog
