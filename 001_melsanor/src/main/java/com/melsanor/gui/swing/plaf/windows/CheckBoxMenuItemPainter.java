/*
 * Paints and sizes check box menu items in a Windows-style layout with a fixed left column for
 * check marks and small icons. Sizing and painting both run layoutMenuItem over one set of static
 * scratch rectangles, which resetBounds clears first, and can then snap icon, check and text into
 * fixed columns with layoutCheckRects. Items in one popup share data through client properties on
 * their parent component. Layout records the largest icon and text offsets there, and
 * computePreferredSize records the largest icon, text, accelerator, check and arrow widths and
 * adds them to the item's width, so items can line up with the widest one seen so far. Painting
 * fills the background, then draws borders, check, icon, text, accelerator and arrow, and restores
 * the graphics colour and font.
 */
package com.melsanor.gui.swing.plaf.windows;

import com.sun.java.swing.plaf.windows.WindowsCheckBoxMenuItemUI;
import com.sun.java.swing.plaf.windows.WindowsGraphicsUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.text.View;

/**
 * The UIDelegate for check box menu items.
 */
public class CheckBoxMenuItemPainter extends WindowsCheckBoxMenuItemUI {
    /**
     * When true, deriveHighlightColor prints the input and output colours in RGB and HSB to
     * standard output.
     */
    static private boolean debug = false;
    
	/**
	 * Gap added after the icon box when computing the default text x: 32 + 6 gives a text column
	 * at x = 38.
	 */
	private static final int ITEM_MARGIN = 6;
	/**
	 * The icon and check column widths are always used as a sum, 48; an icon wider than 48 is
	 * treated as one that already contains its own check and text area, and it suppresses the
	 * check column background.
	 */
	private static final int ICON_COLUMN_WIDTH = 24;
	private static final int CHECK_COLUMN_WIDTH = 24;
	/**
	 * Width of the gradient strip painted behind the check column.
	 */
	private static final int ICON_BOX_SIZE = 32;

	/**
	 * Client property names stored on the parent popup so that all its items share the widest
	 * measured values and line up with one another.
	 */
	static final String MAX_ARROW_ICON_WIDTH_KEY = "maxArrowIconWidth";
	static final String MAX_CHECK_ICON_WIDTH_KEY = "maxCheckIconWidth";
	static final String MAX_ICON_WIDTH_KEY = "maxIconWidth";
	static final String MAX_TEXT_WIDTH_KEY = "maxTextWidth";
	static final String MAX_ACC_WIDTH_KEY = "maxAccWidth";
	static final String MAX_ICON_OFFSET_KEY = "maxIconOffset";
	static final String MAX_TEXT_OFFSET_KEY = "maxTextOffset";

	/**
	 * Template used by resetBounds to zero the scratch rectangles.
	 */
	static Rectangle ZERO_BOUNDS = new Rectangle(0, 0, 0, 0);

	/**
	 * Scratch rectangles are static, so every instance of this delegate and of
	 * ComboAwareMenuItemUI writes into the same objects; each layout or paint pass must call
	 * resetBounds before using them and read them before another pass starts.
	 */
	static Rectangle iconBounds = new Rectangle();
	static Rectangle textBounds = new Rectangle();
	static Rectangle acceleratorBounds = new Rectangle();
	static Rectangle checkBounds = new Rectangle();
	static Rectangle arrowBounds = new Rectangle();
	/**
	 * Starts at Short.MAX_VALUE in both dimensions so that a layout run before any paint has an
	 * effectively unbounded view; resetBounds restores this size.
	 */
	static Rectangle viewBounds = new Rectangle(Short.MAX_VALUE, Short.MAX_VALUE);
	static Rectangle preferredSize = new Rectangle();

	/**
	 * Read once when the class loads, and placed between the modifier text and the key text of an
	 * accelerator.
	 */
	private static String acceleratorDelimiter = UIManager.getString("MenuItem.acceleratorDelimiter");

	/**
	 * 32 + 6 = 38, which is the x at which text starts when layoutCheckRects puts items into fixed
	 * columns.
	 */
	static int getDefaultArrowX() {
		return ICON_BOX_SIZE + ITEM_MARGIN;
	}
    
    /* 
     * Factory method
     */
    public static ComponentUI createUI(JComponent jc) {
        return new CheckBoxMenuItemPainter();
    }

    /**
     * Draws a white background whatever bgColor is passed. The check column gradient is left out
     * when the parent has recorded a maximum icon width above 48, that is, when some item in the
     * popup carries a wide icon.
     */
    protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor) {
		// Look up the widest icon recorded on the parent
		JComponent comp = getParentComponent(menuItem);
		Integer iiw = null;
		if (comp != null)
			iiw = (Integer)comp.getClientProperty(CheckBoxMenuItemPainter.MAX_ICON_WIDTH_KEY);

		boolean culledEdges = false;
		
		// Check if we have a standard checkbox item or an icon item
		if (iiw != null && iiw.intValue() > ICON_COLUMN_WIDTH + CHECK_COLUMN_WIDTH) {
			culledEdges = true;
		}
		
		fillBackground(g, menuItem, Color.WHITE, culledEdges);
    }

    /**
     * Restores the caller's graphics colour afterwards. With culledEdges false, the check column
     * strip is still left out when the item's own icon is wider than 48, so a wide-icon item never
     * gets the gradient.
     */
    static void fillBackground(Graphics g, JMenuItem menuItem, Color bgColor, boolean culledEdges) {
		Color saveColor = g.getColor();
		g.setColor(bgColor);
		g.fillRect(0, 0, menuItem.getWidth(), menuItem.getHeight());
		
		// Unless the edges are culled, paint the check column background
		if (!culledEdges) {
			Icon icon = menuItem.getIcon();
			if (icon == null || icon.getIconWidth() <= ICON_COLUMN_WIDTH + CHECK_COLUMN_WIDTH) {
				paintCheckBox(g, menuItem.getHeight());
			}
		}

		g.setColor(saveColor);
    }

	/**
	 * Moves icon, check and text into fixed columns: the icon starts at x = 4 and the text at x =
	 * 38. An icon 48 or wider keeps its computed position except for x. Example: view y = 2 and
	 * height 20 give icon y = 2 + 10 - 12 = 0, and a 16-wide check gets x = 4 + 12 - 8 = 8.
	 */
	private static void layoutCheckRects(Rectangle v, Rectangle iconRect, Rectangle checkRect, Rectangle textRect) {
		iconRect.x = 4;
		if (iconRect.width >= ICON_COLUMN_WIDTH + CHECK_COLUMN_WIDTH) {
			return;
		}
		iconRect.y = v.y + v.height / 2 - ICON_COLUMN_WIDTH / 2;

		checkRect.x = iconRect.x + ICON_COLUMN_WIDTH / 2 - checkRect.width / 2;
		textRect.x = getDefaultArrowX();
	}

    /**
     * Fills a 32-pixel strip over the full item height, using the gradient and background colour
     * from SWindowsToolBarUI.
     */
    static void paintCheckBox(Graphics g, int height) {
		SWindowsToolBarUI.paintGradient(g, ICON_BOX_SIZE, height, SWindowsToolBarUI.getBackgroundColor(), true, false);
    }

    /**
     * Brightens the colour and then cuts its saturation to 15%, which gives a pale tint of the
     * same hue. This tint fills the rollover, armed and border boxes.
     */
    private static Color deriveShadowColor(Color c) {
		float[] shadeHSB = {0f, 0f, 0f};
		Color shadowColor = c.brighter();
		Color.RGBtoHSB(shadowColor.getRed(), shadowColor.getGreen(), shadowColor.getBlue(), shadeHSB);
		shadeHSB[1] *= 0.15d;   // reduce saturation
		shadowColor = Color.getHSBColor(shadeHSB[0], shadeHSB[1], shadeHSB[2]);
		return shadowColor;
    }

    /**
     * Scales brightness and saturation by 1.15 and clamps each at 1. For example, brightness 0.9
     * becomes 1.035 and is clamped to 1, while saturation 0.5 becomes 0.575.
     */
    static Color deriveHighlightColor(Color c) {
		float[] shadeHSB = {0f, 0f, 0f};
		Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), shadeHSB);
        if (debug) {
            System.out.println("getBackHighlightColor:");
            System.out.println("    original RGB=" + c);
            System.out.println("    original HSB=[h=" + shadeHSB[0] + ",s=" + shadeHSB[1] + ",b=" + shadeHSB[2]);
        }

		shadeHSB[2] *= 1.15d;   // increase brightness
		if (shadeHSB[2] > 1d) {
			shadeHSB[2] = 1f;
		}

		shadeHSB[1] *= 1.15d;   // increase saturation
		if (shadeHSB[1] > 1d) {
			shadeHSB[1] = 1f;
		}
		
		Color backColor = Color.getHSBColor(shadeHSB[0], shadeHSB[1], shadeHSB[2]);
        if (debug) {
            System.out.println("    new HSB=[h=" + shadeHSB[0] + ",s=" + shadeHSB[1] + ",b=" + shadeHSB[2]);
            System.out.println("    new RGB=" + backColor);
        }
		return backColor;
    }

	/**
	 * Fills the rectangle with inner and then outlines it one pixel inside its bounds with outter.
	 * It leaves the graphics colour set to outter, so callers reset the colour afterwards.
	 */
	private static void paintBorderedRect(Graphics g, int x, int y, int width, int height, Color inner, Color outter) {
		// Fill the body
		g.setColor(inner);
		g.fillRect(x, y , width, height);

		// Draw the border
		g.setColor(outter);
		// top line
		g.drawLine(x, y, x + width - 1, y);
		// right line
		g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
		// bottom line
		g.drawLine(x + width -1, y + height - 1, x, y + height - 1);
		// left line
		g.drawLine(x, y + height - 1, x, y);
	}

	/**
	 * The parameter named checkRect is simply the text bounds. WindowsGraphicsUtils draws the text
	 * inside it with the graphics' current colour and font, and no mnemonic offset.
	 */
	private static void paintItemText(Graphics g,
										JMenuItem menuItem,
										Rectangle checkRect, String text) {
		WindowsGraphicsUtils.paintText(g, menuItem, checkRect,
										text, 0);
	}

	/**
	 * Clears the shared scratch rectangles so that values from the previous item do not leak into
	 * the next layout.
	 */
	private static void resetBounds() {
		iconBounds.setBounds(ZERO_BOUNDS);
		textBounds.setBounds(ZERO_BOUNDS);
		acceleratorBounds.setBounds(ZERO_BOUNDS);
		checkBounds.setBounds(ZERO_BOUNDS);
		arrowBounds.setBounds(ZERO_BOUNDS);

		viewBounds.setBounds(0, 0, Short.MAX_VALUE, Short.MAX_VALUE);
		preferredSize.setBounds(ZERO_BOUNDS);
	}

	/**
	 * True for every plain menu item and for submenus; false only for a JMenu sitting directly on
	 * a menu bar.
	 */
	private static boolean isDropdownItem(JMenuItem menu) {
		return !(menu instanceof JMenu) || !((JMenu)menu).isTopLevelMenu();
	}

	/**
	 * Returns null for a top-level menu or when the parent is not a JComponent; in that case no
	 * widths or offsets are shared, and each item is laid out on its own values.
	 */
	private static JComponent getParentComponent(JMenuItem menuItem) {
		JComponent parent = null;
		if (!(menuItem instanceof JMenu) || !((JMenu)menuItem).isTopLevelMenu()) {
			Container parentContainer = menuItem.getParent();
			if (parentContainer instanceof JComponent) {
				parent = (JComponent) parentContainer;
			}
		}
		return parent;
	}

    /**
     * Passes the model's selected state as showBorder and always enables the check columns, so the
     * armed highlight, not the single-location rollover style, is used here.
     */
    protected void paintMenuItem(Graphics g, JComponent c,
						 			 Icon checkIcon, Icon arrowIcon,
						 			 Color background, Color foreground,
						 			 int defaultTextIconGap) {
		JMenuItem b = (JMenuItem) c;
		paintBackground(g, b, background);

		ButtonModel model = b.getModel();

		paintMenuItemContents(g, c,
								model.isArmed(), model.isSelected(),
								checkIcon, arrowIcon,
								background, foreground, defaultTextIconGap,
								menuItem,
								acceleratorFont, getPropertyPrefix(), true, disabledForeground, acceleratorForeground	);
    }

	/**
	 * Builds text such as the modifier names, the delimiter and the key name. When the keystroke
	 * has no key code (a typed-character stroke), its key char is appended instead. Returns an
	 * empty string when there is no accelerator.
	 */
	private static String getAcceleratorText(JMenuItem menuItem) {
		KeyStroke accelerator = menuItem.getAccelerator();
		String acceleratorText = "";
		if (accelerator != null) {
			int modifiers = accelerator.getModifiers();
			if (modifiers > 0) {
				acceleratorText = KeyEvent.getKeyModifiersText(modifiers);
				acceleratorText += acceleratorDelimiter;
			}

			int keyCode = accelerator.getKeyCode();
			if (keyCode != 0) {
				acceleratorText += KeyEvent.getKeyText(keyCode);
			} else {
				acceleratorText += accelerator.getKeyChar();
			}
		}
		return acceleratorText;
	}

	/**
	 * Lays out the item in the shared rectangles and then paints, in order: the border, the check
	 * with its box, the icon with its box, the text, the right-aligned accelerator and the submenu
	 * arrow. The graphics colour and font are restored at the end; the accelerator font stays set
	 * only until then.
	 */
	static void paintMenuItemContents(Graphics g, JComponent c,
						 			  boolean isArmed, boolean showBorder,
						 			  Icon checkIcon, Icon arrowIcon,
						 			  Color backgroundColor, Color bfgColor,
						 			  int defaultTextIconGap,
						 			  JMenuItem menuItem,
						 			  Font acceleratorFont, String direction,
						 			  boolean showChecks,
						 			  Color disasblefg, Color afg) {
		JMenuItem b = (JMenuItem) c;
		ButtonModel model = b.getModel();

		final int menuWidth = b.getWidth();
		final int menuHeight = b.getHeight();
		final Insets insets = c.getInsets();

		resetBounds();

		// Shrinks the view to the inner area. With width 100, left inset 2 and right inset 3, x
		// becomes 2 and width becomes 100 - (3 + 2) = 95.
		viewBounds.setBounds(0, 0, menuWidth, menuHeight);
		viewBounds.x += insets.left;
		viewBounds.y += insets.top;
		viewBounds.width -= (insets.right + viewBounds.x);
		viewBounds.height -= (insets.bottom + viewBounds.y);

		Font holdf = g.getFont();
		Font f = c.getFont();
		g.setFont(f);
		FontMetrics fm = c.getFontMetrics(f);
		FontMetrics fmAccel = c.getFontMetrics(acceleratorFont);

		String acceleratorText = getAcceleratorText(b);
		Icon icon = b.getIcon();

		// layout the text and icon
		String text = layoutMenuItem(menuItem, direction,
										fm, b.getText(), fmAccel, acceleratorText,
										icon, checkIcon, arrowIcon,
										b.getVerticalAlignment(), b.getHorizontalAlignment(),
										b.getVerticalTextPosition(), b.getHorizontalTextPosition(),
										viewBounds,
										iconBounds, textBounds, acceleratorBounds,
										checkBounds, arrowBounds,
										b.getText() == null ? 0 : defaultTextIconGap, defaultTextIconGap
										);

		// Move the icon, check and text into their fixed columns
		if (showChecks) {
			layoutCheckRects(viewBounds, iconBounds, checkBounds, textBounds);
		}

		Color oldColor = g.getColor();

		// With checks shown, the highlight depends only on the armed state. Without checks, the
		// border starts 2 pixels down and marks the selected or rollover state instead.
		boolean singleLocation = !showChecks;
		// Paint the border

		if (model.isEnabled()) {
			if (singleLocation) {
				if (model.isSelected()) {
					paintBorderedRect(g, 0, 2, menuItem.getWidth(), menuItem.getHeight() - 2,
									deriveHighlightColor(menuItem.getBackground()), Color.GRAY);
				} else if (model.isRollover()) {
					paintBorderedRect(g, 0, 2, menuItem.getWidth(), menuItem.getHeight() - 2,
									deriveShadowColor(backgroundColor), backgroundColor);
				}
			} else {
				if (isArmed) {
					paintBorderedRect(g, 1, 0, menuItem.getWidth() - 2, menuItem.getHeight(),
									deriveShadowColor(backgroundColor), backgroundColor);
				}
			}
		}
        
		// Paint the check
		if (checkIcon != null) {
			if (model.isEnabled()) {
				g.setColor(oldColor);
			} else {
				g.setColor(Color.GRAY);
			}
			
			// The check and its surrounding box are drawn only for dropdown items without their
			// own icon, so an icon item shows no check mark.
			if (isDropdownItem(menuItem) && icon == null) {
				if (showBorder) {
					Color oc = g.getColor();
					Color bg = (isArmed && model.isEnabled())? backgroundColor: deriveShadowColor(backgroundColor);
					// Centres a 28 by 26 box on the check. With check x = 8 and width 16, the box
					// x is 8 + 8 - 12 - 2 = 2.
					paintBorderedRect(g,
										checkBounds.x + checkBounds.width/2 - ICON_COLUMN_WIDTH/2 - 2,
										checkBounds.y + checkBounds.height/2 - ICON_COLUMN_WIDTH/2 - 1,
										ICON_COLUMN_WIDTH + 4,
										ICON_COLUMN_WIDTH + 2,
										bg,
										backgroundColor);

					g.setColor(oc);
				}
				checkIcon.paintIcon(c, g, checkBounds.x, checkBounds.y);
			}
			g.setColor(oldColor);
		}

		Icon actualIcon = null;
		// Paint the icon
		if (icon != null) {
			// A disabled item uses getDisabledIcon, a pressed and armed item uses the pressed icon
			// or falls back to the normal one, and any other item uses the normal icon. If the
			// chosen icon is null, no icon or box is painted.
			if (!model.isEnabled()) {
				actualIcon = b.getDisabledIcon();
			} else if (model.isPressed() && isArmed) {
				actualIcon = b.getPressedIcon();
				if (actualIcon == null) {
					// Use default icon
					actualIcon = b.getIcon();
				}
			} else {
				actualIcon = b.getIcon();
			}

			if (actualIcon != null) {
				if (showBorder) {
					Color bg = (isArmed && model.isEnabled())? backgroundColor: deriveShadowColor(backgroundColor);
					// The box extends 2 pixels left and right and 1 pixel above and below the
					// icon.
					paintBorderedRect(g, iconBounds.x - 2, iconBounds.y - 1,
									actualIcon.getIconWidth() + 4, actualIcon.getIconHeight() + 2,
									bg, backgroundColor);
				}

				actualIcon.paintIcon(c, g, iconBounds.x, iconBounds.y);
				g.setColor(oldColor);
			}
		}

		// Draw the Text
		if (text != null) {
			// An item with HTML text carries a View under the "html" client property. That view
			// paints the text inside textBounds instead of plain string drawing.
			View v = (View) c.getClientProperty("html");
			if (v != null) {
				v.paint(g, textBounds);
			} else {
				Color oc = g.getColor();
				g.setColor(oldColor);
				paintItemText(g, b, textBounds, text);
				g.setColor(oc);
			}
		}

		// Draw the Accelerator Text
		if (acceleratorText != null && !acceleratorText.equals("")) {
			int acceleratorWidth = 0;
			JComponent parent = getParentComponent(menuItem);
			// Check to see if the parent JComponent has the client property
			// for the widest accelerator string. If it does
			// then we shift the x of the accelerator so that it aligns
			// to the right edge of the parent.
			if (parent != null) {
				// Without the shared maximum, the item's own width is used and the shift is zero.
				// Example: a stored maximum of 60 and an own width of 40 give a shift of 20.
				Integer accelWidthInt = (Integer)parent.getClientProperty(MAX_ACC_WIDTH_KEY);
				int maxAccWidth =  ((accelWidthInt != null)?
										(accelWidthInt.intValue()):
										acceleratorBounds.width);
				acceleratorWidth = maxAccWidth - acceleratorBounds.width;
			}

			g.setFont(acceleratorFont);
			if (!model.isEnabled()) {
				// draw grayed out accelerator
				if (disasblefg != null) {
					g.setColor(disasblefg);
					// Grows the bounds to include a point 20 pixels (the shift) to the left of the
					// current x, so painting starts further left and shorter accelerators line up
					// with the widest one.
					acceleratorBounds.add(acceleratorBounds.getX() - acceleratorWidth,
									fmAccel.getAscent());
					paintItemText(g, b,
							acceleratorBounds, acceleratorText);
				} else {
					// Without a disabled foreground colour, the text is drawn twice, first in a
					// brighter and then in a darker shade of the item background.
					g.setColor(b.getBackground().brighter());
					acceleratorBounds.add(acceleratorBounds.getX() - acceleratorWidth,
									fmAccel.getAscent());
					paintItemText(g, b,
									acceleratorBounds, acceleratorText);
					g.setColor(b.getBackground().darker());
					acceleratorBounds.add(-1, -1);
					paintItemText(g, b,
									acceleratorBounds, acceleratorText);
				}
			} else {
				g.setColor(afg);
				acceleratorBounds.add(acceleratorBounds.getX() - acceleratorWidth,
									fmAccel.getAscent());
				paintItemText(g, b, acceleratorBounds, acceleratorText);
			}
		}

		// Paint the Arrow
		if (arrowIcon != null && isDropdownItem(menuItem)) {
			if (!model.isEnabled()) {
				g.setColor(Color.GRAY);
			}
			arrowIcon.paintIcon(c, g, arrowBounds.x, arrowBounds.y);
		}
		g.setColor(oldColor);
		g.setFont(holdf);
	}

	private static boolean isLeftToRight(Component c) {
		return c.getComponentOrientation().isLeftToRight();
	}

	/**
	 * A null icon gives zero width and height, so it takes no space in the layout.
	 */
	private static void setIconBounds(Icon icon, Rectangle rect) {
		if (icon != null) {
			rect.width = icon.getIconWidth();
			rect.height = icon.getIconHeight();
		} else {
			rect.width = rect.height = 0;
		}
	}

	/**
	 * Compute the bounds of the icon, text, accelerator, check and arrow
	 * relative to the viewR rectangle and return the text.
	 */
	static String layoutMenuItem(JMenuItem menuItem,
											String direction,
											FontMetrics fm,
											String text,
											FontMetrics accelFm,
											String acceleratorText,
											Icon icon,
											Icon checkIcon,
											Icon arrowIcon,
											int verticalAlignment, int horizontalAlignment,
											int verticalTextPosition,
											int horizontalTextPosition,
											Rectangle viewR,
											Rectangle iconR,
											Rectangle textR,
											Rectangle acceleratorR,
											Rectangle checkR,
											Rectangle arrowR,
											int textIconGap, int menuItemGap) {
		// Places icon and text inside viewR first. Every later step shifts these results for
		// direction, the check column, the arrow column and the offsets shared with sibling items.
		SwingUtilities.layoutCompoundLabel(
										menuItem,
										fm,
										text,
										icon,
										verticalAlignment, horizontalAlignment,
										verticalTextPosition, horizontalTextPosition,
										viewR, iconR, textR, textIconGap);
		/* Initialize the accelerator text bounds rectangle
		* acceleratorR.  If a null or an empty String
		* was specified we substitute "" here
		* and use 0,0,0,0 for acceleratorR.
		*/
		if (acceleratorText == null || acceleratorText.equals("")) {
			acceleratorR.height = acceleratorR.width = 0;
			acceleratorText = "";
		} else {
			acceleratorR.width = accelFm.stringWidth(acceleratorText);
			acceleratorR.height = accelFm.getHeight();
		}

		// Initialize the checkIcon bounds rectangle checkR
		if (isDropdownItem(menuItem)) {
			setIconBounds(checkIcon, checkR);
			setIconBounds(arrowIcon, arrowR);
		}

		JComponent jmc = getParentComponent(menuItem);
		// Taken before the horizontal shifts; only its vertical centre is used, to align
		// accelerator, arrow and check.
		Rectangle labelRect = iconR.union(textR);

		int gap = menuItemGap;
		int minOffset = 0;

		// Get the check offset
		Object off = UIManager.get(direction + ".checkIconOffset");
		if (off instanceof Integer) {
			gap = ((Integer)off).intValue();
		}

		if (isLeftToRight(menuItem)) {
			// Get the minimum text offset
		    Object minTextOffset = UIManager.get(direction + ".minimumTextOffset");
            if (minTextOffset instanceof Integer) {
				minOffset =  ((Integer)minTextOffset).intValue();
			} else {
				minOffset = 0;
		    }

			// SPLIT ICONS INTO LEFT AND RIGHT
			// LAYOUT TEXT BETWEEN RIGHT AND LEFT
			textR.x += menuItemGap;
			iconR.x += menuItemGap;

			// Right-aligns the accelerator before the arrow column. With view x 2, width 95, arrow
			// 8, gap 4 and accelerator 40, it sits at 2 + 95 - 8 - 4 - 40 = 45.
			acceleratorR.x = viewR.x + viewR.width - arrowR.width - menuItemGap - acceleratorR.width;

			// Check for drop down menu, adjust the textR.x
			// to include the space for the check mark column and the
			// arrow column
			if (isDropdownItem(menuItem)) {
				checkR.x = viewR.x + gap;

				// No icon or there is a check icon: include the check width
				if (icon == null || checkIcon != null) {
					// An icon is pushed past the check column only when there is no icon or a
					// check icon exists; text is always pushed past it.
					iconR.x += menuItemGap + checkR.width;
				}
				textR.x += menuItemGap + checkR.width;

				// Apply the minimum text offset
				textR.x = Math.max(textR.x, minOffset);

				arrowR.x = viewR.x + viewR.width - menuItemGap - arrowR.width;
			}

			if (jmc != null) {
				Integer iIconOff = (Integer)jmc.getClientProperty(CheckBoxMenuItemPainter.MAX_ICON_OFFSET_KEY);
				Integer iTextOff = (Integer)jmc.getClientProperty(CheckBoxMenuItemPainter.MAX_TEXT_OFFSET_KEY);

				int iconOff = (iIconOff == null)? 0: iIconOff.intValue();
				int textOff = (iTextOff == null)? 0: iTextOff.intValue();

				int iconRelOff = iconR.x - viewR.x;
				int textRelOff = textR.x - viewR.x;

				// The first item with the larger offset stores it on the parent. Any item with a
				// smaller or equal offset is moved to the stored one. Example: own offset 30 and
				// stored 38 put the text at viewR.x + 38. Stored offsets only grow here.
				if (textRelOff > textOff) {
					jmc.putClientProperty(CheckBoxMenuItemPainter.MAX_TEXT_OFFSET_KEY, new Integer(textRelOff));
				} else {
					textR.x = textOff + viewR.x;
				}
	
				if (icon != null) {
					if ((horizontalTextPosition == SwingConstants.TRAILING) || (horizontalTextPosition == SwingConstants.RIGHT)) {
						if (iconRelOff > iconOff) {
							jmc.putClientProperty(CheckBoxMenuItemPainter.MAX_ICON_OFFSET_KEY, new Integer(iconRelOff));
						} else {
							iconR.x = iconOff + viewR.x;
						}
					} else if ((horizontalTextPosition == SwingConstants.LEADING) || (horizontalTextPosition == SwingConstants.LEFT)) {
						// When the text leads, the icon follows the text after one gap; when it is
						// centred, the icon is centred under the text but never left of the shared
						// icon offset.
						iconR.x = textR.x + textR.width + menuItemGap;
					} else {
						iconR.x = Math.max(textR.x + textR.width/2 - iconR.width/2, iconOff + viewR.x);
					}
					
				}
			}
		} else {
			// SPLIT ICONS INTO LEFT AND RIGHT
			// LAYOUT TEXT BETWEEN RIGHT AND LEFT
			textR.x -= menuItemGap;
			iconR.x -= menuItemGap;

			// Right-to-left mirror of the branch above: offsets are measured from the right edge
			// of the view, the accelerator and arrow sit on the left, and the check sits on the
			// right.
			acceleratorR.x = viewR.x + menuItemGap + arrowR.width;

			// Based on whether we have a check icon decide where the left of the
			// text extends
			if (isDropdownItem(menuItem)) {
				checkR.x = viewR.x + viewR.width - gap - checkR.width;

				// No icon or there is a check icon
				if (icon == null || checkIcon != null) {
					iconR.x -= (menuItemGap + checkR.width);
				}
				textR.x -= (menuItemGap + checkR.width);

				arrowR.x = viewR.x + menuItemGap;
			}

			if (jmc != null) {
				Integer iIconOff = (Integer)jmc.getClientProperty(CheckBoxMenuItemPainter.MAX_ICON_OFFSET_KEY);
				Integer iTextOff = (Integer)jmc.getClientProperty(CheckBoxMenuItemPainter.MAX_TEXT_OFFSET_KEY);

				int iconOff = (iIconOff == null)? 0: iIconOff.intValue();
				int textOff = (iTextOff == null)? 0: iTextOff.intValue();

				int iconRelOff = viewR.x + viewR.width - iconR.x - iconR.width;
				int textRelOff = viewR.x + viewR.width - textR.x - textR.width;
				
				if (textRelOff > textOff) {
					jmc.putClientProperty(CheckBoxMenuItemPainter.MAX_TEXT_OFFSET_KEY, new Integer(textRelOff));
				} else {
					// Moves the text so its right edge sits the stored offset in from the view's
					// right edge.
					textR.x = viewR.x + viewR.width - textOff - textR.width;
				}
	
				if (icon != null) {
					if ((horizontalTextPosition == SwingConstants.TRAILING) || (horizontalTextPosition == SwingConstants.LEFT)) {
						if (iconRelOff > iconOff) {
							jmc.putClientProperty(CheckBoxMenuItemPainter.MAX_ICON_OFFSET_KEY, new Integer(iconRelOff));
						} else {
							iconR.x = viewR.x + viewR.width - iconOff - iconR.width;
						}
					} else if ((horizontalTextPosition == SwingConstants.LEADING) || (horizontalTextPosition == SwingConstants.RIGHT)) {
						iconR.x = textR.x - menuItemGap - iconR.width;
					} else {
						// Centres the icon on the text, then pulls it left if its right edge would
						// cross the shared icon offset.
						iconR.x = textR.x + textR.width/2 - iconR.width/2;
						if (iconR.x + iconR.width > viewR.x + viewR.width - iconOff) {
							iconR.x = iconR.x = viewR.x + viewR.width - iconOff - iconR.width;
						}
					}
				}
			}
		}

		// Centres the accelerator, arrow and check vertically on the label. Example: label y 2 and
		// height 20 with a 16-high check give check y = 2 + 10 - 8 = 4.
		acceleratorR.y = labelRect.y + labelRect.height/2 - acceleratorR.height/2;

		if (isDropdownItem(menuItem)) {
			arrowR.y = labelRect.y + labelRect.height/2 - arrowR.height/2;
			checkR.y = labelRect.y + labelRect.height/2 - checkR.height/2;
		}

		// The returned string is the text argument itself.
		return text;
	}

	protected Dimension getPreferredMenuItemSize(JComponent c,
						 			                 Icon checkIcon,
						 			                 Icon arrowIcon,
						 			                 int defaultTextIconGap) {
		// Uses an end gap of 10 after the text column and no extra gap before the arrow.
		return computePreferredSize(c, checkIcon, arrowIcon,
									defaultTextIconGap, menuItem,
									acceleratorFont, getPropertyPrefix(), true, 10, 0);
	}

	/**
	 * Height is the tallest of label, check, arrow and accelerator. Width is built by the
	 * updateMaxProperty calls below, each adding a shared maximum and its gap, so the order of
	 * calls only affects which properties grow. Insets are added last, and the result is made odd.
	 * The Dimension comes from getSize on the shared rectangle.
	 */
	static Dimension computePreferredSize(JComponent c,
						 			 Icon checkIcon, Icon arrowIcon,
						 			 int defaultTextIconGap,
						 			 JMenuItem menuItem,
						 			 Font acceleratorFont,
						 			 String direction,
						 			 boolean showChecks,
						 			 int endGap, int defaultItemGap) {
		JMenuItem b = (JMenuItem) c;
		Icon icon = b.getIcon();
		String text = b.getText();
		String acceleratorText = getAcceleratorText(b);

		Font f = b.getFont();
		FontMetrics fm = b.getFontMetrics(f);
		FontMetrics fmAccel = b.getFontMetrics(acceleratorFont);

		resetBounds();

		layoutMenuItem(menuItem, direction, fm, text, fmAccel, acceleratorText,
																icon, checkIcon, arrowIcon,
																b.getVerticalAlignment(), b.getHorizontalAlignment(),
																b.getVerticalTextPosition(), b.getHorizontalTextPosition(),
																viewBounds, iconBounds, textBounds,
																acceleratorBounds, checkBounds, arrowBounds,
																text == null ? 0 : defaultTextIconGap,
																defaultTextIconGap);

		// Layout the check icon only if we need to
		if (showChecks) {
			layoutCheckRects(viewBounds, iconBounds, checkBounds, textBounds);
		}

		// Compute the max height
		Rectangle labelRect = iconBounds.union(textBounds);

		preferredSize.height = maxOf(labelRect.height,
										checkBounds.height,
										arrowBounds.height,
										acceleratorBounds.height);

		// Start off with the text/icon gap
		preferredSize.width = defaultTextIconGap;

		JComponent jmc = getParentComponent(menuItem);
		boolean showCheckAndText = false;

		if (showChecks) {
			// If the icon internally includes all the stuff they will all
			// be aligned, otherwise they have various alignments
			if (iconBounds.width > ICON_COLUMN_WIDTH + CHECK_COLUMN_WIDTH) {
				// Stores one less than the icon width; a 60-wide icon records 59, which is still
				// above 48, so paintBackground treats the popup as holding wide icons.
				updateMaxProperty(jmc, MAX_ICON_WIDTH_KEY, iconBounds.width - 1, 0, false);
			} else {
				Integer iiw = (jmc != null)? (Integer)jmc.getClientProperty(CheckBoxMenuItemPainter.MAX_ICON_WIDTH_KEY) : null;

				// Items beside wide icon items are aligned under the text
				if (iiw != null && iiw.intValue() > ICON_COLUMN_WIDTH + CHECK_COLUMN_WIDTH) {
					// Next to wide icon items, a normal item's text counts toward the icon column
					// (38 plus its text width), so its text width is not added a second time
					// below.
					updateMaxProperty(jmc, MAX_ICON_WIDTH_KEY, getDefaultArrowX() + textBounds.width, 0, false);
					showCheckAndText = true;
				} else {
					updateMaxProperty(jmc, MAX_ICON_WIDTH_KEY, getDefaultArrowX(), 0, false);
				}
			}
		} else {
			updateMaxProperty(jmc, MAX_ICON_WIDTH_KEY, iconBounds.width, defaultTextIconGap, false);
		}

		// Do not give it twice the width
		if (!showCheckAndText) {
			updateMaxProperty(jmc, MAX_TEXT_WIDTH_KEY, textBounds.width, defaultTextIconGap + endGap, false);
		}

		// Always show the accelerator gap
		updateMaxProperty(jmc, MAX_ACC_WIDTH_KEY, acceleratorBounds.width, defaultTextIconGap, false);

		if (isDropdownItem(menuItem)) {
			if (!showChecks) {
				updateMaxProperty(jmc, MAX_CHECK_ICON_WIDTH_KEY, checkBounds.width, defaultTextIconGap, true);
			} else {
				// With checks shown, the check column width is already inside the icon column, so
				// only the zero-value extension applies: extendIfZero adds the gap, which here is
				// also 0.
				updateMaxProperty(jmc, MAX_CHECK_ICON_WIDTH_KEY, 0, 0, true);
			}

			// Only update the arrow width and gap with only one at a time
			if (iconBounds.width <= ICON_COLUMN_WIDTH + CHECK_COLUMN_WIDTH && !showCheckAndText) {
				updateMaxProperty(jmc, MAX_ARROW_ICON_WIDTH_KEY, arrowBounds.width, defaultTextIconGap + defaultItemGap, false);
			}
		}

		Insets insets = b.getInsets();
		if (insets != null) {
			preferredSize.width += insets.left + insets.right;
			preferredSize.height += insets.top + insets.bottom;
		}

		// Force an odd width
		if (preferredSize.width % 2 == 0) {
			preferredSize.width++;
		}

		// Force an odd height unless the prefix asks for even heights
		if (preferredSize.height % 2 == 0 && Boolean.TRUE != UIManager.get(direction + ".evenHeight")) {
			preferredSize.height += 1;
		}

		return preferredSize.getSize();
	}

	/**
	 * Starts from Integer.MIN_VALUE, so negative inputs are handled and the largest of the four is
	 * returned.
	 */
	private static int maxOf(int w, int x, int y, int z) {
		int max = Integer.MIN_VALUE;
		if (w > max) {
			max = w;
		}
		if (x > max) {
			max = x;
		}
		if (y > max) {
			max = y;
		}
		if (z > max) {
			max = z;
		}
		return max;
	}

	/**
	 * Raises the stored maximum on comp when testValue exceeds it, then adds gap plus the maximum
	 * to preferredSize.width. Example: stored 60, test 50 and gap 14 add 74 and leave 60 stored. A
	 * zero maximum adds the gap only when extendIfZero is true. With no parent, testValue itself
	 * is used and nothing is stored.
	 */
	private static void updateMaxProperty(JComponent comp, String key, int testValue, int gap, boolean extendIfZero) {
		Integer iWidth = null;
		if (comp != null) {
			iWidth = (Integer)comp.getClientProperty(key);
		}
		
		if (iWidth == null) {
			iWidth = new Integer(0);
		}
		
		if (testValue > iWidth.intValue()) {
			iWidth = new Integer(testValue);
			if (comp != null) {
				comp.putClientProperty(key, iWidth);
			}
		}
		
		if (iWidth.intValue() > 0) {
			preferredSize.width += gap;
			preferredSize.width += iWidth.intValue();
		} else if (extendIfZero) {
			preferredSize.width += gap;
		}
	}
}
