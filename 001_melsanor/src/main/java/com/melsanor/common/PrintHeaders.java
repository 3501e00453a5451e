package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.util.Profile;

import java.io.Serializable;

/**
 * This encapsulates the header and footer settings of printing stored in the profile: three
 * header texts, three footer texts, their font and whether they are aligned to the margins.
 */
public class PrintHeaders implements Serializable {

	private String m_topLeft;
	private String m_topCenter;
	private String m_topRight;
	private String m_bottomLeft;
	private String m_bottomCenter;
	private String m_bottomRight;

	private boolean m_alignedToMargins;

	/**
	 * Index of the text field that had the focus in the header dialog: 0 to 2 for the header
	 * texts (left, center, right), 3 to 5 for the footer texts.
	 */
	private int m_focusedField;

	/**
	 * Must not be null: setProfile, getProfile and the copy constructor all read its name, style
	 * and size.
	 */
	private CFont m_font;

	// WIN.INI sectionnames/entry keywords that identify the headers.
	public static final String SECTION_PRINT_HEADERS = "PrintHeaders";
	public static final String ENTRY_PH_TOPLEFT = "TopLeft";
	public static final String ENTRY_PH_TOPCENTER = "TopCenter";
	public static final String ENTRY_PH_TOPRIGHT = "TopRight";
	public static final String ENTRY_PH_BOTTOMLEFT = "BottomLeft";
	public static final String ENTRY_PH_BOTTOMCENTER = "BottomCenter";
	public static final String ENTRY_PH_BOTTOMRIGHT = "BottomRight";
	public static final String ENTRY_PH_ALIGNTOMARGINS = "AlignToMargins";
	public static final String ENTRY_PH_FONTNAME = "FontName";
	public static final String ENTRY_PH_FONTSTYLE = "FontStyle";
	public static final String ENTRY_PH_FONTSIZE = "FontSize";

	/**
	 * Keeps serialized objects readable across builds; change it only when the serialized form
	 * changes.
	 */
	static final long serialVersionUID = 4410276394187617063L;

	/**
	 * Creates a new PrintHeaders object with empty texts and a 10pt sans serif font.
	 */
	public PrintHeaders() {
		m_topLeft = "";
		m_topCenter = "";
		m_topRight = "";
		m_bottomLeft = "";
		m_bottomCenter = "";
		m_bottomRight = "";
		m_alignedToMargins = false;
		m_focusedField = 0;
		m_font = Graphics2DFactory.createFont("SansSerif", 0, 10);
	}

	/**
	 * Creates a new PrintHeaders object using the settings from an existing one; the font is
	 * rebuilt, so the copy does not share it.
	 */
	public PrintHeaders(PrintHeaders headers) {
		m_topLeft = headers.getTopLeftText();
		m_topCenter = headers.getTopCenterText();
		m_topRight = headers.getTopRightText();
		m_bottomLeft = headers.getBottomLeftText();
		m_bottomCenter = headers.getBottomCenterText();
		m_bottomRight = headers.getBottomRightText();
		m_alignedToMargins = headers.isAlignedToMargins();
		// The focused field is copied too, although the profile never stores it.
		m_focusedField = headers.getFocusedField();
		CFont font = headers.getFont();
		// Throws NullPointerException if the source has no font.
		m_font = Graphics2DFactory.createFont(font.getName(), font.getStyle(), font.getSize());
	}

	public String getTopLeftText() {
		return m_topLeft;
	}

	public void setTopLeftText(String text) {
		m_topLeft = text;
	}

	public String getTopCenterText() {
		return m_topCenter;
	}

	public void setTopCenterText(String text) {
		m_topCenter = text;
	}

	public String getTopRightText() {
		return m_topRight;
	}

	public void setTopRightText(String text) {
		m_topRight = text;
	}

	public String getBottomLeftText() {
		return m_bottomLeft;
	}

	public void setBottomLeftText(String text) {
		m_bottomLeft = text;
	}

	public String getBottomCenterText() {
		return m_bottomCenter;
	}

	public void setBottomCenterText(String text) {
		m_bottomCenter = text;
	}

	public String getBottomRightText() {
		return m_bottomRight;
	}

	public void setBottomRightText(String text) {
		m_bottomRight = text;
	}

	public boolean isAlignedToMargins() {
		return m_alignedToMargins;
	}

	public void setAlignedToMargins(boolean aligned) {
		m_alignedToMargins = aligned;
	}

	public int getFocusedField() {
		return m_focusedField;
	}

	public void setFocusedField(int field) {
		m_focusedField = field;
	}

	public CFont getFont() {
		return m_font;
	}

	/**
	 * The font is kept as given; a null font makes the later profile and copy calls throw.
	 */
	public void setFont(CFont font) {
		m_font = font;
	}

	/**
	 * Loads the header settings from the profile; missing entries keep the current values.
	 */
	public void setProfile(Profile profile) {
		// The current font values are read first so each missing font entry falls back separately.
		// For example, a profile holding only FontSize 12 keeps the name and style and changes the
		// size to 12.
		String fontName = m_font.getName();
		int fontStyle = m_font.getStyle();
		int fontSize = m_font.getSize();

		m_topLeft = profile.getString(SECTION_PRINT_HEADERS, ENTRY_PH_TOPLEFT, m_topLeft);
		m_topCenter = profile.getString(SECTION_PRINT_HEADERS, ENTRY_PH_TOPCENTER, m_topCenter);
		m_topRight = profile.getString(SECTION_PRINT_HEADERS, ENTRY_PH_TOPRIGHT, m_topRight);
		m_bottomLeft = profile.getString(SECTION_PRINT_HEADERS, ENTRY_PH_BOTTOMLEFT, m_bottomLeft);
		m_bottomCenter = profile.getString(SECTION_PRINT_HEADERS, ENTRY_PH_BOTTOMCENTER, m_bottomCenter);
		m_bottomRight = profile.getString(SECTION_PRINT_HEADERS, ENTRY_PH_BOTTOMRIGHT, m_bottomRight);
		// getProfile writes this value as "1" or "0".
		m_alignedToMargins = profile.getBoolean(SECTION_PRINT_HEADERS, ENTRY_PH_ALIGNTOMARGINS, m_alignedToMargins);
		// A new font is always created, even when the profile has no font entries.
		m_font = Graphics2DFactory.createFont
			(
				profile.getString(SECTION_PRINT_HEADERS, ENTRY_PH_FONTNAME, fontName),
				profile.getInteger(SECTION_PRINT_HEADERS, ENTRY_PH_FONTSTYLE, fontStyle),
				profile.getInteger(SECTION_PRINT_HEADERS, ENTRY_PH_FONTSIZE, fontSize)
			);
	}

	/**
	 * Returns the settings which can be saved in a profile (.ini file); setProfile reads the same
	 * keys.
	 */
	public WIN_INIENTRY[] getProfile() {
		// The focused field is not written. Style and size are written as decimal text.
		return new WIN_INIENTRY[] {
			new WIN_INIENTRY(SECTION_PRINT_HEADERS, ENTRY_PH_TOPLEFT, m_topLeft),
			new WIN_INIENTRY(SECTION_PRINT_HEADERS, ENTRY_PH_TOPCENTER, m_topCenter),
			new WIN_INIENTRY(SECTION_PRINT_HEADERS, ENTRY_PH_TOPRIGHT, m_topRight),
			new WIN_INIENTRY(SECTION_PRINT_HEADERS, ENTRY_PH_BOTTOMLEFT, m_bottomLeft),
			new WIN_INIENTRY(SECTION_PRINT_HEADERS, ENTRY_PH_BOTTOMCENTER, m_bottomCenter),
			new WIN_INIENTRY(SECTION_PRINT_HEADERS, ENTRY_PH_BOTTOMRIGHT, m_bottomRight),
			new WIN_INIENTRY(SECTION_PRINT_HEADERS, ENTRY_PH_ALIGNTOMARGINS, m_alignedToMargins ? "1" : "0"),
			new WIN_INIENTRY(SECTION_PRINT_HEADERS, ENTRY_PH_FONTNAME, m_font.getName()),
			new WIN_INIENTRY(SECTION_PRINT_HEADERS, ENTRY_PH_FONTSTYLE, Integer.toString(m_font.getStyle())),
			new WIN_INIENTRY(SECTION_PRINT_HEADERS, ENTRY_PH_FONTSIZE, Integer.toString(m_font.getSize()))
		};
	}
}
