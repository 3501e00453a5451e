package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.util.Profile;

import java.io.Serializable;

/**
 * This encapsulates the watermark settings stored in the profile.
 */
public class PrintWatermark implements Serializable{

	private String m_text;

	private int m_orientation;
	/**
	 * These orientation codes are saved and loaded as plain integers under the Orientation entry.
	 */
	public final static int DIAGONAL	= 0 ;
	public final static int HORIZONTAL	= 1 ;
	public final static int VERTICAL	= 2 ;

	private CFont m_font;
	
	// WIN.INI sectionnames/entry keyords that identify the watermark.
	public static final String SECTION_PRINT_WATERMARK = "PrintWatermark";
	public static final String ENTRY_PW_TEXT = "Text";
	public static final String ENTRY_PW_ORIENT = "Orientation";
	public static final String ENTRY_PW_FONTNAME = "FontName";
	public static final String ENTRY_PW_FONTSTYLE = "FontStyle";
	public static final String ENTRY_PW_FONTSIZE = "FontSize";

	static final long serialVersionUID = -3695878610979601548L;

    
	/**
	 * Creates a new PrintWatermark object with default values.
	 *
	 */
	public PrintWatermark() {
		// the default watermark is empty
		m_text = "";

		// default orientation is horizontal
		m_orientation = HORIZONTAL ;

		// default font is 24pt serif, style 2
		m_font = Graphics2DFactory.createFont("Serif", 2, 24) ;
	}

	/**
	 * Creates a new PrintWatermark object using the settings from an existing PrintWatermark object.
	 *
	 * @param watermark A PrintWatermark object to use to set values for this object.
	 */
	public PrintWatermark (PrintWatermark watermark) {
		// The font is rebuilt from its name, style and size, so the copy does not share a font
		// object with the original.
		m_text = new String(watermark.getText());
		m_orientation = watermark.getOrientation();
		CFont font = watermark.getFont();
		m_font = Graphics2DFactory.createFont(font.getName(), font.getStyle(), font.getSize());
	}

	/**
	 * Gets the watermark text.
	 *
	 * @return The watermark text.
	 */
	public String getText() {
	    return m_text;
	}

	/**
	 * Sets the watermark text.
	 *
	 * @param text The watermark text.
	 */
	public void setText(String text) {
	    m_text = text;
	}

	/**
	 * Gets the watermark orientation.
	 *
	 * @return The watermark orientation.
	 */
	public int getOrientation() {
	    return m_orientation;
	}

	/**
	 * Sets the watermark orientation.
	 *
	 * @param orientation The watermark orientation.
	 */
	public void setOrientation(int orientation) {
	    m_orientation = orientation;
	}

	/**
	 * Gets the watermark font.
	 *
	 * @return The watermark font.
	 */
	public CFont getFont() {
	    return m_font;
	}

	/**
	 * Sets the watermark font.
	 *
	 * @param font The watermark font.
	 */
	public void setFont(CFont font) {
	    m_font = font;
	}

	/**
	 * Loads the watermark settings from the profile.
	 *
	 */
	public void setProfile(Profile profile)
	{
		// The current font values are read before m_font is replaced, so each missing font entry
		// keeps its present value.
		String fontName = m_font.getName();
		int fontStyle = m_font.getStyle();
		int fontSize = m_font.getSize();

		// Get the watermark entries, falling back to the current font
		m_text        = profile.getString(SECTION_PRINT_WATERMARK, ENTRY_PW_TEXT, "");
		m_orientation = profile.getInteger(SECTION_PRINT_WATERMARK, ENTRY_PW_ORIENT, HORIZONTAL);
		m_font        = Graphics2DFactory.createFont
			(
				profile.getString(SECTION_PRINT_WATERMARK, ENTRY_PW_FONTNAME, fontName),
				profile.getInteger(SECTION_PRINT_WATERMARK, ENTRY_PW_FONTSTYLE, fontStyle),
				profile.getInteger(SECTION_PRINT_WATERMARK, ENTRY_PW_FONTSIZE, fontSize)
			);
	}

	/**
	 * Returns the settings which can be saved in a profile (.ini file).
	 *
	 * @return The array of WIN.INI entry structures which have the set function for these watermark settings
	 */
    public WIN_INIENTRY[] getProfile() {
		// The five entries are text, orientation, font name, font style and font size; setProfile
		// reads these same keys.
		WIN_INIENTRY[] m_iniEntries = new WIN_INIENTRY[5];
		m_iniEntries[0] = new WIN_INIENTRY(SECTION_PRINT_WATERMARK, ENTRY_PW_TEXT, new String( m_text ));
		m_iniEntries[1] = new WIN_INIENTRY(SECTION_PRINT_WATERMARK, ENTRY_PW_ORIENT, Integer.toString( m_orientation ));
		m_iniEntries[2] = new WIN_INIENTRY(SECTION_PRINT_WATERMARK, ENTRY_PW_FONTNAME, new String(m_font.getName()));
		m_iniEntries[3] = new WIN_INIENTRY(SECTION_PRINT_WATERMARK, ENTRY_PW_FONTSTYLE, Integer.toString( m_font.getStyle()));
		m_iniEntries[4] = new WIN_INIENTRY(SECTION_PRINT_WATERMARK, ENTRY_PW_FONTSIZE, Integer.toString( m_font.getSize()));
		return m_iniEntries;
	}

}
