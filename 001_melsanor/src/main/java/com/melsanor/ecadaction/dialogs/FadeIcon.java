package com.melsanor.ecadaction.dialogs;

import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.IconCache;
import com.melsanor.util.Resources;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;

class FadeIcon implements CIcon {
  /**
   * Size of the fade icon.
   */
  private static final int ICON_WIDTH = 24;

  /**
   * Fallback size used only when the base icon failed to load.
   */
  private static final int ICON_HEIGHT = 24;

  /** The base icon. */
  private CIcon baseIcon;

  /** The fade amount. */
  private double alpha;

  /**
   * Constructs this object.
   * @param o The owning page.
   */
  public FadeIcon(DisplaySettingsPage o) {
    this.owner = o;
    baseIcon = null;
    // Starts half faded until setAlpha is called.
    alpha = 0.5;
    
    baseIcon = IconCache.loadIcon(Resources.loadDialogString("DIMUNSELECTED_EFFECT_ICON"));
  }

  /**
   * Paints the underlying icon.
   * @param comp A component.
   * @param g A graphics context.
   * @param x The x position.
   * @param y The y position.
   */
  public void paintIcon(Component comp, Graphics g, int x, int y) {
    CGraphics2D g2d = Graphics2DFactory.createGraphics2D(g);
    // Opacity is 1 - alpha, so alpha 0.25 paints at 0.75 opacity; a larger alpha means a fainter
    // icon.
    g2d.setComposite(Graphics2DFactory.createAlphaComposite(AlphaComposite.SRC_OVER, 
      1.0f - (float)alpha));

    if (baseIcon != null) {
      // Paints through the original Graphics, relying on the composite set on g2d reaching it.
      baseIcon.paintIcon(comp, g, x, y);
    }

    // Restores full opacity so later painting on the same context is not faded.
    g2d.setComposite(Graphics2DFactory.createAlphaComposite(AlphaComposite.SRC_OVER, 1.0f));
  }

  /**
   * Sets the fade amount.
   * @param alpha The new alpha value.
   */
  public void setAlpha(double alpha) {
    this.alpha = alpha;
  }

  /**
   * Returns the width of the icon.
   * @return The width.
   */
  public int getIconWidth() {
    return (baseIcon != null) ? baseIcon.getIconWidth() : ICON_WIDTH;
  }

  /**
   * Returns the height of the icon.
   * @return The height.
   */
  public int getIconHeight() {
    return (baseIcon != null) ? baseIcon.getIconHeight() : ICON_HEIGHT;
  }
  
  /** The name of the icon (CIcon). */
  private String name;

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  private final DisplaySettingsPage owner;
}
