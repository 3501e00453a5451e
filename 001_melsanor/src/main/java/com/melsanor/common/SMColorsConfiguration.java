package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;

import java.awt.Color;

/**
 * Holds one colour per profile entry plus the index of the current entry. Colours are kept as Java
 * RGB ints and converted to the profile's format only on read and write.
 */
public class SMColorsConfiguration {
	public static final String SECTION_SM_COLORS = "SMColors";
	public static final String ENTRY_COLOR_CURRENT = "CurrentColortype";
	public static final String ENTRY_COLOR_BACKGRND = "BackgroundColor";
	public static final String ENTRY_COLOR_ENT_DEF = "EntityDefaultColor";
	public static final String ENTRY_COLOR_SELECT = "SelectionColor";
	public static final String ENTRY_COLOR_SEC_EDGS = "SectionEdgesColor";
	public static final String ENTRY_COLOR_SEC_FILL_HATCH = "SectionFillHatchColor";
	public static final String ENTRY_COLOR_SEC_FILL = "SectionFillColor";
	public static final String ENTRY_COLOR_MEASURE = "MeasurementColor";
	public static final String ENTRY_COLOR_VRTX_HLT = "VertexHighLightColor";
	public static final String ENTRY_COLOR_EDGE_HLT = "EdgeHighLightColor";
	public static final String ENTRY_COLOR_FACE_HLT = "FaceHighLightColor";
	public static final String ENTRY_COLOR_MINDIST_SET1 = "MinDistanceSet1HighlightColor";
	public static final String ENTRY_COLOR_MINDIST_SET2 = "MinDistanceSet2HighlightColor";

	public static final int BACKGROUND = 0;
	public static final int ENTITYDEF = 1;
	public static final int SELECTION = 2;
	public static final int SECTION = 3;
	public static final int SECTION_FILL_HATCH = 4;
	public static final int SECTION_FILL = 5;
	public static final int MEASURE = 6;
	public static final int VERTEX = 7;
	public static final int EDGE = 8;
	public static final int FACE = 9;
	public static final int MINDIST_SET1 = 10;
	public static final int MINDIST_SET2 = 11;
	public static final int CURRENT = 12;
	/**
	 * Order must match the index constants BACKGROUND..MINDIST_SET2, because ENTRY_KEYS[i] and
	 * DEF_COLORS[i] are looked up by the same index.
	 */
	public static final String ENTRY_KEYS[] = { ENTRY_COLOR_BACKGRND, ENTRY_COLOR_ENT_DEF, ENTRY_COLOR_SELECT,
			ENTRY_COLOR_SEC_EDGS, ENTRY_COLOR_SEC_FILL_HATCH, ENTRY_COLOR_SEC_FILL, ENTRY_COLOR_MEASURE,
			ENTRY_COLOR_VRTX_HLT, ENTRY_COLOR_EDGE_HLT, ENTRY_COLOR_FACE_HLT, ENTRY_COLOR_MINDIST_SET1,
			ENTRY_COLOR_MINDIST_SET2 };

    /**
     * One default per index constant, in the same order as ENTRY_KEYS. Its length sets the size of
     * the colour array, so adding a colour means adding a key, a constant and a default together.
     */
    public static final int DEF_COLORS[] = { Color.lightGray.getRGB(), // background
            -12550016, // entity default
            Color.red.getRGB(), // selection
                Color.red.getRGB(), // section edges
        	Color.red.getRGB(),		// section fill hatch
                Color.black.getRGB(), // section fill
        	Color.orange.getRGB(), 	// measurement
        	Color.red.getRGB(),	// vertex Highlight
        	Color.red.getRGB(),	// edge highlight
        	Color.red.getRGB(),	// face highlight
        	Color.blue.getRGB(),	// Mindist1 
        	Color.cyan.getRGB()	// Mindist2  
    };

    /**
     * location dependent, indexes of above array
     */
    public static final int DEF_TYPE = BACKGROUND;

    /**
     * Index of the current colour. It is not range-checked, so getCurrentColor returns 0 and
     * setCurrentColor does nothing when it is out of range.
     */
    private int current;

    private int colors[];

//---------------------------------------------------------------------------------------------
	/**
     * Creation time..
     */
	public SMColorsConfiguration()
	{
	    // The array must exist before setColor runs, because setColor writes through getColors().
	    colors=new int[DEF_COLORS.length];
	    setCurrent(DEF_TYPE);
	    for (int i=0;i<DEF_COLORS.length;i++)
	    	setColor(i, DEF_COLORS[i]);
	}
	/**
	 * Copy time.
	 * @see #copy
	 * @param colors
	 */
    public SMColorsConfiguration(SMColorsConfiguration colors) {
    	this();
        copy(colors);
    }

    /**
     * The number of total profile entries
     * @return
     */
    protected int getProfileEntryCount() {
    	// One entry per colour plus one for the current index: 12 colours plus CURRENT gives 13.
    	return CURRENT+1;
    }

    /**
     * The current local id.
     * @return
     */
    public int getCurrent() {
        return current;
    }
    /**
     * Colors in internal format.
     * @see com.melsanor.util.Util
     * @return
     */
    public int[] getColors() {
        // Returns the live array, not a copy, so writes through it bypass the RGB check in
        // setColor.
        return colors;
    }
    /**
     * The given index.
     * @return value, 0 on error.
     */
    public int getColor(int index) {
		// An out-of-range index yields 0, which callers cannot tell apart from a stored 0.
		try
		{
		    return getColors()[index];
		}
		catch (ArrayIndexOutOfBoundsException aioobe)
		{
		    return 0;
		}
    }
    /**
     * The color of the current one. 
     * @return
     */
    public int getCurrentColor() {
    	return getColor(getCurrent());
    }



    /**
     * Set the current local id.
     * @see #getCurrent()
     * @param local
     */
    public void setCurrent(int local) {
        current=local;
    }
    /**
     * set the given color. 
     * @param index
     * @param value
     * @return true, on success.
     */
	public boolean setColor(int index,int value)
	{
	    try
		{
		    // A non-RGB value is routed to the same catch as a bad index, so it is rejected
		    // without changing the array.
		    if (!Util.isRGB(value))
				throw new RuntimeException();
		    getColors()[index] = value;
		    return true;
		}
		catch (RuntimeException re)
		{
			//on null pointer
			//on out of index
		}
		return false;
    }
    /**
     * Set be entire color set
     * @param colors
     * @return true, on success
     */
	public boolean setColors(int[] colors) {
		// A null array or one with the wrong length is refused before any colour changes.
		if (colors != null && colors.length == getColors().length) {
			boolean success = true;
			for (int i = 0; i < colors.length; i++) {
				// setColor runs first so every index is attempted even after a failure. Each valid
				// entry is stored and the result reports whether all of them succeeded.
				success=setColor(i, colors[i]) && success;
			}
			return success;
		}
		return false;
	}

	/**
	 *  The current color set.
	 * @param color must be RGB
	 */
    public void setCurrentColor(int color) {
		setColor(getCurrent(), color);
    }

    /**
     * @return true, on current and all other are equal.
     */
    public boolean equals(SMColorsConfiguration colors) {
    	int i=0;
		// Compares colours in index order and stops at the first mismatch. Equal only if every
		// colour and the current index match.
		while (i<DEF_COLORS.length && getColor(i)==colors.getColor(i))
		    i++;
	    return i==DEF_COLORS.length && getCurrent() == colors.getCurrent();
    }

    /**
     * copy the given into this.
     * @param colors
     * @return true (always)
     */
    public boolean copy(SMColorsConfiguration colors) {
		// Copies through setColor, so a source colour that fails the RGB check leaves this one's
		// value unchanged.
		for (int i=0;i<DEF_COLORS.length;i++)
		    setColor(i, colors.getColor(i));
		setCurrent(colors.getCurrent());
		return true;
    }
//---------------------[ profile management ]-------------------------
    /**
     * Read from profile of the given index
     */
    public boolean readProfile(Profile profile, int index) {
    	// Index CURRENT reads the current-entry index; every other index reads a colour converted
    	// from the profile's format, defaulting to DEF_COLORS.
    	if (index>=0 && index < getProfileEntryCount()) {
    		if (index==CURRENT) {
    			setCurrent(profile.getInteger(SECTION_SM_COLORS, ENTRY_COLOR_CURRENT, DEF_TYPE));
    			return true;
    		}
    		// The default is converted to the profile's format first so that a missing entry
    		// round-trips back to DEF_COLORS[index].
    		int color = Util.winToJRGB(profile.getInteger(SECTION_SM_COLORS, ENTRY_KEYS[index], Util.jToWinRGB(DEF_COLORS[index])));
    		return setColor(index, color);
    	}
    	return false;
    }
    /**
     * @return the constructed corresponding to the index.
     */
    public WIN_INIENTRY getProfile(int index) {
    	if (index >= 0 && index < getProfileEntryCount()) 
    	{
    		// The current index is written as a plain integer; colours are converted to the
    		// profile's format before writing.
    		return (index == CURRENT) ? new WIN_INIENTRY(SECTION_SM_COLORS, ENTRY_COLOR_CURRENT, Integer.toString(getCurrent())) :
    									new WIN_INIENTRY(SECTION_SM_COLORS, ENTRY_KEYS[index], Integer.toString(Util.jToWinRGB(getColor(index))));
    	}
    	return null;
    }

    /**
     * True only when the background or entity default colour differs; changes to the other colours
     * are not reported.
     */
    public boolean needUpdates(SMColorsConfiguration colors) {
    	// see if background or default changed
    	return getColor(BACKGROUND) != colors.getColor(BACKGROUND) ||
    			getColor(ENTITYDEF) != colors.getColor(ENTITYDEF);
    }

    /**
     * @param profile
     * @param entry
     * @return the java color that corresponds to the given entry, null
     *         if the stored value is not a valid RGB value.
     */
    public static Color getColor(Profile profile, int entry)
    {
	// The entry is not bounds-checked, so the index must be below CURRENT or the array lookup
	// throws.
	int color = Util.winToJRGB(profile.getInteger(SECTION_SM_COLORS, ENTRY_KEYS[entry], Util.jToWinRGB(DEF_COLORS[entry])));
	return (Util.isRGB(color)) ? new Color(color) : null;
    }
    
    public SMColorsConfiguration duplicate() {
        return new SMColorsConfiguration(this);
    }
    
    //--------------------------------------------------------------------
	public boolean readProfile(Profile profile) {
		boolean success = true;
		for (int i = 0; i < getProfileEntryCount(); i++) {
			// readProfile runs first so every entry is read; the result is false if any entry
			// failed.
			success = readProfile(profile, i) && success;
		}
		return success;
	}

	public boolean writeProfile(Profile profile)
	{
		profile.add(getProfile());
		return true;
	}
	/**
	 * @return the entire set
	 */
	public WIN_INIENTRY[] getProfile() {
		WIN_INIENTRY entries[] = new WIN_INIENTRY[getProfileEntryCount()];
		for (int i = 0; i < getProfileEntryCount(); i++) {
			entries[i] = getProfile(i);
		}
		return entries;
	}

	public boolean writeProfile(Profile profile, int index) {
		WIN_INIENTRY entry = getProfile(index);
		// The entry is passed to the profile even when the index is invalid and the entry is null;
		// only the return value reports it.
		profile.add(entry);
		return (entry!=null);
	}
}
