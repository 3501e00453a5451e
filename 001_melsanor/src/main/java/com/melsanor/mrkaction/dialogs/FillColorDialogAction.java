package com.melsanor.mrkaction.dialogs;

import com.melsanor.mrkaction.MrkActionModifyFillColor;
import com.melsanor.util.Resources;

/**
 * A MrkActionModifyFillColor that loads its resources from the dialog resources.
 */

class FillColorDialogAction extends MrkActionModifyFillColor {
	
    private final MarkupEntityFillColorDialog owner;
	
FillColorDialogAction(MarkupEntityFillColorDialog c) {
	owner = c;
}

protected StringBuffer loadResourceStringBuffer(String key) {
	return Resources.loadDialogStringBuffer(key);
}

}
