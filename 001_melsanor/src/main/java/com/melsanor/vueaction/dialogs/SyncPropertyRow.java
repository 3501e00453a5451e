package com.melsanor.vueaction.dialogs;

import com.melsanor.core.Property;

/**
 * A row of the property table of the pack-and-go synchronise dialog: the select flag, the property
 * with its modified and original values, and the property's current value on the DMS.
 */
class SyncPropertyRow {

    private Boolean selected;
    private final Property property;
    private final Property current;

    /**
     * owner is not kept.
     */
    SyncPropertyRow(PackNGoSyncDialog owner, boolean selected, Property property, Property current) {
        // Stored boxed because getValueAt hands it out as the cell value of column 0.
        this.selected = Boolean.valueOf(selected);
        this.property = property;
        this.current = current;
    }

    public Property getProperty() {
        return property;
    }

    public boolean isSelected() {
        return selected.booleanValue();
    }

    public void setSelected(boolean selected) {
        this.selected = Boolean.valueOf(selected);
    }

    /**
     * Columns: select flag, name, modified value, original value, current DMS value.
     */
    public Object getValueAt(int column) {
        switch (column) {
            case 0:
                return selected;
            case 1:
                return property.getName();
            case 2:
                return join(property.getValues());
            case 3:
                return join(property.getOriginalValues());
            case 4:
                // Only this column reads current, so current must be non-null when column 4 is
                // asked for.
                return join(current.getValues());
            default:
                return null;
        }
    }

    /**
     * Null gives ""; {"A", "B"} gives "A, B". A null element appears as "null".
     */
    private static String join(String[] values) {
        if (values == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
