package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.Property;
import com.melsanor.vueframe.MarkupUtils;

/**
 * A markup Property as a row of the property tables and an item of the active markup combo: a
 * check mark, the values of the markup's sub properties and a display name (its document name,
 * CSI_DocName, until set otherwise).
 */
public class MarkupComboItem {

	private final Property property;
	private boolean checked = false;
	private String name = null;

	public MarkupComboItem(Property property) {
		this.property = property;
		// Starts as the document name; setName may replace it.
		this.name = MarkupUtils.getDocName(property);
	}

	public Property getProperty() {
		return property;
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * Wrapped form for the check box cell of a table.
	 */
	public Boolean getChecked() {
		return Boolean.valueOf(checked);
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * Only a checked row takes further per-row settings (the flag column).
	 */
	public boolean isEditable() {
		// Editable exactly when checked.
		return checked;
	}

	/**
	 * @return the value of the sub property key; throws if the markup has none
	 */
	public String getValue(String key) {
		return property.getSinglePropertyValue(key);
	}

	public String getName() {
		// A null name shows as "", so combos and tables never get null.
		return (name == null) ? "" : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String toString() {
		return getName();
	}
}
