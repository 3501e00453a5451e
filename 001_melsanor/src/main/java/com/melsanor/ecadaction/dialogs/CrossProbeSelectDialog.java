package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.dialogs.PropertyLoader;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.dialogs.BrowseDialog;
import com.melsanor.vueframe.VueFrame;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * A dialog that selects the frames to cross probe and manages the case where
 * selected files are from the DMS.
 */
public class CrossProbeSelectDialog extends VueBasicDialog
{
   /**
    * Button ids follow this order: 0 OK, 1 CANCEL, 2 ADD_FILE, 3 HELP.
    */
   private static final String[] BUTTON_KEYS = 
      { "OK", "CANCEL", "ADD_FILE", "HELP" };

   /**
    * The mechanism to select additional frames. 
    */
   private PropertyLoader selectionSource = null;

   /**
    * The set of DMS document handles 
    */
   private Vector dmsDocIds = null;

   /**
    * The set of DMS document objects.
    */
   private Hashtable dmsDocumentsById = null;
   
   private CScrollPane scrollPane = GUIFactory.createScrollPane();
   private CTable table = GUIFactory.createTable();
   private FrameListModel tableModel = null;
   
   /**
    * Creates a frame select dialog with no initial list of frames.
    *
    * @param parent the parent frame
    */
   public CrossProbeSelectDialog(VueFrame parent)
   {
      // The cast picks the PropertyLoader constructor. With a null source, Add File opens a
      // BrowseDialog with no loader.
      this(parent, (PropertyLoader)null);
   }

   /**
    * Creates a frame select dialog with a source for additional files.
    *
    * @param parent the parent frame
    * @param source manages selection of additional source files
    */
   public CrossProbeSelectDialog(VueFrame parent, PropertyLoader source)
   {
      super(parent, "ECAD_SELECTCROSSPROBE", null, BUTTON_KEYS, false);
      selectionSource = source;  
   }

   /**
    * Initializes the UI for the dialog.
    */
   public void buildDialog()
   {
      super.buildDialog();
      scrollPane.setOpaque(true);
      scrollPane.setPreferredSize(new Dimension(402, 200));
      scrollPane.setViewportView(table);
      // Table changes are routed to dialogAction so the OK state follows the check marks.
      table.addActionListener(this);
      
      addCenterComponent(scrollPane);
      // Called before setFrames has built a model, getCheckedRows returns null here and OK starts
      // disabled.
      updateButtonState();
   }
   
   /**
    * Set the list of frames to show in the dialog.
    *
    * @param frames the frames
    */
   public void setFrames(VueFrame[] frames)
   {
      createTableModel(frames);
   }
   
   /**
    * Create the table model and set the list of frames to 
    * show in the dialog.
    *
    * @param frames the frames
    */
   private void createTableModel(VueFrame[] frames)
   {
      // Must be called before the dialog is used: getDocumentIds, getCheckedRows and the Add File
      // path depend on tableModel.
      tableModel = new FrameListModel(this, frames);
      table.setModel(tableModel);
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      table.setPreferredColumnWidth(0, 50);
      table.setPreferredColumnWidth(1, 350);
      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
   }
   
   /**
    * {@inheritDoc}.
    */
   protected void dialogAction(ActionEvent event)
   {
      if (event.getSource()==table)
      {
         updateButtonState();
      }
   }
   
   /**
    * Enables the OK button only when at least two rows are checked.
    */
   private void updateButtonState()
   {
      final boolean[] checkedCol = getCheckedRows();
      int checkCount = 0;
      if(checkedCol!=null&&checkedCol.length>0)
      {
         for(int i=0;i<checkedCol.length;i++)
         {
            if (checkedCol[i])
            {
               checkCount++;
            }
            // Counting stops at two, since that is all the enable rule needs.
            if (checkCount>=2)
            {
               break;
            }
         }
      }
      // Cross probing needs at least two checked frames.
      getButtons()[0].setEnabled(checkCount>=2);
   }

   /**
    * {@inheritDoc}.
    */
   protected void buttonAction(int actionId)
   {
      switch (actionId)
      {
         case 0: // OK
            setResult(true);
            close();
            break;
         case 1: // CANCEL
            close();
            break;
         case 2: // add a file
            BrowseDialog browseDialog = new BrowseDialog(getFrame(), selectionSource);
            try
            {
               final String[] props = new String[] {
                  "CSI_AllowBrowse", 
                  "CSI_AllowSearch"
               };
               // If reading access properties fails, an error is shown and browsing continues with
               // whatever defaults BrowseDialog has.
               final Property[] returnedProps = getBean().getController().getProperties(props);     
               browseDialog.setAccessProperties(returnedProps);
            } 
            catch (Exception e) 
            {
               Messages.error("Unexpected error while reading property from the server.", e);
            }
            if (browseDialog.isBrowseAllowed()==true)
            {
               final Property guiProp = new Property("GUI", "Browse");
               try
               {
                  browseDialog.setDisplayProperty(getBean().getController().getProperty(guiProp));
               }
               catch (Exception e)
               {
                  // Clears the display property after a server failure and still shows the browse
                  // dialog.
                  browseDialog.setDisplayProperty((Property)null);
                  Messages.error("Error from the server while reading DMS display properties.", e);
               }
            }
            
            browseDialog.show();
            if (browseDialog.getResult() == true) 
            {
               final Vector rowData = new Vector();
               // Added files start checked, so adding one can enable OK.
               rowData.addElement(Boolean.TRUE);
               final DocID docId = browseDialog.getSelectedDocID();
               if(docId.isDMS()==true)
               {
                  if(dmsDocumentsById==null)
                  {
                     dmsDocumentsById = new Hashtable();
                  }
                  String dmsDocumentId = docId.getDMSDocID();
                  // A later add of the same DMS id replaces the map entry, but the id is appended
                  // to dmsDocIds again.
                  dmsDocumentsById.put(dmsDocumentId, docId);
                  
                  // Keep track of the document IDs
                  if(dmsDocIds==null)
                  {
                     dmsDocIds = new Vector();
                  }
                  dmsDocIds.addElement(dmsDocumentId);
                  
                  String objectName = docId.getDocName();
                  // When the name is null, the row holds only the check flag and the DMS id.
                  // Otherwise the name sits before the id.
                  if(objectName!=null)
                  {
                     rowData.addElement(objectName);
                     
                  }                   
                  rowData.addElement(dmsDocumentId);
               }
               else
               { 
                  rowData.addElement(docId.getOriginalUrl());
               }
               // The row is appended straight into the model's row vector. updateLayout then
               // refreshes the view.
               FrameListModel.getRows(tableModel).addElement(rowData);
               table.updateLayout();
               updateButtonState();
            }
            break;
         case 3: // HELP
            getFrame().showHelp();
            break;
      }
   }
   
   /**
    * Get the checked rows from the table.
    * 
    * @return The checked rows or null.
    */
   public boolean[] getCheckedRows()
   {
      if(tableModel!=null)
      {
         final int rowCount = tableModel.getRowCount();
         boolean[] isChecked = new boolean[rowCount];
         for(int i=0;i<rowCount;i++)
         {
            // Column 0 is assumed to always hold a Boolean. Any other value throws
            // ClassCastException.
            isChecked[i] = ((Boolean)tableModel.getValueAt(i,0)).booleanValue();
         }
         return isChecked;
      }
      
      return null;
   }

   /**
    * Get the dmsDocuments cache for the selected source files.
    * 
    * @return Table of document ids indexed by the DMS Document id or null if none
    */
   public Hashtable getDmsDocuments()
   {
   	return dmsDocumentsById;
   }

   /**
    * Get the document ids for the list of frames in the dialog.
    *
    * @return the document ids or null
    */
   public String[] getDocumentIds()
   {
      String[] fileNames = null;
      if(tableModel!=null)
      {
         final int rowCount = tableModel.getRowCount();
         fileNames = new String[rowCount];
         for (int i=0; i<rowCount; i++)
         {
            fileNames[i] = tableModel.getFileName(i);
            // Any file name equal to a known DMS id gets the "CSI_DocID" prefix so it can be told
            // apart from a plain path or URL.
            if(dmsDocIds!=null)
            {
               for(int j=0;j<dmsDocIds.size();j++)
               {
                  String dmsDocId = (String)dmsDocIds.elementAt(j);
                  if(dmsDocId.equals(fileNames[i]))
                  {
                     fileNames[i] = "CSI_DocID" + fileNames[i];
                     break;
                  }
               }
            }
         }
      }
      return fileNames;
   }
   
   /**
    * Removes the user string that follows the upload protocol prefix of the url
    * and returns the url with the upload prefix put back in front.
    *
    * @param urlStr the url as a String
    * @return the stripped url as a String.
    */
   String stripUserPrefix(String urlStr)
   {
      if (!urlStr.startsWith("upload://"))
      {
         return urlStr;
      }

      // First get rid of the protocol
      String workingStr = urlStr.substring("upload://".length());
   
      // Get rid of the user id
      workingStr = workingStr.substring(getBean().getUserStr().length());
   
      return "upload://" + workingStr;
   }

}
