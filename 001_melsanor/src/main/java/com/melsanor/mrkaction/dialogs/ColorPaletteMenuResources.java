package com.melsanor.mrkaction.dialogs;

import com.melsanor.util.Resources;

/**
 * A ColorPaletteMenu that loads its resources from the dialog resources.
 */

class ColorPaletteMenuResources extends ColorPaletteMenu {
	
    private final LayerColorDialog owner;
	
ColorPaletteMenuResources(LayerColorDialog c) {			
	owner = c;
}

protected StringBuffer loadResourceStringBuffer(String key) {
	return Resources.loadDialogStringBuffer(key);
}

public void setEnabled(boolean b) {
	super.setEnabled(b);
}
}
