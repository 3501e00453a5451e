package com.melsanor.graphics2d.impl;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CTextMetrics;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

class JFont extends Font implements CFont{

	public static final int BASE_SIZE = 1024;

	// sample text used to measure the average character width
	private static final String ALPHABET =
	   "abcdefghijklmnopqrstuvwxyz      .";

	/**
	 * Holds width (x), line height (y) and real point size (z); these start values are replaced in
	 * every constructor.
	 */
	protected final PAN_CtlPoint m_size = new PAN_CtlPoint(10,6,12);
	private double m_avgCharWidth;
	private int m_style;
    static final long serialVersionUID = 766269516086889828L;
	public JFont(Font f) {
		this(f.getName(), extendedStyleOf(f), f.getSize());
    }

	public JFont(String name, int style, int size) {
		super(nonNullName(name), toAWTStyle(style), size);
		// Measures at BASE_SIZE and then scales down, so a size of 12 scales the metrics by
		// 12/1024.
		measureFont(getName(), style, BASE_SIZE, m_size);
		m_size.scale(((double)size)/((double)BASE_SIZE));
		m_style = style;
	}

	public JFont(String name, int style, double width, double height) {
		this(name, style, new PAN_CtlPoint(width, height));
	}

	public JFont(String name, int style, PAN_CtlPoint font) {
		// AWT needs an int size, so the fitted size is rounded to nearest, e.g. 11.6 becomes 12,
		// while m_size keeps the exact target.
		super(nonNullName(name), toAWTStyle(style),
			(int)(fitFontSize(nonNullName(name), style, font)+0.5));
		m_size.setPoint(font);
        m_style = style;
	}

	/**
	 * Returns the extended-style bit-flag combination of Font.BOLD, Font.ITALIC as well as MELSANOR-specific bits.
	 */
	public int getExtendedStyle() {
		return m_style;
	}

	/**
	 * Returns double value representing the real font size, rather than AWT's getSize() that returns truncated value.
	 */
	public double getDoubleFontSize() {
		return m_size.z;
	}

	public double getHeightToWidthRatio() {
		return m_size.y / m_size.x;
	}

	/**
	 * Drops the extended bits such as underline (4), because AWT knows only BOLD and ITALIC.
	 */
	private static int toAWTStyle(int style) {
		return ((style&Font.BOLD)!=0 ? Font.BOLD : 0) |
			((style&Font.ITALIC)!=0 ? Font.ITALIC : 0);
	}

	private static final int extendedStyleOf(Font f) {
		return (f instanceof CFont) ? ((CFont)f).getExtendedStyle() : f.getStyle();
	}

	private static String nonNullName(String name) {
		// A null name falls back to the logical "Dialog" font.
		return (name != null) ? name: "Dialog";
	}

	private static final PAN_CtlPoint measureFont(String name, int extStyle, int size, PAN_CtlPoint dest) {
		if (dest == null) dest = new PAN_CtlPoint(6, 12, 10);

		Font font = new Font(name, toAWTStyle(extStyle), size);
		FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
		dest.x = averageCharWidth(font);
		dest.y = fm.getHeight();
		dest.z = size;

		return dest;
	}

	/**
	 * Given font name, style, and target glyph size (with width set to a non-positive value if only the height is to be fitted),
	 * computes the font size fitting the target relative to a BASE_SIZE font and stores it in the z field of the target.
	 * @param name font name
	 * @param style desired style (currently only defined as Font.BOLD, Font.ITALIC, and their bitwise OR.)
	 * @param dest target font glyph size, whose x (width) field should be non-positive if only the height is to be fitted.
	 * @return fitted font size; 12 if dest is null, 1 if the target height is non-positive.
	 */
	public static double fitFontSize(String name, int style, PAN_CtlPoint dest) {
		double scale = 12.0;

		if (dest != null) {
			PAN_CtlPoint fontInfo = measureFont(name, style, BASE_SIZE, new PAN_CtlPoint(6, 12, 10));
			// A non-positive target height zeroes the target and returns size 1 so that the caller
			// never builds a zero-size font.
			if (dest.y<=0) {
				dest.x = dest.y = dest.z = 0;
				return 1;
			}
			// Example: a target height of 24 against a BASE_SIZE line height of 1200 gives ratio
			// 0.02 and scale 20.48.
			double ratio = dest.y / fontInfo.y;
			scale = BASE_SIZE * ratio;
			// With a width given, the smaller of the height and width fits is kept so that the
			// glyphs fit in both directions.
			if (dest.x<=0)
				dest.x = fontInfo.x * ratio;
			else
				scale = Math.min(scale, BASE_SIZE * dest.x / fontInfo.x);
			dest.z = scale;
		}
		return scale;
	}

    public boolean isUnderline(){
        // Bit 4 of the extended style marks underline; AWT does not carry it.
        return ((getExtendedStyle()&4) != 0);
    }

    public double getWidth(){
        return m_size.x;
    }

    public double getHeight(){
        return m_size.y;
    }

    public CTextMetrics getTextMetrics(String str) {
        return new p(str, this);
    }

    public CTextMetrics getTextMetrics(){
        return new p( "X", this );
    }

    public double getAvgCharWidth(){
        return averageCharWidth( this );
    }

	private static double averageCharWidth(Font font){
		FontRenderContext frc = new FontRenderContext(null, true, true);

		Rectangle2D rect = font.getStringBounds(ALPHABET, frc);
		// The average is over the whole sample text, spaces and period included.
		return rect.getWidth() / ALPHABET.length();
	}


    public String toString(){
		return super.toString()+ ", " + m_size ;
    }
}
