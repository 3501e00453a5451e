/*
 * Extends AWT Font with an extra underline style bit and a fractional width and height. The
 * underline bit is removed before the style reaches Font and is kept in m_style. Sizes given as a
 * width and height become a point size through the font's measured height at 200 points and a
 * fixed width-to-height ratio. Also caches the platform font list, dropping the Dialog names on
 * Microsoft VMs.
 */
package com.melsanor.graphics;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.JavaVendor;

import java.awt.Font;
import java.awt.Toolkit;
import java.util.Vector;

public class MFont extends Font {

	//standard names for fonts
	public static final String FONT_MONOSPACED = "Monospaced";
	public static final String FONT_DIALOGINPUT = "DialogInput";
	public static final String FONT_DIALOG = "Dialog";
	//for the underlined style
	public static final int UNDERLINE = 4;

	/**
	 * Set on the first getFontList call or by setFontList, and shared by all instances.
	 */
	private static String[] cachedFontList = null;

	private int m_style = 0;
	//width and height of the font
	protected double m_width = 0.0;
	protected double m_height = 0.0;

	static final long serialVersionUID = -1888206003458849236L;

	/**
	 * Keeps the underline bit if f is already an MFont; a plain Font contributes only its own
	 * style.
	 */
	public MFont(Font f) {
		this(f.getName(), extendedStyleOf(f), f.getSize());
	}

	public MFont(String name, int style, int size) {
		super(nonNullName(name), stripUnderline(style), size);
		m_style = style;
		// Height is the point size divided by the metric factor: if the 200-point font measures
		// 240 high, the factor is about 0.833, so size 12 gives a height of 14.4 and a width of
		// 14.4 × 0.4 = 5.76.
		double dPointSizePerHeight = (double) size / scaleByMetrics(nonNullName(name), 1.0);
		setDimensions(dPointSizePerHeight * getHeightToWidthRatio(), dPointSizePerHeight);
	}

	public MFont(String name, int style, double width, double height) {
		// Font needs an int size, so the fitted size is rounded, while the exact width and height
		// are still stored.
		super(nonNullName(name), stripUnderline(style), roundedFontSize(nonNullName(name), width, height));
		setDimensions(width, height);
		m_style = style;
	}

	/**
	 * Keeps the name and the extended style, underline included, at the new size.
	 */
	public MFont getFont(double width, double height) {
		return new MFont(getName(), getExtendedStyle(), width, height);
	}

	public int getExtendedStyle() {
		return m_style;
	}

	/**
	 * Recomputes the unrounded point size from the stored width and height, so it can differ from
	 * getSize().
	 */
	public double getDoubleFontSize() {
		return fittedFontSize(getName(), m_width, m_height);
	}

	private static final int extendedStyleOf(Font f) {
		if (f instanceof MFont)
			return ((MFont) f).getExtendedStyle();
		return f.getStyle();
	}

	private static int stripUnderline(int style) {
		return (style & ~(UNDERLINE));
	}

	private static String nonNullName(String name) {
		return (name == null) ? FONT_DIALOG : name;
	}

	private static int roundedFontSize(String name, double width, double height) {
		return (int) Math.round(fittedFontSize(name, width, height));
	}

	private static double fittedFontSize(String name, double width, double height) {
		// The tighter dimension wins: width 10, height 30 and ratio 0.4 give min(25, 30) = 25
		// before the metric scaling.
		return scaleByMetrics(name, Math.min(width / getHeightToWidthRatio(name), height));
	}

	/*
	   Scales a point size by the ratio of 200 to the actual height of the
	   font at 200 points, so that the resulting font has the wanted height.
	 */
	private static double scaleByMetrics(String name, double dPointSize) {
		double dScaleFactor = 1.0;
		try {
			// Builds a font and queries the toolkit on every call; a measured height of 240 gives
			// a factor of about 0.833.
			dScaleFactor = 200.0 / Toolkit.getDefaultToolkit().getFontMetrics(new Font(name, Font.PLAIN, 200)).getHeight();
		} catch (NullPointerException npe) {
			// If the toolkit throws a NullPointerException, the point size is returned unscaled.
			dScaleFactor = 1.0;
		}
		return dPointSize * dScaleFactor;
	}

	private void setDimensions(double width, double height) {
		m_width = width;
		m_height = height;
	}

	public double getHeightToWidthRatio() {
		return getHeightToWidthRatio(getName());
	}

	public static double getHeightToWidthRatio(String name) {
		//ratio of width to height; monospaced fonts are wider
		double fontSizeScale = 0.4;
		// Only these two names get 0.5; all others, null included, get 0.4.
		if (FONT_MONOSPACED.equals(name) || FONT_DIALOGINPUT.equals(name))
			fontSizeScale = 0.5;

		return fontSizeScale;
	}

	/**
	 * Read from m_style, because the style passed to Font had this bit removed.
	 */
	public boolean isUnderline() {
		return ((m_style & UNDERLINE) != 0);
	}


	public PAN_CtlPoint get2DSize() {
		return new PAN_CtlPoint(m_width, m_height);
	}

	//loads the font list once and caches it
	public static String[] getFontList() {
		if (cachedFontList == null) {
			cachedFontList = Toolkit.getDefaultToolkit().getFontList();
			// Filtering happens once here; later calls return the same array, so a caller that
			// changes it also changes the cache.
			filterFontList();
		}

		return cachedFontList;
	}

	public static void setFontList(String[] fonts) {
		if (fonts != null) {
			int iCount = fonts.length;
			String[] tempFontList = new String[iCount];
			// Copies the caller's array first, so later changes the caller makes to it do not
			// reach the cache on VMs where filtering returns the array unchanged.
			System.arraycopy(fonts, 0, tempFontList, 0, iCount);
			tempFontList = filterFontNames(tempFontList);
			cachedFontList = tempFontList;
		}
	}

	private static void filterFontList() {
		cachedFontList = filterFontNames(cachedFontList);
	}

	private static String[] filterFontNames(String[] fontNames) {
		// On non-Microsoft VMs the array is returned as given.
		if (!JavaVendor.isMicrosoft()) {
			// nothing to do
		} else if (fontNames == null) {
			// nothing to filter
		} else {
			//On Microsoft VMs the Dialog and DialogInput entries are removed.
			Vector desiredFonts = new Vector();
			for (int i = 0;
					(fontNames != null) && (i < fontNames.length);
					i++) {
				String name = fontNames[i];
				//remove dialog names
				if (name.equals("Dialog") || name.equals("DialogInput")) {
				} else {
					desiredFonts.addElement(name);
				}
			}
			// The result is a new, shorter array, and the remaining names keep their order.
			fontNames = new String[desiredFonts.size()];
			desiredFonts.copyInto(fontNames);
		}
		return fontNames;
	}


	public static MFont getDefault() {
		// Style 0 is Font.PLAIN with no underline.
		return new MFont("Monospaced", 0, 12);
	}

}
