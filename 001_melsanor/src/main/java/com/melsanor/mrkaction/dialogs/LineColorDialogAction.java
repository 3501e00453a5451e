package com.melsanor.mrkaction.dialogs;

import com.melsanor.mrkaction.MrkActionModifyLineColor;
import com.melsanor.util.Resources;

/**
 * A MrkActionModifyLineColor that loads its resources from the dialog resources.
 */

class LineColorDialogAction extends MrkActionModifyLineColor {
	
    private final LineColorDialog owner;
	
LineColorDialogAction(LineColorDialog c) {
	owner = c;
}

protected StringBuffer loadResourceStringBuffer(String key) {
	return Resources.loadDialogStringBuffer(key);
}
}
