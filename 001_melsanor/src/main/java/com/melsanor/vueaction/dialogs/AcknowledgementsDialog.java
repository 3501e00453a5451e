package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.WindowConstants;

/**
 * Shows the file version info stored in the runtime profile as a table. Button 0 exports it to a
 * text file and button 1 closes.
 */
public class AcknowledgementsDialog extends VueBasicDialog {
    private static final String[] buttonNames = {
        "ECAD_EXPORT",        // Export
        "ECAD_CLOSE"          // Close
    };

    /* Table widget */
    private CTable table = null;

    /* Return value from build, contains file version info by value */
    private Vector versions = null; // a Vector of FileVersionEntry

    /* true to disable the export button and table widget */
    private boolean readOnly = false;

    public AcknowledgementsDialog(VueFrame frame) {
        super(frame, "FILE_VERSIONS", buttonNames, null, true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    protected void buildDialog() {
        super.buildDialog();

        table = GUIFactory.createTable();
        table.setEnabled(!readOnly);

        /* Put table in a scroll pane */
        CScrollPane sp = GUIFactory.createScrollPane();
        sp.setViewportView((Component) table);
        sp.setPreferredSize(new Dimension(400, 350));
        addCenterComponent(sp);

        // Initial state of export button
        getButtons()[0].setEnabled(!readOnly);

        // Populate table with version info
        refreshTable();
    }

    /**
     * Takes effect only if called before buildDialog, which is where the table and export button
     * read it.
     */
    public void setReadOnly(boolean b) {
        readOnly = b;
    }

    /**
     *   Refreshes (empties and repopulates) the file versions table widget.
     */
    private void refreshTable() {
        // Put file version info into vector of entries
        versions = loadVersions();

        String[] colNames = getColumnNames();

        /* Create table model, with the entries as data */
        FileVersionTableModel model = new FileVersionTableModel(this, versions, colNames);
        table.setModel(model);

        // Auto resize is off so the preferred widths of 220, 80 and 80 are kept.
        table.setAutoResizeMode(0);
        table.setPreferredColumnWidth(0, 220);
        table.setPreferredColumnWidth(1, 80);
        table.setPreferredColumnWidth(2, 80);

        table.invalidate();
        table.validate();
        table.repaint();
    }

    private String[] getColumnNames() {
        String[] cols = { getResourceString("FNAME"), getResourceString("VERSION"), getResourceString("BUILD_DATE") };
        return cols;
    }

    /**
     *   Returns a vector of FileVersionEntry
     */
    private Vector loadVersions() {              
        Vector result = new Vector();

        // The string holds three lines per file: name, version and build date.
        String concatStr = readVersionInfo();

        String delim = "\n";
        // StringTokenizer drops empty lines, so every field must be non-empty for the triples to
        // line up.
        StringTokenizer tok = new StringTokenizer(concatStr, delim);

        Vector temp = new Vector();
        while(tok.hasMoreTokens()) {
            String sub = tok.nextToken();
            temp.addElement(sub);
        }

        // Each step of 3 makes one entry. For example, 6 lines give 2 entries. The line count must
        // be a multiple of 3.
        for(int i=0; i<temp.size(); i=i+3) {
            result.addElement(new FileVersionEntry(this,
            (String)temp.elementAt(i), (String)temp.elementAt(i+1), (String)temp.elementAt(i+2)));
        }

        return result;
    }

    /**
     *  Reads the file version info from the runtime profile, with the
     *  info stored in a string.
     */
    private String readVersionInfo() {
        // A missing key yields "", which gives an empty table.
        String buildinfo = getFrame().getProfile().getString("RUNTIME", "DLLFILEVERSIONINFO", "");
        return buildinfo;
    }

    /**
     *  Export the file versions displayed in the table.  Pops up a save-as dialog box.
     */
    private void exportVersions() {
        FileDialog fileDlg = createFileDialog("ECAD_SAVE_AS", FileDialog.SAVE);
        fileDlg.setFile("fverinfo.txt");
        fileDlg.show();
        // getFile returns null when the user cancels.
        if (fileDlg.getFile() != null) {
            String fileName = fileDlg.getDirectory() + fileDlg.getFile();
            try {
                /*
                 * Write the file; note that the current sort of the table is not
                 * considered during the export.
                 */
                writeToFile(fileName);
            } catch (IOException ioe) {
                Messages.error("Error while export data to file", ioe);
            }
        }
    }

    private void writeToFile(String fname) throws java.io.IOException {
        table.getTableModel();

        // OutputStreamWriter without a charset writes in the platform default encoding.
        FileOutputStream fos = new FileOutputStream(fname);
        OutputStreamWriter osw = new OutputStreamWriter(fos);
        BufferedWriter bw = new BufferedWriter(osw);
        PrintWriter pw = new PrintWriter(bw);
        // Lines are written in load order, one toString per entry.
        for (int i = 0; i < versions.size(); i++) {
            String s = ((FileVersionEntry) versions.elementAt(i)).toString();
            pw.println(s);
        }
        pw.close();
    }

    /**
     * Ids follow buttonNames. Other ids are not passed to the superclass.
     */
    protected void buttonAction(int id) {
        switch(id) {
            case 0 :
                exportVersions();
                break;
            case 1 : /* Close */
                close();
                break;
        }
    }
}
