/*
 * Hosts a PenSettingsPanel inside a dialog. setPenSettings loads a PrintPenSettings into the
 * panel, buildDialog places the panel's component in the centre, and button 0 makes the panel
 * write its edits back before the base dialog handles the click.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintPenSettings;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.vueframe.VueFrame;

public class PenSettingsDialog extends VueBasicDialog {
	private PenSettingsPanel penSettingsPanel = new PenSettingsPanel(this);
	
	public PenSettingsDialog(VueFrame owner) {
		super(owner, "PEN_SETTINGS");
	}
	
	/** Create some necessarry components. */
	protected void buildDialog() {
		super.buildDialog();
		addCenterComponent(penSettingsPanel.getPanel());
	}
	
	public void setPenSettings(PrintPenSettings penSettings) {
		penSettingsPanel.setProperties(penSettings);
	}

    /** Handles button click action. */
    protected void buttonAction(int action) {
        switch (action) {
            case 0:
            	penSettingsPanel.updateProperties();
                break;
                
            default:
                break;
        } //end switch action
        
        // This runs for every action, so for button 0 the base handling always follows the
        // write-back.
        super.buttonAction(action);
    } //end buttonAction
}
