package com.melsanor.clbaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CColorChooser;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.event.ActionEvent;

/**
 * Modal dialog that wraps a color chooser and reports through its result whether the color
 * changed.
 */
public final class ColorChooserDialog extends VueBasicDialog {
   /** F I E L D S */
   private Color selectedColor;

   /** C T O R */
   public ColorChooserDialog(VueFrame parent) {
      // The third argument opens the dialog as modal, so show() returns only after it closes.
      super(parent, "COLOR", true);
      center();
   }

   /** D I A L O G */
   protected void buildDialog() {
      super.buildDialog();
      addCenterComponent(colorChooser);
   }

   /** Facade */
   public Color getColor() {
      return selectedColor;
   }

   public void setColor(Color c) {
      selectedColor = c;
      // A null color leaves the chooser at its previous color, and OK then always reports a
      // change.
      if (c != null) {
         colorChooser.setColor(c.getRGB());
      }
   }

   /** A C T I O N S */
   CColorChooser colorChooser = GUIFactory.createColorChooser();

   protected void buttonAction(int index) {
      switch (index) {
         case 0: {  // OK -- get swatch selection and close
            Color c = colorChooser.getColor();
            // The result is true only for a color different from the one set, so OK without a
            // change reads as cancel.
            setResult( !c.equals(selectedColor)); // result tells caller if value changed
            if(getResult()){
              selectedColor = c; // save off for next time
            }
            close();
            break;
         }
         default:
            super.buttonAction(index);
            break;
      }
   }

   /**
    * Picking a color in the chooser itself finishes the dialog exactly like OK.
    */
   protected void dialogAction(ActionEvent e) { // action from the color chooser -- same as OK
      if (e.getSource() == colorChooser) {
         Color c = colorChooser.getColor();
         setResult( !c.equals(selectedColor));
         if(getResult()){
            selectedColor = c; // save off for next time
         }
         close();
      }
   }
}
