package com.melsanor.mrkaction.dialogs;

import com.melsanor.common.MrkFilterProperties;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.event.CListActionEvent;
import com.melsanor.markupbean.Markup;
import com.melsanor.vueaction.dialogs.PropertyPage;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

class LayerFilterPanel extends PropertyPage implements ActionListener {
    private static final int CHECKBOX_WIDTH = 25;
    /**
     * The three column widths sum to 250, and the scroll pane below is 252 wide.
     */
    private static final int LAYER_NAME_WIDTH = 100;
    private static final int MARKUP_NAME_WIDTH = 125;
    private static final int TABLE_HEIGHT = 240;

    private String title = null;
    private MrkFilterProperties filterProperties = null;

    private LayerFilterTableModel layerModel;
    private CTable table;

    private Object[] columnTitles;

    LayerFilterPanel(VueBasicDialog dialog, String title, Markup markups[]) {
        super(dialog);
        this.title = title;
        getPanel().setLayout(new StackLayout(1, 5, 10, 10));
        getPanel().setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));

        String[] headers = getStrings(new String[]{"LAYER_NAME", "MARKUP_NAME", ""});
        // The model is loaded with markups and every row is selected before it is attached to the
        // table, so all layers start checked.
        layerModel = new LayerFilterTableModel(this, headers);
        layerModel.setMarkups(markups, false);
        layerModel.setAllSelected(true);

        CTable layerTable = GUIFactory.createTable();
        layerTable.setModel(layerModel);
        // Must run after setModel, because the header titles and toggle columns are read from the
        // table's model.
        configureColumns(layerTable);
        layerTable.setPreferredColumnWidth(0, CHECKBOX_WIDTH);
        layerTable.setPreferredColumnWidth(1, LAYER_NAME_WIDTH);
        layerTable.setPreferredColumnWidth(2, MARKUP_NAME_WIDTH);
        layerTable.setAutoResizeMode(0);
        layerTable.setColumnReorderingAllowed(false);
        layerTable.setRowSelectionAllowed(false);
        layerTable.setShowGrid(false);
        layerTable.addActionListener(this);
        table = layerTable;

        CScrollPane tableScroll = GUIFactory.createScrollPane(layerTable);
        tableScroll.setPreferredSize(new Dimension(252, TABLE_HEIGHT));
        tableScroll.setViewportView(layerTable);

        getPanel().add(GUIFactory.createLabel(getString("MARKUP_FILTER_SHOW_LAYERS")));
        getPanel().add(tableScroll);
    }

    /*
     * Initialize the header columns
     */
    private void configureColumns(CTable table) {
        // Each Boolean column gets a two-element title {checked state, name} so the header can
        // show a checkbox. Other columns get a one-element title {name}.
        CTableModel tableModel = table.getTableModel();

        columnTitles = new Object[tableModel.getColumnCount()];
        Set toggleColumnIndicies = new HashSet();
        for (int i = 0; i < tableModel.getColumnCount(); i++) {
            if (tableModel.getColumnClass(i) == Boolean.class) {
                // a fresh Boolean, so the first header sync always refreshes the header
                columnTitles[i] = new Object[]{new Boolean(true), tableModel.getColumnName(i)};
                toggleColumnIndicies.add(new Integer(i));
            } else {
                columnTitles[i] = new Object[]{tableModel.getColumnName(i)};
            }
        }

        if (!toggleColumnIndicies.isEmpty()) {
            ToggleColumnHeaderListener headerListener =
                    new ToggleColumnHeaderListener(this, table, columnTitles, toggleColumnIndicies);
            table.addTableHeaderMouseListener(headerListener);
            table.setColumnTitles(columnTitles);
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void actionPerformed(ActionEvent event) {
        // Only edits in column 0 can change the all-checked state, so other clicks skip the header
        // refresh.
        if (event.getSource() == table) {
            if (event instanceof CListActionEvent) {
                CListActionEvent listEvent = (CListActionEvent) event;
                if (listEvent.getColumn() == 0) {
                    syncHeaderCheckbox();
                }
            }
        }
    }

    /*
     * Update the header checkbox if all the layers are shown.
     */
    private void syncHeaderCheckbox() {
        // This compares by identity. areAllRowsChecked always returns the shared Boolean.TRUE or
        // Boolean.FALSE, so the header is redrawn only when the state actually flips.
        Boolean newValue = areAllRowsChecked();
        Object oldValue = ((Object[]) (columnTitles[0]))[0];
        if (newValue != oldValue) {
            ((Object[]) (columnTitles[0]))[0] = newValue;
            table.setColumnTitles(columnTitles);
            table.updateLayout();
            table.repaint();
        }
    }

    /**
     * Return the condition of the header checkbox state based on table values.
     */
    private Boolean areAllRowsChecked() {
        // An empty table yields TRUE. A null cell also counts as checked, because only an explicit
        // FALSE clears the header.
        int rowCount = layerModel.getRowCount();

        Boolean nextCheck = Boolean.TRUE;

        for (int i = 0; i < rowCount; i++) {
            if (Boolean.FALSE.equals(layerModel.getValueAt(i, 0))) {
                nextCheck = Boolean.FALSE;
                break;
            }
        }

        return nextCheck;
    }

    /**
     * Return the title of this property page
     *
     * @return The title of this page displayed on the tab
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set the properties for this page. This allows the user to set the options before displaying the page
     *
     * @param  props The filter properties to show
     */
    public void setProperties(Object props) {
        // Any other argument type is ignored and leaves filterProperties unset, so a later
        // updateProperties would fail.
        if (props instanceof MrkFilterProperties) {
            filterProperties = (MrkFilterProperties) props;
            Set layersToHide = filterProperties.getLayersToHide();
            if (!layersToHide.isEmpty()) {
                int rowCount = layerModel.getRowCount();
                for (int i = 0; i < rowCount; i++) {
                    // Rows are matched by layer name, so every row sharing a hidden name is
                    // unchecked.
                    if (layersToHide.contains(layerModel.getLayerAt(i).getName())) {
                        layerModel.setValueAt(Boolean.FALSE, i, 0);
                    }
                }

                // Unlike the author and entity pages, the header is synced only when some layer is
                // hidden. With an empty set it keeps its initial title.
                syncHeaderCheckbox();
            }
        }
    }

    /**
     * This allows the control to validate the entered properties before the updateProperties() method is called.
     *
     * @return true if input is OK and false if needs to be altered
     */
    public boolean validateProperties() {
        return true;
    }

    /**
     * Tells all controls on page such that they are to update the passed filter properties with current user choices in
     * the dialog
     */
    public void updateProperties() {
        // Requires setProperties to have been called with MrkFilterProperties first. The hidden
        // set is replaced as a whole and holds layer names.
        Set layerNodeIds = collectHiddenLayers();
        filterProperties.setLayersToHide(layerNodeIds);
    }

    /**
     * Collects the names of unchecked layers. Duplicate names collapse to one entry in the set.
     */
    private Set collectHiddenLayers() {
        Set layersToHide = new HashSet();
        int rowCount = layerModel.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            Boolean b = (Boolean) layerModel.getValueAt(i, 0);

            // This is an identity test, so only the shared Boolean.FALSE instance marks a row
            // hidden.
            if (b == Boolean.FALSE) {
                layersToHide.add(layerModel.getLayerAt(i).getName());
            }
        }

        return layersToHide;
    }

    /**
     * This is called when the page is brought to the front.  It allows the user to only update the pieces of the page
     * to reduce redraws, etc.
     */
    public void selectNotify() {
        // pass
    }
}
