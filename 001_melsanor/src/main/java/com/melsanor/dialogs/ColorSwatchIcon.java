package com.melsanor.dialogs;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.GUIFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

/**
 * An icon displaying a color swatch.
 */
class ColorSwatchIcon
   implements CIcon
{
   /** Inner width of the swatch. */   
   private static final int INNER_WIDTH = 14;

   /** Inner height of the swatch. */
   private static final int INNER_HEIGHT = 14;

   /** Whether the swatch icon is selected or not. */
   private boolean selected;

   /** Outline color of the swatch. */
   private Color outlineColor;

   /** Fill color of the swatch. */
   private Color fillColor;

   /** Owning chooser. */
   private final ColorChooser owner; 
   
   /**
    * Constructor.
    * 
    * @param owner callback object
    * @param fillColor fill color of the swatch
    * @param outlineColor outline color of the swatch
    */
   public ColorSwatchIcon(ColorChooser owner, Color fillColor, Color outlineColor)
   {
      super();
      this.owner = owner;

      selected = false;
      this.outlineColor = null;
      this.fillColor = Color.black;
      this.fillColor = fillColor;
      this.outlineColor = outlineColor;
   }

   /**
    * Returns the fill color.
    * 
    * @return fill color
    */
   public Color getFillColor()
   {
      return fillColor;
   }

   /**
    * Mark swatch with a selected border.
    * 
    * @param selected true if swatch is selected, false otherwise
    */
   public void setSelected(boolean selected)
   {
      this.selected = selected;
   }

   /** {@inheritDoc} */
   public int getIconWidth()
   {
      // The 8 extra pixels leave room for the outline and selection frame: 14 + 8 = 22.
      return (INNER_WIDTH + 8);
   }

   /** {@inheritDoc} */
   public int getIconHeight()
   {
      return (INNER_HEIGHT + 8);
   }

   /** {@inheritDoc} */
   public void paintIcon(Component comp, Graphics g, int x, int y)
   {
      // draw outline
      g.setColor(outlineColor);
      // The outline sits one pixel outside the 14-pixel fill that starts at offset 4.
      g.drawRect(x + 3, y + 3, INNER_WIDTH + 1, INNER_HEIGHT + 1);

      // draw selection
      if(selected)
      {
         Color selectColor = GUIFactory.getActiveCaptionColor();
         g.setColor(selectColor);
         g.drawRect(x, y, INNER_WIDTH + 7, INNER_HEIGHT + 7);

         Color lightColor = selectColor.brighter();
         // Alpha 64 out of 255 gives a faint tint over the whole 22 by 22 area.
         g.setColor(new Color(lightColor.getRed(), lightColor.getGreen(),
            lightColor.getBlue(), 64));
         g.fillRect(x, y, INNER_WIDTH + 7, INNER_HEIGHT + 7);
      }

      // fill rectangle
      g.setColor(fillColor);
      g.fillRect(x + 4, y + 4, INNER_WIDTH, INNER_HEIGHT);
   }

   /** Name of the icon (CIcon). */
   private String name;

   public void setName(String name)
   {
      this.name = name;
   }

   public String getName()
   {
      return name;
   }
}
