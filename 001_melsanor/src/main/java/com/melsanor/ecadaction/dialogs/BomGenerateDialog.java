/*
 * Lets the user pick which attributes go into a generated BOM by checking rows in a two-column
 * table of checkbox and attribute name. buildDialog lays out the text and table, then
 * initAttributes fills the table in one of two ways. It reads attribute definitions of "Component
 * Instance" entities from the 2D controller, or, in wait mode, it queues a BomAttributesJob whose
 * result reaches populateAttributes later on the UI thread. While that job is pending, taskRunning
 * is set, the generate button is off and the second button reads CANCEL. After the dialog closes,
 * callers read getSelectedAttributes and getRefDesName.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.job.Job;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.vueframe.VueFrame;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * A class for the BOM generation dialogs (allows the selection of BOM
 * attributes).
 *  
 */
public class BomGenerateDialog extends VueBasicDialog implements ActionListener
{

   // dialog button keys
   private static final String BUTTON_KEYS[] =
   { "ECAD_GENERATE", "ECAD_CLOSE", "HELP" };

   /**
    * Column 0 holds the Boolean check state and column 1 the attribute name, in both the table
    * models built here and the lookups in updateGenerateButton and getSelectedAttributes.
    */
   private static final int CHECK_COLUMN_WIDTH = 50;
   private static final int NAME_COLUMN_WIDTH = 250;
   private static final int FIRST_COLUMN_INDEX = 0;
   private static final int SECOND_COLUMN_INDEX = 1;

   private CTable table = null;
   private CTableModel tableModel = null;
   private CTextArea infoText = null;
   /**
    * Set only when initAttributes finds an attribute named "RefDes". That attribute never becomes
    * a table row and is reported on its own by getRefDesName.
    */
   private Vue2DEntityDefinitionAttribute refDesAttribute=null;
   protected boolean waitMode = false;

   /**
    * Set in wait mode when the attributes job is queued and cleared in populateAttributes. While
    * it is true, closing through the default button branch also cancels the controller's current
    * task.
    */
   protected boolean taskRunning = false;

   /**
    * Constructor.
    * @param frame the parent frame
    * @param waitMode waits for the BOM attributes to be requested from the server
    * before populating the dialog.
    */
   public BomGenerateDialog(VueFrame frame, boolean waitMode)
   {
      super(frame, "ECAD_GENERATING_BOM", BUTTON_KEYS, null, true);
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      this.waitMode = waitMode;
   }

   /**
    * Builds the dialog
    */
   protected void buildDialog()
   {
      super.buildDialog();

      infoText = GUIFactory.createTextArea();
      infoText.setLineWrap(true);
      infoText.setWrapStyleWord(true);
      infoText.setText(getBundleString("ECAD_SELECT_ATTRIBUTES"));
      infoText.setEditable(false);
      infoText.setPreferredSize(new Dimension(300, 30));
      infoText.setBackground(getCenterPanel().getBackground());

      table = GUIFactory.createTable();
      table.addActionListener(this);
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      Font f = table.getFont();
      if (f != null) 
      {
         infoText.setFont(f);
      }

      CScrollPane scrollPane = GUIFactory.createScrollPane();
      scrollPane.setPreferredSize(new Dimension(300, 250));
      scrollPane.setViewportView(table);

      // center panel layout
      CPanel centerPanel = GUIFactory.createPanel(new StackLayout(
            1, 5, 10, 10));
      centerPanel.add(infoText);
      centerPanel.add(scrollPane);
      addCenterComponent(centerPanel);

      // The order matters because initAttributes writes to infoText and table, so both must
      // already exist. In wait mode tableModel is still null, so updateGenerateButton returns
      // early and the generate button stays disabled.
      initAttributes();
      updateGenerateButton();
   }

   private void requestAttributes()
   {
      // The job is handed to the bean's root job group and returns immediately, so the table is
      // filled later by BomAttributesJob calling populateAttributes.
      BomAttributesJob getAttributesJob = new BomAttributesJob(this, "BOMAttributes");
      getBean().getRootJobGroup().add(getAttributesJob);
   }

   /**
    * populates the dialog with the list of attributes
    * @param attributes
    */
   private void populateAttributes(Object[] attributes)
   {
      if (attributes != null)
      {
         Vector rowData = new Vector();
         for (int i = 0; i < attributes.length; i++)
         {
            // Each entry is an Object[] with the name at index 0 and an Integer at index 1, where
            // 1 means the row starts checked. For example, {"Value", 1} becomes the row {TRUE,
            // "Value"}.
            Object[] attribute = (Object[]) attributes[i];
            boolean visible = ((Integer) attribute[1]).intValue() == 1;
            String name = (String) attribute[0];

            rowData.addElement(new Object[]
            { new Boolean(visible), name });

         }
         String[] colNames = new String[2];
         colNames[0] = "";
         colNames[1] = getBundleString("ECAD_ATTRIBUTE");

         tableModel = new ObjectRowTableModel(this, rowData, colNames);
         table.setModel(tableModel);
         table.setPreferredColumnWidth(FIRST_COLUMN_INDEX, CHECK_COLUMN_WIDTH);
         table.setPreferredColumnWidth(SECOND_COLUMN_INDEX, NAME_COLUMN_WIDTH);
         table.updateLayout();

         getButtons()[0].setEnabled(true);
      }

      // This runs even when attributes is null, so the dialog still leaves its waiting state. In
      // that case the table gets no model and the generate button stays disabled.
      taskRunning = false;
      setButtonText(getButtons()[1], "ECAD_CLOSE");
      infoText.setText(getBundleString("ECAD_SELECT_ATTRIBUTES"));
   }

   /**
    * initializes the dialog with the attributes
    *  
    */
   private void initAttributes()
   {
      if (waitMode)
      {
         getButtons()[0].setEnabled(false);
         setButtonText(getButtons()[1], "CANCEL");
         infoText.setText(getBundleString("ECAD_BOM_CFG_WAIT_MSG"));
         taskRunning = true;
         requestAttributes();
         return;
      }

      Vector rowData = new Vector();
      int refDesIndex = -1;
      // The collector is filled by enumEntityDefinitions, and its attributes vector is then
      // scanned in order.
      AttributeCollector collector = new AttributeCollector(this, "Component Instance");
      getBean().getController().get2DController().enumEntityDefinitions(collector);	   
      
      Vector attribs = collector.getAttributes();
      
         for (int i = 0; i < attribs.size(); i++)
         {
            Vue2DEntityDefinitionAttribute attrib = (Vue2DEntityDefinitionAttribute)attribs.elementAt(i);
            // RefDes is only remembered and never shown. Of the other attributes, only displayable
            // ones become rows, checked according to their isBom flag.
            if (attrib.getName().equals("RefDes"))
            {
               refDesIndex = i;
               refDesAttribute = attrib;
            }
            else if (attrib.isDisplayable() == true)
            {
                  rowData.addElement(new Object[]
                  { new Boolean(attrib.isBom()), attrib.getName() });
            }
         }// for
         // The removal waits until after the loop so the indices stay valid during iteration. If
         // several attributes are named RefDes, only the last one's index is removed here.
         if (refDesIndex != -1)
         {
            attribs.removeElementAt(refDesIndex);
         }
      

      String[] colNames = new String[2];
      colNames[0] = "";
      colNames[1] = getBundleString("ECAD_ATTRIBUTE");
      tableModel = new ObjectRowTableModel(this, rowData, colNames);
      table.setModel(tableModel);
      table
            .setPreferredColumnWidth(FIRST_COLUMN_INDEX,
                  CHECK_COLUMN_WIDTH);
      table
            .setPreferredColumnWidth(SECOND_COLUMN_INDEX,
                  NAME_COLUMN_WIDTH);
   }

   /** 
    * {@inheritDoc}.
    */
   protected void buttonAction(int actionId)
   {
      switch (actionId)
      {
         // The case numbers follow BUTTON_KEYS: 0 is generate, 1 is close or cancel, 2 is help.
         // The default branch handles 1 and any other id.
         case 0: // generate
            setResult(true);
            close();
            break;
         case 2: // help
            getFrame().showHelp();
            break;
         default:
            if (taskRunning == true)
            {
               getBean().getController().cancelCurrentTask();
            }
            setResult(false);
            close();
            break;
      }
   }

   /**
    * Determine if nothing is selected in the dialog, then 
    * disable the generate button.
    */
   protected void updateGenerateButton()
   {
      if (tableModel == null)
         return;

      // Generate is enabled only when at least one row is checked, so an empty table leaves it
      // disabled.
      boolean nothingSelected = true;
      for (int i = 0; i < tableModel.getRowCount(); i++)
      {
         if (((Boolean) tableModel.getValueAt(i, FIRST_COLUMN_INDEX))
            .booleanValue() == true)
         {
            nothingSelected = false;
            break;
         }
      }
      getButtons()[0].setEnabled(!nothingSelected);
   }

   public void dialogAction(ActionEvent event)
   {
      if (event.getSource() == table)
      {
         updateGenerateButton();
      }
   }

   /**
    * Retrieves the list of checked attributes
    * @return
    */
   public String[] getSelectedAttributes()
   {
      // The first pass counts checked rows so the array has the exact size, and the second pass
      // fills it in table order. For example, rows TRUE, FALSE, TRUE give a two-element array
      // holding the first and third names.
      int count = 0;
      for (int i = 0; i < tableModel.getRowCount(); i++)
      {
         if (((Boolean) tableModel.getValueAt(i, FIRST_COLUMN_INDEX))
            .booleanValue() == true)
            count++;
      }
      String[] result = new String[count];

      int index = 0;
      for (int i = 0; i < tableModel.getRowCount(); i++)
      {
         if (((Boolean) tableModel.getValueAt(i, FIRST_COLUMN_INDEX))
            .booleanValue() == true)
         {
            result[index++] = tableModel.getValueAt(i, SECOND_COLUMN_INDEX)
                  .toString();
         }
      }
      return result;
   }

   /**
    * Retireves the name of the RefDesValue attribute
    * @return
    */
   public String[] getRefDesName()
   {
      // This returns null when no RefDes attribute was found, and also in wait mode, because
      // initAttributes returns before it scans the definitions.
      return refDesAttribute==null ? null : new String[]{refDesAttribute.getName()};
   }

   /**
    * Background job that asks the server for the BOM attributes (hidden entities left out) and
    * fills the dialog with them on the UI thread.
    */
   static class BomAttributesJob extends Job
   {
      /**
       * The dialog whose bean supplies the controller and whose table receives the result.
       */
      private final BomGenerateDialog owner;

      BomAttributesJob(BomGenerateDialog owner, String name)
      {
         super(name);
         this.owner = owner;
      }

      public void doWork()
      {
         final Object[] attributes = owner.getBean().getController().get2DController().getBOMAttributes(false);
         // If the job was cancelled while the server call ran, for example through the dialog's
         // cancel button, the dialog is not populated.
         if (isCanceled())
         {
            return;
         }
         // populateAttributes changes Swing components, so it is queued for the UI thread rather
         // than run on the job's thread.
         GUIFactory.getUtilities().invokeLater(new Runnable()
         {
            public void run()
            {
               owner.populateAttributes(attributes);
            }
         });
      }
   }
}
