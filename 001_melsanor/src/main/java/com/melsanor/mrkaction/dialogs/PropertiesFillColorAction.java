package com.melsanor.mrkaction.dialogs;

import com.melsanor.mrkaction.MrkActionModifyFillColor;
import com.melsanor.util.Resources;

/**
 * A MrkActionModifyFillColor that loads its resources from the dialog resources.
 */

class PropertiesFillColorAction extends MrkActionModifyFillColor {
	
    private final MarkupEntityPropertiesDialog owner;
	
PropertiesFillColorAction(MarkupEntityPropertiesDialog c) {
	owner = c;
}

protected StringBuffer loadResourceStringBuffer(String key) {
	return Resources.loadDialogStringBuffer(key);
}
}
