/*
 * Asks the user a yes/no question and returns the answer as text. The prompt comes from the frame
 * resources for the given key, and the buttons carry localized Yes and No labels.
 */
package com.melsanor.vueframe;

import com.melsanor.util.InputHandler;
import com.melsanor.util.Resources;

import javax.swing.JOptionPane;

/*package*/ class ConfirmInputHandler implements InputHandler {
	
	private final DocumentManager controller;

/**
* Constructor.
*/	
	
	/*package*/ ConfirmInputHandler(DocumentManager documentmanager) {
		controller = documentmanager;
	}
	
	public String getInput(String errorKey) 
	{
		String yesStr = Resources.loadDialogString("YES");
		String noStr = Resources.loadDialogString("NO");
		String label = Resources.loadFrameString(errorKey);
		String jvue = Resources.loadFrameString("JVUE_SHORTNAME");
		Object[] options = {yesStr, noStr};
		// Yes maps to "true" and No to "false"; any other dialog result gives an empty string. Yes
		// is the default button.
		switch(MarkupUtils.showOptionDialog(DocumentManager.getVueBean(controller), label, jvue,  JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[0]))
		{
				case JOptionPane.YES_OPTION:
					return "true";
				case JOptionPane.NO_OPTION:
					return "false";
				default:
					return "";
		}
	}

}
