/*
 * Non-modal, resizable dialog for the owner's large-model handling. A table of the entities the
 * owner selects sits in a split pane beside a rich-text pane of render-tree and strategy-option
 * figures. The geometry-only checkbox state is passed to the owner whenever the table is refreshed
 * or a report is exported. The four buttons export a report (only the first sets the export-all
 * flag), apply resolutions through the owner, or close the window, and refreshDialog lets other
 * code rebuild both panes.
 */
package com.melsanor.smaction;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRTFEditorPane;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSplitPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.jvue3d.strategy.StrategyOptions;
import com.melsanor.jvue3d.strategy.ViewTree;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Dialog's content for Large Model Handling action.
 * 
 *
 */
class LargeModelReportDialog extends VueBasicDialog {
  CRTFEditorPane editor;
  CScrollPane infoScroll = null;
  CTable table;
  EntityTableModel tableModel;
  CScrollPane tableScroll;
  CCheckBox geometryOnlyBox;
  CSplitPane splitPane;
  /**
   * Supplies the entities, the strategy, the page entity and the report writer; every view here
   * gets its data through the owner's static accessors.
   */
  private final SMActionLargeModelHandling owner;

  public LargeModelReportDialog(SMActionLargeModelHandling owner_, VueFrame frame) {
    // The four keys become buttons 0 to 3, in the order buttonAction handles them.
    super(frame, "" , new String [] { "ALL", "EXPORT", "LOAD_MESH", "CLOSE"}, null, true ); 
    this.owner = owner_;
    setResizable( true );
    setModal( false );
    buildComponents();
  }

  private void buildComponents() {
    editor = GUIFactory.createRTFEditorPane();
    editor.setForeground(Color.black);
    infoScroll = GUIFactory.createScrollPane();
    infoScroll.setBorder(GUIFactory.createTitledBorder("General infos"));
    infoScroll.setPreferredSize(new Dimension(100, 75));
    infoScroll.setViewportView(editor);
    // Must follow the editor's creation just above, since it writes into that editor.
    appendProfileInfo();   

    table = GUIFactory.createTable();
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    table.setColumnReorderingAllowed(false);
    table.addActionListener(this);
    // The first load passes geometry-only true, matching the checkbox, which starts selected
    // further down.
    tableModel = new EntityTableModel(owner, SMActionLargeModelHandling.getSelectedEntities(owner, true));
    table.setModel(tableModel);
    // Column 3 keeps the table's default width; every other column from 0 to 12 gets a fixed
    // preferred width.
    table.setPreferredColumnWidth(0, 60);
    table.setPreferredColumnWidth(1, 30);
    table.setPreferredColumnWidth(2, 30);
    table.setPreferredColumnWidth(4, 40);
    table.setPreferredColumnWidth(5, 50);
    table.setPreferredColumnWidth(6, 50);
    table.setPreferredColumnWidth(7, 50);
    table.setPreferredColumnWidth(9, 50);
    table.setPreferredColumnWidth(8, 50);
    table.setPreferredColumnWidth(10, 50);
    table.setPreferredColumnWidth(11, 50);
    table.setPreferredColumnWidth(12, 50);
    table.setAlignment(Boolean.class, 0);    
    
    tableScroll = GUIFactory.createScrollPane();
    tableScroll.setPreferredSize(new Dimension(640, 150));
    tableScroll.setViewportView(table);
    
    geometryOnlyBox = GUIFactory.createCheckBox();
    geometryOnlyBox.setSelected(true);
    geometryOnlyBox.addActionListener(this);
    geometryOnlyBox.setText( "Display geometry only" );
  }
  
  /**
   * Builds customized dialog.
   * 
   * @see VueBasicDialog#buildDialog()
   */
    protected void buildDialog() {
      super.buildDialog();   
      // add subcomponents           
      CPanel tablePanel = GUIFactory.createPanel( new BorderLayout() );
      tablePanel.add( tableScroll, BorderLayout.CENTER );
      tablePanel.add( geometryOnlyBox, BorderLayout.SOUTH );
      
      // The table panel with its checkbox takes the first side and the info pane the second; the
      // 0.5 resize weight shares extra space evenly, and the divider starts at 70 percent.
      splitPane = GUIFactory.createSplitPane(1, tablePanel, infoScroll);
      splitPane.setResizeWeight(0.5);
      splitPane.setDividerSize(6);
      splitPane.setDividerLocation(0.7);
      splitPane.setOneTouchExpandable(true);                        
      addCenterComponent(splitPane);
      table.updateLayout();
      // 0 is the first button (export all)
      getButton(0).setText("Export All");
    }
    
    /**
     * Rebuilds the figures and reloads the table using the checkbox's current state, so each
     * toggle queries the owner again with the new flag.
     */
    private void refreshTable() {
      appendProfileInfo();   
      tableModel.setEntities(SMActionLargeModelHandling.getSelectedEntities(owner, geometryOnlyBox.isSelected()));
      table.updateLayout();
    }
    
    /**
     * Rebuilds the text from scratch on every call: it clears the pane, appends each figure again
     * from the owner's strategy and page entity, and then puts the caret back so a refresh does
     * not move it.
     */
    private void appendProfileInfo() {
      ViewTree tree = SMActionLargeModelHandling.getStrategy(owner).getRenderState();
      StrategyOptions options = SMActionLargeModelHandling.getStrategy(owner).getOptions();
      int caret = editor.getCaretPosition();
      editor.setRTF(null);

      editor.append("Preferred resolution = " + new Integer(tree.getTotalSize()));
      editor.append("\nCurrent resolution = " + new Integer(tree.getTotalHits()));
      editor.append("\nLoaded resolution = " + new Integer(tree.getTotalOffset()));
      editor.append("\nMax polygons = " + new Integer(tree.getPageTotal()));
      // The total is the sum of the three counts printed separately below; for example, 10 mesh, 4
      // wire and 2 pmi nodes give 16.
      editor.append("\nNum nodes = " + new Integer(tree.getOtherCount() + tree.getType6Count() + tree.getType5Count()));
      editor.append("\nNum loaded nodes = " + new Integer(tree.getSelectedCount()));
      editor.append("\nNum mesh nodes = " + new Integer(tree.getOtherCount()));
      editor.append("\nNum wire nodes = " + new Integer(tree.getType6Count()));
      editor.append("\nNum pmi nodes = " + new Integer(tree.getType5Count()));
      editor.append("\nFrame budget = " + new Integer(options.getLevelOverride()));
      editor.append("\nTransfer rate = " + new Integer(options.getLastLevel()));            
      editor.append("\nTri-strip = " + new Integer(options.getTriStripMinPolygons()));            
      editor.append("\nMin polygons request = " + new Integer(options.getMinPolygonRequest()));            
      editor.append("\nMax polygons request = " + new Integer(options.getMaxPolygonRequest()));            
      editor.append("\nMemory max size = " + new Integer(options.getMemoryMaxSize()));            
      editor.append("\nMax download time = " + new Integer(options.getMaxDownloadTime()));            
      editor.append("\nPreferred frame rate = " + new Integer(options.getPreferredFrameRate()));
      // Unlike the lines above, the two logic lines print the page entity's effective attribute
      // values as returned, without wrapping them in an Integer.
      editor.append("\nMesh  logic = " + SMActionLargeModelHandling.getPageEntity(owner).getEntityAttributes().getEffectiveAttribute(VueModelAttributes.ATTRIB_MESH_LOGIC));
      editor.append("\nSheet logic = " + SMActionLargeModelHandling.getPageEntity(owner).getEntityAttributes().getEffectiveAttribute(VueModelAttributes.ATTRIB_SHEET_LOGIC));

      editor.setCaretPosition(caret);
    }

    /**
     * Choices 0 and 1 both call exportReport and differ only in the export-all flag. Choice 3
     * closes the window by sending it a window-closing event, so the dialog's usual closing
     * handling runs.
     */
    protected void buttonAction(int choice) {
      switch (choice) {
      case 0: // Export All
      case 1: // Export Report
        exportReport(choice == 0);
        break;
      case 2: // Load resolution
        SMActionLargeModelHandling.applyResolutions(owner);
        break;  
      case 3: // Close
        processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
        break;
      }
    }

    protected void dialogAction( ActionEvent event ){
      // Only the checkbox triggers a refresh; other action events reaching this method, including
      // those from the table, do nothing here.
      if (event.getSource() == geometryOnlyBox) {
        refreshTable();
      }
    }
    
    private void exportReport(boolean exportAll) {
      FileDialog save = createFileDialog( "SAVE_AS", FileDialog.SAVE );
      // The save dialog starts with a suggested .csv name; if the user cancels, getFile returns
      // null and nothing is written.
      save.setFile("lmh_report_bugX.csv");
      save.show();
      if (save.getFile() != null) {
        String path = save.getDirectory() + save.getFile();
        try {
          // Uses the platform default encoding. Because PrintWriter does not throw IOException on
          // writes, only opening the file can reach the catch below.
          OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(path));
          PrintWriter out = new PrintWriter(new BufferedWriter(writer));
          out.println("LMH profiler report: ");
          out.println();
          VueEntity[] batch = SMActionLargeModelHandling.getSelectedEntities(owner, geometryOnlyBox.isSelected());
          // The page entity is written first (export-all off, index 0) unless it already heads the
          // batch, so it appears once at the top either way.
          if (batch[0] != SMActionLargeModelHandling.getPageEntity(owner)) {
            SMActionLargeModelHandling.writeEntity(owner, SMActionLargeModelHandling.getPageEntity(owner), out, false, 0);
            out.println();
          }
          for (int index = 0; index < batch.length; index++) {
            out.println();
            // Each batch entity is written with its position as the index and the export-all flag
            // from the chosen button.
            SMActionLargeModelHandling.writeEntity(owner, batch[index], out, exportAll, index);
          }
          out.println();
          out.close();
        } catch (IOException e) {
        }
      }
    }

    /**
     * Static entry point so the owner can rebuild the table and the figures without calling the
     * private refreshTable.
     */
    static void refreshDialog(LargeModelReportDialog dialog) {
      dialog.refreshTable();
    }

}
