package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_XREF;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;

/**
 * Lists xrefs in a table whose column 0 holds an on/off Boolean. The xrefs themselves change only
 * when OK is pressed.
 */
public class XrefSelectDialog extends VueBasicDialog
{
   /** PAN_XREF arrays selected for display in the dialog table. */
   protected PAN_XREF[] xrefs = null;

   /** Table for displaying the XRefs. */
   private CTable table = GUIFactory.createTable();
   
   /** The table model for the XRef dialog table, */
   private PanXrefTableModel tableModel = null;
   
   /** Total number of PAN_XREF on the VueFrame. */
   protected int xrefCount = 0;
   
   
   /** Constructs an XRefSelect dialog for a VueFrame.
    *  @param frame is the VueFrame the dialog is built from.
    */ 
   public XrefSelectDialog(VueFrame frame)
   {
      super(frame, "SELXREF", false);
   }
   
   
   /** Builds the XRef Dialog. Sets the layout of the dialog. **/
   public void buildDialog()
   {
      super.buildDialog();
      
      CScrollPane scroll = GUIFactory.createScrollPane();
      scroll.setOpaque(true);
      scroll.setPreferredSize(new Dimension(320, 200));
      
      table.setToolTipText(getResourceString("LISTXREF"));
      
      scroll.setViewportView((Component) table);
      
      addCenterComponent(scroll);
      
      // buttonAction handles these three buttons as tags 2, 3 and 4.
      addButton(true, "ALLON");
      addButton(true, "ALLOFF");
      addButton(true, "TOGGLE");
      
      applyLayout();
   }
   
   
	/** Create and sets the xrefs TableModel and updates the table if required. 
	 *  @param newXrefs is the PAN_XREF arrays which are used to create the TableModel.
	 */
   public void setXrefs(PAN_XREF[] newXrefs)
   {
      xrefs = newXrefs;

      // A null array counts as zero xrefs, so the button actions skip their loops.
      xrefCount = ((xrefs == null) ? 0 : xrefs.length);
      
      populateTable();
   }
   
   
   /** Gets the PAN_XREF arrays used for the table model. 
    * 	@return the PAN_XREF arrays used for the table model.
    */
   public PAN_XREF[] getXrefs()
   {
      return xrefs;
   }

   
   /** Creates and sets the table model using the XRefTableModel class. 
    *  The PanXrefTableModel is created using the current PAN_XREF arrays in the drawing. **/
   private void populateTable()
   {
      // A new model is built on every call, replacing the previous one along with any unapplied
      // checkbox edits.
      tableModel = new PanXrefTableModel(xrefs);
      
      table.setModel(tableModel);
      
      // single selection
      table.setSelectionMode(0);
      // big enough to display the longest name should be about 250
      int nameColumnWidth =  Math.max(250, 6 * getMaxNameWidth());
      // Column 0 holds only the flag. The name column takes 6 pixels per character with a floor of
      // 250. For example, 60 characters gives 360, and anything up to 41 characters stays at 250.
      table.setPreferredColumnWidth(0, 50);
      table.setPreferredColumnWidth(1, nameColumnWidth);
      table.setAutoResizeMode(0);
      
      table.setNonEditableCellEnabled(false);
   }
   
   
   /** Handles the mouse click event on the buttons of the dialog, 
    *  including All ON, All OFF and Toggle.
    *  @param button the tag of the button corresponding to the mouse click event.
    */
   protected void buttonAction(int button)
   {
      int row;
      
      switch(button)
      {
         case 0:     // OK
            
            int tmpState;
            
            boolean isDirty = false;
            
            // Only rows whose state actually differs are written, so isDirty reports whether OK
            // changed anything.
            for(row = 0; row < xrefCount; row++)
            {
               // Checked maps to state 1 and unchecked to state 0.
               tmpState = ((Boolean) tableModel.getValueAt(row, 0)).booleanValue()
                  ? 1 : 0;
                  
               // -1 marks an xref whose state cannot be changed
               if(xrefs[row].getState() != -1)
               {
                  if(xrefs[row].getState() != tmpState)
                  {
                     isDirty = true;
                     xrefs[row].setState(tmpState);
                  }
               }
            }
            
            // Passes false when nothing changed, so pressing OK without edits does not mark the
            // frame modified.
            setResult(isDirty);
            
            close();
            
            break;
         case 2:     // All On
            
            // All On, All Off and Toggle change only the table model. The xrefs are updated later,
            // by OK.
            if(xrefCount != 0)
            {
               for(row = 0; row < xrefs.length; row++)
               {
                  tableModel.setValueAt(new Boolean(true), row, 0);
               }
               refreshTable();
            }
            
            break;
         case 3:     // All Off
            
            if(xrefCount != 0)
            {
               for(row = 0; row < xrefs.length; row++)
               {
                  tableModel.setValueAt(new Boolean(false), row, 0);
               }
               refreshTable();
            }
            
            break;
         case 4:     // Toggle
            
            // -1 means no row is selected, in which case Toggle does nothing.
            int selectedRow = table.getSelectedRow();
            
            if((xrefCount != 0) && (selectedRow != -1))
            {
               if(((Boolean) tableModel.getValueAt(selectedRow, 0)).booleanValue())
               {
                  tableModel.setValueAt(new Boolean(false), selectedRow, 0);
               }
               else
               {
                  tableModel.setValueAt(new Boolean(true), selectedRow, 0);
               }
               refreshTable();
            }
            
            break;
         default:
            super.buttonAction(button);
      }
   }

   private void refreshTable()
   {
      ((Component) table).invalidate();
      // Invalidating and then updating the layout makes the table show the values just written to
      // the model.
      table.updateLayout();
   }

   /** Get the length of the longest PAN_XREF name together with its file name.
    *  @return the length of the longest PAN_XREF name together with its file name.
    */
   private int getMaxNameWidth()
   {
      int maxNameLength = 0;
      int nameLength = 0;
      
      for(int i = 0; i < xrefCount; i++)
      {
         // Counts the name plus one separator character plus the file name. For example, name "A"
         // and file "b.dwg" give 1 + 1 + 5 = 7. A null name counts only the file name, which must
         // not be null.
         nameLength =  (xrefs[i].getName() != null ? xrefs[i].getName().length()+1 : 0) +
                      xrefs[i].getFileName().length(); 
                  
         if(nameLength > maxNameLength)
         {
            maxNameLength = nameLength;
         }
      }
      
      return maxNameLength;
   }
   
}
