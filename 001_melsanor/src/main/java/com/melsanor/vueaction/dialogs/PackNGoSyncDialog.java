/*
 * Lets the user choose which local mark-ups and which changed document properties are sent back to
 * the DMS. buildDialog lays out two empty titled tables, disables the Update button and queues a
 * job on the viewer's root job group. The static call and get helpers at the end expose the
 * private init steps, models, tables and buttons to other code in the package. Mark-up rows come
 * from the viewer's mark-up property, minus those flagged as originals. Property rows pair each
 * property that has original values with the DMS property of the same name, and getSyncOptions
 * collects the rows still selected in both tables.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.MobilePackSyncOptions;
import com.melsanor.core.Property;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.GUIFactory;
import com.melsanor.mrkaction.dialogs.PropertyTableModel;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;

/**
 * Dialog to sync a locally edited packNgo with the DMS. It has two tables:
 *  1. mark-up sync: select which local mark-ups to be sync'd with DMS
 *  2. property sync: select which properties to be sync'd with DMS
 */
public class PackNGoSyncDialog extends VueBasicDialog {

    // Resource keys
    private final static String SYNC_TITLE_KEY = "SYNC_PACKNGO";

    private final static String NAME_KEY = "NAME";
    private final static String MODIFIED_KEY = "MODIFIED_VALUE";
    private final static String ORIGINAL_KEY = "ORIGINAL_VALUE";
    private final static String CURRENT_DMS_KEY = "CURRENT_DMS_VALUE";
    private final static String SELECT_PROPERTIES_KEY = "SELECT_PROPERTIES";

    private final static boolean ENABLE_SYNC_FLAG = true;

    /**
     * markupModel and propertyModel stay null until the init steps run, so getSyncOptions needs
     * both tables initialised first.
     */
    private CTable markupTable = null;
    private Property markupProperty = null;
    private PropertyTableModel markupModel = null;

    private CTable propertyTable = null;
    private SyncPropertyTableModel propertyModel = null;

    /**
     * Cached listing of all properties, filled on the first successful lookup.
     */
    private Property[] allProperties = null;
    private Property[] selectedProperties = null;

    // Dialog and table sizing constants
    private static final int TABLE_WIDTH = 400;
    private static final int TABLE_HEIGHT = 140;
    private static final int ROW_HEIGHT = 25;
    private static final String[] BUTTON_LABELS = {"UPDATE", "CANCEL", "HELP"};

    public PackNGoSyncDialog(final VueFrame frame) {
        super(frame, SYNC_TITLE_KEY, null, BUTTON_LABELS, false);
        setDefaultCloseOperation(2);
    }

    protected void buildDialog() {
        super.buildDialog();
        // Button 0 is Update, and it starts disabled.
        getButtons()[0].setEnabled(false);
        buildLayout();

        // the tables are filled by a job run after the dialog is built
        scheduleInit();
    }

    private void scheduleInit() {
        // Only queues the job; the tables stay empty until the job runs.
        InitMarkupJob job = new InitMarkupJob(this, "Init markup and property table");
        getViewer().getRootJobGroup().add(job);
    }

    /**
     * Build the swing layout.
     * there are 2 tables.
     */
    protected void buildLayout() {
        // markup table
        getCenterPanel().add(createMarkupPanel(), BorderLayout.NORTH);

        // property table
        getCenterPanel().add(createPropertyPanel(), BorderLayout.CENTER);
    }

    private CPanel createPropertyPanel() {
        propertyTable = GUIFactory.createTable();
        return createTablePanel(propertyTable, SELECT_PROPERTIES_KEY,
                new Dimension(TABLE_WIDTH, TABLE_HEIGHT));
    }

    /**
     * Initialize property table
     */
    private void initPropertyTable(SyncPropertyRow[] rows) {
        propertyModel = new SyncPropertyTableModel(this, rows);

        propertyTable.setModel(propertyModel);
        propertyTable.setAutoResizeMode(0);
        propertyTable.setHeaderAutoCheck(true);
        propertyTable.setColumnTitles(createPropertyColumnTitles());

        // Column widths are 25 for the check box column, then 83, 93, 93 and 103, for a total of
        // 397 pixels, just under TABLE_WIDTH.
        propertyTable.setPreferredColumnWidth(0, 25);
        int width = 93;
        propertyTable.setPreferredColumnWidth(1, width - 10);
        propertyTable.setPreferredColumnWidth(2, width);
        propertyTable.setPreferredColumnWidth(3, width);
        propertyTable.setPreferredColumnWidth(4, width + 10);
    }

    private Object[] createPropertyColumnTitles() {
        CTriStateCheckBox selectCheck = GUIFactory.createTriStateCheckBox();
        selectCheck.setState(1);

        // Column 0's header is a tri-state check box; the other four headers are localized column
        // titles.
        return new Object[]{
                selectCheck,
                getResourceString(NAME_KEY),
                getResourceString(MODIFIED_KEY),
                getResourceString(ORIGINAL_KEY),
                getResourceString(CURRENT_DMS_KEY)
        };
    }

    /**
     * Builds a row for each property that has original values, paired with
     * its current DMS value. Returns null when the DMS request fails.
     */
    private SyncPropertyRow[] buildPropertyRows() {
        // A missing listing gives an empty array rather than null, so callers can tell it apart
        // from a failed DMS request.
        Property[] allProps = getAllProperties();
        if (allProps == null) {
            return new SyncPropertyRow[0];

        } else {
            // keep only the properties that have original values
            Property[] changed = filterWithOriginalValues(allProps);
            if (changed == null || changed.length == 0) {

                // nothing changed: the DMS is still queried so that a failed
                // request is reported
                //
                Property all = new Property("CSI_ListAllProperties");
                // The probe sends only the name of the list-all property; its returned values are
                // not used, only whether the result is null.
                Property[] syncable = fetchFromDms(new Property[]{all});
                if (syncable == null) {
                    return null;
                }
                return new SyncPropertyRow[0];
            }

            //
            // get current values from DMS
            //
            Property[] current = matchDmsProperties(changed);
            if (current == null) {
                return null;
            }

            // convert to rows
            ArrayList list = new ArrayList(changed.length);
            // The local and DMS arrays are parallel, and a property with no DMS match has a null
            // slot and gets no row; three changed properties with one unmatched yield two rows.
            for (int i = 0; i < changed.length; i++) {
                if (changed[i] == null || current[i] == null)
                    continue;

                list.add(new SyncPropertyRow(this, true, changed[i], current[i]));
            }

            return (SyncPropertyRow[]) list.toArray(new SyncPropertyRow[list.size()]);
        }
    }

    /**
     * Keeps the input order; the result may be empty but is never null.
     */
    private Property[] filterWithOriginalValues(Property[] allProps) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < allProps.length; i++) {
            if (allProps[i].getOriginalValues() != null) {
                list.add(allProps[i]);
            }
        }
        return (Property[]) list.toArray(new Property[list.size()]);
    }

    private Property[] getAllProperties() {
        // A missing listing is not cached, so a later call asks the viewer again.
        if (allProperties == null) {
            Property listAll = getViewer().getProperty("CSI_ListAllProperties");
            if (listAll == null) {
                return null;
            }

            allProperties = listAll.getChildren();
        }

        return allProperties;
    }

    /**
     * Builds an array parallel to the local one, filling each slot with the first DMS property of
     * the same name or leaving it null; a null DMS answer is passed on as null.
     */
    private Property[] matchDmsProperties(Property[] localPropertes) {
        Property[] dms = fetchFromDms(localPropertes);
        if (dms == null) {
            return null;
        }

        // match by name
        //
        Property[] list = new Property[localPropertes.length];
        for (int i = 0; i < localPropertes.length; i++) {
            String name = localPropertes[i].getName();
            for (int j = 0; j < dms.length; j++) {
                if (name.equals(dms[j].getName())) {
                    list[i] = dms[j];
                    break;
                }
            }
        }

        return list;
    }

    // Ask DMS for the values
    //
    private Property[] fetchFromDms(Property[] properties) {
        // Sends name-only copies, so local values do not go out with the request; the controller's
        // result, null included, is returned as is.
        Property[] rmtProperties = new Property[properties.length];
        for (int i = 0; i < rmtProperties.length; i++) {
            rmtProperties[i] = new Property(properties[i].getName());
        }

        return getViewer().getController().getPropertiesFromDMS(rmtProperties);
    }

    /**
     * Excludes the properties whose "Original" child is "true".
     */
    private Property[] excludeOriginalMarked(final Property[] localProperties) {
        // Null or empty input gives an empty array.
        if (localProperties == null || localProperties.length == 0) {
            return new Property[0];
        }
        final ArrayList list = new ArrayList(localProperties.length);
        for (int i = 0; i < localProperties.length; i++) {
            Property original = localProperties[i].getFirstChildWithName("Original");
            // Properties without an Original child stay selectable; the child's value is compared
            // case-sensitively to "true".
            if ((original == null) ||
                    (!original.getValue().equals("true"))) {
                list.add(localProperties[i]);
            }
        }

        return (Property[]) list.toArray(new Property[list.size()]);
    }

    private void initMarkupTable() {
        Property localMarkupProperty = getMarkupProperty();

        // The column widths, field names and display labels all come from the same mark-up
        // property through MobilePackDialog.
        int[] displayWidths = MobilePackDialog.getDisplayValues(localMarkupProperty);
        String[] names = MobilePackDialog.getMarkupNames(localMarkupProperty);
        String[] labels = MobilePackDialog.getDisplayNames(localMarkupProperty);

        Property[] markups = localMarkupProperty.getChildrenWithName("Markup");
        // Mark-ups flagged as originals are left out of the table, and the model then marks every
        // remaining row as selected.
        Property[] selectableMarkups = excludeOriginalMarked(markups);

        markupModel = new PropertyTableModel(labels, names, selectableMarkups, true);
        markupModel.setAllSelected(true);
        markupTable.setModel(markupModel);
        markupTable.setAutoResizeMode(0);

        // One extra leading column holds the header check box, so label i appears in column i + 1.
        final Object[] columnTitles = new Object[labels.length + 1];

        CTriStateCheckBox cb = GUIFactory.createTriStateCheckBox();
        cb.setState(1);
        columnTitles[0] = cb;

        System.arraycopy(labels, 0, columnTitles, 1, labels.length);
        markupTable.setHeaderAutoCheck(true);
        markupTable.setColumnTitles(columnTitles);
        sizeColumns(markupTable, displayWidths);
    }

    private Property getMarkupProperty() {
        if (markupProperty == null) {
            // Fetched from the viewer once and cached for later calls.
            markupProperty = getViewer().getMarkupProperty(true);
        }
        return markupProperty;
    }

    /**
     * Overridable height used only for the mark-up table; the property table uses TABLE_HEIGHT
     * directly.
     */
    protected int getTableHeight() {
        return TABLE_HEIGHT;
    }

    private CPanel createMarkupPanel() {
        markupTable = GUIFactory.createTable();
        return createTablePanel(markupTable, "SELECT_MARKUP",
                new Dimension(TABLE_WIDTH, getTableHeight()));
    }

    public MobilePackSyncOptions getSyncOptions() {

        MobilePackSyncOptions syncOptions = new MobilePackSyncOptions();
        syncOptions.setMarkups(this.getMarkups());

        syncOptions.setDocumentProperties(this.getDocumentProperties());

        return syncOptions;
    }

    private Property[] getMarkups() {
        // Returns whatever the mark-up model reports as selected.
        return markupModel.getSelectedProperties();
    }

    /**
     * Copies each selected property with name and values only, dropping other attached data.
     */
    private Property[] getDocumentProperties() {
        SyncPropertyRow[] rows = propertyModel.getRows();
        ArrayList properties = new ArrayList(rows.length);
        for (int i = 0; i < rows.length; i++) {
            // Unselected rows are skipped, and selected rows keep their table order.
            if (!rows[i].isSelected())
                continue;
            Property property = rows[i].getProperty();
            properties.add(new Property(property.getName(), property.getValues()));
        }
        return (Property[]) properties.toArray(new Property[properties.size()]);
    }

    /**
     * Sizes the columns from their widths in characters.
     */
    private void sizeColumns(final CTable table, final int[] dw) {
        // Falls back to 8 pixels per character if the font metrics cannot be read; any Throwable
        // from that call is swallowed.
        int cw = 8;

        try {
            cw = getFontMetrics(table.getFont()).charWidth('a');
        } catch (Throwable e) {
        }

        // Column 0, the check box column, is ROW_HEIGHT pixels wide; data column i + 1 gets cw
        // times its width in characters plus 10, so 7 × 12 + 10 = 94.
        table.setPreferredColumnWidth(0, ROW_HEIGHT);
        for (int i = 0; i < dw.length; i++) {
            table.setPreferredColumnWidth(i + 1, (cw * dw[i]) + 10);
        }
    }

    private CPanel createTablePanel(final CTable table,
                                    final String labelString, final Dimension size) {
        final CScrollPane scrollPane = GUIFactory.createScrollPane();
        scrollPane.setViewportView(table);
        scrollPane.setPreferredSize(size);

        // The panel title comes from the labelString key, and the table sits in a scroll pane of
        // the given preferred size.
        final CPanel containerPanel = createTitledPanel(labelString);
        containerPanel.setLayout(new BorderLayout());
        containerPanel.add(scrollPane, BorderLayout.CENTER);

        return (containerPanel);
    }

    /**
     * These package-level statics let code outside the instance run the private init steps and
     * reach the models, tables and buttons.
     */
    static void callInitMarkupTable(PackNGoSyncDialog dialog) {
        dialog.initMarkupTable();
    }

    static SyncPropertyRow[] callBuildPropertyRows(PackNGoSyncDialog dialog) {
        return dialog.buildPropertyRows();
    }

    static void callInitPropertyTable(PackNGoSyncDialog dialog, SyncPropertyRow[] rows) {
        dialog.initPropertyTable(rows);
    }

    static PropertyTableModel getMarkupModel(PackNGoSyncDialog dialog) {
        return dialog.markupModel;
    }

    static SyncPropertyTableModel getPropertyModel(PackNGoSyncDialog dialog) {
        return dialog.propertyModel;
    }

    static CTable getMarkupTable(PackNGoSyncDialog dialog) {
        return dialog.markupTable;
    }

    static CTable getPropertyTable(PackNGoSyncDialog dialog) {
        return dialog.propertyTable;
    }

    static CButton[] getButtons(PackNGoSyncDialog dialog) {
        return dialog.getButtons();
    }
}
