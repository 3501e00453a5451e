package com.melsanor.clbaction.dialogs;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.User;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.mrkaction.ColorSwatchIcon;
import com.melsanor.mrkaction.MarkupColors;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.Color;

/**
 * Wraps one row of the {@code UserTableModel}.
 * 
 */
public class UserRow {

	// Colors and text for the layer color icon
	private static final Color[] presetColors = MarkupColors.getColors();
	/**
	 * Filled lazily, on first use, by loadColorNames.
	 */
	private	static String[] colorNames = null;
	private static CIcon customIcon = IconCache.loadIcon("custom.gif");
	private static String customLabel =
		Resources.loadDialogString("CLB_COLOR_BY_USER");

	// Fields
	private User user = null;
	private PAN_LAYER layer = null;
	private CLabel label = null;

  public UserRow(final User user) {
  	super();
		this.user = user;
		// A user with no layer in its user data gets no layer and no label, so getColor and
		// setColor on that row throw NullPointerException.
		if (user.getUserData() != null) {
			this.layer = (PAN_LAYER)user.getUserData();
			this.label = GUIFactory.createLabel();
			// -1 in the layer color marks user choice and gets the custom icon and label in place
			// of a swatch.
			if (this.layer.getColor() == -1L) {
				this.label.setIcon(customIcon);
				this.label.setText(customLabel);
			}
			else {
				Color c = new Color(Util.winToJRGB((int)this.layer.getColor()));
				ColorSwatchIcon swatch = new ColorSwatchIcon(c, 14);
				this.label.setIcon(swatch);
				this.label.setText(nameOfColor(c));
			}
		}
  }

	/*
   * ACCESSORS
   */
	public User getUser() {
		return this.user;
	}

	/**
	 * Set observer flag
	 * @param observer
	 */
	public void setObserver(final Boolean observer) {
		this.user.setObserver(observer);
	}

	/**
	 * Get observer flag
	 */
	public Boolean isObserver() {
		// Boxed so the table model can hand the value to a Boolean column.
		return new Boolean(this.user.isObserver());
	}
	
	public int getColor() {
		return (int)this.layer.getColor();
	}

	public CLabel getLabel() {
		return this.label;
	}
	
	/*
   * SETTERS
   */
  /**
   * Sets the layer color and the label; a negative color means user choice.
   */
  public void setColor(final int winColor, final String labelText) {
    this.layer.setColor(winColor);
    // Any negative color, not only -1, is shown as user choice.
    if (winColor >= 0) {
    	Color c = new Color(Util.winToJRGB(winColor));
    	this.label.setIcon(new ColorSwatchIcon(c,14));
    	this.label.setText(labelText);
    }
    else {
    	this.label.setIcon(customIcon);
    	this.label.setText(customLabel);
    }
  }

  /** Set the color, with the text from the {@code MarkupColors} color array. */
  public void setColorWithDefaultLabel(final int winColor) {
    this.setColor(winColor,colorNameOf(winColor));
  }

  /** Get the text from the {@code MarkupColors} color array. */
  private static synchronized String colorNameOf(final int winColor) {
    return nameOfColor(new Color(Util.winToJRGB(winColor)));
  }

  /** Static to get the text from the {@code MarkupColors} color array. */
  private static synchronized String nameOfColor(final Color color) {
    // Loading the names happens inside this synchronized method, so concurrent callers load them
    // only once.
    if (colorNames == null) {
      UserRow.loadColorNames();
    }
    
    try {
      if (color == null) {
        return null;
      }
    
      for (int i=0; i<presetColors.length; i++) {
        // Names are matched by index, so the order of the preset colors and of the name keys must
        // agree.
        if (color.equals(presetColors[i])) {
          return colorNames[i];
        }
      }
      
      // The color may not be one of the presets.
      return "";
    }
    catch (Exception e) {
      // Any failure, such as fewer names than presets, gives an empty name.
      return "";
    }
  }
  
  /** Load the names for color choices from resource bundle strings. */
  private static void loadColorNames() {
    final String[] names = MarkupColors.getColorNameKeys();
    // When no keys are returned, colorNames stays null, and a later lookup fails into the
    // empty-name case.
    if (names != null) {
      colorNames = new String[names.length];
      for (int i=0; i<names.length; i++) {
        try {
        	colorNames[i] = Resources.loadString(names[i],"VueDialog");
        }
        catch (Exception e) {
          // A name that fails to load becomes null, and a lookup for that color returns null.
          colorNames[i] = null;
        }
      }
    }
  }
}
