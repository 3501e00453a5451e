package com.melsanor.mrkaction;

import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.GUIFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

/**-------------------------------------------------------------------------
 * The abstract class for coloring markup entities.
 *
 */
public abstract class MrkActionMultiMenuColor
    extends MrkActionModifyProperty {


  /**
   * the offset of a choice index to the index of color in colors
   */
  protected int choiceOffset = 0;
  /**
   * Color and name arrays are read once per class and are expected to line up by position.
   */
  protected static final Color[] PRESET_COLORS = ColorPalette.getColors();
  protected static final String[] PRESET_NAMES = ColorPalette.getColorNames();

  /**-------------------------------------------------------------------------
   * Constructor that fills out the names of the colors.
   *
   * @param key The key for the menu action
   * @param iconName The name of a gif file that represents an icon
   */

  public MrkActionMultiMenuColor(String key, String iconName) {
    this(key, iconName, ColorPalette.getColorNames());
  }

  /**-------------------------------------------------------------------------
   * Constructor that fills out the names of the colors.
   *
   * @param key The key for the menu action
   * @param iconName The name of a gif file that represents an icon
   * @param labels An array labels that will be contain the names of all
   *               of the choices
   */

  public MrkActionMultiMenuColor(String key, String iconName, String[] labels) {
    super(key, iconName, labels);
    // Menu image priority 1 is set so items show their color swatch.
    setMenuImagePriority((byte) 1);
    choiceOffset = 0;
  }

  /**-------------------------------------------------------------------------
   * Adds a string to the front of the list of strings
   */
  protected static String[] prependString(
      String str, String[] strList
      ) {
    if (str == null) {
      return strList;
    }
    // A null list is treated as empty, so the result always has the new string at index 0.
    String[] result = new String[((strList != null) ? strList.length : 0) + 1];
    result[0] = str;
    if (strList != null) {
      for (int i = 0; i < strList.length; ++i) {
        result[i + 1] = strList[i];
      }
    }
    return result;
  }

  /**-------------------------------------------------------------------------
   * Adds a string to the end of the list of strings
   */
  protected static String[] appendString(
      String[] strList, String str
      ) {
    if (str == null) {
      return strList;
    }
    // The new string goes at index strList.length, or 0 when the list is null.
    String[] result = new String[((strList != null) ? strList.length : 0) + 1];
    int i = 0;
    if (strList != null) {
      for (i = 0; i < strList.length; ++i) {
        result[i] = strList[i];
      }
    }
    result[i] = str;
    return result;
  }

  /**-------------------------------------------------------------------------
   * Concatenates two arrays of strings
   */
  protected static String[] concatStrings(
      String[] slist1, String[] slist2
      ) {
    // A null list returns the other array itself, not a copy.
    if (slist1 == null) {
      return slist2;
    }
    if (slist2 == null) {
      return slist1;
    }
    String[] clist = new String[slist1.length + slist2.length];
    int i = 0;
    for (i = 0; i < slist1.length; ++i) {
      clist[i] = slist1[i];
    }
    for (i = 0; i < slist2.length; ++i) {
      clist[i + slist1.length] = slist2[i];
    }
    return clist;
  }

  /**-------------------------------------------------------------------------
   * Sets up an item in the menu. If no text or icon label applies, the item
   * gets a color swatch icon for the color named in the labels.
   *
   * @param item The item that will be created
   * @param index The position of the item in a menu
   * @param labels The labels for the items in the menu
   * @param how How the item should be set up
   */
  @Override
  protected boolean setupItem(
      CAbstractButton item, int index, String[] labels, int how
      ) {
    // make sure the data contains something for the requested how supplied
    String l1 = null, l2 = null, iconName = null;
    if (labels != null) {
      if (labels.length > 0) {
        l1 = labels[0];
      }
      if (labels.length > 1) {
        l2 = labels[1];
      }
      if (labels.length > 2) {
        iconName = labels[2];
      }
    }
    // A label mode missing its text switches on the other mode as a fallback.
    if (((how & 1) != 0)
        && (l1 == null)) {
      how |= 2;
    }
    if (((how & 2) != 0)
        && (l2 == null)) {
      how |= 1;
    }
    if ((how & 1) == 0) {
      l1 = null;
    }
    if ((how & 2) == 0) {
      l2 = null;
    }
    // With no usable text the item is drawn from the color name in labels[3], so labels must then
    // have at least four entries.
    if (((l1 == null) && (l2 == null))
        || ((l2 == null) && ((how & 2) != 0))) {
      if (labels != null) {
        String colorName = labels[3];
        // A null color name means the item is not a preset color and is set up from the resources
        // instead.
        if (colorName == null) { // not a preset color
          return setItemFromResource(item, index, labels[3]);
        }
        if (l1 != null) {
          // set the item text
          item.setText(l1);
        }
        Color color = null;
        // choiceOffset shifts menu positions past leading non-color items, e.g. with offset 1
        // choice 1 maps to preset color 0.
        int getIndex = index - choiceOffset;
        // Out-of-range indexes look the color up only by name, with no preset fallback.
        if (getIndex >= 0 && getIndex < PRESET_COLORS.length) {
          color =
              Color.getColor(
                  colorName,
                  PRESET_COLORS[getIndex]);
        } else {
          color = Color.getColor(colorName);
        }
        if (color != null) {
          ColorIcon icon =
              new ColorIcon(color);
          item.setIcon(icon);
        }
        return true;
      }
    }

    setupAbstractButton(item, l1, l2, iconName);
    return (((how & 1) == 0)
        || (l1 != null))
        && (((how & 2) == 0)
            || (l2 != null));
  }

  /**------------------------------------------------------------------------
   * Selects the choice of the color if it is a preset color.
   * @param c color
   * @return true if the color is a preset color, false otherwise.
   */
  protected boolean selectPresetColor(Color c) {
    for (int i = 0; i < PRESET_COLORS.length; ++i) {
      if (PRESET_COLORS[i].equals(c)) {
        // Menu positions are preset indexes plus choiceOffset, the reverse of the mapping used in
        // setupItem.
        setChoice(i + choiceOffset);
        return true;
      }
    }
    return false;
  }

  /**-------------------------------------------------------------------------
   * Shows a dialog for a customized color.
   * @param title The title of the dialog.
   * @param currentColor The current color.
   * @return The color returned from the dialog.
   */
  protected Color showColorDialog(String title, Color currentColor) {
    return GUIFactory.createColorChooser().showCDialog(
        getPerformersGraphicSource(), title, currentColor
        );
  }


  /**-------------------------------------------------------------------------
   * An icon used on a menu item button, etc.
   */
  private class ColorIcon extends ColorBase {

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
