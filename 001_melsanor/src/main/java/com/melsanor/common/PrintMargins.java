package com.melsanor.common;

import com.melsanor.core.Constants;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

/**
 * Manages the settings for print margins.
 */

public class PrintMargins implements Constants {

	// Definitions that identify the margin's sides
	public final static int LEFT	= 0;
	/**
	 * LEFT, TOP, RIGHT and BOTTOM are the values stored in focusedField; the order here differs
	 * from the top, left, bottom, right order used for loading margins from a hashtable.
	 */
	public final static int TOP	= 1;
	public final static int RIGHT	= 2;
	public final static int BOTTOM	= 3;

    private int	focusedField;

	// Definitions for the input ranges.
	public final static double LEFT_MARGIN_MIN	= 0.25 ; // 1/4"
	/**
	 * These MIN and MAX bounds are not applied by any setter here; setTop, setLeft, setBottom and
	 * setRight store whatever value they are given.
	 */
	public final static double LEFT_MARGIN_MAX	= 8.25 ; // 8 1/4"
	public final static double TOP_MARGIN_MIN	= 0.25 ; // 1/4"
	public final static double TOP_MARGIN_MAX	= 10.78;
	public final static double RIGHT_MARGIN_MIN	= 0.25 ; // 1/4"
	public final static double RIGHT_MARGIN_MAX	= 8.25 ; // 8 1/4"
	/**
	 * The bottom minimum of 0.21 matches the bottom default set in the constructor and used as the
	 * profile fallback.
	 */
	public final static double BOTTOM_MARGIN_MIN	= 0.21 ;
	public final static double BOTTOM_MARGIN_MAX	= 10.75; // 10 3/4"

	// The margins, in inches.
	private double		top;
	private double		left;
	private double		bottom;
	private double		right;
    /**
     * The margin values are stored as given; changing units does not convert top, left, bottom or
     * right.
     */
    private int			units;

    // The units to allow for the specified margins.
    public static final int UNITS_INCH = 1;
    /**
     * These unit codes start at 1, while PrintPenSettings numbers its units from 0, so the two
     * sets of codes cannot be mixed.
     */
    public static final int UNITS_MM   = 2;

    // WIN.INI sectionnames/entry keyords that identify the margins.
    public static final String SECTION_PRINT_MARGINS = "PrintMargins";
    public static final String ENTRY_PM_TOP    = "Top";
    public static final String ENTRY_PM_LEFT   = "Left";
    public static final String ENTRY_PM_BOTTOM = "Bottom";
    public static final String ENTRY_PM_RIGHT  = "Right";
    public static final String ENTRY_PM_UNITS  = "Units";

	/**
	 * Creates a new PrintMargins object with default values.
	 *
	 */
	public PrintMargins () {
		// Default the margins to .25in except for the bottom margin which is
		// .21in.
		//
		top    = 0.25; 	// 1/4 inch margin
		left   = 0.25;  // 1/4 inch margin
		bottom = 0.21;
		right  = 0.25;	// 1/4 inch margin

		// Default the margin units to inches:
		//
        units = UNITS_INCH;

		// The focused input field is the left.
		focusedField = LEFT;
	}

	/**
	 * Creates a new PrintMargins object using the settings from an existing
     * PrintMargins object.
	 *
	 * @param margins PrintMargins object to use to set values for this object.
	 */
	public PrintMargins (PrintMargins margins) {
		// This copies field by field; focusedField is carried over as well, so the copy keeps the
		// same input focus.
		top    = margins.getTop();
		left   = margins.getLeft();
		bottom = margins.getBottom();
		right  = margins.getRight();
        units  = margins.getUnits();
    	focusedField = margins.getFocusedField();
	}

	/**
	 * Sets the top margin.
	 *
	 * @param value The top margin value.
	 */
	public void setTop( double value ) {
	    top = value;
	}

	/**
	 * Gets the top margin.
	 *
	 * @return The top margin value.
	 */
	public double getTop() {
	    return top;
	}

	/**
	 * Sets the left margin.
	 *
	 * @param value The left margin value.
	 */
	public void setLeft( double value ) {
	    left = value;
	}

	/**
	 * Gets the left margin.
	 *
	 * @return The left margin value.
	 */
	public double getLeft() {
	    return left;
	}

	/**
	 * Sets the bottom margin.
	 *
	 * @param value The bottom margin value.
	 */
	public void setBottom( double value ) {
	    bottom = value;
	}

	/**
	 * Gets the bottom margin.
	 *
	 * @return The bottom margin value.
	 */
	public double getBottom() {
	    return bottom;
	}

	/**
	 * Sets the right margin.
	 *
	 * @param value The right margin value.
	 */
	public void setRight( double value ) {
	    right = value;
	}

	/**
	 * Gets the right margin.
	 *
	 * @return The right margin value.
	 */
	public double getRight() {
	    return right;
	}

	/**
	 * Set margin units.
	 *
	 * @param un The margin units.
     *
	 */
	public void setUnits(int un) {
        units = un;
	}

	/**
	 * Gets the margin units.
	 *
	 * @return The margin units.
	 */
	public int getUnits() {
        return units;
	}

	public void setFocusedField(int field) {
        focusedField = field;
	}
	public int getFocusedField() {
        return focusedField;
	}

	/**
	 * Loads the margin settings from the profile.
     *
	 */
	public void setProfile(Profile profile) {
		// The fallbacks here repeat the constructor defaults, so a missing entry gives the same
		// margins as a new object.
		top    = profile.getDouble(SECTION_PRINT_MARGINS, ENTRY_PM_TOP, 0.25);
		left   = profile.getDouble(SECTION_PRINT_MARGINS, ENTRY_PM_LEFT, 0.25);
		bottom = profile.getDouble(SECTION_PRINT_MARGINS, ENTRY_PM_BOTTOM, 0.21);
		right  = profile.getDouble(SECTION_PRINT_MARGINS, ENTRY_PM_RIGHT, 0.25);
		// Default the margin units to inches:
		//
        units  = profile.getInteger(SECTION_PRINT_MARGINS, ENTRY_PM_UNITS, UNITS_INCH);
	}

	/**
	 * Returns the settings which can be saved in a profile (.ini file).
	 *
	 * @return The array of WIN.INI entry structures which have the set function for these margins.
	 */
    public WIN_INIENTRY[] getProfile() {
		// The array always has exactly five entries, in the order top, left, bottom, right, units;
		// setProfile reads the same keys.
		WIN_INIENTRY[] m_iniEntries = new WIN_INIENTRY[5];
		m_iniEntries[0] = new WIN_INIENTRY( SECTION_PRINT_MARGINS, ENTRY_PM_TOP,    Profile.formatDouble( top ) );
		m_iniEntries[1] = new WIN_INIENTRY( SECTION_PRINT_MARGINS, ENTRY_PM_LEFT,   Profile.formatDouble( left ) );
		m_iniEntries[2] = new WIN_INIENTRY( SECTION_PRINT_MARGINS, ENTRY_PM_BOTTOM, Profile.formatDouble( bottom ) );
		m_iniEntries[3] = new WIN_INIENTRY( SECTION_PRINT_MARGINS, ENTRY_PM_RIGHT,  Profile.formatDouble( right ) );
		m_iniEntries[4] = new WIN_INIENTRY( SECTION_PRINT_MARGINS, ENTRY_PM_UNITS,  Integer.toString( units ) );
		return m_iniEntries;
	}


}
