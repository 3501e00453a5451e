package com.melsanor.dialogs;

import com.melsanor.core.Property;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTableTree;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.event.CListActionEvent;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.util.Messages;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Vector;

/**
 * Panel that displays properties and their associated properties (children)
 * in a table tree.
 */
public class PropertyTreePanel extends PanelDialogBase {

    private static final int TREE_WIDTH = 400;
    private static final int TREE_HEIGHT = 300;
    private static final int MIN_HEIGHT = 130;
    private static final int CHECK_COLUMN_WIDTH = 25;

    private Property displayProperty = null;
    private Property uiProperty = null; 	/* UI property */
    private CTableTree resultTable = null;
    private CScrollPane scrollPane = null;
    private CMutableTreeNode rootNode = null;
    private boolean[] buttonEnabled = null;
    private boolean showCheckColumn = false;
    private PropertyLoader propertyLoader = null;
    private String typeFilter = null;
    private String allowedTypes = null;
    private String[] columnTitles = null;
    private String[] columnNames = null;
    private int[] columnWidths = null;
    private String browseTitle = "Browse";
    private boolean multiSelect = false; //can be single or multiple

    /**
     * Constructs a property tree panel (not a dialog).
     *
     * @param c owning widget (if any)
     * @param d dialog associated with this panel (if any)
     * @param buttonEnabled flags telling which buttons stay visible
     */
    public PropertyTreePanel(Container c, Dialog d, boolean[] buttonEnabled) {
        // Defaults to OK and Cancel labels with no browse title, so the label keeps its "Browse"
        // default.
        this(c, d, buttonEnabled,
                new String[] {"OK", "CANCEL"}, null);
    }

    /**
     * Constructs a property tree panel (not a dialog).
     *
     * @param c owning widget (if any)
     * @param d dialog associated with this panel (if any)
     * @param buttonEnabled flags telling which buttons stay visible
     * @param buttonLabels label strings for buttons
     * @param browseTitle label for top of tree panel
     */
    public PropertyTreePanel(Container c, Dialog d, boolean[] buttonEnabled,
            String[] buttonLabels, String browseTitle) {
        // No property array is passed and the last flag is false; the real building waits for
        // buildDialog.
        super(c, d, buttonLabels, null, false);
        this.buttonEnabled = buttonEnabled;
        if (browseTitle != null) {
            this.browseTitle = browseTitle;
        }
    }

    /**
     * Sets the type filter for this dialog -- only properties with types held in
     * this filter will be visible.
     */
    void setTypeFilter(String typeFilter) {
        this.typeFilter = typeFilter;
    }

    /**
     * Sets the allowed filter for this dialog -- only properties with types
     * held in this filter can stay selected.
     */
    void setAllowedTypes(String allowedTypes) {
        this.allowedTypes = allowedTypes;
    }

    /**
     * Builds the dialog; this routine is invoked to do a real work of building
     * the dialog; during the object creation this method can be overridden but
     * it must be invoked explicitly before the dialog can be displayed.
     *
     * @overrides PanelDialogBase.buildDialog
     */
    protected void buildDialog() {
        // The base dialog has to be built first, since getButtons and getEastPanel below read what
        // it creates.
        super.buildDialog();

        /* Set min size for east panel */
        getEastPanel().setMinimumSize(new Dimension(256, 320));

        /* Get rid of uneeded buttons */
        if (buttonEnabled != null) {
            CButton[] buttons = getButtons();
            if (buttons != null) {
                // The loop runs to the shorter of the two arrays; buttons beyond the flag array
                // stay visible, and flags beyond the button array are ignored.
                for (int i = 0; (i < buttonEnabled.length) && (i < buttons.length);
                        i++) {
                    if (buttonEnabled[i] == false) {
                        buttons[i].setVisible(false);
                    }
                }

                // the first button stays unavailable till something is selected
                getButtons()[0].setEnabled(false);
            }
        }

        /* Read column definitions in UI property properly */
        if (!readColumnDefinitions(uiProperty)) {
            // The UI property must be set before building; a null one fails with a
            // NullPointerException inside readColumnDefinitions, not with this exception.
            throw new IllegalArgumentException("Unable to read UI propert");
        }

        /* Build the empty tree and place in a scrollpane */
        rootNode = GUIFactory.createMutableTreeNode();
        // The root row holds the string "Root", not a Property, so getSelectedProperties and
        // findNode never report it as a property.
        rootNode.setUserObject(new PropertyTableRow(this, "Root"));
        rootNode.setExpanded(true);
        resultTable = GUIFactory.createTableTree(rootNode);
        resultTable.setRootVisible(false);
        resultTable.setColumnTitles(columnTitles);
        // Auto resize is off so the widths set in updateColumnWidths stay as given and a wide
        // table scrolls instead of squeezing its columns.
        resultTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        scrollPane = GUIFactory.createScrollPane(resultTable);
        scrollPane.setPreferredSize(new Dimension(TREE_WIDTH, TREE_HEIGHT));

        /* Set widths as defined for column headers */
        updateColumnWidths();

        /* Listen for actions on the table */
        resultTable.addActionListener(this);

        // Runs now because setMultiSelect calls made before the table existed could not apply the
        // mode yet.
        updateSelectionMode();

        /* Add comopnent to panel */
        addToCenter(scrollPane);
        addToNorth(createLabel(browseTitle));
    }

    /**
     * Sets the UI property for this dialog; it holds the definitions for
     * table display.
     *
     * @param p the UI property
     */
    public void setUiProperty(Property p) {
        this.uiProperty = p;
    }

    /**
     * Sets the reference to the property loader.
     *
     * @param loader the user-supplied loader instance
     */
    public void setPropertyLoader(PropertyLoader loader) {
        propertyLoader = loader;
    }

    /**
     * Loads the children of the specified property asynchronously.
     */
    public void loadChildrenAsync(CMutableTreeNode pn, Property p) {
        // A new thread is started for every call; nothing stops two loads for the same node from
        // running at once.
        ChildLoaderThread loaderThread = new ChildLoaderThread(this, p, pn);
        loaderThread.start();
    }

    /**
     * Only children whose CSI_ItemType occurs as a substring of typeFilter are added; with no
     * filter every child is added.
     */
    private void addChildNodes(CMutableTreeNode pn, Property[] children) {
        if (children == null) {
            return;
        }
        // The parent is expanded even when every child is filtered out.
        pn.setExpanded(true);

        for (int i = 0; i < children.length; i++) {
            // A child that throws is skipped silently, and so is one whose item type is null:
            // indexOf(null) throws NullPointerException, which the catch swallows.
            try {
                /* If a filter exists apply it */
                if ((typeFilter == null) || (typeFilter.indexOf(children[i].
                        getSinglePropertyValue("CSI_ItemType")) >= 0)) {
                    CMutableTreeNode cn = GUIFactory.createMutableTreeNode();
                    pn.add(cn);
                    // The parent link is set by hand after add, so findNode and the row-walking
                    // code can move upward from the child.
                    cn.setParentNode(pn);
                    populateNode(cn, children[i]);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Populate the specified node with the supplied property; if the property
     * is a folder without loaded children, add a dummy node to show that a
     * subfolder exists.
     *
     * @param n the node to be populated
     * @param p the property to populate the node with
     */
    private void populateNode(CMutableTreeNode n, Property p) {
        if ((n == null) || (p == null)) {
            return;
        }
        n.setUserObject(new PropertyTableRow(this, p));
        // Only CSI_DocID children count as tree children; a non-null array means they were already
        // loaded.
        Property[] childs = p.getChildrenWithName("CSI_DocID");
        if (childs != null) {
            /* If the children are already present, add them to view */
            addChildNodes(n, childs);
        } else {
            // A folder whose children are not loaded gets one placeholder child carrying a
            // PendingNode, so the tree shows an expander before anything is fetched.
            try {
                /* If the item is a folder, add a dummy node */
                if ("CSI_Folder".equals(p.getSinglePropertyValue("CSI_ItemType"))) {
                    CMutableTreeNode cn = GUIFactory.createMutableTreeNode();
                    n.add(cn);
                    cn.setParentNode(n);
                    cn.setUserObject(new PropertyTableRow(this,
                            new PendingNode(this, n, p)));
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Clears and reloads the tree using the specified property.
     */
    public void refreshTree(Property p) {
        if (rootNode != null) {
            // Children are removed from the end, so removing one never shifts the indexes still to
            // be visited.
            for (int i = rootNode.getChildCount() - 1; i >= 0; i--) {
                rootNode.remove(i);
            }
        }

        // build() comes after the clear and before populate; on the first call rootNode is still
        // null and build presumably creates it through buildDialog.
        build();

        // The root row is replaced with a row for p, while the root itself stays hidden.
        populateNode(rootNode, p);
        refreshNode(rootNode);
        resultTable.update();
    }

    public void refreshTable() {
        // Hiding and showing the table again forces it to relayout and repaint.
        resultTable.setVisible(false);
        resultTable.setVisible(true);
    }

    /**
     * Updates the column widths based on the values read from UI property.
     */
    private void updateColumnWidths() {
        // Default character width
        int avgCharWidth = 8;
        try {
            // Falls back to 8 pixels per character when the table has no font metrics yet.
            avgCharWidth = resultTable.getFontMetrics(resultTable.getFont()).
                    charWidth('a');
        } catch (Throwable t) {
        }

        int first = 0;
        if (showCheckColumn) {
            // The check column takes index 0, so the defined columns shift one place to the right.
            first = 1;
            resultTable.setPreferredColumnWidth(0, CHECK_COLUMN_WIDTH);
        }

        for (int i = 0; i < columnWidths.length; i++) {
            // Width is characters times the average char width plus 10 pixels; a width of 20 at 7
            // pixels per char gives 150.
            resultTable.setPreferredColumnWidth(first + i,
                    avgCharWidth * columnWidths[i] + 10);
        }
        // The container and the dialog are invalidated so their layout picks up the new preferred
        // column widths.
        getContainer().invalidate();
        Dialog d = getDialog();
        if (d != null) {
            d.invalidate();
            d.validate();
        }
    }

    /**
     * Reads the column definitions (titles, names and widths) in UI property.
     *
     * @param p the UIproperty instance
     * @return true if successful otherwise false
     */
    private boolean readColumnDefinitions(Property p) {
        Property[] displays = p.getChildrenWithName("Display");
        // Exactly one Display child is required; none or several make the read fail.
        if (displays == null || displays.length != 1) {
            return false;
        }
        Property[] children = displays[0].getChildren();
        if (children == null) {
            return false;
        }
        // All three arrays have the same length, one entry for each Display child, in child order.
        columnWidths = new int[children.length];
        columnTitles = new String[children.length];
        columnNames = new String[children.length];
        for (int i = 0; i < children.length; i++) {
            // A child whose value is not an integer keeps width 0 and may leave its title null,
            // because the remaining assignments are skipped.
            try {
                columnNames[i] = children[i].getName();
                columnTitles[i] = loadString(columnNames[i], "VueFrame");
                // The value is the column width in characters, not pixels; updateColumnWidths
                // turns it into pixels.
                columnWidths[i] = (new Integer(children[i].getValue())).
                        intValue();
            } catch (Throwable t) {
            }
        }

        return true;
    }

    /**
     * Closes the dialog.
     */
    public void closeDialog() {
        // Button listeners are removed before dispose, so no button event reaches this panel while
        // it closes.
        removeButtonListeners();
        Dialog d = getDialog();
        if (d != null) {
            d.dispose();
        }
    }

    /**
     * Sets the visibility of this dialog.
     */
    public void show(boolean b) {
        Dialog d = getDialog();
        if (d != null) {
            d.setVisible(b);
        }
    }

    public Property[] getSelectedProperties() {
        Vector v = new Vector();
        Object selected = null;
        int[] selectedRows = resultTable.getSelectedRows();
        // Rows whose object is not a Property, such as a pending placeholder, or rows that fail to
        // resolve, are left out; the result can be empty but never null.
        for (int i = 0; i < selectedRows.length; i++) {
            try {
                CMutableTreeNode n = resultTable.getNodeAt(selectedRows[i]);
                PropertyTableRow str = (PropertyTableRow) n.getUserObject();
                /* Get property from associted row object for selected row */
                if (str.getValue() instanceof Property) {
                    v.addElement(str.getValue());
                }
            } catch (Exception ex) {
            }
        }
        Property[] p = new Property[v.size()];
        v.copyInto(p);
        return p;
    }

    protected void handleButton(int buttonIndex) {
        switch (buttonIndex) {
            case 0://OK
                // The confirmed flag is set before closing, so callers that read isConfirmed after
                // the dialog returns see it.
                setConfirmed(true);
                show(false);
                closeDialog();
                break;
            case 1://Cancel
                setConfirmed(false);
                show(false);
                closeDialog();
                break;
        }
    }

    protected void onAction(java.awt.event.ActionEvent e) {
        // Only list action events from the result table are handled here; everything else goes to
        // the base class.
        if (e.getSource() == resultTable &&
                e instanceof CListActionEvent) {
            try {
                int[] selectedRows = resultTable.getSelectedRows();

                // we want to filter out selections that we can't allow through
                if (selectedRows != null && allowedTypes != null) {
                    int filteredOut = 0;
                    for (int i = 0; i < selectedRows.length; i++) {
                        CMutableTreeNode n = resultTable.getNodeAt(selectedRows[i]);
                        if (n != null) {
                            Object nodeVal = ((PropertyTableRow) n.
                                    getUserObject()).getValue();
                            if (nodeVal instanceof Property) {
                                // keep the row if its type is allowed
                                try {
                                    String type = ((Property) nodeVal).
                                            getSinglePropertyValue("CSI_ItemType");
                                    if (allowedTypes.indexOf(type) >= 0) {
                                        // to be allowed
                                        continue;
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        }

                        //this one is not allowed, filter out
                        selectedRows[i] = -1;
                        filteredOut += 1;
                    }

                    if (filteredOut > 0) {
                        //filter out the users selection
                        int[] newRows = new int[selectedRows.length -
                                filteredOut];
                        // j steps back over each -1 entry, which packs the kept rows to the front
                        // in their original order; rows [3,-1,5] become [3,5].
                        for (int i = 0, j = 0; i < selectedRows.length;
                                i++, j++) {
                            if (selectedRows[i] != -1) {
                                newRows[j] = selectedRows[i];
                            } else {
                                j--;
                            }
                        }
                        // set the selection for the table
                        // but not when the whole selection was filtered out
                        if (newRows.length != 0) {
                            resultTable.setSelectedRows(newRows);
                        }
                        selectedRows = newRows;
                    }
                }

                boolean en = (selectedRows != null) && (selectedRows.length > 0);
                // The first button, OK, is enabled only while at least one allowed row is
                // selected.
                getButtons()[0].setEnabled(en);
            } catch (Exception ex) {
                Messages.debugMsg(100, "Exception while processing action event.", ex);
            }
        } else {
            super.onAction(e);
        }
    }

    /**
     * Find node with associated value specified. Search is done in a depth
     * first manner.
     *
     * @param node the starting node
     * @param v the value to find
     * @return the found node or null
     */
    private CMutableTreeNode findNode(CMutableTreeNode node, Object v) {
        PropertyTableRow row = null;
        Object val = null;

        /* Perform the check on current node */
        row = (PropertyTableRow) node.getUserObject();
        if (row != null) {
            val = row.getValue();
            // Matching uses equals on the row value, and the first match in depth-first order
            // wins.
            if ((val != null) && val.equals(v)) {
                return node;
            }
        }

        /* Recurse */
        CMutableTreeNode found = null;
        // The loop stops at the first child subtree that contains a match.
        for (int i = 0; (found == null) && (i < node.getChildCount()); i++) {
            found = findNode(node.getChildNodeAt(i), v);
        }

        return found;
    }

    /**
     * Update the model
     *
     * @param node the node that changed
     */
    private void refreshNode(CMutableTreeNode node) {
        if (node != null) {
            resultTable.nodeChanged(node);
            resultTable.repaint();
        }
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        updateSelectionMode();
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    private void updateSelectionMode() {
        if (resultTable != null) {
            int newMode = javax.swing.ListSelectionModel.SINGLE_SELECTION;
            if (isMultiSelect()) {
                newMode = javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
            }

            resultTable.setSelectionMode(newMode);
            // Deselection is allowed only in the multiple-selection mode.
            resultTable.setDeselectionEnabled(newMode != javax.swing.ListSelectionModel.SINGLE_SELECTION);
        }
    }

    /**
     * Package-level static accessors let the helper classes reach private state and methods of a
     * panel.
     */
    static PropertyLoader getPropertyLoader(PropertyTreePanel panel) {
        return panel.propertyLoader;
    }

    static void addChildNodes(PropertyTreePanel panel, CMutableTreeNode pn,
            Property[] children) {
        panel.addChildNodes(pn, children);
    }

    static CTableTree getResultTable(PropertyTreePanel panel) {
        return panel.resultTable;
    }

    static String[] getColumnNames(PropertyTreePanel panel) {
        return panel.columnNames;
    }

    static boolean isCheckColumnShown(PropertyTreePanel panel) {
        return panel.showCheckColumn;
    }

    static CMutableTreeNode getRootNode(PropertyTreePanel panel) {
        return panel.rootNode;
    }

    static CMutableTreeNode findNode(PropertyTreePanel panel,
            CMutableTreeNode node, Object v) {
        return panel.findNode(node, v);
    }

    static void refreshNode(PropertyTreePanel panel, CMutableTreeNode node) {
        panel.refreshNode(node);
    }

    static String[] getColumnTitles(PropertyTreePanel panel) {
        return panel.columnTitles;
    }
}
