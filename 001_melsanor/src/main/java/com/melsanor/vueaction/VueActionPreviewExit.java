/*
 * Close action for preview: ends compare mode, frees printing resources, and disables the pressed
 * CButton so it cannot be clicked again.
 */
package com.melsanor.vueaction;

import com.melsanor.gui.CButton;

import java.awt.event.ActionEvent;

public class VueActionPreviewExit extends VueActionMultiMenu {
	public VueActionPreviewExit() {
        super(null, "CLOSE", null, null, null, null, null);
    }

    public void actionPerformed(ActionEvent e) {
    	getFrame().getController().resetCompareMode();
    	getFrame().getController().freePrintingResources();
    	if (e.getSource() instanceof CButton) {
    		((CButton)e.getSource()).setEnabled(false);
    	}
    }
}
