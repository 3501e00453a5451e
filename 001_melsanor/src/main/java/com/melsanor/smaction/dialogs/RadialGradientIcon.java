package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CToggleButton;
import com.melsanor.mrkaction.ColorSwatchIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * A radial gradient <code>ColorSwatchIcon</code>.
 */
class RadialGradientIcon extends ColorSwatchIcon {
  /**
   * The center gradient point.
   */
  private PAN_CtlPoint center = null;
  
  /**
   * Constructs the <code>ColorSwatchIcon</code>.
   * 
   * @param color
   * The base color of the icon.
   * 
   * @param size
   * The size of the icon.
   * 
   * @param center
   * The center gradient point.
   */
  public RadialGradientIcon(Color color, int size, PAN_CtlPoint center) {
    super(color, size);
    
    this.center = center;
  }
  
  /**
   * Paint the icon, using the correct colors.
   * 
   * @param c
   * The <code>Component</code> this is drawing itself in.
   * 
   * @param g
   * The <code>Graphics</code> context to draw in.
   * 
   * @param x
   * The x position to draw the <code>Icon</code> at.
   * 
   * @param y
   * The y position to draw the <code>Icon</code> at.
   */
  public void paintIcon(Component c, Graphics g, int x, int y) {
    Graphics2D g2 = (Graphics2D)g;
    // The icon diagonal is used as gradient reach so the far corners still fall inside it; a 16 by
    // 16 icon gives about 22.6.
    double size = Math.sqrt(getIconWidth() * getIconWidth() + getIconHeight() * getIconHeight());
    Point2D.Double end = new Point2D.Double(0, size);
    // The gradient is white at the center, offset by the icon origin, and reaches the swatch color
    // at the end point.
    g2.setPaint(new TwoColorGradientPaint(this, (float)(x + center.x), (float)(y + center.y), Color.WHITE, end, getColor()));
    g2.fillRect(x, y, getIconWidth(), getIconHeight());
    
    // Selected toggle buttons get a two-pixel yellow frame drawn just outside the icon.
    if ((c instanceof CToggleButton) && ((CToggleButton)c).isSelected()) {
      g.setColor(Color.YELLOW);
      
      g.drawRect(x - 1, y - 1, getIconWidth() + 2, getIconHeight() + 2);
      g.drawRect(x - 2, y - 2, getIconWidth() + 4, getIconHeight() + 4);
    }
  }
}
