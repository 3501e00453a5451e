/*
 * Keeps one set of menus, toolbars and status bars for each of twelve view kinds, built from a
 * single definition text. parseDefinitions cuts that text into one section per view and clears the
 * ready flag. selectView then builds the requested view's UiBuilder on first use, or repopulates
 * an existing one, and makes it the active set. The bar getters and visibility methods all index
 * barSets by activeIndex, so selectView must run before any of them. Toolbar and status bar
 * visibility and the selected tab name are kept in the profile's Options_Bars section, read when a
 * bar set is built and written by saveBarSettings and on view switches.
 */
package com.melsanor.vueframe;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.gui.CMenuBar;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CToolBar;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.vueaction.AbstractVueAction;
import com.melsanor.vuebean.RMBTrigger;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

class ViewBarManager
{
	/**
	 * Size of barSets and uiDefinitions; the valid view indices 0 to 11 match the cases in
	 * getViewName.
	 */
	private static final int PAGE_COUNT = 12;
	private static final String OPTIONS_BARS_SECTION = "Options_Bars";
	private static final String VIEW_TOOLBARS_KEY = "ViewToolbars";
	private static final String VIEW_STATUSBAR_KEY = "ViewStatusbar";
	private static final String COMPARE_TOOLBARS_KEY = "CompareToolbars";
	private static final String COMPARE3D_TOOLBARS_KEY = "Compare3DToolbars";
	private static final String COMPARE_STATUSBAR_KEY = "CompareStatusbar";
	private static final String COMPARE3D_STATUSBAR_KEY = "Compare3DStatusbar";
	private static final String MARKUP_TOOLBARS_KEY = "MarkupToolbars";
	private static final String MARKUP_STATUSBAR_KEY = "MarkupStatusbar";
	private static final String PREVIEW_TOOLBARS_KEY = "PreviewToolbars";
	private static final String PREVIEW_STATUSBAR_KEY = "PreviewStatusbar";

	/**
	 * A single key shared by every view, so all views restore the same stored tab name.
	 */
	private static final String SELECTED_TAB_KEY = "SelectedTab";

	// application
	private VueFrame frame;

	/**
	 * Filled by callers through getActions; removeAllActions unregisters every entry and clears it
	 * together with actionList.
	 */
	private final Hashtable actions = new Hashtable(11);
	private final Vector actionList = new Vector();

	// UI definitions
	private String[] uiDefinitions;

	// bar containers
	private UiBuilder[] barSets; // array corresponding to pages
	/**
	 * One listener instance, added to the active view's tabbed pane by selectView and removed
	 * again when that view is left or the manager is destroyed.
	 */
	private BarTabListener tabListener;

	// index of the active view, -1 if none
	private int activeIndex = -1;

	// flag to indicate that barSets have been populated and flag is correct
	private boolean ready = false;

	//--------------------------------------------------------------------------------------------
	public ViewBarManager(VueFrame frame)
	{
		super();

		this.frame = frame;
		// A null entry means that view's bars have not been built yet; selectView creates them on
		// demand.
		barSets = new UiBuilder[PAGE_COUNT];

		for (int i = 0; i < barSets.length; i++)
			barSets[i] = null;

		tabListener = new BarTabListener(this);
	}

	//--------------------------------------------------------------------------------------------
	void setFrame(VueFrame frame)
	{
		// Pushes the new frame into every built bar set; reset passes null here to detach them
		// all.
		this.frame = frame;

		for (int i = 0; (barSets != null) && (i < barSets.length); i++)
		{
			UiBuilder uiBuilder = barSets[i];

			if (uiBuilder != null)
				uiBuilder.setFrame(frame);
		}
	}

	//--------------------------------------------------------------------------------------------
	private Profile getProfile()
	{
		return frame.getProfile();
	}

	//--------------------------------------------------------------------------------------------
	// returns the definition for toolbars, etc for a view view in one string
	//--------------------------------------------------------------------------------------------
	private String extractUiDefinition(String parseString, int viewIndex)
	{
		// The upper-case name compared against the third token of each BEGIN UI line.
		String viewtype = getViewName(viewIndex);
		int flag = 0; //set when reaching correct view

		boolean started = false;

		String buffer = "";

		// Splitting on CR and LF drops empty lines, so blank lines never reach the result.
		StringTokenizer definition = new StringTokenizer(parseString, "\r\n");

		while (definition.hasMoreTokens())
		{
			String item = definition.nextToken();

			// Each line is split on tabs and spaces only to inspect its first three words; the
			// line itself is kept whole.
			StringTokenizer curr = new StringTokenizer(item, "\t ");

			String token1 = null;

			if (curr.hasMoreTokens())
				token1 = curr.nextToken();

			String token2 = null;

			if (curr.hasMoreTokens())
				token2 = curr.nextToken();

			// test for begin of ui definition
			if ((token1 != null) && token1.toUpperCase().trim().equals("BEGIN"))
			{
				if ((token2 != null) && token2.toUpperCase().equals("UI"))
				{
					String token3 = null;

					if (curr.hasMoreTokens())
						token3 = curr.nextToken();

					// The candidate name is upper-cased and the view names are upper case, so the
					// match ignores case; a BEGIN line whose second word is not UI changes nothing
					// and is kept inside the current section.
					if ((token3 != null) && token3.toUpperCase().trim().equals(viewtype))
					{
						// check for double detection of this view's UI definition
						if (flag == 1)
						{
							Messages.msg("more than once ui definition for: " + viewtype);

							// A second section for the same view is ignored; the first one found
							// is returned.
							return buffer;
						}

						flag = 1;
						started = true;
						buffer = "";
					}
					else if (flag == 1)
						return buffer;
					else
						started = false;
				}
			}

			// if started is true, add line to result buffer
			if (started)
				buffer += item + "\n";
		}

		// Returns "" when no section for this view exists, and the collected lines up to the end
		// of the text when this view's section is last.
		return buffer;
	}

	//--------------------------------------------------------------------------------------------
	String getViewName(int viewIndex)
	{
		// Any index outside 0 to 11 gives "", which can never match a token, so
		// extractUiDefinition returns "" for it.
		String retval = "";

		switch (viewIndex)
		{
			case 0:
				retval = "VIEW";

				break;

			case 1:
				retval = "COMPARE";

				break;

			case 2:
				retval = "MARKUP";

				break;

			case 3:
				retval = "SMVIEW";

				break;

			case 4:
				retval = "MARKUP3D";

				break;

			case 5:
				retval = "COLLABORATION";

				break;

			case 6:
				retval = "COLLABORATION3D";

				break;

			case 7:
				retval = "ECADVIEW";

				break;

			case 8:
				retval = "ECADMARKUP";

				break;

			case 9:
				retval = "ECADCOLLABORATION";

				break;

			case 10:
				retval = "PRINTPREVIEW";

				break;

			case 11:
				retval = "COMPARE3D";

				break;
		}

		return retval;
	}

	//--------------------------------------------------------------------------------------------
	// parse all ui definitions in the string
	//--------------------------------------------------------------------------------------------
	synchronized void parseDefinitions(String definitionString)
	{
		// Clearing ready makes the next selectView discard every built bar set, so new definitions
		// replace the old bars.
		ready = false;

		// The array is reused across calls; every slot is overwritten below.
		if (uiDefinitions == null)
			uiDefinitions = new String[PAGE_COUNT];

		// graphic index
		uiDefinitions[0] = extractUiDefinition(definitionString, 0);

		// compare index
		uiDefinitions[1] = extractUiDefinition(definitionString, 1);

		// 3d compare index
		uiDefinitions[11] = extractUiDefinition(
			definitionString,
			11
			);

		// markup index
		uiDefinitions[2] = extractUiDefinition(definitionString, 2);

		// Smart Markup index
		uiDefinitions[3] = extractUiDefinition(
			definitionString,
			3
			);

		// 3d Markup index
		uiDefinitions[4] = extractUiDefinition(
			definitionString,
			4
			);

		// Collaboration index
		uiDefinitions[5] = extractUiDefinition(definitionString, 5);

		// 3d Collaboration index
		uiDefinitions[6] = extractUiDefinition(
			definitionString,
			6
			);

		// eCAD view index
		uiDefinitions[7] = extractUiDefinition(definitionString, 7);

		// eCAD Markup view index
		uiDefinitions[8] = extractUiDefinition(
			definitionString,
			8
			);

		// eCAD Collaboration view index
		uiDefinitions[9] = extractUiDefinition(
			definitionString,
			9
			);

		// Print preview index
		uiDefinitions[10] = extractUiDefinition(definitionString, 10);
	}

	//--------------------------------------------------------------------------------------------
	boolean hasDefinition(int viewIndex)
	{
		try
		{
			String uiDefinition = uiDefinitions[viewIndex];
			
			// A missing, empty or whitespace-only section counts as no definition; an out-of-range
			// index or a null array after destroy falls to the catch and gives false.
			return((uiDefinition != null) && !uiDefinition.trim().equals(""));
		}
		catch (Exception e)
		{
			return(false);
		}
	}

	//--------------------------------------------------------------------------------------------
	int getActiveIndex()
	{
		return activeIndex;
	}

	//--------------------------------------------------------------------------------------------
	Hashtable getActions()
	{
		return this.actions;
	}

	//--------------------------------------------------------------------------------------------
	Vector getActionList()
	{
		return this.actionList;
	}

	//--------------------------------------------------------------------------------------------
	public void reset()
	{
		// After this the bar getters cannot be used until selectView sets a new active index.
		activeIndex = -1;

		setFrame(null);

		for (Enumeration e = getActionList().elements(); e.hasMoreElements(); )
			((AbstractVueAction) e.nextElement()).setFrame(null);

		// Only the list is emptied here; the actions table is cleared by removeAllActions.
		getActionList().removeAllElements();
	}

	//--------------------------------------------------------------------------------------------
	/**
	 * Parse (if necessary) and display the toolbars required for the suggested
	 * view type
	 * @param viewIndex the index of the new view
	 * @param flag      "removedata" on View close
	 */
	synchronized void selectView(int viewIndex, boolean flag)
	{
		// When definitions were reparsed, every built bar set, including the active one, is
		// disposed so it is rebuilt from the new text.
		if (!isReady())
		{
			for (int i = 0; i < barSets.length; i++)
			{
				if (barSets[i] != null)
				{
					barSets[i].clearActions();
					barSets[i].dispose();
					barSets[i] = null;
				}
			}
		}

		// remove current view bars and actions
		if ((activeIndex != -1) && (barSets[activeIndex] != null))
		{
			CTabbedPane tabs = findTabbedPane();

			if (tabs != null)
			{
				tabs.removeChangeListener(tabListener);

				// Save the selected tab only if the profile does not hold one yet
				if (!getProfile().entryExists(OPTIONS_BARS_SECTION, SELECTED_TAB_KEY))
					saveSelectedTab(tabs);
			}

			// With the flag set the outgoing view's bars are discarded and rebuilt from
			// uiDefinitions when that view is next selected; otherwise they are kept and only
			// repopulated.
			if (flag)
			{
				barSets[activeIndex].clearActions();
				barSets[activeIndex].dispose();
				barSets[activeIndex] = null;
			}
		}

		activeIndex = viewIndex;

		// create and set the ui from uiDefinition[viewIndex]
		if (barSets[viewIndex] == null)
		{
			barSets[viewIndex] = new UiBuilder(frame, this);

			// Profile visibility is applied to the fresh builder before its definition is parsed.
			applyVisibility(viewIndex);
			barSets[viewIndex].parseDefinition(uiDefinitions[viewIndex]);
		}
		else
			barSets[viewIndex].populateContainers();

		// mark self as ready, so that findTabbedPane reads the new view's bars
		ready = true;

		// restore the selected tab of the new view and attach the tab listener
		CTabbedPane tabs = findTabbedPane();

		if (tabs != null)
		{
			restoreSelectedTab(tabs);
			tabs.addChangeListener(tabListener);
		}
	}

	//--------------------------------------------------------------------------------------------
	private void restoreSelectedTab(CTabbedPane tabs)
	{
		String key = SELECTED_TAB_KEY;
		String defVal = "";
		// A missing entry reads as the empty default, in which case the current selection is left
		// alone.
		String value = getProfile().getString(OPTIONS_BARS_SECTION, key, defVal).trim();

		if (value.equals(defVal) || (tabs == null))
			return;

		int count = tabs.getTabCount();

		// Search for the component with the stored name value.
		for (int c = 0; c < count; c++)
		{
			// Tabs are matched by component name; when no name matches, the selected tab does not
			// change.
			String compName = tabs.getComponentAt(c).getName();

			if ((compName != null) && compName.equals(value))
			{
				tabs.setSelectedIndex(c);

				break;
			}
		}
	}

	//--------------------------------------------------------------------------------------------
	private CTabbedPane findTabbedPane()
	{
		// Vector of bar has not been created.
		if (!isReady())
			return null;

		// Reads the active view's toolbars, so activeIndex must be a valid index at this point.
		Vector bars = getToolBars();
		CTabbedPane tabs = null;

		if (bars != null)
		{
			for (Enumeration e = bars.elements(); e.hasMoreElements(); )
			{
				CToolBar bar = (CToolBar) e.nextElement();

				// The first tabbed pane found among the toolbars wins; further ones are never
				// used.
				if (bar instanceof CTabbedPane)
				{
					tabs = (CTabbedPane) bar;

					break;
				}
			}
		}

		return tabs;
	}

	//--------------------------------------------------------------------------------------------
	synchronized boolean isReady()
	{
		return ready;
	}

	//--------------------------------------------------------------------------------------------
	Vector getToolBars()
	{
		// Like the other getters below, this requires a prior selectView; with activeIndex at -1
		// the array access throws.
		return barSets[activeIndex].getToolBars();
	}

	//--------------------------------------------------------------------------------------------
	CMenuBar getMenuBar()
	{
		return barSets[activeIndex].getMenuBar();
	}

	//--------------------------------------------------------------------------------------------
	CPopupMenu getPopupMenu(String name)
	{
		CPopupMenu ret = barSets[activeIndex].getPopupMenu(name);

		return ret;
	}

	//--------------------------------------------------------------------------------------------
	CStatusBar getStatusBar()
	{
		return barSets[activeIndex].getStatusBar();
	}

	//--------------------------------------------------------------------------------------------
	CStatusBar getAltStatusBar()
	{
		return barSets[activeIndex].getClbStatusBar();
	}

	//--------------------------------------------------------------------------------------------
	private void removeAllActions()
	{
		if (actions != null)
		{
			for (Enumeration e = actions.elements(); e.hasMoreElements(); )
			{
				AbstractVueAction action = null;

				try
				{
					action = (AbstractVueAction) e.nextElement();

					// Triggers of the right-mouse popup are unregistered from the frame for each
					// of their contexts before the action itself is detached.
					if (action instanceof RMBTrigger)
					{
						RMBTrigger trig = (RMBTrigger) action;

						for (int i = 0; i < trig.getNumContexts(); i++)
							frame.unregisterRmbTrigger(trig.getPopupComponent(i));
					}

					action.removeViewFromAllContexts();
					action.unregister();
				}
				catch (Exception ee)
				{
					// A failing action is logged and the loop goes on, so one bad action does not
					// stop the others from being removed.
					Messages.error("Exception while removing action: " + action, ee);
				}
			}

			actions.clear();
			actionList.removeAllElements();
		}
	}

	//--------------------------------------------------------------------------------------------
	void destroy()
	{
		// Runs first because it still needs the frame, which is cleared at the end of this method.
		removeAllActions();

		// Uses the active view's bars, so it relies on activeIndex still pointing at a built set.
		CTabbedPane tabs = findTabbedPane();

		if (tabs != null)
			tabs.removeChangeListener(tabListener);

		for (int i = 0; i < barSets.length; i++)
		{
			if (barSets[i] != null)
				barSets[i].dispose();
		}

		this.frame = null;
		// With the definitions dropped, hasDefinition returns false for every view.
		this.uiDefinitions = null;
	}

	//--------------------------------------------------------------------------------------------
	boolean isToolBarShown()
	{
		// Toolbar visibility is held as the bar set's enabled state, status bar visibility as its
		// visible state.
		return barSets[activeIndex].isEnabled();
	}

	//--------------------------------------------------------------------------------------------
	void setToolBarsVisible(boolean isVisible)
	{
		barSets[activeIndex].setEnabled(isVisible);
	}

	//--------------------------------------------------------------------------------------------
	void setStatusBarVisible(boolean isVisible)
	{
		barSets[activeIndex].setVisible(isVisible);
	}

	//--------------------------------------------------------------------------------------------
	boolean isStatusBarShown()
	{
		return barSets[activeIndex].isVisible();
	}

	private void applyVisibility(int viewIndex)
	{
		String keyToolbar = VIEW_TOOLBARS_KEY;
		String keyStatusbar = VIEW_STATUSBAR_KEY;

		// Only compare, 3D compare, markup and print preview have their own keys; every other view
		// shares the View keys.
		switch (viewIndex)
		{
			case 1:

				keyToolbar = COMPARE_TOOLBARS_KEY;
				keyStatusbar = COMPARE_STATUSBAR_KEY;

				break;

			case 11:

				keyToolbar = COMPARE3D_TOOLBARS_KEY;
				keyStatusbar = COMPARE3D_STATUSBAR_KEY;

				break;

			case 2:
				keyToolbar = MARKUP_TOOLBARS_KEY;
				keyStatusbar = MARKUP_STATUSBAR_KEY;

				break;

			case 10:
				keyToolbar = PREVIEW_TOOLBARS_KEY;
				keyStatusbar = PREVIEW_STATUSBAR_KEY;

				break;
		}

		// Both bars are shown when the profile holds no entry.
		boolean defVal = true;
		boolean toolBarsVisible = getProfile().getBoolean(OPTIONS_BARS_SECTION, keyToolbar, defVal);

		barSets[viewIndex].setEnabled(toolBarsVisible);
		defVal = true;

		boolean statusVisible = getProfile().getBoolean(OPTIONS_BARS_SECTION, keyStatusbar, defVal);
		barSets[viewIndex].setVisible(statusVisible);
	}

	//--------------------------------------------------------------------------------------------
	// save settings for all views
	//--------------------------------------------------------------------------------------------
	void saveBarSettings()
	{
		// Only views 0, 1, 11, 2, 3, 4 and 10 are saved, and only those whose bars have been
		// built; all entries are collected and handed to the profile in one call.
		Vector v = new Vector();

		if (barSets[0] != null)
			v = appendBarEntries(0, v);

		if (barSets[1] != null)
			v = appendBarEntries(1, v);

		if (barSets[11] != null)
			v = appendBarEntries(11, v);

		if (barSets[2] != null)
			v = appendBarEntries(2, v);

		// Views 3 and 4 map to the View keys in appendBarEntries, so they write under the same
		// keys as view 0.
		if (barSets[3] != null)
			v = appendBarEntries(3, v);

		if (barSets[4] != null)
			v = appendBarEntries(4, v);

		if (barSets[10] != null)
			v = appendBarEntries(10, v);

		int size = v.size();

		if (size > 0)
		{
			WIN_INIENTRY[] entries = new WIN_INIENTRY[size];

			for (int i = 0; i < size; i++)
				entries[i] = (WIN_INIENTRY) v.elementAt(i);

			getProfile().add(entries);
		}
	}

	//--------------------------------------------------------------------------------------------
	private Vector appendBarEntries(int viewIndex, Vector v)
	{
		if (barSets[viewIndex] == null)
			return v;

		// Values are stored as "1" for shown and "0" for hidden. For example, a compare view with
		// hidden toolbars and a visible status bar adds CompareToolbars=0 and CompareStatusbar=1.
		String toolbarVal = "1";
		String statusbarVal = "1";

		String toolbarKey = VIEW_TOOLBARS_KEY;
		String statusbarKey = VIEW_STATUSBAR_KEY;

		switch (viewIndex)
		{
			case 1:
				toolbarKey = COMPARE_TOOLBARS_KEY;
				statusbarKey = COMPARE_STATUSBAR_KEY;

				break;

			case 11:
				toolbarKey = COMPARE3D_TOOLBARS_KEY;
				statusbarKey = COMPARE3D_STATUSBAR_KEY;

				break;

			case 2:
				toolbarKey = MARKUP_TOOLBARS_KEY;
				statusbarKey = MARKUP_STATUSBAR_KEY;

				break;

			case 10:
				toolbarKey = PREVIEW_TOOLBARS_KEY;
				statusbarKey = PREVIEW_STATUSBAR_KEY;

				break;
		}

		if (!barSets[viewIndex].isEnabled())
			toolbarVal = "0";

		v.addElement(new WIN_INIENTRY(OPTIONS_BARS_SECTION, toolbarKey, toolbarVal));

		// the view may have no status bar
		if (barSets[viewIndex].getStatusBar() != null)
		{
			if (!barSets[viewIndex].getStatusBar().isVisible())
				statusbarVal = "0";

			v.addElement(new WIN_INIENTRY(OPTIONS_BARS_SECTION, statusbarKey, statusbarVal));
		}

		return v;
	}

	//--------------------------------------------------------------------------------------------
	// Save the name of the selected tab in the profile
	//--------------------------------------------------------------------------------------------
	private void saveSelectedTab(CTabbedPane tabs)
	{
		if (tabs != null)
		{
			Component selected = tabs.getSelectedComponent();

			if (selected != null)
			{
				// The component name written here is what restoreSelectedTab later compares
				// against.
				String value = selected.getName();

				getProfile().addString(OPTIONS_BARS_SECTION, SELECTED_TAB_KEY, value);
			}
		}
	}

	//--------------------------------------------------------------------------------------------
	static CTabbedPane tabbedPaneOf(ViewBarManager tabMgr)
	{
		// Gives package code that holds a manager access to its private tab lookup; returns null
		// until a view has been selected after parsing.
		return tabMgr.findTabbedPane();
	}

	//--------------------------------------------------------------------------------------------
	static void saveTabOf(ViewBarManager tabMgr, CTabbedPane tabs)
	{
		tabMgr.saveSelectedTab(tabs);
	}
}
