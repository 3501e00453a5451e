/*
 * Each table row is one group of VueEntity objects that the 3D controller's generateBOM returns,
 * and column 1 shows the group's names. Selecting rows selects those entities in the 3D view and
 * broadcasts dialog state 0, which carries the part-name text of the selected row. setDialogState
 * uses that text to reselect the matching row when a state arrives. Export asks for a file and
 * lets the controller write the BOM. Close broadcasts state 1 and then closes. rows and tableModel
 * are set only by fillTable while the dialog is built, and later lookups depend on them.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.DialogState;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueSelector;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vueframe.VueFrame;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.Vector;

/**
   Dialog showing the bill of material of the 3D model of the current VueController as a table of part counts and part names.
*/
public class SMVueBillOfMaterialDialog extends VueBasicDialog
{
   private static final int TABLE_WIDTH = 400;
   /**
    * The second column takes the rest: 400 - 80 - 2 = 318 pixels.
    */
   private static final int FIRST_COLUMN_WIDTH = 80;

   private static final String[] buttonLabels = new String[] { "ECAD_EXPORT", "ECAD_CLOSE" };
   /**
    * Must match the order of buttonLabels.
    */
   private static final int BUTTON_EXPORT = 0, BUTTON_CLOSE = 1;
   
   private CTable table = null;
   /**
    * Element i holds the entities behind table row i; getSelectedEntities depends on this index
    * match.
    */
   private Vector rows = null; // Vector of Vectors of VueEntity
   private BillOfMaterialTableModel tableModel = null;
   /**
    * Read only in buildDialog, so setReadOnly takes effect only if it is called before the dialog
    * is built.
    */
   private boolean readOnly = false;

   /**
    * The key under which the part-name text is stored in the state Hashtable.
    */
   private static final Integer STATE_KEY_ENTITY = new Integer(1000);

   public SMVueBillOfMaterialDialog(VueFrame parent)
   {
      super(parent, "ECAD_BILL_OF_MATERIAL", buttonLabels, null, true);
      // The constructor passes true to the base class, then turns modality off with this call.
      setModal(false);
   }

   protected void buildDialog()
   {
      super.buildDialog();
      table = GUIFactory.createTable();
      table.setSelectionMode(2);
      table.setAlignment(Integer.class, 0);
      table.setDeselectionEnabled(false);
      CScrollPane scrollPane = GUIFactory.createScrollPane();
      scrollPane.setViewportView(table);
      scrollPane.setPreferredSize(new Dimension(TABLE_WIDTH, 350));
      addCenterComponent(scrollPane);
      fillTable();
      if (readOnly)
         setComponentsEditable(false);
   }

   public void setReadOnly(boolean b)
   {
      readOnly = b;
   }

   /**
    * The table and the first button, which is Export.
    */
   protected CComponent[] getStateComponents()
   {
      CComponent[] components = { table, getButtons()[0] };
      return components;
   }

   protected int getDialogType()
   {
      return 2;
   }

   /**
      Retrieves the DialogState modification events to broadcast. Inserts the part names of the currently selected row.
   */
   public DialogState getDialogState(int stateIndex)
   {
      // Only state 0 is extended, and only when a row is selected and its column 1 value is not
      // null.
      DialogState ds = super.getDialogState(stateIndex);
      if (stateIndex == 0)
      {
         Hashtable ht = (Hashtable) ds.getState();
         int row = table.getSelectedRow();
         if (row >= 0)
         {
            Object entityName = tableModel.getValueAt(row, 1);
            if (entityName != null)
               ht.put(STATE_KEY_ENTITY, entityName);
         }
      }
      return ds;
   }

   /**
      This method is invoked when a single DialogState is broadcast. It looks for the part names of the selected row in
      order to select the same row again in this dialog.
   */
   public void setDialogState(DialogState ds)
   {
      // A null state returns before the selection is cleared. Otherwise the selection is cleared
      // first, so a name that matches no row leaves nothing selected; when several rows match, the
      // first one wins.
      super.setDialogState(ds);
      Hashtable ht = (Hashtable) ds.getState();
      if (ht == null)
         return;
      table.clearSelection();
      String entityIdOrName = (String) ht.get(STATE_KEY_ENTITY);
      if (entityIdOrName == null || tableModel == null)
         return;
      // count rows, find row that has the same value as entityIdOrName
      int rowCount = tableModel.getRowCount();
      int selectedRow = -1;
      for (int i = 0; i < rowCount; i++)
      {
         Object rowName = tableModel.getValueAt(i, 1);
         if (entityIdOrName.equals(rowName))
         {
            selectedRow = i;
            break;
         }
      }

      if (selectedRow >= 0)
         table.select(selectedRow);
   }

   /**
    * A null BOM returns early and leaves rows and tableModel null. Each entity array is copied
    * into a Vector so that rows holds Vectors that the model and the selection code can read.
    */
   private void fillTable()
   {
      Vue3DController controller = getController3D();
      VueEntity[][] bom = controller.generateBOM();
      if (bom == null)
         return;
      Vector rowVector = new Vector();
      for (int i = 0; i < bom.length; i++)
      {
         VueEntity[] ve = bom[i];
         Vector row = new Vector();
         for (int j = 0; j < ve.length; j++)
            row.addElement(ve[j]);
         if (row != null)
            rowVector.addElement(row);
      }
      rows = rowVector;
      String[] columnNames = getColumnNames();
      tableModel = new BillOfMaterialTableModel(this, rows, columnNames);
      table.setModel(tableModel);
      table.setAutoResizeMode(0);
      table.addActionListener(this);
      table.addMouseListener(new BillOfMaterialClickListener(this));
      table.setPreferredColumnWidth(0, FIRST_COLUMN_WIDTH);
      table.setPreferredColumnWidth(1, TABLE_WIDTH - FIRST_COLUMN_WIDTH - 2); // Big enough to fill the rest of the table
      table.setColumnReorderingAllowed(false);
      table.invalidate();
      table.validate();
      table.repaint();
   }

   /**
      Return all entities corresponding to all the currently selected rows.
   */
   private Vector getSelectedEntities()
   {
      Vector v = new Vector();
      int[] selectedRows = table.getSelectedRows();
      for (int i = 0; selectedRows != null && i < selectedRows.length; i++)
      {
         if (selectedRows[i] >= 0 && selectedRows[i] < rows.size())
         {
            Vector vEntity = (Vector) rows.elementAt(selectedRows[i]);
            for (int j = 0; j < vEntity.size(); j++)
            {
               v.addElement(vEntity.elementAt(j));
            }
         }
      }
      return v;
   }

   /**
    * Zooms to what the selector actually holds after the selection is set, and returns when it
    * holds nothing. The camera first moves the transformed center of the bounding box to the
    * origin. The center is then computed again through the new model-view transform, so the
    * translation has to come first. Finally the view extents, centered on that point, are set.
    */
   private void zoomToSelection()
   {
      setSelectedEntities(getSelectedEntities());
      VueEntity[] selected = getController3D().getSelector().get();
      if (selected == null)
         return;
      PAN_CtlRange selectionRange = Vue3DUtil.getBoundingBox(selected);
      HMatrix originalModelTransform = getController3D().getCamera().getModelTransform(null);
      PAN_CtlPoint center = selectionRange.center();
      PAN_CtlPoint newCenter = originalModelTransform.transform(center, null); // transform original center to new center
      getController3D().getCamera().translate(newCenter.scale(-1.0), false); // translate to zero
      newCenter = getController3D().getCamera().getModelViewTransform(originalModelTransform).transform(center, newCenter); // get new center
      PAN_CtlRange ctlRange = selectionRange.getMaxExtents(selectionRange);
      ctlRange = ctlRange.moveTo(newCenter);
      getController3D().setViewExtents(ctlRange);
   }

   private String[] getColumnNames()
   {
      String[] result = { getString("COUNT"), getString("PART_NAMES") };
      return result;
   }

   /**
    * Assumes v contains VueEntity objects. Appends the name of each one to a comma-separated String.
    */
   private String joinEntityNames(Vector v)
   {
      String result = "";
      for (int i = 0; i < v.size(); i++)
      {
         String entityName = getEntityName((VueEntity) v.elementAt(i));
         if (entityName != null)
         {
            if (i == v.size() - 1)
               result += entityName;
            else
               result += entityName + ", ";
         }
      }
      return result;
   }

   /**
    * Returns null when the entity has no attributes or no effective name attribute.
    */
   private String getEntityName(VueEntity e)
   {
      VueEntityAttributes profile = e.getEntityAttributes();
      String entityName = null;
      // check profile for name
      if (profile != null)
      {
         Object o = profile.getEffectiveAttribute(VueEntityAttributes.ATTRIB_NAME);
         if (o != null)
            entityName = o.toString();
      }

      return entityName;
   }

   private void exportBom()
   {
      // The file name defaults to export.csv. A null getFile means the dialog was cancelled, and
      // the path is the directory and the file name joined.
      FileDialog dlg = createFileDialog("ECAD_SAVE_AS", FileDialog.SAVE);
      dlg.setFile("export.csv");
      dlg.show();
      if (dlg.getFile() != null)
      {
         String fileName = dlg.getDirectory() + dlg.getFile();
         getBean().getController().get3DController().exportBOM(fileName);
      }

   }

   protected void dialogAction(ActionEvent e)
   {
      // Table actions are ignored while isViewLocked is true. Otherwise the 3D selection is
      // updated before state 0 is broadcast.
      if (e.getSource() == table && !isViewLocked())
      {
         setSelectedEntities(getSelectedEntities());
         broadcastDialogState(0);
      }
   }

   /**
    * Pass a vector of VueEntities here to be selected in the 3d view.
    */
   private void setSelectedEntities(Vector v)
   {
      VueSelector selector = getController3D().getSelector();
      VueEntity[] selected = null;
      // A null or empty vector clears the selection by passing null to the selector.
      if (v != null && v.size() > 0)
      {
         selected = new VueEntity[v.size()];
         v.copyInto(selected);
      }
      selector.set(selected);
   }

   protected void buttonAction(int index)
   {
      switch (index)
      {
         case BUTTON_EXPORT:
            exportBom();
            break;
         case BUTTON_CLOSE:
            // State 1 is broadcast before the dialog closes.
            broadcastDialogState(1);
            close();
            break;
      }
   }

   private Vue3DController getController3D()
   {
      return getBean().getController().get3DController();
   }

  /**
   * Static helpers that let code in the same package call the private joinEntityNames, replace
   * rows, or run zoomToSelection on a given dialog.
   */
  static String accessJoinEntityNames(SMVueBillOfMaterialDialog owner, Vector a0) {
    return owner.joinEntityNames(a0);
  }

  static void accessSetRows(SMVueBillOfMaterialDialog owner, Vector a0) {
    owner.rows = a0;
  }

  static void accessZoomToSelection(SMVueBillOfMaterialDialog owner) {
    owner.zoomToSelection();
  }
}
