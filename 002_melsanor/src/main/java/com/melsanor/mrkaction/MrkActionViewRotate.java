/*
 * Top-level rotate action with two rotate sub-menus: one rotates base and markup, the other
 * rotates markup only. The constructor links each sub-menu back to this action and makes their
 * items exclusive. Registering and unregistering also reach both sub-menus, and changes of active
 * view or markup mode recompute the enabled state.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.vuebean.event.VueEvent;

/**
 * Rotate action with exclusive sub-menus for rotating base and markup or markup only.
 */
public class MrkActionViewRotate extends MrkActionMultiAction {

	/** Configuration Constants */
	private final static String[] MODE_NAMES = { "BASE_AND_MARKUP", "MARKUP_ONLY" };
	private final static String[] MODE_LABELS = { "Base&Markup", "MarkupOnly" };


    public MrkActionViewRotate(){

		super( NAME, null,
			new MrkActionMultiMenu[] {
					new MrkActionViewRotateMenu(MODE_NAMES[0], true),
					new MrkActionViewRotateMenu(MODE_NAMES[1], false)
			},
			MODE_LABELS );
		// l() returns the array passed to the super constructor, so every element is a
		// MrkActionViewRotateMenu and the cast holds.
		MrkActionMultiMenu[] submenus = l();
		for (int j=0; j<submenus.length; j++)
			((MrkActionViewRotateMenu)submenus[j]).setParent(this);
		// With exclusion set, addViewToContext puts both sub-menus' items in one button group, so
		// only one rotate item stays selected.
		setExclusion(true);
		setCollaborationEventListener(true);
    }

	/**
	 * This action registers first, then each sub-menu.
	 */
	public void register(){
		super.register();
		MrkActionMultiMenu[] submenus = l();
		for (int j=0; j<submenus.length; j++)
			submenus[j].register();
	}

	public void unregister(){
		super.unregister();
		MrkActionMultiMenu[] submenus = l();
		for (int j=0; j<submenus.length; j++)
			submenus[j].unregister();
	}

    public void onFileEvent(VueEvent event) {
        super.onFileEvent(event);
        if (event.getEvent() == VueEvent.ONACTIVEVIEW) {
			setEnabledByCurrentState();
		}
    }

    public void onMarkupEvent(MarkupEvent event) {
        super.onMarkupEvent(event);
        if (event.getEvent() == MarkupEvent.ONMODECHANGED) {
			setEnabledByCurrentState();
		}
    }

	private final static String NAME = "VIEW_ROTATE";

}
