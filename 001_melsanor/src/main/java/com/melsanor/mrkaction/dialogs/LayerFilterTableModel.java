package com.melsanor.mrkaction.dialogs;

import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.vueaction.dialogs.PropertyPage;

/**
 * Layers of the markups: column 1 the layer name, column 2 the markup name.
 */
class LayerFilterTableModel extends CheckListTableModel {

	/**
	 * @param titles the titles of the layer name and markup name columns
	 */
	LayerFilterTableModel(PropertyPage page, String[] titles) {
		// Only the first two titles are used; fewer than two throws.
		super(new String[] { titles[0], titles[1] });
	}

	/**
	 * Adds a row per layer of the markups (checked, or not when selected is false).
	 */
	void setMarkups(Markup[] markups, boolean selected) {
		// A null markup array or null layer list adds nothing. Rows are appended to the existing
		// ones.
		for (int i = 0; markups != null && i < markups.length; i++) {
			MarkupLayer[] layers = markups[i].getLayers();
			for (int j = 0; layers != null && j < layers.length; j++)
				addRow(layers[j], new String[] { layers[j].getName(), markups[i].getName() });
		}
		// Unchecks every row of the model, including rows added before this call.
		if (!selected)
			setAllSelected(false);
	}

	MarkupLayer getLayerAt(int row) {
		return (MarkupLayer) getItemAt(row);
	}
}
