package com.melsanor.dialogs;

import com.melsanor.gui.CLabel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listener that highlights a color swatch and applies its color when clicked.
 */
class ColorLabelListener
   extends MouseAdapter
{
   /** Associated ColorChooser. */
   private final ColorChooser owner;

   /** Associated CLabel. */
   private final CLabel label;

   /**
    * Constructor.
    * 
    * @param owner callback object
    * @param label associated label
    */
   ColorLabelListener(ColorChooser owner, CLabel label)
   {
      super();
      this.owner = owner;
      this.label = label;
   }

   /** {@inheritDoc} */
   public void mouseEntered(MouseEvent e)
   {
      ((ColorSwatchIcon) label.getCIcon()).setSelected(true);
      // Repaint is needed because changing the icon state alone does not redraw the label.
      label.repaint();
   }

   /** {@inheritDoc} */
   public void mouseExited(MouseEvent e)
   {
      ((ColorSwatchIcon) label.getCIcon()).setSelected(false);
      label.repaint();
   }

   /** {@inheritDoc} */
   public void mouseClicked(MouseEvent e)
   {
      // update selected field
      ColorSwatchIcon icon = (ColorSwatchIcon) label.getCIcon();
      // The selection is stored before the applier runs, so the applier reads the clicked color
      // through getCurrentColor.
      ColorChooser.setSelectedColor(owner, icon.getFillColor());

      // apply the color if an applier is set
      if(ColorChooser.getApplier(owner) != null)
      {
         ColorChooser.getApplier(owner).applyColor(
            ColorChooser.getComponent(owner),
            ColorChooser.getCurrentColor(owner));
      }
      // The popup is hidden whether or not an applier is set, so a click always ends the choice.
      owner.hide();
   }
}
