package com.melsanor.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener used to display color chooser dialog. 
 */
class CustomColorAction
   implements ActionListener
{
   /** Associated ColorChooser. */
   private final ColorChooser chooser;

   /**
    * Constructor.
    * 
    * @param chooser associated ColorChooser   
    */
   CustomColorAction(ColorChooser chooser)
   {
      this.chooser = chooser;
   }

   /** {@inheritDoc} */
   public void actionPerformed(ActionEvent event)
   {
      // The popup is hidden first, so it is not left open behind the dialog.
      chooser.hide();
      ColorDialog cd = new ColorDialog(ColorChooser.getFrame(chooser));
      if(ColorChooser.getInitialColor(chooser) != null)
      {
         cd.setColor(ColorChooser.getInitialColor(chooser));
      }
      // The result is read straight after show, which needs show to wait until the dialog closes.
      cd.show();
      // If the dialog is cancelled, the selected color is left as it was and nothing is applied.
      if(cd.getResult())
      {
         ColorChooser.setSelectedColor(chooser, cd.getColor());

         // apply the color if an applier is set
         if(ColorChooser.getApplier(chooser) != null)
         {
            ColorChooser.getApplier(chooser).applyColor(
               ColorChooser.getComponent(chooser),
               ColorChooser.getCurrentColor(chooser));
         }
      }
   }
}
