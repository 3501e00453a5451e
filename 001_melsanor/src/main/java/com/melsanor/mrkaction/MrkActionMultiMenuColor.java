package com.melsanor.mrkaction;

import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.GUIFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

public abstract class MrkActionMultiMenuColor extends MrkActionModifyProperty
{
  protected int colorOffset = 0;
  /**
   * Shared by every instance. A choice index minus colorOffset selects an entry here, and
   * selectColor adds the offset back.
   */
  protected static final Color[] colorPalette = MarkupColors.getColors();
  protected static final String[] colorNames = MarkupColors.getColorNames();

  public MrkActionMultiMenuColor(String paramString1, String paramString2)
  {
    this(paramString1, paramString2, MarkupColors.getColorNames());
  }

  public MrkActionMultiMenuColor(String paramString1, String paramString2, String[] paramArrayOfString)
  {
    super(paramString1, paramString2, paramArrayOfString);
    setMenuImagePriority((byte) 1);
    this.colorOffset = 0;
  }

  /**
   * Returns a new array with the string first. A null string returns the array itself, not a copy.
   * A null array gives a one-element array.
   */
  protected static String[] prependString(String paramString, String[] paramArrayOfString)
  {
    if (paramString == null)
      return paramArrayOfString;
    int i = 1;
    if (paramArrayOfString != null)
      i += paramArrayOfString.length;
    String[] arrayOfString = new String[i];
    arrayOfString[0] = paramString;
    if (paramArrayOfString != null)
      for (int j = 0; j < paramArrayOfString.length; j++)
        arrayOfString[(j + 1)] = paramArrayOfString[j];
    return arrayOfString;
  }

  /**
   * Mirror of prependString with the string placed last. When the array is null, j stays 0, so the
   * string lands in slot 0.
   */
  protected static String[] appendString(String[] paramArrayOfString, String paramString)
  {
    if (paramString == null)
      return paramArrayOfString;
    int i = 1;
    if (paramArrayOfString != null)
      i += paramArrayOfString.length;
    String[] arrayOfString = new String[i];
    int j = 0;
    if (paramArrayOfString != null)
      for (j = 0; j < paramArrayOfString.length; j++)
        arrayOfString[j] = paramArrayOfString[j];
    arrayOfString[j] = paramString;
    return arrayOfString;
  }

  /**
   * If either array is null, the other array is returned as is, not copied. Otherwise the result
   * holds the first array's entries, then the second's.
   */
  protected static String[] concatStrings(String[] paramArrayOfString1, String[] paramArrayOfString2)
  {
    if (paramArrayOfString1 == null)
      return paramArrayOfString2;
    if (paramArrayOfString2 == null)
      return paramArrayOfString1;
    String[] arrayOfString = new String[paramArrayOfString1.length + paramArrayOfString2.length];
    for (int i = 0; i < paramArrayOfString1.length; i++)
      arrayOfString[i] = paramArrayOfString1[i];
    for (int j = 0; j < paramArrayOfString2.length; j++)
      arrayOfString[(j + paramArrayOfString1.length)] = paramArrayOfString2[j];
    return arrayOfString;
  }

  /**
   * Bit 1 of paramInt2 asks for text (entry 0) and bit 2 asks for the tooltip-like entry 1. A
   * requested entry that is missing switches on the other bit as a fallback.
   */
  protected boolean setupItem(CAbstractButton paramCAbstractButton, int paramInt1, String[] paramArrayOfString, int paramInt2)
  {
    String str1 = null;
    String str2 = null;
    String localObject = null;
    if ((paramArrayOfString != null) && (paramArrayOfString.length > 0))
      str1 = paramArrayOfString[0];
    if ((paramArrayOfString != null) && (paramArrayOfString.length > 1))
      str2 = paramArrayOfString[1];
    if ((paramArrayOfString != null) && (paramArrayOfString.length > 2))
      localObject = paramArrayOfString[2];
    if (((paramInt2 & 0x1) != 0) && (str1 == null))
      paramInt2 |= 2;
    if (((paramInt2 & 0x2) != 0) && (str2 == null))
      paramInt2 |= 1;
    if ((paramInt2 & 0x1) == 0)
      str1 = null;
    if ((paramInt2 & 0x2) == 0)
      str2 = null;
    // The colour-icon path runs when nothing textual is left, or when entry 1 was wanted but is
    // missing.
    if ((((str1 == null) && (str2 == null)) || ((str2 == null) && ((paramInt2 & 0x2) != 0))) && (paramArrayOfString != null))
    {
      // Entry 3 names the system property holding the item's colour
      String str3 = paramArrayOfString[3];
      if (str3 == null)
        return setItemFromResource(paramCAbstractButton, paramInt1, paramArrayOfString[3]);
      if (str1 != null)
        paramCAbstractButton.setText(str1);
      // Menu indices start colorOffset items before the palette. With offset 1, item 3 uses
      // palette entry 2, and items outside the palette fall back to the property alone.
      int i = paramInt1 - this.colorOffset;
      Color localObject1 = null;
      if ((i >= 0) && (i < colorPalette.length))
        localObject1 = Color.getColor(str3, colorPalette[i]);
      else
        localObject1 = Color.getColor(str3);
      if (localObject1 != null)
        paramCAbstractButton.setIcon(new ColorIcon(localObject1));
      return true;
    }
    setupAbstractButton(paramCAbstractButton, str1, str2, localObject);
    // Returns true only if every requested entry was actually present.
    return (((paramInt2 & 0x1) == 0) || (str1 != null)) && (((paramInt2 & 0x2) == 0) || (str2 != null));
  }

  /**
   * Only exact palette colours can be selected. Any other colour leaves the choice unchanged and
   * returns false.
   */
  protected boolean selectColor(Color paramColor)
  {
    for (int i = 0; i < colorPalette.length; i++)
      if (colorPalette[i].equals(paramColor))
      {
        setChoice(i + this.colorOffset);
        return true;
      }
    return false;
  }

  protected Color chooseColor(String paramString, Color paramColor)
  {
    return GUIFactory.createColorChooser().showCDialog(getPerformersGraphicSource(), paramString, paramColor);
  }

  /**-------------------------------------------------------------------------
   * An icon used on a menu item button, etc.
   */
  private class ColorIcon extends ColorSwatchIcon {

    /**
     * The width of the icon
     */
    private static final int ICON_WIDTH = 24;

    /**
     * The height of the icon
     */
    private static final int ICON_HEIGHT = 24;

    /**
     * The size of the color swatch
     */
    private static final int SWATCH_SIZE = 20;

    /**---------------------------------------------------------------------
     * Creates new ColorIcon
     *
     * @param swatchColor The color to display in the icon
     */
    public ColorIcon(Color swatchColor) {
      super(swatchColor, SWATCH_SIZE);
    }

    /**
     * Returns the icon's width.
     *
     * @return an int specifying the fixed width of the icon.
     */
    @Override
    public int getIconWidth() {
      return ICON_WIDTH;
    }

    /**
     * Returns the icon's height.
     *
     * @return an int specifying the fixed height of the icon.
     */
    @Override
    public int getIconHeight() {
      return ICON_HEIGHT;
    }

    /**
     * Draws the color swatch centered in the icon.
     *
     * @param c the component to be used as the rendering target
     * @param g the graphic context
     * @param x the x location of the icon's top-left corner
     * @param y the y location of the icon's top-left corner
     */
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      g.setColor(getColor());
      // Centres the swatch: (24 - 20) / 2 = 2 pixels on each side, assuming the base icon width
      // equals the swatch size.
      int swatchDelta = (getIconWidth() - super.getIconWidth()) / 2;
      g.fillRect(x + swatchDelta, y + swatchDelta, super.getIconWidth(), super.getIconHeight());
    }

  } // ColorIcon
}
