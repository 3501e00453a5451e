package com.melsanor.mrkaction.dialogs;

import com.melsanor.gui.CTableModel;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupLayer;

import java.util.Vector;

/**
 * Table of markup layers (MarkupLayerItem rows): column 0 is a check box, then one column per
 * given title: markup name, layer name and (when there is a third title) the color name. The
 * check box shows the layer visibility in the layer manager, or whether the layer is chosen in the
 * consolidation dialog.
 */
public class LayerTableModel implements CTableModel {

	private final String[] columnNames;
	private final Vector rows = new Vector();
	/** true: column 0 is the visibility; false: the choice */
	private boolean checkVisible = true;

	public LayerTableModel(String[] columnNames) {
		this.columnNames = columnNames;
	}

	/**
	 * Shows the layers of all the markups.
	 */
	public void setMarkups(Markup[] markups, boolean checkVisible) {
		// Replaces all rows; a null markup array leaves the table empty.
		rows.removeAllElements();
		this.checkVisible = checkVisible;
		for (int i = 0; markups != null && i < markups.length; i++) {
			MarkupLayer[] layers = markups[i].getLayers();
			for (int j = 0; layers != null && j < layers.length; j++)
				rows.addElement(new MarkupLayerItem(layers[j]));
		}
	}

	public void setLayers(MarkupLayer[] layers, boolean checkVisible) {
		rows.removeAllElements();
		this.checkVisible = checkVisible;
		for (int i = 0; layers != null && i < layers.length; i++)
			rows.addElement(new MarkupLayerItem(layers[i]));
	}

	/**
	 * @return the layers whose check box is on
	 */
	public MarkupLayer[] getLayers() {
		Vector layers = new Vector();
		for (int i = 0; i < rows.size(); i++) {
			MarkupLayerItem item = getLayerAt(i);
			// Rows without a layer (items still to be created) are left out even when checked.
			if (isChecked(item) && item.getLayer() != null)
				layers.addElement(item.getLayer());
		}
		MarkupLayer[] result = new MarkupLayer[layers.size()];
		layers.copyInto(result);
		return result;
	}

	public MarkupLayerItem getLayerAt(int row) {
		return (MarkupLayerItem) rows.elementAt(row);
	}

	public MarkupLayerItem[] getLayerItems() {
		MarkupLayerItem[] items = new MarkupLayerItem[rows.size()];
		rows.copyInto(items);
		return items;
	}

	public void addLayer(MarkupLayerItem item) {
		rows.addElement(item);
	}

	public void removeLayer(MarkupLayerItem item) {
		// Removes the first row equal to item. MarkupLayerItem does not override equals, so this
		// matches by identity.
		rows.removeElement(item);
	}

	/**
	 * Shows or hides every layer; markChanged marks each item changed.
	 */
	public void setAllVisible(boolean visible, boolean markChanged) {
		for (int i = 0; i < rows.size(); i++) {
			// A hide or show made here is only written back to the layer when markChanged is set.
			getLayerAt(i).setVisible(visible);
			if (markChanged)
				getLayerAt(i).markChanged();
		}
	}

	public void setAllSelected(boolean selected) {
		for (int i = 0; i < rows.size(); i++)
			getLayerAt(i).setSelected(selected);
	}

	private boolean isChecked(MarkupLayerItem item) {
		return checkVisible ? item.isVisible() : item.isSelected();
	}

	public Object getValueAt(int row, int column) {
		MarkupLayerItem item = getLayerAt(row);
		switch (column) {
			case 0:
				// Reads visibility or choice, depending on checkVisible.
				return Boolean.valueOf(isChecked(item));
			case 1:
				return (item.getMarkup() == null) ? "" : item.getMarkup().getName();
			case 2:
				return item.getName();
			default:
				// Column 3 and beyond show the color name, "" when none is set.
				return (item.getColorName() == null) ? "" : item.getColorName();
		}
	}

	/**
	 * Column 0 takes a Boolean: it shows or hides the layer (marking it changed), or chooses it.
	 */
	public void setValueAt(Object value, int row, int column) {
		// Only column 0 with a Boolean value is editable; anything else is ignored.
		if (column != 0 || !(value instanceof Boolean))
			return;
		MarkupLayerItem item = getLayerAt(row);
		boolean on = ((Boolean) value).booleanValue();
		// A visibility edit marks the item changed so it is written back; a choice does not.
		if (checkVisible) {
			item.setVisible(on);
			item.markChanged();
		} else
			item.setSelected(on);
	}

	public int getColumnCount() {
		// Column 0 is the check box, so it is one more than the titles.
		return columnNames.length + 1;
	}

	public int getRowCount() {
		return rows.size();
	}

	public String getColumnName(int column) {
		return (column == 0) ? "" : columnNames[column - 1];
	}

	public Class getColumnClass(int column) {
		return (column == 0) ? Boolean.class : String.class;
	}

	public boolean isCellEditable(int row, int column) {
		return column == 0;
	}
}
