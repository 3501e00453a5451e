/*
 * Lists the bean's overlays and lets the user pick one overlay and one mode: scale, warp or move.
 * It shows the picked overlay's X offset, Y offset and scale factor in three text fields. The
 * fields are enabled only in scale mode. On OK the field text is parsed and written back to the
 * selected overlay before the base class handles the button. The modeButtons and valueFields
 * arrays stay null until buildDialog runs, and the helpers that loop over them check for null
 * first.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.dialogs.ListDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CContainer;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Overlay;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.text.ParseException;
import java.util.EventObject;

public class OverlayModifyDialog extends ListDialog implements CListSelectionListener
{
   /**
    * This is the only list entry when the bean has no overlays, and the list is then disabled.
    */
   private static final String BLANK_ITEM = " ";
   
   /**
    * The mode values double as indexes into modeButtons, so their order must match MODE_LABELS.
    */
   public static final int MODE_SCALE = 0;
   public static final int MODE_WARP = 1;
   public static final int MODE_MOVE = 2;

   private static final int FIELD_COLUMNS = 26;
   
   private static final String[] MODE_LABELS = { "SCALE", "WARP", "MOVE" };
   /**
    * The order must match the offsets array in refreshFields and the indexes read in
    * applyOverlayValues: 0 is X offset, 1 is Y offset, 2 is scale.
    */
   private static final String[] OFFSET_LABELS = { "XOFFSET", "YOFFSET", "FACTOR" };
   
   private Overlay overlay = null;

   private CRadioButton[] modeButtons = null;
   private CTextField[] valueFields = null;

   public OverlayModifyDialog(VueFrame frame)
   {
      super(frame, "MODOVL", "SELECT", null, DEFAULT_BUTTONS, false);
   }

   /**
    * The label is added before its field, so the two-column options panel pairs each label with
    * its field on one row.
    */
   private final CTextField createLabeledField(CContainer owner, String label)
   {
      CLabel l = createLabel(label);
      CTextField field = GUIFactory.createTextField();
      field.setColumns(OverlayModifyDialog.FIELD_COLUMNS);
      owner.add((Component) l);
      owner.add((Component) field);
      return field;
   }
   
   private final CTextField[] createLabeledFields(
      CContainer owner, String[] labels)
   {
      if(labels == null)
      {
         return null;
      }
      
      CTextField[] fields = new CTextField[labels.length];
   
      for(int i = 0; i < labels.length; i++)
      {
         fields[i] = createLabeledField(owner, labels[i]);
      }
      
      return fields;
   }
   
   /**
    * The preferred width grows by 24 pixels beyond the button's own preferred size, and the dialog
    * is registered as the button's action listener.
    */
   private final CRadioButton createRadioButton(CContainer owner, String label, CButtonGroup group)
   {
      CRadioButton button = GUIFactory.createRadioButton();
      button.setText(getResourceString(label));
      Dimension oldDim = button.getPreferredSize();
      oldDim.width +=24;
      button.setPreferredSize(oldDim);
      group.add(button);
      button.addActionListener(this);
      owner.add((Component) button);
      return button;
   }
   
   /**
    * All buttons share one group, so at most one mode can be selected at a time.
    */
   private final CRadioButton[] createRadioButtons(CContainer owner, String[] labels)
   {
      if(labels == null)
      {
         return null;
      }
      
      CButtonGroup buttonGroup = GUIFactory.createButtonGroup();
      CRadioButton[] buttons = new CRadioButton[labels.length]; 
      
      for(int i = 0; i < labels.length; i++)
      {
         buttons[i] = createRadioButton(owner, labels[i], buttonGroup);
      }
      
      return buttons;
   }
   
   protected void buildDialog()
   {
      super.buildDialog();

      CPanel panel = GUIFactory.createPanel();
      panel.setLayout(new BorderLayout(7, 7));
      getContentPanel().add((Component) panel, BorderLayout.SOUTH);

      CPanel actionPanel = createTitledPanel("OVERLAY_ACTION");
      actionPanel.setLayout(new StackLayout(1, 5, 0, 0));
      modeButtons = createRadioButtons(actionPanel, MODE_LABELS);

      CPanel optionsPanel = createTitledPanel("SCLOPTIONS");
      optionsPanel.setLayout(new StackLayout(2, 5, 6, 4));
      valueFields = createLabeledFields(optionsPanel, OFFSET_LABELS);
            
      panel.add((Component) actionPanel, BorderLayout.WEST);
      panel.add((Component) optionsPanel, BorderLayout.CENTER);
      
      list.addListSelectionListener(this);
      
      loadOverlays();
   }
   
   private void loadOverlays()
   {
      Overlay[] overlays = getBean().getOverlays();
      // A null array and an empty array both give the disabled one-blank-item list.
      if(overlays == null || overlays.length == 0)
      {
         list.setListData(new String[]{OverlayModifyDialog.BLANK_ITEM});
         list.setEnabled(false);
      }
      else
      {
         list.setEnabled(true);
         String[] names = new String[overlays.length];
         for(int i = 0; overlays != null && i < overlays.length; i++)
         {
            names[i] = getOverlayName(overlays[i]);
         }
         list.setListData(names);
         // the first overlay is selected by default
         list.setSelectedIndex(0);
         // The overlay is set directly here rather than left to the selection listener, so the
         // fields show overlay 0 right away.
         overlay = overlays[0];
         refreshFields();
      }
   }
   
   /**
    * Falls back to the original URL when the document name is null or only whitespace.
    */
   private String getOverlayName(Overlay overlay)
   {
      DocID id = overlay.getOverlayInfo().docID;
      String name = id.getDocName();
      
      if(name == null || name.trim().length() == 0)
      {
         name = id.getOriginalUrl();
      }
      
      return name;
   }
   
   public Overlay getOverlay()
   {
      return overlay;
   }
   
   private final void clearFields()
   {
      for(int i = 0; valueFields != null && i < valueFields.length; i++)
      {
         valueFields[i].setText("");
      }
   }
   
   /**
    * Only indexes that have a value are written; a shorter or null values array leaves the other
    * fields' text unchanged.
    */
   private final void setFieldValues(double[] values)
   {
      for(int i = 0; valueFields != null && i < valueFields.length;
         i++)
      {
         if(values != null && i < values.length)
         {
            valueFields[i].setText(formatNumber(values[i]));
         }
      }
   }
   
   /**
    * The factor shown is the absolute X scale, so an X scale of -2.5 appears as 2.5; the Y scale
    * is not shown.
    */
   void refreshFields()
   {
      Overlay overlay = getOverlay();
      if(overlay == null)
      {
         clearFields();
      }
      else
      {
          double offsets[] = new double[3];
          offsets[0] = overlay.getXOffset();
          offsets[1] = overlay.getYOffset();
          offsets[2] = Math.abs(overlay.getXScale());
          setFieldValues(offsets);
      }
   }
   
   private void setFieldsEnabled(boolean enabled)
   {
      for(int i = 0; valueFields != null && i < valueFields.length; i++)
      {
         valueFields[i].setEnabled(enabled);
      }
   }
   
   /**
    * Calls construct() before indexing modeButtons. A mode outside 0 to 2 leaves both the buttons
    * and the fields unchanged.
    */
   public void selectMode(int mode)
   {
      construct();

      switch(mode)
      {
         case OverlayModifyDialog.MODE_SCALE:
            modeButtons[mode].setSelected(true);
            setFieldsEnabled(true);
            break;
         case OverlayModifyDialog.MODE_WARP:
         case OverlayModifyDialog.MODE_MOVE:
            modeButtons[mode].setSelected(true);
            setFieldsEnabled(false);
            break;
         default:
      }
   }
   
   /**
    * The index of the selected button equals its MODE_ constant; returns -1 when no button is
    * selected or the buttons are not built.
    */
   public int getSelectedMode()
   {
      for(int i = 0; modeButtons != null && i < modeButtons.length; i++)
      {
         if(modeButtons[i] != null && modeButtons[i].isSelected())
         {
            return i;
         }
      }
      
      return -1;
   }

   /**
    * OK applies the values and falls through, so the base class handles it like Cancel; any other
    * button index is ignored.
    */
   public void buttonAction(int button)
   {
      switch(button)
      {
         case 0: // OK
            applyOverlayValues();
            // falls through
         case 1: // Cancel
            super.buttonAction(button);
            break;
         default:
      }
   }

   /**
    * Unparseable text is logged and read as 0, so entering abc as the X offset moves the overlay
    * to offset 0.
    */
   private final double parseField(CTextField textField)
   {
      try
      {
         return Util.parseDouble(textField.getText());
      }
      catch(ParseException pe)
      {
         Messages.debugMsg("Error parsing double", pe);
         return 0;
      }
   }
   
   /**
    * Values are applied whatever the selected mode is; a negative scale is raised to 0, so -3
    * becomes 0.
    */
   private void applyOverlayValues()
   {
       if (overlay != null)
      {
         overlay.setOffset(parseField(valueFields[0]),
                           parseField(valueFields[1]));
         double scale = parseField(valueFields[2]);
         if(scale < 0)
         {
            scale = 0;
         }
         overlay.setScale(scale);
      }
   }

   /**
    * Events from any other source leave the fields' enabled state as it is.
    */
   public void dialogAction(ActionEvent event)
   {
      Object source = event.getSource();
      
      if(source == modeButtons[OverlayModifyDialog.MODE_SCALE])
      {
         setFieldsEnabled(true);
      }
      else if(source == modeButtons[OverlayModifyDialog.MODE_WARP] ||
         source == modeButtons[OverlayModifyDialog.MODE_MOVE])
      {
         setFieldsEnabled(false);
      }
   }
   
   /**
    * The overlays are re-read from the bean on each change. An index past the current array is
    * logged and keeps the previous overlay. With no selection the overlay becomes null, but the
    * fields keep their last values.
    */
   public void valueChanged(EventObject event)
   {
      int index = list.getSelectedIndex();
   
      if(index > -1)
      {
         Overlay[] overlays = getBean().getOverlays();
         try
         {
            overlay = overlays[index];
            refreshFields();
         }
         catch(ArrayIndexOutOfBoundsException aioobe)
         {
            Messages.debugMsg(110, "handled ArrayIndexOutOfBounds Exception in OverlayModifyDialog");
         }
      }
      else
      {
         overlay = null;
      }
   }
}
