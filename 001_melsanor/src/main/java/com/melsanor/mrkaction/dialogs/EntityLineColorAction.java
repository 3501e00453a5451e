package com.melsanor.mrkaction.dialogs;

import com.melsanor.mrkaction.MrkActionModifyLineColor;
import com.melsanor.util.Resources;

/**
 * A MrkActionModifyLineColor that loads its resources from the dialog resources.
 */

class EntityLineColorAction extends MrkActionModifyLineColor {
	
    private final EntityColorDialog owner;
	
EntityLineColorAction(EntityColorDialog c) {
	owner = c;
}

protected StringBuffer loadResourceStringBuffer(String key) {
	return Resources.loadDialogStringBuffer(key);
}
}
