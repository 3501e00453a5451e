/*
 * Shows a table of entity types with a visibility and a selection checkbox for each row, and hands
 * the edited flags to an EcadActionViewEntityTypeFilter. Rows come from the filter's type list,
 * with initial flags read from the bean's custom entities table, or are replaced wholesale through
 * setTypeStates. The headers of the two flag columns keep their own checkbox state in columnData:
 * cell edits recompute it from the rows, and a header click through ColumnHeaderListener sets
 * every row to the opposite value. OK and Apply build one attribute Hashtable per row and pass the
 * types and tables to the filter; OK then closes the dialog, as Close does.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.ecadaction.EcadActionViewEntityTypeFilter;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.event.CListActionEvent;
import com.melsanor.jvue2d.Vue2DCustomEntities;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.ListSelectionModel;

public class EntityTypeFilterDialog extends VueBasicDialog {

    /** The name of the ODC table that stores the attributes of all entity types in the 2D drawing.
     */
    private static final String ENTITY_TYPE_ATTRIBUTES_TABLE = "ENTITY_TYPE_ATTRIBUTES";

    /** The property names of the visibility and selection attributes for a type. These are stored as entity attributes in the ODC table that stores the entity type attributes.
     */
    private static final String SELECTION_ATTRIBUTE = "Selection", VISIBLE_ATTRIBUTE = "Visible";

    private static final String FILTER_TITLE_KEY = "ECAD_ENTITYTYPEFILTER";

    /**
     * Column indices follow the order of the arrays in the table data: visibility 0, selection 1,
     * type name 2.
     */
    private static final int VISIBILITY_COLUMN_WIDTH = 75, SELECTION_COLUMN_WIDTH = 75, TYPE_COLUMN_WIDTH = 170,
            VISIBILITY_COLUMN = 0, SELECTION_COLUMN = 1, TYPE_COLUMN = 2;

    private static final String[] BUTTON_NAMES = { "OK", "APPLY", "CLOSE" };

    private CTable table;

    private ObjectTableModel model;

    private EcadActionViewEntityTypeFilter filter;

    /**
     * Header descriptors: entries 0 and 1 are arrays of {Boolean header state, title}, entry 2 is
     * a plain title. dialogAction, setColumnState and the header listener all read and write this
     * shared array.
     */
    private Object[] columnData;

    /** Creates an Entity Type Filter dialog with the specified parent Vue frame and filter object.
     */
    public EntityTypeFilterDialog(VueFrame frame, EcadActionViewEntityTypeFilter filter) {
        super(frame, FILTER_TITLE_KEY, null, BUTTON_NAMES, false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setModal(false);
        this.filter = filter;
    }

    /** Constructs the user interface components of the dialog.
     */
    protected void buildDialog() {
        super.buildDialog();
        table = GUIFactory.createTable();
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Widths stay fixed, which keeps the header-click column lookup stable.
        table.setAutoResizeMode(0); // no automatic column resizing
        table.setColumnReorderingAllowed(false);
        // Header clicks toggle whole columns; cell clicks arrive as actions in dialogAction.
        table.addTableHeaderMouseListener(new ColumnHeaderListener(this));
        table.addActionListener(this);
        CScrollPane pane = GUIFactory.createScrollPane();
        // The viewport is as wide as the three preferred column widths plus 2, which is 322
        // pixels.
        pane.setPreferredSize(new Dimension(2 + VISIBILITY_COLUMN_WIDTH + SELECTION_COLUMN_WIDTH + TYPE_COLUMN_WIDTH, 150));
        pane.setViewportView((Component) table);
        addCenterComponent(pane);
        refreshTypeTable();
    }

    /** Updates the table model and view.
     */
    private void refreshTypeTable() {
        String[] types = filter.getEntityTypes();
        // Data is column-major: each inner array is one column, so the row count equals
        // types.length.
        Object[][] data = { loadFlags(types, VISIBILITY_COLUMN), loadFlags(types, SELECTION_COLUMN), types };
        String[] headings = { "", "", getBundleString("ECAD_ENTITYTYPES") };
        model = new ObjectTableModel(this, data, headings);
        table.setModel(model);
        // The Boolean class is looked up once and cached in the static booleanClass for the flag
        // columns' alignment.
        table.setAlignment(booleanClass != null ? booleanClass : (booleanClass = classForName("java.lang.Boolean")), 0);
        Boolean vis = Boolean.TRUE, sel = Boolean.TRUE;
        // With no types, both header flags stay TRUE; otherwise a header is TRUE only when every
        // row in its column is TRUE.
        if (types.length > 0) {
            if (!allFlagsSet((Boolean[]) data[VISIBILITY_COLUMN]))
                vis = Boolean.FALSE;
            if (!allFlagsSet((Boolean[]) data[SELECTION_COLUMN]))
                sel = Boolean.FALSE;
        }
        columnData = new Object[] { new Object[] { vis, getBundleString("ECAD_VISIBILITY") },
                new Object[] { sel, getBundleString("ECAD_SELECTION") }, getBundleString("ECAD_ENTITYTYPES") };
        updateColumns(columnData);
    }

    private boolean allFlagsSet(Boolean[] flags) {
        boolean allSet = true;
        // Stops at the first FALSE. For example, flags T, F, T return false after two checks.
        // loadFlags never leaves a null element.
        for (int i = 0; allSet && i < flags.length; i++)
            allSet = allSet && flags[i].booleanValue();
        return allSet;
    }

    /** This method updates the table view.
     */
    private void updateColumns(Object[] columnData) {
        table.setColumnTitles(columnData);
        table.setPreferredColumnWidth(VISIBILITY_COLUMN, VISIBILITY_COLUMN_WIDTH);
        table.setPreferredColumnWidth(SELECTION_COLUMN, SELECTION_COLUMN_WIDTH);
        table.setPreferredColumnWidth(TYPE_COLUMN, TYPE_COLUMN_WIDTH);
    }

    /** Process dialog events and takes the appropriate action.
     */
    protected void dialogAction(ActionEvent event) {
        // Anything that is not a list action from the table, such as the button presses, goes to
        // the base class.
        if (event.getSource() != table || !(event instanceof CListActionEvent))
            super.dialogAction(event);
        else {
            int col = ((CListActionEvent) event).getColumn();
            // Clicks in the type column leave the headers alone.
            if (col == VISIBILITY_COLUMN || col == SELECTION_COLUMN) {
                // Recomputes the header flag from the rows. For example, rows T, F, T give FALSE,
                // and all T gives TRUE.
                int count = model.getRowCount();
                Boolean newState = Boolean.TRUE;
                for (int i = 0; i < count; i++)
                    if (Boolean.FALSE.equals(model.getValueAt(i, col))) {
                        newState = Boolean.FALSE;
                        break;
                    }
                // The header is rebuilt and repainted only when its state actually changes.
                if (newState != ((Object[]) columnData[col])[0]) {
                    ((Object[]) columnData[col])[0] = newState;
                    updateColumns(columnData);
                    table.updateLayout();
                    repaint();
                }
            }
        }
    }

    private Boolean[] loadFlags(String[] types, int column) {
        // Read table here. If entity exists and column is visibility, set boolean to value of visible attribute. if flag does not exist, set it to true.
        Vue2DCustomEntities entities = getBean().getController().get2DController().getCustomEntities();
        Boolean[] flags = new Boolean[types.length];
        for (int i = 0; i < flags.length; i++) {
            Vue2DEntity entity = null;
            if (entities != null)
                entity = entities.getEntity(ENTITY_TYPE_ATTRIBUTES_TABLE, types[i]);
            String flagName = column == VISIBILITY_COLUMN ? VISIBLE_ATTRIBUTE : SELECTION_ATTRIBUTE;
            if (entity != null)
                flags[i] = (Boolean) entity.getAttribute(flagName);
            // A type without an entry in the table, or an entry without the attribute, counts as
            // TRUE.
            if (flags[i] == null)
                flags[i] = Boolean.TRUE;
        }
        return flags;
    }

    /** Processes input from buttons at the bottom of the dialog.
     */
    protected void buttonAction(int index) {
        // Case 0 has no break and runs into case 2, so OK applies the filters and then closes,
        // while Apply (index 1) leaves the dialog open.
        switch (index) {
            case 0: //ok then close dialog
                applyFilters();
            case 2: //close
                close();
                break;
            case 1:
                applyFilters();
                break;
            }
    }

    /** Rebuilds the table from the given types and their attribute tables.
     */
    public void setTypeStates(String[] visible, Hashtable[] attributes) {
        // The attributes array must be at least as long as visible, or indexing it throws; a null
        // entry leaves both flags TRUE.
        Boolean[] vis = new Boolean[visible.length], sel = new Boolean[visible.length];
        for (int i = 0; i < vis.length; i++) {
            if (attributes[i] != null) {
                vis[i] = (Boolean) attributes[i].get(VISIBLE_ATTRIBUTE);
                sel[i] = (Boolean) attributes[i].get(SELECTION_ATTRIBUTE);
            }
            if (vis[i] == null)
                vis[i] = Boolean.TRUE;
            if (sel[i] == null)
                sel[i] = Boolean.TRUE;
        }
        String[] headings = { "", "", getBundleString("ECAD_ENTITYTYPES") };
        Object[][] data = new Object[][] { vis, sel, visible };
        model = new ObjectTableModel(this, data, headings);
        table.setModel(model);
        table.setAlignment(booleanClass != null ? booleanClass : (booleanClass = classForName("java.lang.Boolean")), 0);
        table.updateLayout();
        // Here the header flags take the first row's values, or TRUE when the list is empty,
        // instead of being checked across all rows.
        Object visColumnValue = visible.length > 0 ? data[VISIBILITY_COLUMN][0] : Boolean.TRUE;
        Object selColumnValue = visible.length > 0 ? data[SELECTION_COLUMN][0] : Boolean.TRUE;
        columnData = new Object[] { new Object[] { visColumnValue, getBundleString("ECAD_VISIBILITY") },
                new Object[] { selColumnValue, getBundleString("ECAD_SELECTION") }, getBundleString("ECAD_ENTITYTYPES") };
        updateColumns(columnData);
    }

    /**
     * Locking disables the table and every dialog button, and ColumnHeaderListener checks the
     * table's enabled state so header clicks stop too.
     */
    public void setInteractionLocked(boolean locked) {
        table.setEnabled(!locked);
        CButton[] buttons = getButtons();
        for (int i = 0; i < buttons.length; i++)
            buttons[i].setEnabled(!locked);
    }

    /**
     * Writes the value into every row, then stores it as the header state, so rows and header
     * agree without being recomputed.
     */
    private void setColumnState(int column, boolean state) {
        Boolean stateValue = state ? Boolean.TRUE : Boolean.FALSE;
        int count = model.getRowCount();
        for (int i = 0; i < count; i++)
            model.setValueAt(stateValue, i, column);
        ((Object[]) columnData[column])[0] = stateValue;
        updateColumns(columnData);
        table.updateLayout();
        repaint();
    }

    private void applyFilters() {
        // Builds the filter input from the current model: column 2 supplies the type name, and
        // each row gets a new Hashtable with the Visible and Selection keys.
        String[] types = new String[model.getRowCount()];
        Hashtable[] attribs = new Hashtable[types.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = (String) model.getValueAt(i, 2);
            attribs[i] = new Hashtable();
            attribs[i].put(VISIBLE_ATTRIBUTE, model.getValueAt(i, VISIBILITY_COLUMN));
            attribs[i].put(SELECTION_ATTRIBUTE, model.getValueAt(i, SELECTION_COLUMN));
        }
        // Without a filter object the edits stay in the table only.
        if (filter != null)
            filter.applyTypeFilters(types, attribs);
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps the original
     * cause, so callers need no try block.
     */
    static Class classForName(String className) {
        try {
            return (Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) (new NoClassDefFoundError().initCause(e));
        }
    }

    /**
     * Filled in the first time refreshTypeTable or setTypeStates sets the table alignment.
     */
    static Class booleanClass;

    /**
     * A click on the header of a flag column sets the whole column to the opposite of its header
     * state.
     */
    static class ColumnHeaderListener extends MouseAdapter {
        private final EntityTypeFilterDialog dialog;

        ColumnHeaderListener(EntityTypeFilterDialog dialog) {
            this.dialog = dialog;
        }

        public void mouseClicked(MouseEvent e) {
            // A locked dialog (see setInteractionLocked) ignores header clicks like cell clicks.
            if (!dialog.table.isEnabled())
                return;
            // Only the two flag columns react. The new value is the opposite of the header state:
            // TRUE sets every row to FALSE, and FALSE sets every row to TRUE.
            int column = dialog.table.getColumnIndexAtPosition(e.getPoint());
            if (column == VISIBILITY_COLUMN || column == SELECTION_COLUMN)
                dialog.setColumnState(column, !Boolean.TRUE.equals(((Object[]) dialog.columnData[column])[0]));
        }
    }
}
