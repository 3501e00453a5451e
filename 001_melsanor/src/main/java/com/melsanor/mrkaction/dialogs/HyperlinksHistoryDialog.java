package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.ListDialog;
import com.melsanor.vueframe.VueFrame;

/**
 * The dialog for showing the Hyperlinks history.
 */
public class HyperlinksHistoryDialog extends ListDialog {

	/**
	 * Constructor for the <code>HyperlinksHistoryDialog</code> class.
	 * @param frame the specified frame.
	 */
	public HyperlinksHistoryDialog(VueFrame frame) {
		super(frame, "HYPERLINKS_HISTORY","LINKS", new String[] { "OK", "JUMP_TO" }, null, true);
	}

	public void buttonAction(int n) {
		switch (n) {
			// JUMP_TO sets the result true and OK sets it false. Both close the dialog, as does
			// any other index.
			case 0:
				setResult(false);
				break;
			case 1:
				setResult(true);
				break;
		}
		close();
	}
	
}
