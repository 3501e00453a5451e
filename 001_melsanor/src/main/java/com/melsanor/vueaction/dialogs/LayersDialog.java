package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;

/**
 *    Displays a dialog to allow the user to change the state of each layer.
 */
public class LayersDialog extends VueBasicDialog {
    /* Widget for selecting layers */
    private CButton allOnButton, allOffButton, toggleButton;
    /**
     * Created with the field so setLayers can fill it before or after buildDialog.
     */
    private CTable layerTable = GUIFactory.createTable();

    /* "Constructor" argument (governs displayed data) */
    protected int layerCount = 0;

    /* "Constructor" return value (contains user net state) */
    protected PAN_LAYER[] layers = null;

    /* Cached table model, used to retrieve user's net state */
    private LayerTableModel layerModel = null;

    /* True to show layers that have thawed states */
    private boolean hasThawedState = false;

    /* Helper constants */
    private static final int TABLE_WIDTH = 320;
    private static final int PADDING = 5;

    /**
     *   Creates a new layer dialog.
     */
    public LayersDialog(VueFrame frame) {
        super(frame, "SELLAYER", false);

        // If drawing saved with thawed states, allow user to edit the states
        if ((getBean().getFileInfo().getHints() & 0x200)!=0) {
            hasThawedState = true;
        }
    }

    public void buildDialog() {
        super.buildDialog();

        CScrollPane sp = GUIFactory.createScrollPane();

        sp.setOpaque(true);
        sp.setPreferredSize(new Dimension(TABLE_WIDTH+5, 200));
        layerTable.setToolTipText(getResourceString("LISTLAYER"));

        sp.setViewportView((Component) layerTable);
        addCenterComponent(sp);

        addButton(true, "ALLON");
        addButton(true, "ALLOFF");
        addButton(true, "TOGGLE");

        /* Default button settings */
        applyLayout();
    }

    /*
     *   "Constructor" argument  - set layers
     */
    public void setLayers(PAN_LAYER[] l) {
        // The array is kept by reference, and OK writes the new states into these same layer
        // objects.
        layers = l;
        layerCount = (layers==null) ? 0 : layers.length;
        refreshTable();
    }

    /*
     *   "Constructor" return - get layers
     */
    public PAN_LAYER[] getLayers() {
        return layers;
    }

    /**
     *   Refreshes (empties and repopulates) the layer table widget.
     */
    private void refreshTable() {
        /* Create new instance of table model, with the layers as data */
        layerModel = new LayerTableModel(layers, hasThawedState);
        layerTable.setModel(layerModel);
        layerTable.setSelectionMode(0);


        /* Make widget only as wide as it needs to be */
        if (hasThawedState) {
            // Column widths add up to TABLE_WIDTH. For example, 64 + 64 + 192 = 320. The scroll
            // pane is 5 wider.
            layerTable.setPreferredColumnWidth(0, 64);      // layer state checkbox
            layerTable.setPreferredColumnWidth(1, 64);      // layer thawed state checkbox
            layerTable.setPreferredColumnWidth(2, TABLE_WIDTH - 64 - 64);     // layer name
        } else {
            layerTable.setPreferredColumnWidth(0, 64);      // layer state checkbox
            layerTable.setPreferredColumnWidth(1, TABLE_WIDTH - 64);     // layer name
        }
        // Auto resize is off so these preferred widths are kept.
        layerTable.setAutoResizeMode(0);
    }

    /**
     *   Button action override.
     *
     * Updates layer state prior to close.
     */
    protected void buttonAction(int id) {
        switch(id) {
            case 0 : {
                /* OK */
                boolean changed = false;
                int i = 0;
                // Learn if sorting, and where rows moved if done
                int[] newRowIndices = layerModel.getRowOrder();
                for (i = 0; i < layerCount; i++) {
                    int rowIndexAfterSort = newRowIndices.length;

                    // Get where layer formerly at this row moved (if at all)
                    for (int j=0; j < newRowIndices.length; j++)
                        if (newRowIndices[j]==i) {
                            rowIndexAfterSort = j;
                            break;
                        }
                    // A checked box maps to 1 and an unchecked box to 0. Only layers whose state
                    // differs are updated, and changed records whether any were.
                    int info = !(((Boolean)layerModel.getValueAt(rowIndexAfterSort, 0)).booleanValue()) ? 0 : 1;

                    if (layers[i].getState() != info) {
                        changed = true;
                        layers[i].setState(info);
                    }

                    if (hasThawedState) {
                        info = !(((Boolean)layerModel.getValueAt(rowIndexAfterSort, 1)).booleanValue()) ? 0 : 1;
                        if ((layers[i].getThawedState() ? 1 : 0) != info) {
                            changed = true;
                            layers[i].setThawedState(info);
                        }
                    }
                }
                /*
                 * Record whether the user made any changes to the layers
                 */
                setResult(changed);
                close();
                break;
            }

            // Ids 2 to 4 are the ALLON, ALLOFF and TOGGLE buttons added in buildDialog. Ids not
            // listed here go to the superclass.
            case 2 :
                /* All On */
                if (layerCount != 0) {
                    // Every row gets the same value, so the sort order does not matter here.
                    for (int i = 0; i < layers.length; i++) {
                        layerModel.setValueAt(new Boolean(true), i, 0);
                        if (hasThawedState)
                            layerModel.setValueAt(new Boolean(true), i, 1);
                    }
                }
                refreshLayout();
                break;

            case 3 :
                /* All Off */
                if (layerCount != 0) {
                    for (int i = 0; i < layers.length; i++) {
                        layerModel.setValueAt(new Boolean(false), i, 0);
                        if (hasThawedState)
                            layerModel.setValueAt(new Boolean(false), i, 1);
                    }
                }
                refreshLayout();
                break;

            case 4 :
                /* Toggle */
                if (layerCount != 0) {
                    // Toggle flips only the layer state column, never the thawed column.
                    int selected = layerTable.getSelectedRow();
                    if (selected != -1) {
                        if (((Boolean)layerModel.getValueAt(selected, 0)).booleanValue())
                            layerModel.setValueAt(new Boolean(false), selected, 0);
                        else
                            layerModel.setValueAt(new Boolean(true), selected, 0);
                    }
                }
                refreshLayout();
                break;

            default :
                super.buttonAction(id);
        }
    }

    /**
     *  Repaints the layer table.
     */
    private void refreshLayout() {
        ((Component) layerTable).invalidate();
        // Invalidate first so updateLayout redraws the changed checkbox values.
        layerTable.updateLayout();
    }
}
