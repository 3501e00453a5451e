package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.ListDialog;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.vueframe.VueFrame;

/**
 * Modal list dialog with OK and Cancel for choosing a target markup layer.
 */
public class	MoveToLayerDialog	extends
ListDialog {
	
MarkupLayerItem	 layerItems [ ] = new MarkupLayerItem [ 0 ];
			
/**
 * Constructs a MoveToLayerDialog object.
 *	@param frame the VueFrame that owns this dialog.
 */
public MoveToLayerDialog(VueFrame frame) {
	super(frame, "MOVE_TO_LAYER", "LAYERS", new String[] {"OK", "CANCEL"}, null, true); 								
}
/**
 * Set the list of layers from which the user can choose.
 *	@param layers an array of MarkupLayer objects that this dialog should
 *		display to the user.
 */
public void setLayers(MarkupLayer layers[]) {
	// A null array keeps the previous list and items.
	if (layers == null) {
        return;
    }
	layerItems = new MarkupLayerItem[layers.length];
	for (int i = 0; i < layers.length; i++) {
		layerItems[i] = new MarkupLayerItem(layers[i]);
	}
	list.setListData(layerItems);
}
/**
 * Identify the currently active markup layer (so the user knows which layer
 * is presently active).
 *	@param layer the MarkupLayer to display as the active layer.
 */
public void selectLayer(MarkupLayer layer) {
	for (int i = 0; i < layerItems.length; i++) {
		// Matches by identity; an unknown layer leaves the selection unchanged.
		if (layerItems[i].getLayer() == layer) {
			list.setSelectedValue(layerItems[i], true);
			return;
		}
	}
}
/**
 * Get the layer selected by the user.
 *	@return the selected MarkupLayer, or null if none is selected.
 */
public MarkupLayer getSelectedLayer() {
	MarkupLayerItem item = (MarkupLayerItem) list.getSelectedValue();
	if (item == null) {
        return null;
    }
	return item.getLayer();
}

/**
 * Button IDs follow the order of the button keys given to the superclass: OK is 0, Cancel is 1.
 * Any other ID closes the dialog without setting acceptance.
 */
public void buttonAction(int buttonID) {
	switch (buttonID) {

		case 0:			//"OK"
			setResult(true);
			break;
		case 1:			//"CANCEL"
			setResult(false);
			break;
	}
	close();

}
}
