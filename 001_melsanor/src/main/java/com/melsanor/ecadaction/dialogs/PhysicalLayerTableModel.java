package com.melsanor.ecadaction.dialogs;

import com.melsanor.gui.CTableModel;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue2d.Vue2DEntity;

/**
 * Table model of the physical layer matrix: one row per matrix row (PLMATRIXROW), one column per
 * matrix column (PLMATRIXCOLUMN) after a first column that stands for the whole row. A cell shows
 * whether the logical layers placed there are visible: 1 all, 0 none, 2 some; a cell with no
 * layer is empty. Changing a cell shows or hides its layers in the logical layer table.
 */
class PhysicalLayerTableModel implements CTableModel {

    private static final String rowKey = "PLMATRIXROW";
    private static final String columnKey = "PLMATRIXCOLUMN";

    private final EcadLayersDialog dialog;
    private final String[] rowNames;
    private final String[] columnNames;
    /** Cell check boxes; null where no layer sits. */
    private final CTriStateCheckBox[][] cells;

    PhysicalLayerTableModel(EcadLayersDialog dialog, String[] rowNames, String[] columnNames) {
        this.dialog = dialog;
        this.rowNames = rowNames;
        this.columnNames = columnNames;
        // The cell grid is sized once, so the row and column names stay fixed for the life of the
        // model.
        this.cells = new CTriStateCheckBox[rowNames.length][columnNames.length];
        updateFromLayers();
    }

    /**
     * Reads the cell states from the visibility of the logical layers.
     */
    void updateFromLayers() {
        for (int row = 0; row < rowNames.length; row++) {
            for (int column = 0; column < columnNames.length; column++) {
                int state = computeState(row, column);
                // No layer sits here, so any old check box is dropped; the cell then shows empty
                // and cannot be edited.
                if (state < 0) {
                    cells[row][column] = null;
                    continue;
                }
                // Existing check boxes are reused and only their state changes.
                if (cells[row][column] == null) {
                    cells[row][column] = GUIFactory.createTriStateCheckBox();
                    // Column 0 stands for the whole row, so it is labelled with the row name.
                    if (column == 0) {
                        cells[row][column].setText(rowNames[row]);
                    }
                }
                cells[row][column].setState(state);
            }
        }
    }

    /**
     * Sets the header check boxes to the states of their columns.
     */
    void refresh() {
        Object[] titles = EcadLayersDialog.getColumnTitles(dialog);
        if (titles == null) {
            return;
        }
        // The header takes the combined state of the column's non-empty cells: equal states give
        // that state, any mismatch gives 2, and a column with no cells shows 0.
        for (int column = 0; column < titles.length && column < columnNames.length; column++) {
            int state = -1;
            for (int row = 0; row < rowNames.length; row++) {
                if (cells[row][column] != null) {
                    int cellState = cells[row][column].getState();
                    // Example: cell states 1, 1, 0 give 2.
                    state = (state < 0 || state == cellState) ? cellState : 2;
                }
            }
            ((CTriStateCheckBox) titles[column]).setState(state < 0 ? 0 : state);
        }
    }

    /**
     * @return the visibility state of the layers of a cell, or -1 if no layer sits there
     */
    private int computeState(int row, int column) {
        LayerTableModel layersModel = EcadLayersDialog.getLayersTableModel(dialog);
        // Without the logical layer model, every cell counts as empty.
        if (layersModel == null) {
            return -1;
        }
        LayerInfo[] layers = LayerTableModel.getLayers(layersModel);
        Vue2DEntity[] entities = LayerTableModel.getEntities(layersModel);
        int visible = 0;
        int count = 0;
        for (int i = 0; layers != null && i < layers.length; i++) {
            // Entities are reached through each layer's order, not through its index in the layer
            // table.
            if (isInCell(entities[layers[i].getOrder()], row, column)) {
                count++;
                if (layers[i].isVisible()) {
                    visible++;
                }
            }
        }
        if (count == 0) {
            return -1;
        }
        // Example: 3 layers in the cell with 1 visible give 2; with 3 visible they give 1.
        return visible == count ? 1 : (visible == 0 ? 0 : 2);
    }

    private boolean isInCell(Vue2DEntity entity, int row, int column) {
        // Column 0 matches every layer of the row, whatever its column attribute.
        return rowNames[row].equals(entity.getAttribute(rowKey))
                && (column == 0 || columnNames[column].equals(entity.getAttribute(columnKey)));
    }

    /**
     * Shows or hides the logical layers of a cell.
     *
     * @param visible the new visibility
     * @param row the matrix row
     * @param column the matrix column, 0 for the whole row
     * @param refresh true to refresh the physical table afterwards
     */
    private void setCellValue(Boolean visible, int row, int column, boolean refresh) {
        LayerTableModel layersModel = EcadLayersDialog.getLayersTableModel(dialog);
        LayerInfo[] layers = LayerTableModel.getLayers(layersModel);
        Vue2DEntity[] entities = LayerTableModel.getEntities(layersModel);
        int visibilityColumn = layersModel.getVisibilityColumn();
        for (int i = 0; i < layers.length; i++) {
            if (isInCell(entities[layers[i].getOrder()], row, column)) {
                // i is the layer's row in the logical layer table, which its setValueAt expects.
                layersModel.setValueAt(visible, i, visibilityColumn);
            }
        }
        if (refresh) {
            // The refresh comes after all the layers are set, so the physical table is updated
            // once.
            EcadLayersDialog.refreshPhysical(dialog);
        }
    }

    public Object getValueAt(int row, int column) {
        return cells[row][column];
    }

    /**
     * The table hands over the new state of a cell check box as an Integer (or a Boolean).
     */
    public void setValueAt(Object value, int row, int column) {
        // A Boolean is used as it is; an Integer means visible only when it is 1, so 0 and 2 both
        // hide.
        boolean visible = (value instanceof Boolean)
                ? ((Boolean) value).booleanValue()
                : ((Integer) value).intValue() == 1;
        setCellValue(visible ? Boolean.TRUE : Boolean.FALSE, row, column, true);
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return rowNames.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public Class getColumnClass(int column) {
        // The class is that of the first non-empty cell in the column, or Object when the column
        // has none.
        for (int row = 0; row < rowNames.length; row++) {
            if (cells[row][column] != null) {
                return cells[row][column].getClass();
            }
        }
        return Object.class;
    }

    public boolean isCellEditable(int row, int column) {
        // Empty cells, and every cell of a locked dialog, cannot be edited.
        return cells[row][column] != null && !EcadLayersDialog.isLocked(dialog);
    }

    static void setCellValue(PhysicalLayerTableModel model, Boolean visible, int row, int column,
            boolean refresh) {
        model.setCellValue(visible, row, column, refresh);
    }

    static String[] getRowNames(PhysicalLayerTableModel model) {
        return model.rowNames;
    }
}
