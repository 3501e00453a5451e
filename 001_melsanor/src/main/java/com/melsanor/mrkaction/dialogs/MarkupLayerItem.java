package com.melsanor.mrkaction.dialogs;

import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupLayer;

import java.awt.Color;

/**
 * One markup layer as the layer dialogs edit it: name, color (with its display name) and
 * visibility are kept apart from the layer until the dialog is confirmed, the changed flag tells
 * which items must be written back. An item without a layer is a layer still to be created in its
 * markup. Combos and lists show the name.
 */
public class MarkupLayerItem {

	private MarkupLayer layer = null;
	private Markup markup = null;
	private String name = null;
	private Color color = null;
	private String colorName = null;
	private boolean visible = true;
	private boolean changed = false;
	/** consolidation: the layer is chosen */
	private boolean selected = false;

	/**
	 * Copies the layer's values so edits stay in the item until written back. The layer must not
	 * be null, and colorName starts null.
	 */
	public MarkupLayerItem(MarkupLayer layer) {
		this.layer = layer;
		this.markup = layer.getMarkup();
		this.name = layer.getName();
		this.color = layer.getColor();
		this.visible = layer.isVisible();
	}

	/**
	 * A new layer of markup, not created yet.
	 */
	public MarkupLayerItem(Markup markup, String name, Color color, boolean visible) {
		// A null layer marks this item as a layer still to be created.
		this.markup = markup;
		this.name = name;
		this.color = color;
		this.visible = visible;
	}

	public MarkupLayer getLayer() {
		return layer;
	}

	/**
	 * Binds the item to its layer (a new layer once created) and sets the changed flag.
	 */
	public void setLayer(MarkupLayer layer, boolean changed) {
		// Once the new layer is created, getLayer returns it and getLayers of LayerTableModel
		// includes this row.
		this.layer = layer;
		this.changed = changed;
	}

	public Markup getMarkup() {
		return markup;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Color getColor() {
		return color;
	}

	public String getColorName() {
		return colorName;
	}

	/**
	 * Color and display name are set together so the color column matches the color.
	 */
	public void setColorAndName(Color color, String colorName) {
		this.color = color;
		this.colorName = colorName;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void markChanged() {
		changed = true;
	}

	public boolean isChanged() {
		return changed;
	}

	public String toString() {
		return (name == null) ? "" : name;
	}
}
