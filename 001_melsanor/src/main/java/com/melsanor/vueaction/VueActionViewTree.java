/*
 * Controls whether two tree toolbars, the main one and the markup one, are shown, and keeps each
 * choice in the "Options" profile. addViewToContext recognises the toolbars by comparing their
 * names with resource names, then applies the stored choice. A tree is visible only when its
 * toolbar holds components and its checkbox is set; the markup tree also needs a markup bean. The
 * main and show-main checkboxes are kept equal, and Show All and Hide All are enabled from the
 * current mix of present and checked trees.
 */
package com.melsanor.vueaction;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.CToolBar;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.event.VueEvent;

public class VueActionViewTree extends VueActionMultiMenu {
	/**
	 * Parallel to itemKeys; each position matches the *_INDEX constant of the same number.
	 */
	private static final String[] itemNames = { "Main", "Markup", "ShowAll",
			"HideAll", "ShowHide", "ShowMain" };

	private static final String[] itemKeys = { "VIEW_TREE_MAIN",
			"VIEW_TREE_MARKUP", "VIEW_TREE_SHOW_ALL", "VIEW_TREE_HIDE_ALL",
			"VIEW_TREE_SHOW_HIDE", "VIEW_TREE_SHOW_MAIN" };

	public static final int MAIN_INDEX = 0;

	public static final int MARKUP_INDEX = 1;

	public static final int SHOW_ALL_INDEX = 2;

	public static final int HIDE_ALL_INDEX = 3;

	public static final int SHOW_HIDE_INDEX = 4;

	public static final int SHOW_MAIN_INDEX = 5;

	private static final String SHOW_TREE_KEY = "ShowTree";

	private static final String SHOW_MARKUP_TREE_KEY = "ShowMarkupTree";

	private CToolBar mainToolBar = null;

	private CToolBar markupToolBar = null;

	/**
	 * These record the visibility last applied by applyTreeVisibility; the show/hide toggle reads
	 * them rather than the checkbox states.
	 */
	private boolean mainTreeVisible = false;

	private boolean markupTreeVisible = false;

	public VueActionViewTree() {
		super(null, null, null, VueActionViewTree.itemKeys,
				VueActionViewTree.itemNames);
		setCheckbox(MAIN_INDEX, true);
		setCheckbox(SHOW_MAIN_INDEX, true);
		setCheckbox(MARKUP_INDEX, true);

		// Every item starts disabled; the update methods and onFileEvent enable items once a tree
		// is present.
		setEnabledChoice(MAIN_INDEX, false);
		setEnabledChoice(SHOW_MAIN_INDEX, false);
		setEnabledChoice(MARKUP_INDEX, false);
		setEnabledChoice(SHOW_HIDE_INDEX, false);

		setEnabledChoice(SHOW_ALL_INDEX, false);
		setEnabledChoice(HIDE_ALL_INDEX, false);

		setExclusion(false);
	}

	public void addViewToContext(Object view, String contextKey) {
		if (view instanceof CToolBar) {
			String name = ((CToolBar) view).getName();
			// Part 0 of the resource entry is the toolbar's name; a toolbar with any other name
			// falls through to the inherited handling.
			if (name.equals(loadResourceName("IDS_VIEWMODE_TREE"))) {
				mainToolBar = (CToolBar) view;
				boolean mainTreeVis = getProfile().getBoolean(
						"Options", SHOW_TREE_KEY, true);
				setChoice(MAIN_INDEX, mainTreeVis);
				setChoice(SHOW_MAIN_INDEX, mainTreeVis);
				updateMainTree();
				// The markup choice is loaded here but not applied; updateMarkupTree applies it
				// when the markup toolbar arrives or a file event fires.
				setChoice(MARKUP_INDEX, getProfile().getBoolean(
						"Options", SHOW_MARKUP_TREE_KEY, true));
			} else if (name.equals(loadResourceName("IDS_MRKMODE_TREE"))) {
				markupToolBar = (CToolBar) view;
				
				setChoice(MARKUP_INDEX, getProfile().getBoolean(
						"Options", SHOW_MARKUP_TREE_KEY, true));
				updateMarkupTree();
			} else {
				super.addViewToContext(view, contextKey);
			}
		} else {
			super.addViewToContext(view, contextKey);
		}
	}

	public void choiceAction(int num) {
		switch (num) {
		// Only trees that exist are changed, so a missing tree keeps its stored profile value.
		case SHOW_ALL_INDEX:
			if (hasMainTree()) {
				setChoice(MAIN_INDEX, true);
				setChoice(SHOW_MAIN_INDEX, true);
				saveMainTreeChoice();
			}
			if (hasMarkupTree()) {
				setChoice(MARKUP_INDEX, true);
				saveMarkupTreeChoice();
			}
			updateEnabledChoices();
			break;
		case HIDE_ALL_INDEX:
			if (hasMainTree()) {
				setChoice(MAIN_INDEX, false);
				setChoice(SHOW_MAIN_INDEX, false);
				saveMainTreeChoice();
			}
			if (hasMarkupTree()) {
				setChoice(MARKUP_INDEX, false);
				saveMarkupTreeChoice();
			}
			updateEnabledChoices();
			break;
		case MAIN_INDEX:
			setChoice(SHOW_MAIN_INDEX, getChoice(MAIN_INDEX));
			saveMainTreeChoice();
			this.updateEnabledChoices();
			break;
		case MARKUP_INDEX:
			saveMarkupTreeChoice();
			this.updateEnabledChoices();
			break;
		// The choice is mirrored back to MAIN_INDEX; on this path the Show All and Hide All
		// enablement is not recomputed.
		case SHOW_MAIN_INDEX:
			setChoice(MAIN_INDEX, getChoice(SHOW_MAIN_INDEX));
			saveMainTreeChoice();
			
			break;
		case SHOW_HIDE_INDEX:
		default:
			// This is a toggle: if either tree is showing, all three checkboxes go off, otherwise
			// all go on. With the main tree visible and the markup tree hidden, choice becomes
			// false and both end hidden.
			boolean choice = true;
			if (mainTreeVisible || markupTreeVisible) {
				choice = false;
			}
			setChoice(MAIN_INDEX, choice);
			setChoice(SHOW_MAIN_INDEX, choice);
			setChoice(MARKUP_INDEX, choice);
			saveMainTreeChoice();
			saveMarkupTreeChoice();
			updateEnabledChoices();
			break;
		}
	}

	/**
	 * The profile is written first, then the toolbar is shown or hidden from the same checkbox
	 * state.
	 */
	private void saveMainTreeChoice() {
		getProfile().addBoolean("Options", SHOW_TREE_KEY,
				getChoice(MAIN_INDEX));
		updateMainTree();
	}

	private void saveMarkupTreeChoice() {
		getProfile().addBoolean("Options", SHOW_MARKUP_TREE_KEY,
				getChoice(MARKUP_INDEX));
		updateMarkupTree();
	}

	private void updateMainTree() {
		boolean hasTree = hasMainTree();
		setEnabledChoice(MAIN_INDEX, hasTree);
		mainTreeVisible = applyTreeVisibility(MAIN_INDEX, hasTree, mainToolBar);
	}

	private boolean hasMainTree() {
		return (mainToolBar != null && mainToolBar.getToolbarComponentCount() > 0);
	}

	private void updateMarkupTree() {
		boolean hasTree = hasMarkupTree();
		setEnabledChoice(MARKUP_INDEX, hasTree);
		markupTreeVisible = applyTreeVisibility(MARKUP_INDEX, hasTree,
				markupToolBar);
	}

	private boolean hasMarkupTree() {
		return (getMarkupBean() != null && markupToolBar != null && markupToolBar
				.getToolbarComponentCount() > 0);
	}

	private boolean applyTreeVisibility(int choiceIndex, boolean hasTree,
			CToolBar tree) {
		boolean turnedOn = false;
		// With no toolbar, nothing is laid out and false is returned. Otherwise both the frame and
		// its content pane are validated, so the layout reflows around the shown or hidden
		// toolbar.
		if (tree != null) {
			boolean choice = getChoice(choiceIndex);
			turnedOn = (hasTree && choice);
			tree.setVisible(turnedOn);
			getFrame().validate();
			getFrame().getContentPane().validate();
		}
		return turnedOn;
	}

	/**
	 * Splits the resource string in order with Resources.nextPart: a name, an icon path turned
	 * into an icon, and a third part. The resource is loaded again on each call.
	 */
	private final Object[] loadResourceParts(String messageKey) {
		Object[] parts = { null, null, null };
		StringBuffer resource = loadResourceStringBuffer(messageKey);
		parts[0] = Resources.nextPart(resource);
		parts[1] = getIconFromPath(Resources.nextPart(resource));
		parts[2] = Resources.nextPart(resource);
		return parts;
	}

	private final String loadResourceName(String messageKey) {
		return (String) loadResourceParts(messageKey)[0];
	}

	private final CIcon loadResourceIcon(String messageKey) {
		return (CIcon) loadResourceParts(messageKey)[1];
	}
	public void onFileEvent(VueEvent event) {
		super.onFileEvent(event);
		// Without a performer, the trees are left as they are.
		if(getPerformer() == null)
			return;
		switch(event.getEvent()){
		case VueEvent.ONSETFILE:
		case VueEvent.ONACTIVEVIEW:
			this.updateMainTree();
			this.updateMarkupTree();
			this.updateEnabledChoices();
			// Show/Hide is enabled when at least one of the two trees exists.
			setEnabledChoice(VueActionViewTree.SHOW_HIDE_INDEX, (this.hasMainTree() || this.hasMarkupTree()));
			break;
		}	
	}
	private void updateEnabledChoices(){
		// Show All is enabled when some existing tree is unchecked, and Hide All when some
		// existing tree is checked. With the main tree present and checked and no markup tree,
		// only Hide All is enabled.
		boolean option1 = ((hasMainTree() && !getChoice(MAIN_INDEX)) ||
				  (hasMarkupTree() && !getChoice(MARKUP_INDEX)));
		boolean option2 = ((hasMainTree() && getChoice(MAIN_INDEX)) ||
				  (hasMarkupTree() && getChoice(MARKUP_INDEX)));
		int option3 = (!hasMainTree() && !hasMarkupTree()) ? 0 : 1;
		setEnabledChoice(SHOW_ALL_INDEX, option1);
		setEnabledChoice(HIDE_ALL_INDEX, option2);
	}

}
