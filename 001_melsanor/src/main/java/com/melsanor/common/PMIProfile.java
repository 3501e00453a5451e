package com.melsanor.common;

import com.melsanor.util.Profile;

/**
 * The PMI filter settings stored in the profile: for each of the 15 PMI categories whether it
 * shows in the model tree and its visibility state in the view (0 hidden, 2 the default).
 */
public class PMIProfile {

	/** Number of PMI categories. */
	public static final int CATEGORY_COUNT = 15;

	public static final String SECTION_PMI_FILTER = "PMI Filter";
	public static final String ENTRY_TREE_VISIBILITY = "TreeVisibility";
	public static final String ENTRY_VIEW_VISIBILITY = "ViewVisibility";

	public static final boolean DEF_TREE_VISIBILITY = true;
	public static final int DEF_VIEW_VISIBILITY = 2;

	private boolean[] treeVisibility = new boolean[CATEGORY_COUNT];
	/**
	 * Every category starts visible in the tree with view state 2.
	 */
	private int[] viewVisibility = new int[CATEGORY_COUNT];

	public PMIProfile() {
		for (int i = 0; i < CATEGORY_COUNT; i++) {
			treeVisibility[i] = DEF_TREE_VISIBILITY;
			viewVisibility[i] = DEF_VIEW_VISIBILITY;
		}
	}

	/**
	 * @return a copy of the tree visibility of each category
	 */
	public boolean[] getTreeVisibility() {
		// Arrays are copied in and out, so callers cannot change the stored state.
		return treeVisibility.clone();
	}

	public void setTreeVisibility(boolean[] visibility) {
		// A null array throws NullPointerException. The length is taken as given, and writeProfile
		// writes that many values.
		treeVisibility = visibility.clone();
	}

	/**
	 * @return a copy of the view visibility state of each category
	 */
	public int[] getViewVisibility() {
		return viewVisibility.clone();
	}

	public void setViewVisibility(int[] visibility) {
		viewVisibility = visibility.clone();
	}

	/**
	 * Reads the settings; a missing entry keeps its default. Each is stored as a list of values
	 * separated by ',' (1 or 0 for the tree visibility).
	 */
	public void setProfile(Profile profile) {
		String tree = profile.getString(SECTION_PMI_FILTER, ENTRY_TREE_VISIBILITY, "");
		String view = profile.getString(SECTION_PMI_FILTER, ENTRY_VIEW_VISIBILITY, "");
		// An empty entry splits into one empty string, which the length check skips, so every
		// value stays as it was.
		String[] treeValues = tree.split(",");
		String[] viewValues = view.split(",");
		for (int i = 0; i < CATEGORY_COUNT; i++) {
			// A list shorter than 15 values leaves the later categories unchanged.
			if (i < treeValues.length && treeValues[i].trim().length() > 0) {
				// Any text other than "0" counts as visible, e.g. "1" or "x".
				treeVisibility[i] = !treeValues[i].trim().equals("0");
			}
			if (i < viewValues.length && viewValues[i].trim().length() > 0) {
				try {
					viewVisibility[i] = Integer.parseInt(viewValues[i].trim());
				} catch (NumberFormatException e) {
					// keeps the value it had
				}
			}
		}
	}

	/**
	 * Stores the settings in the profile.
	 */
	public void writeProfile(Profile profile) {
		StringBuffer tree = new StringBuffer();
		StringBuffer view = new StringBuffer();
		// Loops over the arrays' own lengths, but setProfile reads back only the first
		// CATEGORY_COUNT values. With defaults the entries are fifteen "1" and fifteen "2" values.
		for (int i = 0; i < treeVisibility.length; i++) {
			tree.append(i > 0 ? "," : "").append(treeVisibility[i] ? "1" : "0");
		}
		for (int i = 0; i < viewVisibility.length; i++) {
			view.append(i > 0 ? "," : "").append(viewVisibility[i]);
		}
		profile.addString(SECTION_PMI_FILTER, ENTRY_TREE_VISIBILITY, tree.toString());
		profile.addString(SECTION_PMI_FILTER, ENTRY_VIEW_VISIBILITY, view.toString());
	}
}
