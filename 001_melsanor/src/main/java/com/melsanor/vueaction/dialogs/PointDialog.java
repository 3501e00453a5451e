package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * Edits one PAN_CtlPoint through three text fields. Accepted input replaces the stored point with
 * a new object instead of changing the one passed to setPoint.
 */
public class PointDialog extends VueBasicDialog
{
   private static final int COLUMN_COUNT = 15;

   
   CLabel enterLabel;
   CLabel xLabel;
   CLabel yLabel;
   CLabel zLabel;
   
   CTextField xField;
   CTextField yField;
   CTextField zField;
   
   PAN_CtlPoint point = null;

   
   /** Constructs a Point Dialog object. */
   public PointDialog(VueFrame frame)
   {
      super(frame, "VPOINT", false);
      createComponents();
      center();
   }

   
	/** This method initializes the Point Dialog components so that they
	 *  can be added to the dialog box.
	 */ 
   protected void createComponents()
   {
      //Create the components
      enterLabel = createLabel("ENTER");	
      
      xLabel = createLabel("X");
      yLabel = createLabel("Y");
      zLabel = createLabel("Z");
        
      xField = GUIFactory.createTextField();
      yField = GUIFactory.createTextField(); 
      zField = GUIFactory.createTextField(); 
   }

	
	/** Positions the components within the center of the dialog box.
	 */
   public void buildDialog()
   {
      super.buildDialog();
      
      //Text Fields
      xField.setColumns(COLUMN_COUNT);
      xField.addActionListener(this);
   
      yField.setColumns(COLUMN_COUNT);
      yField.addActionListener(this);

      zField.setColumns(COLUMN_COUNT);
      zField.addActionListener(this);
      
      //Labels and text fields
      CPanel fieldsPanel = GUIFactory.createPanel(new StackLayout(2, 5, 5, 5));
      fieldsPanel.setBorder(null);
      fieldsPanel.add((Component) xLabel);
      fieldsPanel.add((Component) xField);
      fieldsPanel.add((Component) yLabel);
      fieldsPanel.add((Component) yField);
      fieldsPanel.add((Component) zLabel);
      fieldsPanel.add((Component) zField);
      
      CPanel lPanel = GUIFactory.createPanel(new StackLayout(1, 5, 5, 5));
      lPanel.add((Component) enterLabel);
      lPanel.add((Component) fieldsPanel);
      
      addCenterComponent(lPanel);
   }

   
   /** Sets the Point object on the dialog. **/
   public void setPoint(PAN_CtlPoint pan)
   {
      // pan is dereferenced at once, so it must not be null. getPoint returns this same object
      // until input is accepted.
      this.point = pan;
      xField.setText(formatNumber(point.x));
      yField.setText(formatNumber(point.y));
      zField.setText(formatNumber(point.z));
      
      // Puts the caret at the start of each field so the first digits of a long formatted number
      // are the ones in view.
      xField.setCaretPosition(0);
      yField.setCaretPosition(0);
      zField.setCaretPosition(0);
   }
   
   /** Retrieves the Point object set on the dialog. **/
   public PAN_CtlPoint getPoint()
   {
      return point;
   }
   
   
   /** Handles the mouse click event on the buttons of the dialog.
    *  @param button the tag of the button corresponding to the mouse click event.
    */
   protected void buttonAction(int button)
   {
      switch (button)
      {
         // Tag 0 is OK. Every other tag goes to the superclass handling.
         case 0:      // OK
            applyInput();
            break;
         default:
            super.buttonAction(button);
      }
   }
   
   
   /** Handles the Action Events on textfields of the Point Dialog. 
    *  @param event the Action Event.
    */
   protected void dialogAction(ActionEvent event)
   {
      Object source = event.getSource();
      
      // Pressing Enter in any one of the fields applies all three values together.
      if(source == xField)
      {
         applyInput();
      }
      
      if(source == yField)
      {
         applyInput();
      }
      
      if(source == zField)
      {
         applyInput();
      }
   }
   
   
   /** Sets the values of the specific fields of the PAN_CtlPoint 
    *  attributes from user input. Opens a warning dialog if the input 
    *  is invalid. **/
   private void applyInput()
   {
      try
      {
         // All three fields are parsed before anything changes. If any parse fails, the point, the
         // modified flag and the open dialog stay as they were, and the warning is shown instead.
         double stringToDouble = Util.parseDouble((xField.getText()));
         double stringToDouble2 = Util.parseDouble((yField.getText()));
         double stringToDouble3 = Util.parseDouble((zField.getText()));

         // A fresh object is built, so the instance passed to setPoint is never altered by this
         // dialog.
         point = new PAN_CtlPoint(stringToDouble, stringToDouble2, stringToDouble3);
         setResult(true);
         close();
      }
      catch(Exception e)
      {
         Resources.loadString("JVUE_SHORTNAME");
         GUIFactory.createOptionPane().showMessageDialog(
         getOwnerComponent(), getResourceString("ENTERNUM"), "JVue", 2);

      }
   }
   
}
