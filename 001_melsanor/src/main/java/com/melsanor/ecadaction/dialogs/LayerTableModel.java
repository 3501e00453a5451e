package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.mrkaction.ColorSwatchIcon;
import com.melsanor.util.Messages;

import java.awt.Color;

/**
 * Table model representing the layers of a drawing
 *
 */
class LayerTableModel implements CSortableTableModel {

    /**
     * Column representing the visibility
     */
    private int visibilityColumn;
    /**
     * Column representing the colour
     */
    private int colourColumn;
    private String[] columnNames;
    private Vue2DEntity[] entities;
    private LayerInfo[] layers;
    private int[] displayOrder;
    private final EcadLayersDialog dialog;

    /**
     * Construct model
     */
    public LayerTableModel(EcadLayersDialog dialog, String[] inColumnNames, Vue2DEntity[] inEntities, LayerInfo[] inLayers) {
        this.dialog = dialog;
        columnNames = null;
        entities = null;
        layers = null;
        visibilityColumn = -1;
        colourColumn = -1;
        displayOrder = null;

        this.columnNames = inColumnNames;
        this.entities = inEntities;
        this.layers = inLayers;

        // Columns are found by their lookup keys; with no VISIBILITY or COLOUR key the index stays
        // -1 and no column matches.
        for (int i = 0; i < columnNames.length; i++) {
            //lookup key
            String st = columnNames[i];

            //detect visibility and colour columns and remember
            //them so that they can be used for special rendering
            if (st.equals("VISIBILITY")) {
                visibilityColumn = i;
            } else if (st.equals("COLOUR")) {
                colourColumn = i;
            }
        }

        resetDisplayOrder();
    }

    private void resetDisplayOrder() {
        // Display order starts as the identity, so the table is in default order.
        displayOrder = new int[entities.length];
        for (int i = 0; i < displayOrder.length; i++) {
            displayOrder[i] = i;
        }

        //layout is in default order
        EcadLayersDialog.setReorderAllowed(dialog, true);
    }

    public void setLayers(LayerInfo[] newLayers) {
        layers = newLayers;
        resetDisplayOrder();
    }

    public LayerInfo[] getLayers() {
        return layers;
    }

    /**
     * Get value at specified location
     */
    public Object getValueAt(int rowIndex, int columnIndex) {

        Object value = null;

        if (columnIndex == 0) { //first column
            //get value
            value = new Integer(displayOrder[rowIndex]);
        } else if (columnIndex == visibilityColumn) {
            //use cached value
            value = new Boolean(layers[rowIndex].isVisible());
        } else if (columnIndex == colourColumn) {
            ColorSwatchIcon icon = new ColorSwatchIcon(layers[rowIndex].getColour(), Color.lightGray, 14);
            CLabel label = GUIFactory.createLabel();
            label.setIcon(icon);
            label.setText("");
            //label is returned - used by renderer
            value = label;
        } else {
            // Falls back to generic value lookup
            value = entities[layers[rowIndex].getOrder()].getAttribute(columnNames[columnIndex]);
        }
        return value;
    }

    /**
     * Get value at specified location
     */
    public Object getComparableValueAt(int rowIndex, int columnIndex) {

        Object value = null;

        if (columnIndex == colourColumn) {
            // Colour column is compared as an RGB int, since the label returned by getValueAt has
            // no natural order.
            value = (Object) (new Integer(layers[rowIndex].getColour().getRGB()));
        } else {
            value = getValueAt(rowIndex, columnIndex);
        }
        return value;
    }

    public Color getColour(int rowIndex) {
        return layers[rowIndex].getColour();
    }

    /**
     * Clear the selection
     */
    protected void clearSelection() {
        EcadLayersDialog.setFlip(dialog, -1);
        EcadLayersDialog.setExtents(dialog, (PAN_CtlRange) null);
    }

    /**
     * Check that change can proceed at this time
     */
    protected boolean beginChange() {
        // The selection is always cleared, even when editing is refused.
        boolean valid = false;
        clearSelection();
        if (!EcadLayersDialog.isLocked(dialog)) {
            // A changed built-in layer set becomes the user defined layer set.
            if (EcadLayersDialog.isBuiltIn(dialog))
                EcadLayersDialog.stashLayerSet(dialog);
            valid = true;
        }
        return valid;
    }

    /**
     * Set value at specified location
     */
    public void setValueAt(Object value, int rowIndex, int columnIndex) {

        if (columnIndex == visibilityColumn) {
            //Set value at specified location
            beginChange();
            boolean status = ((Boolean) value).booleanValue();
            layers[rowIndex].setVisible(status);
            EcadLayersDialog.refreshPhysical(dialog);
            EcadLayersDialog.updateButtons(dialog);
        } else if (columnIndex == colourColumn) {
            beginChange();
            layers[rowIndex].setColour((Color) value);
        }
    }

    /**
     * Get column count
     */
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Get row count
     */
    public int getRowCount() {
        int rowCount = 0;
        // Always return the number of layers in the drawing.
        if (entities != null && layers != null && entities.length == layers.length) {
            rowCount = entities.length;
        }
        return rowCount;
    }

    /**
     * Get name of specified column
     */
    public String getColumnName(int columnIndex) {
        return null;
    }

    /**
     * Get class type of specified column
     */
    public Class getColumnClass(int columnIndex) {

        // Uses row 0; an empty table makes layers[0] throw for the visibility and colour columns.
        Object value = getValueAt(0, columnIndex);
        // If value is null then fall back to String
        // to prevent NullPointerException
        if (value == null) {
            value = String.class;
        } else {
            value = value.getClass();
        }
        return (Class) value;
    }

    /**
     * True if the cell is editable
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if (columnIndex == visibilityColumn) {
            //note - colour column is not editable - colour must be
            //set using the colour select dialog
            return true;
        }
        return false;
    }

    /**
     * Get the visibility column
     *
     * @return int the visibility column
     */
    public int getVisibilityColumn() {
        return visibilityColumn;
    }

    /**
     * Get the colour column
     *
     * @return int the colour column
     */
    public int getColourColumn() {
        return colourColumn;
    }

    private void moveSelectedRows(int[] rows, int off) {
        try {
            if (rows != null && rows.length != 0) {
                // off must leave room for every moved row at positions off..off+rows.length-1.
                if (off <= layers.length - rows.length) {
                    //beginChange
                    beginChange();

                    //copy the array
                    LayerInfo[] copy = new LayerInfo[layers.length];
                    System.arraycopy(layers, 0, copy, 0, layers.length);

                    //move the layers
                    LayerInfo[] temp = new LayerInfo[copy.length];
                    for (int i = 0; i < rows.length; i++) {
                        // Selected layers are placed as a contiguous block starting at off, in
                        // selection order; e.g. rows {1,3} with off 2 go to slots 2 and 3.
                        temp[i + off] = copy[rows[i]];
                        copy[rows[i]] = null;
                    }

                    int posn = 0;
                    for (int i = 0; i < copy.length; i++) {
                        if (copy[i] != null) {
                            // Remaining layers keep their relative order and fill the free slots
                            // around the block.
                            while (temp[posn] != null) {
                                posn++;
                            }
                            temp[posn++] = copy[i];
                        }
                    }

                    //update the layers
                    layers = temp;
                }
            }
        } catch (Exception t) {
            Messages.error("Failed to move selected rows ", t);
        }
    }

    /**
     * When the dialog is locked, the layers themselves are moved; otherwise only the display order
     * changes.
     */
    private void moveDisplayRowsToFront(int[] rows) {

        if (!EcadLayersDialog.isLocked(dialog)) {
            try {

                //Nothing to do if no rows or all rows are selected
                if (rows != null && rows.length != 0 && rows.length != this.displayOrder.length) {
                    //beginChange
                    beginChange();

                    //copy the array
                    int[] copy = new int[displayOrder.length];
                    System.arraycopy(displayOrder, 0, copy, 0, displayOrder.length);

                    //Move the display Order of all preceding nodes along one
                    for (int i = 0; i < rows.length; i++) {
                        int order = copy[rows[i]];
                        for (int j = 0; j < copy.length; j++) {
                            // Each selected row shifts every entry with a smaller order up one,
                            // making room at the front; e.g. orders {0,1,2} with row 2 selected
                            // become {1,2,2}, then row 2 is set to 0.
                            if (copy[j] < order) {
                                copy[j]++;
                            }
                        }
                    }

                    //Now the rows need to be brought to front
                    for (int i = 0; i < rows.length; i++) {
                        // Selected rows take orders 0..n-1 in selection order.
                        copy[rows[i]] = i;
                    }

                    //Update displayOrder with changes
                    displayOrder = copy;
                }
            } catch (Exception t) {
                Messages.error("Failed to bring to front selected rows ", t);
            }
        } else {
            moveLayersToFront(rows);
        }
    }

    private void moveLayersToFront(int[] rows) {
        try {

            //Nothing to do without a selection
            if (rows == null || rows.length == 0) {
                return;
            }

            //beginChange
            beginChange();

            //copy the array
            LayerInfo[] copy = new LayerInfo[layers.length];
            System.arraycopy(layers, 0, copy, 0, layers.length);

            //move the layers
            LayerInfo[] temp = new LayerInfo[copy.length];
            for (int i = 0; i < rows.length; i++) {
                temp[i] = copy[rows[i]];
                copy[rows[i]] = null;
            }

            int posn = rows.length;
            for (int i = 0; i < copy.length; i++) {
                if (copy[i] != null) {
                    // Unselected layers follow the selected block in their old order.
                    temp[posn++] = copy[i];
                }
            }

            //update the layers
            layers = temp;
        } catch (Exception t) {
            Messages.error("Failed to bring to front selected rows ", t);
        }
    }

    private void moveLayerUp(int sel, int offset) {
        // Moving up offset places needs sel - offset >= 0.
        if (sel - offset < 0 || sel >= layers.length) {
            return;
        }

        //beginChange
        beginChange();

        for (int i = 0; i < offset; i++) {
            // Bubbles the layer up one slot per pass; the others between shift down by one.
            LayerInfo temp = layers[sel - i];
            layers[sel - i] = layers[sel - i - 1];
            layers[sel - i - 1] = temp;
        }
    }

    private void moveLayerDown(int sel, int offset) {
        // Moving down offset places needs sel + offset < layers.length.
        if (sel < 0 || sel + offset >= layers.length) {
            return;
        }

        //beginChange
        beginChange();

        for (int i = 0; i < offset; i++) {
            LayerInfo temp = layers[sel + i];
            layers[sel + i] = layers[sel + i + 1];
            layers[sel + i + 1] = temp;
        }
    }

    @Override
    public boolean sortable(int column) {
        // the id column is only sortable when the dialog is not locked
        return column == 0 ? !EcadLayersDialog.isLocked(dialog) : true;
    }

    // returns true if 'a' is less than or equal to 'b'
    @Override
    public boolean compare(Object a, Object b) {
        // Nulls sort first.
        if (a == null) {
            return true;
        } else if (b == null) {
            return false;
        }

        if (a instanceof String && b instanceof String) {
            String sa = (String) a;
            String sb = (String) b;
            return sa.compareToIgnoreCase(sb) <= 0;
        } else if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() <= ((Number) b).doubleValue();
        } else if (a instanceof Boolean && b instanceof Boolean) {
            boolean ba = ((Boolean) a).booleanValue();
            boolean bb = ((Boolean) b).booleanValue();
            // true values come before false; equal values count as in order.
            return ba == bb ? true : ba; // list true values first
        } else if (a instanceof CLabel && b instanceof CLabel) {
            // sort based on colour
            ColorSwatchIcon ica = (ColorSwatchIcon) ((CLabel) a).getCIcon();
            ColorSwatchIcon icb = (ColorSwatchIcon) ((CLabel) b).getCIcon();
            Color ca = ica.getColor();
            Color cb = icb.getColor();
            return ca.getRGB() <= cb.getRGB();
        } else {
            // Mismatched types are treated as already in order.
            return true;
        }
    }

    /**
     * value[i] is the old row placed at new row i; display order and layers are permuted together
     * so they stay aligned.
     */
    public void setOrder(int[] value) {
        // create the list and reorder the elements
        int[] newDisplayOrder = new int[value.length];
        LayerInfo[] newLayers = new LayerInfo[value.length];

        for (int i = 0; i < value.length; i++) {
            newDisplayOrder[i] = displayOrder[value[i]];
            newLayers[i] = layers[value[i]];
        }

        displayOrder = newDisplayOrder;
        layers = newLayers;

        //check that layout is in default ordering
        EcadLayersDialog.setReorderAllowed(dialog, true);

        // Default order only when display order is again the identity.
        for (int i = 0; i < displayOrder.length; i++) {
            if (i != displayOrder[i]) {
                EcadLayersDialog.setReorderAllowed(dialog, false);
                break;
            }
        }
    }

    //Return layers in order displayed in table
    public LayerInfo[] getOrderedLayers() {

        if (EcadLayersDialog.isLocked(dialog)) {
            // Locked layers are kept in table order already.
            return layers;
        }

        LayerInfo[] orderedLayers = new LayerInfo[layers.length];
        for (int count = 0; count < layers.length; count++) {

            // Inverts display order: the layer whose position is count goes to slot count, an
            // O(n^2) scan.
            for (int i = 0; i < layers.length; i++) {
                if (displayOrder[i] == count) {
                    orderedLayers[count] = layers[i];
                }
            }
        }
        return orderedLayers;
    }

    //package private access to private methods
    //MoveUp action to get to moveLayerUp(int,int) method.
    static void moveLayerUp(LayerTableModel model, int row, int delta) {
        model.moveLayerUp(row, delta);
    }

    //MoveDown action to get to moveLayerDown(int,int) method.
    static void moveLayerDown(LayerTableModel model, int row, int delta) {
        model.moveLayerDown(row, delta);
    }

    static LayerInfo[] getLayers(LayerTableModel model) {
        return model.layers;
    }

    static Vue2DEntity[] getEntities(LayerTableModel model) {
        return model.entities;
    }

    static void moveDisplayRowsToFront(LayerTableModel model, int[] rows) {
        model.moveDisplayRowsToFront(rows);
    }
}
