/*
 * Rotate sub-menu that turns a chosen menu index into an angle and applies it to the markup. In
 * base mode it also applies the angle to the view and stores it in the profile, then syncs the
 * sibling menus. l() reads the current rotation from the view when master, or from the markup
 * otherwise.
 */
package com.melsanor.mrkaction;

import com.melsanor.vuebean.event.VueEvent;

public class MrkActionViewRotateMenu extends MrkActionViewTransformMenu {

	private final static String[] CHOICE_LABELS = { "0", "90", "180", "270", "45" };
	private final static String[] CHOICE_KEYS = { "VIEW_ROTATE_0", "VIEW_ROTATE_90", "VIEW_ROTATE_180", "VIEW_ROTATE_270" };
	/**
	 * Choices 0 to 3 give 0, 90, 180 and 270 and go through applyRotate; index 4 (45) is handled
	 * on its own in choiceAction.
	 */
	private final static int[] ROTATE_VALUES = { 0, 90, 180, 270, 45 };
	private final static String ROTATE_KEY = "Rotate";

	public MrkActionViewRotateMenu( String name, boolean base ) {
		super( name, base, CHOICE_KEYS, CHOICE_LABELS );
	}

	private void applyRotate(int rotate){
		if (getMarkupBean() != null)
			getMarkupBean().setRotate(rotate);
		if (isBaseFileTransformed()) {
			getPerformer().setRotate(rotate);
			getProfile().addInteger("Options", ROTATE_KEY, rotate);
		}
		else if( getPerformer().getCollaborationBean() != null ) { //CollaborationBean support
			// Markup-only rotations are announced as a view change when a collaboration bean is
			// present.
			getPerformer().notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ONVIEWCHANGED);
		}
		setOtherMenus(rotate);
	}

	public void choiceAction(int choice){
		switch(choice) {
			case 0: case 1: case 2: case 3: applyRotate(ROTATE_VALUES[choice]); break;
		   // 45 degrees only sets the markup rotation angle
		   case 4: getMarkupBean().setRotationAngle(45.0); break; 
			default : break;
		}
	}

	/**
	 * Only the first four values are searched, so a rotation of 45 or any other angle leaves the
	 * current choice unchanged.
	 */
	protected void b(int rotate) {
		for(int f=0; f<4; f++) {
			if (rotate == ROTATE_VALUES[f]) {
				setChoice(f);
				break;
			}
		}
	}

	protected void l(){
		if (isMaster())
			b(getPerformer().getRotate());
		else if (getMarkupBean() != null)
			b(getMarkupBean().getRotate());
	}
}
