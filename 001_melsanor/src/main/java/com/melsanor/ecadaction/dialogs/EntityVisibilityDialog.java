package com.melsanor.ecadaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.util.Vector;

/**
 * Dialog listing 2D entity definitions with one row per type, a visible flag and a selection flag.
 */
public class EntityVisibilityDialog extends VueBasicDialog {

    private static final String VISIBILITY_TITLE_KEY = "ECAD_ENTITY_VISIBILITY";

    private static final String[] BUTTON_NAMES = { "ECAD_APPLY" };

    private static final int WIDE_COLUMN_WIDTH = 150, NARROW_COLUMN_WIDTH = 50, TYPE_COLUMN = 0, VISIBLE_COLUMN = 1, SELECTION_COLUMN = 2;

    /**
     * Filled by VisibilityDefinitionCollector during loadEntityDefinitions; it is never cleared,
     * so each call adds to what is already there.
     */
    final Vector entityDefinitions = new Vector();

    private CTable table;

    private VisibilityTableModel model;

    /** Creates an Entity Visibility dialog in front of the specified frame.
     */
    public EntityVisibilityDialog(VueFrame frame) {
        super(frame, VISIBILITY_TITLE_KEY, null, BUTTON_NAMES, false);
        // Hiding instead of disposing lets the same instance be shown again with its table intact.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
    }

    /** Constructs the user interface components of the dialog.
     */
    protected void buildDialog() {
        super.buildDialog();
        CPanel panel = GUIFactory.createPanel();
        table = GUIFactory.createTable();
        // Must run before the rows are built, since rows come from entityDefinitions.
        loadEntityDefinitions();
        Vector data = new Vector();
        for (int i = 0; i < entityDefinitions.size(); i++) {
            Vector row = new Vector();
            row.addElement((((Vue2DEntityDefinition) entityDefinitions.elementAt(i)).getType()));
            // Every type starts not visible and selectable, whatever its current state.
            row.addElement(new Boolean(false));
            row.addElement(new Boolean(true));
            data.addElement(row);
        }
        model = new VisibilityTableModel(this, data);
        table.setModel(model);

        table.setAutoResizeMode(1); // resize the next column only
        table.setPreferredColumnWidth(TYPE_COLUMN, NARROW_COLUMN_WIDTH);
        table.setPreferredColumnWidth(VISIBLE_COLUMN, NARROW_COLUMN_WIDTH);
        table.setPreferredColumnWidth(SELECTION_COLUMN, WIDE_COLUMN_WIDTH);

        CScrollPane pane = GUIFactory.createScrollPane(table);
        pane.setPreferredSize(new java.awt.Dimension(400, 200));
        // The scroll pane goes into a panel, and that panel is what the dialog's center uses.
        panel.add((Component) pane); //add scrollpane to the panel's layout that dialog#addCenterComponent() uses.
        ((Component) table).getParent().setBackground(java.awt.Color.white);
        addCenterComponent(panel);
    }

    /** Loads and returns a Vector of 2D entity definitions that can be set to be visible or invisible.
     */
    public Vector loadEntityDefinitions() {
        VisibilityDefinitionCollector collector = new VisibilityDefinitionCollector(this);
        getBean().getController().get2DController().enumEntityDefinitions(collector);
        return entityDefinitions;
    }

    /**
     * Processes input from buttons at the bottom of the dialog.
     */
    protected void buttonAction(int index) {
        switch (index) {
            // The Apply button does nothing yet and does not close the dialog.
            case 0: //apply
                break;
            default:
                super.buttonAction(index);
                break;
        }
    }
}
