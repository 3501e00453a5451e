package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The settings of the markup filter: which markup entity types (filter types 0 to 22), authors
 * and layers are hidden, the range of modification dates and the range of pages whose markups are
 * shown.
 *
 * Modified date range types: 0 any time, 1 to 3 a range given by the first date, 4 between the
 * first and the second date. Page range types: 0 all pages, 1 the current page, 2 from the first
 * to the last page. Dates are written as MM/dd/yyyy.
 */
public class MrkFilterProperties {

	/** Number of filter types. */
	public static final int TYPE_COUNT = 23;

	public static final String SECTION_MARKUP_FILTER = "Markup Filter";
	public static final String ENTRY_TYPES_TO_HIDE = "TypesToHide";
	public static final String ENTRY_MODIFIED_RANGE = "ModifiedRangeType";
	public static final String ENTRY_MODIFIED_DATE1 = "ModifiedDate1";
	public static final String ENTRY_MODIFIED_DATE2 = "ModifiedDate2";
	public static final String ENTRY_PAGE_RANGE = "PageRangeType";

	private static final String DATE_PATTERN = "MM/dd/yyyy";

	/**
	 * Indexed by filter type. Every reassignment creates a new array of TYPE_COUNT, so any index
	 * from 0 to 22 is valid.
	 */
	private boolean[] typesToHide = new boolean[TYPE_COUNT];
	/**
	 * Never null: both setters replace null with an empty set.
	 */
	private Set authorsToHide = new HashSet();
	private Set layersToHide = new HashSet();

	private int modifiedRangeType = 0;
	/**
	 * Both dates start as today's date, formatted as MM/dd/yyyy.
	 */
	private String modifiedDate1 = getTodaysDateString();
	private String modifiedDate2 = getTodaysDateString();

	private int pageRangeType = 0;
	/**
	 * Only setPagesToShow changes the first and last page; the profile neither reads nor writes
	 * them.
	 */
	private int firstPage = 1;
	private int lastPage = 1;

	public MrkFilterProperties() {
	}

	// ------------------------------------------------------------ types

	/**
	 * @return true when markups of the filter type are hidden; false for a type outside 0 to 22
	 */
	public boolean isHiddenFilterType(int filterType) {
		// The bounds check makes an out-of-range type read as shown rather than throw.
		return filterType >= 0 && filterType < TYPE_COUNT && typesToHide[filterType];
	}

	public void setTypeToHide(int filterType) {
		// Types outside 0 to 22 are ignored without error.
		if (filterType >= 0 && filterType < TYPE_COUNT) {
			typesToHide[filterType] = true;
		}
	}

	public void setTypeToShow(int filterType) {
		if (filterType >= 0 && filterType < TYPE_COUNT) {
			typesToHide[filterType] = false;
		}
	}

	/**
	 * @return the hidden filter types (Integer)
	 */
	public Set getTypesToHide() {
		Set types = new HashSet();
		for (int i = 0; i < TYPE_COUNT; i++) {
			if (typesToHide[i]) {
				types.add(Integer.valueOf(i));
			}
		}
		return types;
	}

	/**
	 * Hides exactly the given filter types (Integer) and shows all others; null shows all.
	 */
	public void setTypesVisibility(Set hiddenTypes) {
		// A fresh array first, so every type missing from the set becomes visible.
		typesToHide = new boolean[TYPE_COUNT];
		if (hiddenTypes != null) {
			for (Iterator i = hiddenTypes.iterator(); i.hasNext();) {
				// Elements must be Integer; any other element throws ClassCastException.
				setTypeToHide(((Integer) i.next()).intValue());
			}
		}
	}

	// ------------------------------------------------------------ authors and layers

	/**
	 * @return the hidden author names (String); the set itself, not a copy
	 */
	public Set getAuthorsToHide() {
		return authorsToHide;
	}

	public void setAuthorsToHide(Set authors) {
		// The given set is kept, not copied, so later changes the caller makes to it change the
		// filter.
		authorsToHide = (authors != null) ? authors : new HashSet();
	}

	/**
	 * @return the hidden markup layers; the set itself, not a copy
	 */
	public Set getLayersToHide() {
		return layersToHide;
	}

	public void setLayersToHide(Set layers) {
		layersToHide = (layers != null) ? layers : new HashSet();
	}

	// ------------------------------------------------------------ modified dates

	public int getModifiedRangeTypeToShow() {
		return modifiedRangeType;
	}

	public String getModifiedDate1ToShow() {
		return modifiedDate1;
	}

	public String getModifiedDate2ToShow() {
		return modifiedDate2;
	}

	public void setModifiedDatesToShow(int rangeType, String date1, String date2) {
		// Nothing is checked; the range type and dates are stored as given, valid or not.
		modifiedRangeType = rangeType;
		modifiedDate1 = date1;
		modifiedDate2 = date2;
	}

	// ------------------------------------------------------------ pages

	public int getPageRangeTypeToShow() {
		return pageRangeType;
	}

	public int getFirstPageToShow() {
		return firstPage;
	}

	public int getLastPageToShow() {
		return lastPage;
	}

	/**
	 * @param rangeType 0 all pages, 1 the current page, 2 first to last page
	 * @param currentPage the page shown now; for type 1 it becomes the first and last page
	 */
	public void setPagesToShow(int rangeType, int currentPage, int first, int last) {
		pageRangeType = rangeType;
		// For type 1 the first and last arguments are ignored.
		if (rangeType == 1) {
			firstPage = currentPage;
			lastPage = currentPage;
		} else {
			firstPage = first;
			lastPage = last;
		}
	}

	// ------------------------------------------------------------ dates

	private static SimpleDateFormat dateFormat() {
		// A new format for each call, since SimpleDateFormat is not thread safe. Non-lenient, so a
		// month of 13 is rejected instead of rolling into the next year.
		SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
		format.setLenient(false);
		return format;
	}

	public static String getTodaysDateString() {
		return convertDateToString(new Date());
	}

	public static String convertDateToString(Date date) {
		return dateFormat().format(date);
	}

	/**
	 * @return the date, or null when the text is no date
	 */
	public static Date convertStringToDate(String text) {
		if (text == null) {
			return null;
		}
		try {
			// Trimmed first. Characters after a complete date are not rejected, since
			// parse(String) need not consume the whole text.
			return dateFormat().parse(text.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	public static boolean validDate(String text) {
		// Null, blank and malformed text all count as invalid.
		return convertStringToDate(text) != null;
	}

	// ------------------------------------------------------------ profile

	/**
	 * Loads the hidden types and the date and page range types from the profile.
	 */
	public void setProfile(Profile profile) {
		String types = profile.getString(SECTION_MARKUP_FILTER, ENTRY_TYPES_TO_HIDE, "");
		// All types are shown again before reading, so a missing entry hides none. The date and
		// page values keep their current values as defaults.
		typesToHide = new boolean[TYPE_COUNT];
		for (StringTokenizer st = new StringTokenizer(types, ","); st.hasMoreTokens();) {
			try {
				// A number outside 0 to 22 is dropped by setTypeToHide.
				setTypeToHide(Integer.parseInt(st.nextToken().trim()));
			} catch (NumberFormatException e) {
				// an entry that is no number is skipped
			}
		}
		modifiedRangeType = profile.getInteger(SECTION_MARKUP_FILTER, ENTRY_MODIFIED_RANGE, modifiedRangeType);
		modifiedDate1 = profile.getString(SECTION_MARKUP_FILTER, ENTRY_MODIFIED_DATE1, modifiedDate1);
		modifiedDate2 = profile.getString(SECTION_MARKUP_FILTER, ENTRY_MODIFIED_DATE2, modifiedDate2);
		pageRangeType = profile.getInteger(SECTION_MARKUP_FILTER, ENTRY_PAGE_RANGE, pageRangeType);
	}

	/**
	 * @return the entries setProfile reads
	 */
	public WIN_INIENTRY[] getProfile() {
		StringBuffer types = new StringBuffer();
		for (int i = 0; i < TYPE_COUNT; i++) {
			if (typesToHide[i]) {
				// For example, hidden types 2, 5 and 17 give "2,5,17", which setProfile reads
				// back.
				types.append(types.length() > 0 ? "," : "").append(i);
			}
		}
		// Authors, layers and the first and last page are not part of the profile.
		return new WIN_INIENTRY[] {
			new WIN_INIENTRY(SECTION_MARKUP_FILTER, ENTRY_TYPES_TO_HIDE, types.toString()),
			new WIN_INIENTRY(SECTION_MARKUP_FILTER, ENTRY_MODIFIED_RANGE, Integer.toString(modifiedRangeType)),
			new WIN_INIENTRY(SECTION_MARKUP_FILTER, ENTRY_MODIFIED_DATE1, modifiedDate1),
			new WIN_INIENTRY(SECTION_MARKUP_FILTER, ENTRY_MODIFIED_DATE2, modifiedDate2),
			new WIN_INIENTRY(SECTION_MARKUP_FILTER, ENTRY_PAGE_RANGE, Integer.toString(pageRangeType))
		};
	}
}
