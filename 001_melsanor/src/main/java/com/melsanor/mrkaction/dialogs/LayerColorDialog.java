package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;

/**
 * Dialog for choosing the color of a markup layer.
 */
public class LayerColorDialog extends VueBasicDialog {

   protected CComboBox colorCombo = GUIFactory.createComboBox();

   /** Color palette backing the combo box. */
   private ColorPaletteMenuResources colorPalette = null;

   /**
    * Constructor.
    */
   public LayerColorDialog(VueFrame frame) {
      // The third constructor argument is passed through to VueBasicDialog unchanged.
      super(frame, "LAYER_COLOR", true);
   }

   /** Build the dialog.  Perform other one-time initialization here. */
   protected void buildDialog() {
      super.buildDialog();
      colorPalette = new ColorPaletteMenuResources(this);
      colorPalette.setFrame(getFrame());
      
      // Panel with combo box and associated label.
      CPanel colorPanel = createRowPanel("COLOR", colorCombo, false);
      
      // Shows at most five colors before the list scrolls.
      colorCombo.setMaximumRowCount(5);
      colorPalette.addViewToContext(colorCombo);
      colorPalette.setEnabled(true);
      
      addCenterComponent(colorPanel);
   }
   
   /**
    * Set the current color.
    * @param color The color to make active.
    */
   public void setColor(Color color) {
      // Builds the dialog on demand so the palette exists before it is searched.
      construct();
      // Try to find a matching indexed color.
      int n = colorPalette.indexOfColor(color);
      // A color not in the palette gives a negative index and leaves the current selection as it
      // is.
      if (n >= 0) {
         colorCombo.setSelectedIndex(n);
      }
   }
   
   /**
    * Get the current color.
    * @return The active color.
    */
   public Color getColor() {
      
      // The combo index is the palette index, so the combo must keep the palette's item order.
      Color color = colorPalette.colorAt(colorCombo.getSelectedIndex());
      return color;
   }
}
