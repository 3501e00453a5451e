/*
 * Prompts on the frame's owner window for the path of a mailer program.
 */
package com.melsanor.vueframe;

import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.melsanor.util.UserInput;

import java.io.File;

/*package*/ class MailerPathInput implements UserInput {
	
	private final VueFrame frame;

/**
* Constructor.
*/	
	
	/*package*/ MailerPathInput(VueFrame vueframe) {
		frame = vueframe;
	}
	
	public String getUserInput() {
		String s;
        // The prompt repeats while the answer names a file that does not exist; a null or blank
        // answer, or an existing path, is returned unchanged.
        for (s = askMailerPath(); s != null && !s.trim().equals("")
        	&& !(new File(s)).exists(); s = askMailerPath());
return s;
}

private String askMailerPath() {
    return GUIFactory.createOptionPane().showInputDialog(frame.getOwnerFrame(), Resources.loadDialogString("ENTER_MAILER_PATH"), Resources.loadFrameString("JVUE_SHORTNAME"), 3);
}
}
