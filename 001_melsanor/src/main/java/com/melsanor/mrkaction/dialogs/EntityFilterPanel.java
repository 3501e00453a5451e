package com.melsanor.mrkaction.dialogs;

import com.melsanor.common.MrkFilterProperties;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.event.CListActionEvent;
import com.melsanor.vueaction.dialogs.PropertyPage;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

/**
 * This section controls what entity types are to be hidden by the filter.
 */
class EntityFilterPanel extends PropertyPage implements ActionListener {
    /**
     * Together with the name column these widths sum to 250, and the scroll pane below is 252
     * wide.
     */
    private static final int CHECKBOX_WIDTH = 25;
    private static final int NAME_WIDTH = 225;
    private static final int TABLE_HEIGHT = 240;

    private String title = null;
    private MrkFilterProperties filterProperties = null;

    private EntityTypeTableModel entityModel;
    private CTable table;

    private Object[] columnTitles;

    /**
     * Constructor
     *
     * @param  dialog    PropertyDialog to hook up to
     * @param  title     label displayed on tab
     * @param  entities  list of entities
     */
    EntityFilterPanel(VueBasicDialog dialog, String title, Set entities) {
        super(dialog);
        this.title = title;
        getPanel().setLayout(new StackLayout(1, 5, 10, 10));
        getPanel().setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));

        entityModel = new EntityTypeTableModel(this, entities);

        CTable entityTable = GUIFactory.createTable();
        entityTable.setModel(entityModel);
        // Must run after setModel, because the header titles and toggle columns are read from the
        // table's model.
        configureColumns(entityTable);
        entityTable.setPreferredColumnWidth(0, CHECKBOX_WIDTH);
        entityTable.setPreferredColumnWidth(1, NAME_WIDTH);
        entityTable.setAutoResizeMode(0);
        entityTable.setColumnReorderingAllowed(false);
        entityTable.setRowSelectionAllowed(false);
        entityTable.setShowGrid(false);
        entityTable.addActionListener(this);
        table = entityTable;

        CScrollPane tableScroll = GUIFactory.createScrollPane(entityTable);
        tableScroll.setPreferredSize(new Dimension(252, TABLE_HEIGHT));
        tableScroll.setViewportView(entityTable);
        getPanel().add(GUIFactory.createLabel(getString("MARKUP_FILTER_SHOW_ENTITIES")));
        getPanel().add(tableScroll);
    }

    /*
     * Initialize the header columns
     */
    void configureColumns(CTable table) {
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
     * Update the header checkbox if all the entity types are shown.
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
        int rowCount = entityModel.getRowCount();

        Boolean nextCheck = Boolean.TRUE;

        for (int i = 0; i < rowCount; i++) {
            if (Boolean.FALSE.equals(entityModel.getValueAt(i, 0))) {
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
            int rowCount = entityModel.getRowCount();
            // Rows whose type is hidden are unchecked. Other rows keep whatever state the model
            // already holds.
            for (int i = 0; i < rowCount; i++) {
                int type = entityModel.getTypeAt(i);
                if (filterProperties.isHiddenFilterType(type)) {
                    entityModel.setValueAt(Boolean.FALSE, i, 0);
                }
            }

            syncHeaderCheckbox();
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
        // Each row's type is written back individually, either hidden or shown. Types with no row
        // in the table are left untouched in filterProperties.
        int rowCount = entityModel.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            int type = entityModel.getTypeAt(i);
            Boolean b = (Boolean) entityModel.getValueAt(i, 0);
            // This is an identity test, so only the shared Boolean.FALSE instance hides a type.
            // Any other value, including null, shows it.
            if (b == Boolean.FALSE) {
                filterProperties.setTypeToHide(type);
            } else {
                filterProperties.setTypeToShow(type);
            }
        }
    }

    /**
     * This is called when the page is brought to the front.  It allows the user to only update the pieces of the page
     * to reduce redraws, etc.
     */
    public void selectNotify() {
        // pass
    }
}
