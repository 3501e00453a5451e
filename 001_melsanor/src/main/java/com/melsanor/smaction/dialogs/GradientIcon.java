/*
 * Paints a swatch filled with a linear gradient from white at a start point to the swatch color at
 * an end point, both relative to the icon's top-left corner, and rings it in yellow while the
 * hosting toggle button is selected.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CToggleButton;
import com.melsanor.mrkaction.ColorSwatchIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * <code>ColorSwatchIcon</code> which displays a gradient from a point position to another.
 */
class GradientIcon extends ColorSwatchIcon 
{
  private PAN_CtlPoint startPoint = new PAN_CtlPoint();
  private PAN_CtlPoint endPoint = new PAN_CtlPoint();
  
  public GradientIcon(Color color, int size, PAN_CtlPoint start, PAN_CtlPoint end) 
  {
    super(color, size);
    startPoint = start;
    endPoint = end;
  }
  
  public void paintIcon(Component c, Graphics g, int x, int y) 
  {
    Graphics2D g2 = (Graphics2D)g;
    // Adding x and y to both points keeps the gradient pinned to the icon wherever it is painted.
    g2.setPaint(new GradientPaint(
        (float)(x + startPoint.x),(float)(y + startPoint.y), 
        Color.WHITE, 
        (float)(x + endPoint.x), (float)(y + endPoint.y), 
        getColor()));
    g2.fillRect(x, y, getIconWidth(), getIconHeight());
    
    // The two rectangles sit one and two pixels outside the icon bounds, giving a two-pixel frame.
    if ((c instanceof CToggleButton) && ((CToggleButton)c).isSelected()) 
    {
      g.setColor(Color.YELLOW);
      g.drawRect(x - 1, y - 1, getIconWidth() + 2, getIconHeight() + 2);
      g.drawRect(x - 2, y - 2, getIconWidth() + 4, getIconHeight() + 4);
    }
  }
}
