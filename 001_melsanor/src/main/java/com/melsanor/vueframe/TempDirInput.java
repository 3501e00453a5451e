/*
 * Prompts on the frame's owner window for a temporary directory, using dialog resource strings for
 * the message and title, and returns the answer without checking it.
 */
package com.melsanor.vueframe;

import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.melsanor.util.UserInput;

/*package*/ class TempDirInput implements UserInput {

	private final VueFrame frame;
	
/**
* Constructor.
*/
	
	/*package*/ TempDirInput(VueFrame vueframe) {
		frame = vueframe;
	}
	
	public String getUserInput() {
	    return GUIFactory.createOptionPane().showInputDialog(frame.getOwnerFrame(), Resources.loadDialogString("SELECTTMPDIR"), Resources.loadDialogString("TMPDIR"), 3);
	}

}
