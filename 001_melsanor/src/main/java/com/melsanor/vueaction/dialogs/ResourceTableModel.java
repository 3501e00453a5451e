package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.gui.CTableModel;

import java.util.ArrayList;

/**
 * Table model of the mobile pack dialog's resources; only the select column (0) can be edited.
 */
class ResourceTableModel implements CTableModel {

    private final ResourceRow[] rows;
    private final String[] columnNames;

    ResourceTableModel(MobilePackDialog dialog, ResourceRow[] rows, String[] columnNames) {
        this.rows = rows;
        this.columnNames = columnNames;
    }

    /**
     * Returns the resources of the checked rows.
     */
    public PAN_RESOURCEINFO[] getSelectedResources() {
        ArrayList list = new ArrayList(rows.length);
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].isSelected()) {
                list.add(rows[i].getResource());
            }
        }
        return (PAN_RESOURCEINFO[]) list.toArray(new PAN_RESOURCEINFO[list.size()]);
    }

    public Object getValueAt(int row, int column) {
        return rows[row].getValueAt(column);
    }

    public void setValueAt(Object value, int row, int column) {
        if (column == 0 && value instanceof Boolean) {
            rows[row].setSelected(((Boolean) value).booleanValue());
        }
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return rows.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public Class getColumnClass(int column) {
        return (column == 0) ? Boolean.class : String.class;
    }

    public boolean isCellEditable(int row, int column) {
        return column == 0;
    }
}
