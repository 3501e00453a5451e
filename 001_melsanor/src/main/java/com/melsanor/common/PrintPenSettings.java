package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Manages the settings for the pen widths.
 */

public class PrintPenSettings {

	/**
	 * This table maps pen names to pen value strings; both keys and values are Strings when they
	 * come from putPen or setProfile.
	 */
	private Hashtable pens;
    
    private String selectedPen = "";
    
    /**
     * This counts removals since construction; getProfile uses it to write blank PEN entries past
     * the current pens, so stale entries from an earlier save are cleared.
     */
    private int removedPenCount = 0;

    // The units to allow for the specified pen settings.
    private int units;
    /**
     * The pen unit codes start at 0, unlike the margin unit codes in PrintMargins, which start at
     * 1.
     */
    public static final int UNITS_INCH	= 0;
    public static final int UNITS_MM	= 1;
    
    // The optional type can be printing or converting
    private int type = TYPE_PRINT;
    public static final int TYPE_PRINT   = 0;
    public static final int TYPE_CONVERT = 1;

	// The pen widths - 256 entries when allocated by setPen(int, double)
	private double penWidths[];

    // WIN.INI sectionnames/entry keyords that identify the settings.
    private static final String SECTION_PRINT_PENS   = "PrintPenSettings";
    private static final String SECTION_CONVERT_PENS = "ConvertPenSettings";
    private static final String ENTRY_PEN_PREFIX     = "PEN";
    private static final String ENTRY_SELECTED_PEN   = "SelectedPen";
    private static final String ENTRY_UNITS          = "Units";
    
    private static final String SEPARATOR           = ",";

	/**
	 * Creates a new PrintPenSettings object with default values.
	 *
	 */
	public PrintPenSettings() {
		pens = new Hashtable();
		
		// Default the pen units to inches:
		//
        units = UNITS_INCH;
	}

	/**
	 * Creates a new PrintPenSettings object using the settings from an existing
     * PrintPenSettings object.
	 *
	 * @param original PrintPenSettings object to use to set values for this object.
	 */
	public PrintPenSettings(PrintPenSettings original) {
		// set the new values to this object
		pens = new Hashtable();
		// The copy gets its own table, but the name and value strings are shared, which is
		// harmless because Strings cannot change.
		Hashtable oldPens = original.getPens();
		Enumeration keys = oldPens.keys();
		while (keys.hasMoreElements()) {
			// get the next entry
			Object key = keys.nextElement();
			pens.put(key, oldPens.get(key));
		}
		// set the pen widths
		double widths[] = original.getPen();
		double newWidths[] = null;
		// A null widths array stays null in the copy, so setPen(int, double) can still allocate it
		// later.
		if (widths != null) {
			newWidths = new double[widths.length];
			System.arraycopy(widths, 0, newWidths, 0, widths.length);
		}
		setPen(newWidths);
		
		setSelectedPen(original.getSelectedPen());
		// The removal count is copied so that the copy also blanks the stale PEN entries when it
		// is saved.
		removedPenCount = original.removedPenCount;
        units = original.getUnits();
        type = original.getType();
	}

	/**
	 * Adds a pen to the settings.
	 *
	 * @param penName The pen name (human-friendly).
	 * @param pen The pen value stored under this name.
	 */
	public void putPen(String penName, String pen) {
		pens.put(penName, pen);
	}
	
	/**
	 * Removes a pen from the settings.
	 *
	 * @param penName The pen name (human-friendly).
	 */
	public void removePen(String penName) {
		// Only an existing name is counted, so removing an unknown or already removed name does
		// not add an extra blank entry.
		if (pens.containsKey(penName)) {
			pens.remove(penName);
			removedPenCount++;
		}
	}
	
	/**
	 * Gets the pen names from the settings.
	 *
	 * @return The pen names.
	 */
	 public Enumeration getPenNames() {
		 return pens.keys();
	 }
	 
	 /**
	  * Returns the pen value for the pen with the specified name.
	  */
	public String getPenByName(String name) {
		 return (String)pens.get(name);
    }
	 
	/**
	 * Gets the table of named pens.
	 *
	 * @return The pens keyed by name.
	 */
	private Hashtable getPens() {
		 return pens;
	 }
	 
	/**
	 * Sets the array penWidths.
	 *
	 * @param newPens The pens.
	 */
	public void setPen(double[] newPens) {
	    penWidths = newPens;
	}

	/**
	 * Sets the pen width in the array penWidths for the
	 * specified pen.
	 *
	 * @param position The position of the pen in the array.
	 * @param width The pen width.
	 */
	public void setPen(int position, double width) {
		if (penWidths == null) {
			// The array is created lazily with 256 slots; a position outside 0 to 255 throws
			// ArrayIndexOutOfBoundsException.
			penWidths = new double[256];
		}
	    penWidths[position] = width;
	}

	/**
	 * Allocates space for the penWidths array, if it has not yet been allocated.
	 *
	 * @param count The length to allocate.
	 */
	public void allocatePens(int count) {
		// This has no effect when an array already exists, even when count differs from its
		// length.
		if (penWidths == null) {
			penWidths = new double[count];
	    }
	}

	/**
	 * Gets the pens.
	 *
	 * @return The pens.
	 */
	public double[] getPen() {
	    return penWidths;
	}

	/**
	 * Gets the selectedPen from the settings.
	 *
	 * @return The selectedPen.
	 */
	public String getSelectedPen() {
	    return selectedPen;
	}
	 
	/**
	 * Sets the selectedPen for the settings.
	 *
	 * @param newSelectedPen The selectedPen.
	 */
	public void setSelectedPen(String newSelectedPen) {
	    selectedPen = newSelectedPen;
	}

	/**
	 * Set pen units.
	 *
	 * @param un The pen units.
     *
	 */
	public void setUnits(int un) {
        units = un;
	}

	/**
	 * Gets the pen units.
	 *
	 * @return The pen units.
	 */
	public int getUnits() {
        return units;
	}
	
	/**
	 * Gets the print pen type.
	 *
	 * @return The pen type.
	 */
	public int getType() {
        return type;
	}

	/**
	 * Sets the print pen type, which selects the profile section used.
	 *
	 * @param penType The pen type.
	 */
	public void setType(int penType) {
        type = penType;
	}

	/**
	 * Loads the pen settings from the profile.
     *
	 */
	public void setProfile(Profile profile) {
		// get the entries
		int i = 0;
		String profileEntry = "";
		// Only TYPE_PRINT selects the print section; every other type value reads the convert
		// section.
		String section = type == TYPE_PRINT ? SECTION_PRINT_PENS : SECTION_CONVERT_PENS;
		// Entries are read as PEN0, PEN1 and so on, and reading stops at the first missing or
		// empty one, so any entries after a gap are ignored.
		while (true) {
			profileEntry = profile.getString(section, ENTRY_PEN_PREFIX + i, "");
			if (profileEntry == null || profileEntry.equals("")) {
				break;
			}
			// find the pen and pen name
			int index = profileEntry.indexOf(SEPARATOR);
			if (index >= 0) {
				try {
					String penName = profileEntry.substring(0, index);
					String pen = profileEntry.substring(index + 1);
					// Loaded pens are added to the existing table and replace pens of the same
					// name; pens that were already present are not removed.
					pens.put(penName,pen);
				} catch (Exception e) {}
			}
			// get the next entry
			i++;
		}

		// The current values are the fallbacks, so a missing entry leaves the selected pen and the
		// units unchanged.
		selectedPen  = profile.getString(section, ENTRY_SELECTED_PEN, selectedPen);
		units  = profile.getInteger(section, ENTRY_UNITS, units);
	}

	/**
	 * Returns the settings which can be saved in a profile (.ini file).
	 *
	 * @return The array of WIN.INI entry structures which have the set function for these pen settings.
	 */
    public WIN_INIENTRY[] getProfile() {
		// convert the collection of pen names and pens into WIN_INIENTRYs
		int penCount = pens.size();
		String section = type == TYPE_PRINT ? SECTION_PRINT_PENS : SECTION_CONVERT_PENS;

		// The layout is the pens, then the removed slots, then SelectedPen and Units. For example,
		// 3 pens and 2 removals give 7 entries: PEN0 to PEN4, then SelectedPen and Units.
		WIN_INIENTRY[] m_iniEntries = new WIN_INIENTRY[penCount + removedPenCount + 2];
		Enumeration allPens = pens.keys();
		for (int i = 0; i < penCount; i++) {
			String penName = (String)allPens.nextElement();
			String pen = (String)pens.get(penName);
			// Pens are renumbered from 0 in table order, so a pen's number in the saved file can
			// differ from the number it was loaded under.
			m_iniEntries[i] = new WIN_INIENTRY(section, ENTRY_PEN_PREFIX + i, penName + SEPARATOR + pen);
		}

		// add WIN_INIENTRYs for any pens which have been removed to ensure changes are written to the Profile
		for (int i = penCount; i < penCount + removedPenCount; i++) {
			// A null value marks PEN entries past the current count, so entries from an earlier,
			// longer list do not survive in the profile.
			m_iniEntries[i] = new WIN_INIENTRY(section, ENTRY_PEN_PREFIX + i, null);
		}
		
		int offset = penCount + removedPenCount;
		m_iniEntries[offset] = new WIN_INIENTRY(section, ENTRY_SELECTED_PEN, selectedPen);
		++offset;
		m_iniEntries[offset] = new WIN_INIENTRY(section, ENTRY_UNITS, Integer.toString(units));
		return m_iniEntries;
	}
}
