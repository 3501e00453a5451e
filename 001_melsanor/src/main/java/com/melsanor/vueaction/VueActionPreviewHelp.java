/*
 * Help action for preview: shows the frame's help, then returns keyboard focus to the frame's
 * content pane.
 */
package com.melsanor.vueaction;

import java.awt.event.ActionEvent;

public class VueActionPreviewHelp extends VueActionMultiMenu {
	public VueActionPreviewHelp() {
        super(null, "HELP", null, null, null, null, null);
    }

    public void actionPerformed(ActionEvent e) {
    	getFrame().showHelp();
    	getFrame().getContentPane().requestFocus();
    }
}
