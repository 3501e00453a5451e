/*
 * Shows a bill of material as a table and lets the user export it or zoom onto the parts of a row.
 * buildDialog creates the table and a hidden wait message, then startBom either calls generateBOM
 * directly or queues a BomGenerateJob; the job runs generateBOM off the UI thread and hands its
 * rows to loadBomRows through invokeLater unless it was canceled. loadBomRows turns each raw row
 * into a count, the property values and a comma-separated RefDes string, and installs a
 * BomRowTableModel. propertyNames and readOnly are read when buildDialog runs, so setPropertyNames
 * and setReadOnly must be called before it. While busy, the second button cancels the controller's
 * current task before closing.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.CTextPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

/**
 * Shows the bill of material and lets the user export it.
 */
public class BillOfMaterialDialog extends VueBasicDialog implements ActionListener {
    /**
     * Index 0 is the export button and index 1 is the close button; buttonAction and every
     * getButtons()[0] or [1] call depend on this order.
     */
    private static final String[] BUTTON_LABELS = new String[] {"ECAD_EXPORT", "ECAD_CLOSE"};
    private CTable bomTable = null;
    /**
     * Raw rows from the last loadBomRows call, possibly null; passed unchanged to exportBOM.
     */
    private Object[] bomData = null;
    private String[] propertyNames = null;
    private boolean readOnly = false;
    /**
     * Set in the constructor; picks the background job or the direct call in startBom and is also
     * passed to exportBOM.
     */
    private boolean generating = false;
    /**
     * True from queueing the job until loadBomRows runs; while true, the second button cancels the
     * current task before closing.
     */
    protected boolean busy = false;
    /**
     * Stays null until rows are loaded; showRowInstances returns early while it is null.
     */
    protected BomRowTableModel tableModel = null;
    /**
     * The wait pane and the table scroll pane are toggled so that only one of them is visible at a
     * time.
     */
    private CTextPane waitMessagePane = null;
    private CScrollPane tableScrollPane = null;

    /**
     * @param aFrame the owning frame
     * @param generate whether the BOM is generated as a background job
     */
    public BillOfMaterialDialog(VueFrame aFrame, boolean generate) {
        super(aFrame, "ECAD_BILL_OF_MATERIAL", BUTTON_LABELS, null, true);
        // Dispose the dialog when the user closes its window.
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Non-modal, so the frame stays usable while the dialog is open.
        setModal(false);
        generating = generate;
    }

    protected void buildDialog() {
        super.buildDialog();
        CPanel panel = GUIFactory.createPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;

        // Build the table
        bomTable = GUIFactory.createTable();
        // readOnly is read here, so setReadOnly only takes effect if it is called before
        // buildDialog.
        bomTable.setEnabled(!readOnly);
        tableScrollPane = GUIFactory.createScrollPane();
        tableScrollPane.setViewportView((Component) bomTable);
        tableScrollPane.setPreferredSize(new Dimension(400, 350));
        panel.add((Component) tableScrollPane, gbc);

        // Display message when generating
        waitMessagePane = GUIFactory.createTextPane();
        waitMessagePane.setAlignment(1);
        waitMessagePane.setText(getBundleString("ECAD_BOM_WAIT_MSG"));
        waitMessagePane.setEditable(false);
        waitMessagePane.setPreferredSize(new Dimension(400, 350));
        panel.add((Component) waitMessagePane, gbc);
        waitMessagePane.setVisible(false);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.insets.top = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        addCenterComponent(panel);
        // Export is enabled unless read-only; startBom may disable it again while a background job
        // runs.
        getButtons()[0].setEnabled(!readOnly);

        // Start the BOM generation
        startBom();
        bomTable.addActionListener(new BomTableActionListener(this, bomTable, null));
        bomTable.addMouseListener(new BomTableMouseListener(this));
        bomTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        bomTable.setDeselectionEnabled(false);
    }

    /**
     * @param names the component properties shown as columns
     */
    public void setPropertyNames(String[] names) {
        propertyNames = names;
    }

    /**
     * @param headers ignored
     */
    public void setHeaders(String[] headers) {
    }

    /**
     * @param state whether the table and the export button are disabled
     */
    public void setReadOnly(boolean state) {
        readOnly = state;
    }

    /**
     * Queues the background job that generates the BOM.
     */
    private void queueBomJob() {
        // The job runs in the bean's root job group and posts its result back through invokeLater.
        getBean().getRootJobGroup().add(new BomGenerateJob(this, "BOM"));
    }

    /**
     * @param rows the generated BOM rows, may be null
     */
    private void loadBomRows(Object[] rows) {
        // Kept even when null, so a later export receives whatever generation returned.
        bomData = rows;
        if (rows != null) {
            // Create the Vector of rows to view
            Vector rowVector = new Vector();
            for (int i = 0; i < rows.length; i++) {
                Object[] rowData = (Object[])rows[i];
                Object[] properties = (Object[])rowData[0];
                String[] refList = (String[])rowData[1];

                // Create array of objects appropriate for showing in the table
                Object[] list = new Object[propertyNames.length + 2];

                // First entry is the count of component instances in this row.
                list[0] = new Integer(refList.length);
                for (int j = 0; j < properties.length; j++) {
                    list[j + 1] = properties[j];
                }
                String refs = "";
                for (int j = 0; j < refList.length; j++) {
                    String refName = refList[j];
                    // Null or empty names are left out of the string but are still counted in slot
                    // 0, which uses refList.length.
                    if (refName == null || refName.equals("")) {
                        continue;
                    }
                    if (j < refList.length - 1) {
                        refs += refName + ",";
                    } else {
                        refs += refName;
                    }
                }
                list[list.length - 1] = refs;
                rowVector.addElement(list);
            }

            // Swap the wait message for the table once there are rows to show.
            waitMessagePane.setVisible(false);
            tableScrollPane.setVisible(true);
            String[] columnNames = buildColumnNames();
            tableModel = new BomRowTableModel(this, rowVector, columnNames);
            bomTable.setModel(tableModel);
            bomTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
            // Splits 380 pixels evenly with a floor of 80: 4 columns give 95 each, 6 columns give
            // 63, raised to 80.
            int width = Math.max(80, 380/ tableModel.getColumnCount());
            for (int index = 0; index < tableModel.getColumnCount(); index++) {
                bomTable.setPreferredColumnWidth(index, width);
            }
            // Re-enables export, which was disabled during generation, unless read-only.
            getButtons()[0].setEnabled(!readOnly);
        }
        // Runs even when rows is null, so busy is cleared and the close label restored, but the
        // table stays hidden in background mode.
        busy = false;
        setButtonText(getButtons()[1], "ECAD_CLOSE");
    }

    /**
     * @return the component instance entities
     */
    protected Enumeration getComponentInstances() {
        return(getBean().getController().get2DController().getEntities("Component Instance"));
    }

    /**
     * Generates the BOM, either as a background job or directly.
     */
    private void startBom() {
        if (generating) {
            getButtons()[0].setEnabled(false);
            // Relabels the close button as cancel; loadBomRows sets it back.
            setButtonText(getButtons()[1], "CANCEL");
            tableScrollPane.setVisible(false);
            waitMessagePane.setVisible(true);
            busy = true;
            queueBomJob();
        } else {
            // Synchronous generation on the calling thread; the background job passes true as the
            // second argument instead.
            loadBomRows(getBean().getController().get2DController().generateBOM(propertyNames, false));
        }
    }

    /**
     * @return the count column, the property columns and the reference designator column
     */
    private String[] buildColumnNames() {
        // Column order matches the row arrays built in loadBomRows.
        String[] names = new String[propertyNames.length + 2];

        names[0] = "Count";
        for (int i = 0; i < propertyNames.length; i++) {
            names[i + 1] = propertyNames[i];
        }
        names[names.length - 1] = "RefDes";
        return(names);
    }

    /**
     * Asks for a file and exports the BOM as PDX or CSV.
     */
    private void exportBom() {
        CFileChooser fileChooser = GUIFactory.createFileChooser();
        String pdxStr = "PDX files";
        fileChooser.addExtensionFilter(".pdx", pdxStr);
        fileChooser.addExtensionFilter(".csv", "CSV files");
        fileChooser.setFile("export");
        int choice = fileChooser.showSaveDialog(getFrame(), Resources.loadFrameString("ECAD_SAVE_AS"));
        if (choice == JFileChooser.APPROVE_OPTION) {
            File exportFile = fileChooser.getSelectedFile();
            if (exportFile != null) {
                String filename = exportFile.getPath();
                String type = "csv";
                String extDesc = fileChooser.getFilterDescription();

                // An explicit .pdx or .csv ending wins; otherwise the chosen filter decides, with
                // csv as the default. Example: "parts" with the PDX filter becomes "parts.pdx",
                // and "parts.txt" with the CSV filter becomes "parts.txt.csv".
                if (filename.endsWith(".pdx")) {
                    type = "pdx";
                } else if (filename.endsWith(".csv")) {
                    type = "csv";
                } else if (extDesc != null && extDesc.equals(pdxStr)) {
                    type = "pdx";
                }

                if (!filename.endsWith(".pdx") && !filename.endsWith(".csv")) {
                    filename = filename + "." + type;
                }
                getBean().getController().get2DController().exportBOM(filename, type, propertyNames, generating, bomData);
            }
        }
    }

    /**
     * @param buttonIndex the index of the pressed button
     */
    protected void buttonAction(int buttonIndex) {
        switch (buttonIndex) {
        case 0:
            // Export
            exportBom();
            break;
        case 1:
            // A running generation is canceled through the controller before the dialog closes.
            if (busy) {
                getBean().getController().cancelCurrentTask();
            }
            close();
            break;
        default:
        }
    }

    /**
     * @param message the warning to show
     */
    private void showWarning(String message) {
        // Warning box over the dialog's client area, titled with the application short name.
        GUIFactory.createOptionPane().showMessageDialog(getClientArea(),
                             message,
                             Resources.loadFrameString("JVUE_SHORTNAME"),
                             JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Zooms the view onto the selected entities.
     */
    private void zoomToSelection() {
        // Get the selection set from the controller
        Vue2DEntity[] selEntities = getBean().getController().get2DController().getSelector().get();
        // With nothing selected there is nothing to zoom onto.
        if (selEntities == null || selEntities.length == 0) {
            return;
        }

        PAN_CtlRange extents = null;
        for (int i = 0; i < selEntities.length; i++) {
            PAN_CtlRange range = selEntities[i].getExtents();
            // Skips ranges that are null or have min.x >= max.x, so degenerate extents don't
            // distort the union.
            if (range == null || range.min.x >= range.max.x) {
                continue;
            }
            if (extents == null) {
                // The first valid range seeds the accumulator through a new PAN_CtlRange built
                // from it; later ranges are merged with union.
                extents = new PAN_CtlRange(range);
            } else {
                extents = extents.union(range);
            }
        }
        if (extents != null) {
            // Ranges with min.y below max.y have their y values swapped before any transform.
            if (extents.min.y < extents.max.y) {
                extents.swapY();
            }
            int iFlip = getBean().getFlip( );
            int iRot  = getBean().getRotate();

            // When the page is flipped or rotated, extents are transformed about the page center:
            // rotate, offset by the center, negate x for flip bit 1 and y for bit 2 (iFlip 3
            // negates both), sort the corners, then translate by the center.
            if (iFlip != 0 || iRot != 0) {
                PAN_CtlPoint refPt = getBean().getPageSize().center();
                if (iRot != 0) {
                    extents.rotate(refPt, iRot);
                    extents.swapY();
                }

                extents.offset(refPt);
                if(iFlip != 0){
                    extents.min.scale( (iFlip&1)!=0 ? -1.0 : 1.0, (iFlip&2)!=0 ? -1.0 : 1.0 );
                    extents.max.scale( (iFlip&1)!=0 ? -1.0 : 1.0, (iFlip&2)!=0 ? -1.0 : 1.0 );
                    extents.sortpoints();
                    extents.swapY();
                }
                extents.translate(refPt);
            }

            // The extents are scaled by 2.0 before becoming the view extents.
            extents.scale(2.0);
            getBean().setViewExtents(extents);
            // Tells listeners that a zoom onto the selection happened, passing the selected
            // entities.
            VueModelEvent event = new VueModelEvent(VueModelEvent.ONZOOMSELECTED, null, selEntities);
            getBean().getVueEventBroadcaster().notifyListeners(event);
        }
    }

    /**
     * Selects the component instances listed in the RefDes column of a row and zooms onto them.
     *
     * @param row the table row
     */
    private void showRowInstances(int row) {
        if (tableModel == null || row < 0) {
            return;
        }
        // The last column holds the comma-separated RefDes string. Each component instance whose
        // resolved RefDes attribute is in that list is selected, replacing the old selection; with
        // no matches the selection becomes empty and zoomToSelection returns early.
        String refs = (String) tableModel.getValueAt(row, tableModel.getColumnCount() - 1);
        Vector names = new Vector();
        java.util.StringTokenizer tokens = new java.util.StringTokenizer(refs, ",");
        while (tokens.hasMoreTokens()) {
            names.addElement(tokens.nextToken());
        }
        Vector found = new Vector();
        Enumeration instances = getComponentInstances();
        while (instances != null && instances.hasMoreElements()) {
            Vue2DEntity entity = (Vue2DEntity) instances.nextElement();
            if (names.contains(entity.getResolvedAttribute("RefDes"))) {
                found.addElement(entity);
            }
        }
        Vue2DEntity[] entities = new Vue2DEntity[found.size()];
        found.copyInto(entities);
        getBean().getController().get2DController().getSelector().set(entities, null);
        zoomToSelection();
    }

    /**
     * Read-only table model over the BOM rows (count, properties, reference designators).
     */
    static class BomRowTableModel implements CTableModel {
        private final BillOfMaterialDialog owner;
        private final Vector rows;
        private final String[] columnNames;

        BomRowTableModel(BillOfMaterialDialog owner, Vector rows, String[] columnNames) {
            this.owner = owner;
            this.rows = rows;
            this.columnNames = columnNames;
        }

        public Object getValueAt(int row, int col) {
            // Each row is an Object array built by loadBomRows, indexed by column.
            return ((Object[]) rows.elementAt(row))[col];
        }

        public void setValueAt(Object value, int row, int col) {
            ((Object[]) rows.elementAt(row))[col] = value;
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return rows.size();
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public Class getColumnClass(int col) {
            // Column 0 holds the Integer count; other columns are reported as Object.
            return col == 0 ? Integer.class : Object.class;
        }

        public boolean isCellEditable(int row, int col) {
            // No cell can be edited through the table, although setValueAt writes into the row
            // arrays.
            return false;
        }
    }

    /**
     * Shows the instances of the selected row when the table fires its action (Enter).
     */
    static class BomTableActionListener implements ActionListener {
        private final BillOfMaterialDialog owner;
        private final CTable table;

        BomTableActionListener(BillOfMaterialDialog owner, CTable table, Object unused) {
            this.owner = owner;
            this.table = table;
        }

        public void actionPerformed(ActionEvent e) {
            // getSelectedRow may return -1; showRowInstances ignores negative rows.
            owner.showRowInstances(table.getSelectedRow());
        }
    }

    /**
     * Shows the instances of a row on double click.
     */
    static class BomTableMouseListener extends MouseAdapter {
        private final BillOfMaterialDialog owner;

        BomTableMouseListener(BillOfMaterialDialog owner) {
            this.owner = owner;
        }

        public void mouseClicked(MouseEvent e) {
            // Double click only acts when not read-only; in read-only mode the table itself is
            // also disabled.
            if (e.getClickCount() == 2 && !owner.readOnly) {
                owner.showRowInstances(owner.bomTable.getSelectedRow());
            }
        }
    }

    /**
     * Background job that generates the BOM on the server and loads the rows on the UI thread.
     */
    static class BomGenerateJob extends Job {
        private final BillOfMaterialDialog owner;

        BomGenerateJob(BillOfMaterialDialog owner, String name) {
            super(name);
            this.owner = owner;
        }

        public void doWork() {
            // Runs on the job's thread, with true as the second argument of generateBOM.
            final Object[] rows = owner.getBean().getController().get2DController().generateBOM(owner.propertyNames, true);
            // A canceled job drops its result, and the dialog is not updated.
            if (isCanceled()) {
                return;
            }
            // Rows are loaded on the UI thread, because loadBomRows changes Swing components.
            GUIFactory.getUtilities().invokeLater(new Runnable() {
                public void run() {
                    owner.loadBomRows(rows);
                }
            });
        }
    }
}
