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
 * This is all the components for the author tab page of FilterEntitiesDialog
 */
class AuthorFilterPanel extends PropertyPage implements ActionListener {
    /**
     * Together with the name column these widths sum to 250, and the scroll pane below is 252
     * wide.
     */
    private static final int CHECKBOX_WIDTH = 25;
    private static final int NAME_WIDTH = 225;
    private static final int TABLE_HEIGHT = 240;

    private String title = null;
    private MrkFilterProperties filterProperties = null;

    private AuthorTableModel authorModel;
    private CTable table;

    private Object[] columnTitles;

    /**
     * Constructor
     *
     * @param  dialog      PropertyDialog to hook up to
     * @param  title       label displayed on tab
     * @param  authorNames list of author names
     */
    AuthorFilterPanel(VueBasicDialog dialog, String title, Set authorNames) {
        // The layout and border are set before any child is added, so the label and table stack
        // vertically with a 10-pixel margin.
        super(dialog);
        this.title = title;
        getPanel().setLayout(new StackLayout(1, 5, 10, 10));
        getPanel().setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));

        authorModel = new AuthorTableModel(this, authorNames);

        CTable authorTable = GUIFactory.createTable();
        authorTable.setModel(authorModel);
        // Must run after setModel, because the header titles and toggle columns are read from the
        // table's model.
        configureColumns(authorTable);
        authorTable.setPreferredColumnWidth(0, CHECKBOX_WIDTH);
        authorTable.setPreferredColumnWidth(1, NAME_WIDTH);
        // Disabling column reordering and row selection keeps column 0 as the checkbox column that
        // actionPerformed and syncHeaderCheckbox look up by index.
        authorTable.setAutoResizeMode(0);
        authorTable.setColumnReorderingAllowed(false);
        authorTable.setRowSelectionAllowed(false);
        authorTable.setShowGrid(false);
        authorTable.addActionListener(this);
        table = authorTable;

        CScrollPane tableScroll = GUIFactory.createScrollPane(authorTable);
        tableScroll.setPreferredSize(new Dimension(252, TABLE_HEIGHT));
        tableScroll.setViewportView(authorTable);
        getPanel().add(GUIFactory.createLabel(getString("MARKUP_FILTER_SHOW_AUTHORS")));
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

        // The header listener and checkbox titles are installed only when at least one Boolean
        // column exists.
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
     * Update the header checkbox if all the authors are shown.
     */
    private void syncHeaderCheckbox() {
        // This compares by identity. areAllRowsChecked always returns the shared Boolean.TRUE or
        // Boolean.FALSE, so after the first refresh the header is redrawn only when the state
        // actually flips.
        Boolean newValue = areAllRowsChecked();
        // Assumes the column 0 title is the two-element {state, name} array built in
        // configureColumns.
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
        int rowCount = authorModel.getRowCount();

        Boolean nextCheck = Boolean.TRUE;

        for (int i = 0; i < rowCount; i++) {
            if (Boolean.FALSE.equals(authorModel.getValueAt(i, 0))) {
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
            Set authorsToHide = filterProperties.getAuthorsToHide();
            // Rows are only ever unchecked here, never re-checked. Names in the hidden set that
            // match no row are ignored.
            if (!authorsToHide.isEmpty()) {
                int rowCount = authorModel.getRowCount();

                for (int i = 0; i < rowCount; i++) {
                    if (authorsToHide.contains(authorModel.getValueAt(i, 1))) {
                        authorModel.setValueAt(Boolean.FALSE, i, 0);
                    }
                }
            }

            // This runs even when nothing is hidden, so the initial header title is replaced by
            // the shared constant.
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
        // Requires setProperties to have been called with MrkFilterProperties first, or
        // filterProperties is null. The hidden set is replaced as a whole, not merged.
        Set authorNames = collectHiddenAuthors();
        filterProperties.setAuthorsToHide(authorNames);
    }

    /*
     * Collect the author names whose rows are unchecked, i.e. that are to be hidden.
     */
    private Set collectHiddenAuthors() {
        Set authorsToHide = new HashSet();
        int rowCount = authorModel.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            Boolean b = (Boolean) authorModel.getValueAt(i, 0);

            // This is an identity test, so only the shared Boolean.FALSE instance marks a row
            // hidden. That is the value setProperties writes.
            if (b == Boolean.FALSE) {
                authorsToHide.add(authorModel.getValueAt(i, 1));
            }
        }

        return authorsToHide;
    }

    /**
     * This is called when the page is brought to the front.  It allows the user to only update the pieces of the page
     * to reduce redraws, etc.
     */
    public void selectNotify() {
        // pass
    }
}
