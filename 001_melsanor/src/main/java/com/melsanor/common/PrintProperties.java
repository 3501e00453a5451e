package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Definition of Print Props.
 */
public class PrintProperties implements Serializable {
	/**
	 * Each part is created in the constructors and handles its own section of the profile.
	 */
	private PrintOptions m_options;

	private PrintMargins m_margins;
	private PrintHeaders m_headers;
	private PrintWatermark m_watermark;
	private PrintPenSettings m_penSettings;

	// Flag bits of the stored "flags" value.
	private final static int FLAG_BIT_0	= 0x0001;
	private final static int FLAG_BIT_1	= 0x0002;
	private final static int FLAG_BIT_2	= 0x0004;
	private final static int FLAG_BIT_3	= 0x0008;
	private final static int FLAG_BIT_4	= 0x0010;
	// Landscape (1) or Portrait (0)
	private final static int FLAG_BIT_5	= 0x0020;
	private final static int FLAG_BIT_6	= 0x0040;
	private final static int FLAG_BIT_7	= 0x0080;
	private final static int FLAG_BIT_8	= 0x0100;
	private final static int FLAG_BIT_9	= 0x0200;
	private final static int FLAG_BIT_10	= 0x0400;

	// Stored paper size codes
	private final static int PAPER_SIZE_0	= 0;
	private final static int PAPER_SIZE_1	= 1;
	private final static int PAPER_SIZE_2	= 2;
	private final static int PAPER_SIZE_3	= 3;
	private final static int PAPER_SIZE_4	= 4;
	private final static int PAPER_SIZE_5	= 5;
	private final static int PAPER_SIZE_6	= 6;
	private final static int PAPER_SIZE_7	= 7;
	private final static int PAPER_SIZE_8	= 8;
	private final static int PAPER_SIZE_9	= 9;
	private final static int PAPER_SIZE_10	= 10;
	private final static int PAPER_SIZE_11	= 11;
	private final static int PAPER_SIZE_12	= 12;
	private final static int PAPER_SIZE_13	= 13;
	private final static int PAPER_SIZE_14	= 14;
	private final static int PAPER_SIZE_15	= 15;
	private final static int PAPER_SIZE_16	= 16;
	private final static int PAPER_SIZE_17	= 17;
	private final static int PAPER_SIZE_18	= 18;
	private final static int PAPER_SIZE_19	= 19;

	static final long serialVersionUID =8369214127677527033L;

	/**
	 * Creates a print props object with default values.
	 *
	 */
	public PrintProperties () {
		m_options = new PrintOptions();
		m_margins = new PrintMargins();
		m_headers = new PrintHeaders();
		m_watermark = new PrintWatermark();
		m_penSettings = new PrintPenSettings();
	}

	/**
	 * Creates a new PrintProperties object containing the values saved in the specified hashtable.
	 *
	 * @param hashtable A hashtable containing saved property values.
	 */
	public PrintProperties( Hashtable hashtable ) {
		// The defaults are built first, so any key that is missing or null in the hashtable leaves
		// its default in place.
		this();
		loadFromHashtable( hashtable );
	}

	/**
	 * Creates a new print properties object using the settings from an existing print properties object.
	 *
	 * @param original A print properties object to use to set values for this object.
	 */
	public PrintProperties (PrintProperties original) {
		// Every part is copied through its own copy constructor, so changes to the copy do not
		// reach the original's parts.
		m_options = new PrintOptions(original.getOptions());
		m_margins = new PrintMargins(original.getMargins());
		m_headers = new PrintHeaders(original.getHeaders());
		m_watermark = new PrintWatermark(original.getWatermark());
		m_penSettings = new PrintPenSettings(original.getPenSettings());
	}

	
	/**
	 * Gets the PrintOptions object.
	 */
	public PrintOptions getOptions() {
		return m_options;
	}

	/**
	 * Sets the PrintOptions object.
	 */
	public void setOptions(PrintOptions value) {
		m_options = value;
	}

	
	/**
	 * Gets the PrintMargins object.
	 */
	public PrintMargins getMargins() {
		return m_margins;
	}

	/**
	 * Sets the PrintMargins object.
	 */
	public void setMargins(PrintMargins value) {
		m_margins = value;
	}
	
	/**
	 * Gets the PrintHeaders object.
	 */
	public PrintHeaders getHeaders() {
		return m_headers;
	}

	/**
	 * Sets the PrintHeaders object.
	 */
	public void setHeaders(PrintHeaders value) {
		m_headers = value;
	}
	
	/**
	 * Gets the PrintWatermark object.
	 */
	public PrintWatermark getWatermark() {
		return m_watermark;
	}

	/**
	 * Sets the PrintWatermark object.
	 */
	public void setWatermark(PrintWatermark value) {
		m_watermark = value;
	}


	/**
	 * Gets the PrintPenSettings object.
	 */
	public PrintPenSettings getPenSettings() {
		return m_penSettings;
	}

	/**
	 * Sets the PrintPenSettings object.
	 */
	public void setPenSettings(PrintPenSettings value) {
		m_penSettings = value;
	}

	/**
	 * Loads the settings from the profile.
     *
	 */
	public void setProfile(Profile profile) {
		m_options.setProfile(profile);
		m_margins.setProfile(profile);
		m_headers.setProfile(profile);
		m_watermark.setProfile(profile);
		m_penSettings.setProfile(profile);
	}
	
	/**
	 * Returns the print setting values which can be saved in a profile (.ini file).
	 *
	 * @return The array of WIN.INI entry structures which have the set function for these print properties.
	 */
    public WIN_INIENTRY[] getProfile() {
		// The combined array keeps the order options, margins, headers, watermark, pen settings;
		// each block keeps its own internal order.
		WIN_INIENTRY[] optionsEntries = m_options.getProfile();
		WIN_INIENTRY[] marginsEntries = m_margins.getProfile();
		WIN_INIENTRY[] headersEntries = m_headers.getProfile();
		WIN_INIENTRY[] watermarkEntries = m_watermark.getProfile();
		WIN_INIENTRY[] penSettingsEntries = m_penSettings.getProfile();
		WIN_INIENTRY[] printSettingsEntries = new WIN_INIENTRY[
							optionsEntries.length + marginsEntries.length + headersEntries.length +
								watermarkEntries.length + penSettingsEntries.length];
		System.arraycopy(optionsEntries, 0, printSettingsEntries, 0, optionsEntries.length);
		int currLength = optionsEntries.length;
		System.arraycopy(marginsEntries, 0, printSettingsEntries, currLength, marginsEntries.length);
		currLength += marginsEntries.length;
		System.arraycopy(headersEntries, 0, printSettingsEntries, currLength, headersEntries.length);
		currLength += headersEntries.length;
		System.arraycopy(watermarkEntries, 0, printSettingsEntries, currLength, watermarkEntries.length);
		currLength += watermarkEntries.length;
		System.arraycopy(penSettingsEntries, 0, printSettingsEntries, currLength, penSettingsEntries.length);
		return printSettingsEntries;
	}

    /**
     * Converts a stored paper size code to the PrintOptions paper size.
     *
     * @param size The stored paper size code.
     * @return The equivalent PrintOptions paper size.
     */
    private int mapPaperSize(int size) {
        // Codes 14, 15, 17 and 19 and any unknown code fall back to 1, the same result as code 0.
        switch (size) {
            case PAPER_SIZE_0:
                return 1;
            case PAPER_SIZE_1:
                return 5;
            case PAPER_SIZE_2:
                return 7;
            case PAPER_SIZE_3:
                return 8;
            case PAPER_SIZE_4:
                return 9;
            case PAPER_SIZE_5:
                return 11;
            case PAPER_SIZE_6:
                return 12;
            case PAPER_SIZE_7:
                return 13;
            case PAPER_SIZE_8:
                return 17;
            case PAPER_SIZE_9:
                return 20;
            case PAPER_SIZE_10:
                return 27;
            case PAPER_SIZE_11:
                return 28;
            case PAPER_SIZE_12:
                return 34;
            case PAPER_SIZE_13:
                return 37;
            case PAPER_SIZE_16:
                return 93;
            case PAPER_SIZE_18:
                return 3;
            default:
                return 1;
        }
    }

	/**
	 * Loads print properties from a hashtable of saved print property values.
	 *
	 * @param hashtable A hashtable containing saved print property values.
	 */
	private void loadFromHashtable(Hashtable hashtable)
	{
		// The flags specify whether certain options are on or off.
		Integer flags  = (Integer) hashtable.get( "flags" );

		PrintOptions options = getOptions();

		// Define the orientation (landscape)
		if( flags != null ) {
			boolean landscape = (flags.intValue() & FLAG_BIT_5) != 0 ;
			// Bit 5 (0x20) set gives orientation 1, landscape; clear gives 0, portrait.
			options.setOrientation( landscape ? 1 : 0 );
		}


		// Define whether to print custom comments
		Integer printComments = (Integer) hashtable.get("printComments");

		// Define whether to print the cell errors
		Integer cellErrorsType = (Integer) hashtable.get("cellErrors");

		// If scale == 0, specifies using fit width/height.
		Integer scale = (Integer) hashtable.get("scale");
		// A missing scale leaves the current scale unchanged; a scale of 0 is passed on as is.
		if( scale != null ) {
			options.setScale(scale.intValue());
		}

		// Specifies the number of pages to fit width and height
		Integer fitWidth  = (Integer) hashtable.get("fitWidth");
		Integer fitHeight = (Integer) hashtable.get("fitHeight");

		// Specifies printer resolutions
		Integer printResolution = (Integer) hashtable.get("printResolution");
		Integer verticalPrintResolution =
			(Integer) hashtable.get("verticalPrintResolution");

		// Define the paper size
		Integer paperSize = (Integer) hashtable.get("paperSize");
		if( paperSize != null ) {
			options.setPaperSize(mapPaperSize(paperSize.intValue()));
		}

		// Get the header and footer text from the hashtable and load them into
		// the headers.
		String[] lines = null;
		PrintHeaders headers = getHeaders();

		lines = (String[]) hashtable.get("header");
		// A header or footer array must have at least three elements, in left, centre, right
		// order; a null element keeps that text as it is.
		if( lines != null ) {
			if( lines[0] != null ) headers.setTopLeftText(lines[0]);
			if( lines[1] != null ) headers.setTopCenterText(lines[1]);
			if( lines[2] != null ) headers.setTopRightText(lines[2]);
		}

		lines = (String[]) hashtable.get("footer");
		if( lines != null ) {
			if( lines[0] != null ) headers.setBottomLeftText(lines[0]);
			if( lines[1] != null ) headers.setBottomCenterText(lines[1]);
			if( lines[2] != null ) headers.setBottomRightText(lines[2]);
		}

		// Load the margin fields
		float[] margins = (float[]) hashtable.get("pageMargins");
		PrintMargins printerMargins = getMargins();

		// The order here is top, left, bottom, right, unlike the LEFT, TOP, RIGHT, BOTTOM field
		// constants; the float values widen to double.
		if( margins != null ) {
			printerMargins.setTop(margins[0]);
			printerMargins.setLeft(margins[1]);
			printerMargins.setBottom(margins[2]);
			printerMargins.setRight(margins[3]);
		}
	}

}
