/*
 * Flip sub-menu that turns a chosen menu index into a flip value and applies it to the markup. In
 * base mode it also applies the value to the view and stores it in the profile, then syncs the
 * sibling menus. l() reads the current flip and b() turns it back into a menu index.
 */
package com.melsanor.mrkaction;

import com.melsanor.vuebean.event.VueEvent;

public class MrkActionViewFlipMenu extends MrkActionViewTransformMenu {

	private final static String[] CHOICE_LABELS = { "None", "Vertical", "Horizontal", "Both" };
	private final static String[] CHOICE_KEYS = { "VIEW_FLIP_NONE", "VIEW_FLIP_VER", "VIEW_FLIP_HOR", "VIEW_FLIP_BOTH" };
	/**
	 * Indexed by choice, so the order differs from the labels: Vertical (choice 1) gives 2 and
	 * Horizontal (choice 2) gives 1. Likewise b(2) selects choice 1.
	 */
	private final static int[] FLIP_VALUES = { 0, 2, 1, 3 };
	private final static String FLIP_KEY = "Flip";

	public MrkActionViewFlipMenu( String name, boolean base ) {
		super( name, base, CHOICE_KEYS, CHOICE_LABELS );
	}

	private void applyFlip(int flip){
		if (getMarkupBean() != null)
			getMarkupBean().setFlip(flip);
		// The base view is flipped and the flip saved in the profile only in base mode; the markup,
		// when loaded, is always flipped.
		if (isBaseFileTransformed()) {
			getPerformer().setFlip(flip);
			getProfile().addInteger("Options", FLIP_KEY, flip);
		}
		else if( getPerformer().getCollaborationBean() != null ) { //CollaborationBean support
			// Markup-only flips are announced as a view change when a collaboration bean is
			// present.
			getPerformer().notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ONVIEWCHANGED);
		}
		setOtherMenus(flip);
	}

	public void choiceAction(int choice){
		switch(choice) {
			case 0: case 1: case 2: case 3: applyFlip(FLIP_VALUES[choice]); break;
			default : break;
		}
	}

	/**
	 * The master menu mirrors the view's flip; other menus mirror the markup's flip when a markup
	 * bean exists.
	 */
	protected void l(){
		if (isMaster())
			b(getPerformer().getFlip());
		else if (getMarkupBean() != null)
			b(getMarkupBean().getFlip());
	}

	protected void b(int flip) {
		for(int f=0; f<4; f++) {
			if (flip == FLIP_VALUES[f]) {
				setChoice(f);
				break;
			}
		}
	}
}
