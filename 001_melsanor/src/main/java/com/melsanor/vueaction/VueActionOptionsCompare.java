/*
 * Keeps three checkbox menu choices (index 0 additions, 1 deletions, 2 unchanged) in step with the
 * active compare frame's visibility settings, and records each value as a boolean in the profile's
 * "Compare" section. Opening the menu reads the current states from the compare bean, and picking
 * a choice pushes the superclass's checkbox state into the frame and re-renders. File events
 * reapply all three states to the frame when it becomes active, or when a file is set on either
 * side. The action is enabled only while the two sides hold files of the same type, and view
 * events enable it only when the event comes from one of the frame's own beans.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.CompareInternalFrame;

public class VueActionOptionsCompare extends VueActionMultiMenu {
	private final static String COMPARE_SECTION = "Compare";
	/**
	 * Profile keys, indexed by choice number; their order must match the cases in applyChoice and
	 * the bounds check in choiceAction.
	 */
	private final static String [] VIEW_NAMES = {"ViewAdditions", "ViewDeletions", "ViewUnchanged"};
	private final static boolean [] VIEW_DEFAULTS = {true, true, false};
	private final static String NO_KEY = null;
	private final static String [] OPTION_KEYS = {"OPTIONS_COMPARE_ADDITIONS", "OPTIONS_COMPARE_DELETIONS", "OPTIONS_COMPARE_UNCHANGED"};
	private final static String [] VIEW_CHOICE_NAMES = {"ViewAdditions", "ViewDeletions", "ViewUnchanged"};
	public VueActionOptionsCompare () {
		super(NO_KEY, null, NO_KEY, OPTION_KEYS, VIEW_CHOICE_NAMES);
		setItemView( (byte)0, 1);
		setCheckboxes(true);
	}
	/**
	 * 
	 * @see com.melsanor.vueaction.VueActionMultiMenu#addViewToContext(java.lang.Object, java.lang.String)
	 */
	public void addViewToContext(Object view, String frameName){
		super.addViewToContext(view, frameName);
		// The compare bean is read only when the selected frame is a compare frame.
		VueBean vueBean = getFrame().getActiveView() instanceof CompareInternalFrame
				? ((CompareInternalFrame) getFrame().getActiveView()).getCompareVueBean() : null;
		// vueBean is null when the active view is not a compare frame, so the checkboxes keep
		// their previous states in that case.
		if (vueBean instanceof CompareVueBean) {
			CompareVueBean cBean = (CompareVueBean) vueBean;
			setChoice(0, cBean.isAddedEnabled());
			setChoice(1, cBean.isDeletedEnabled());
			setChoice(2, cBean.isUnchangedEnabled());
			
		}
		// Enabled regardless of whether the states could be read.
		setEnabled(true);
	}
	
	/**
	 * Each case changes the frame's visibility and writes the same value to the profile. A choice
	 * outside 0 to 2 matches no case and does nothing.
	 */
	private void applyChoice(CompareInternalFrame cFrame, int choice, boolean selected){
		switch (choice) {
			case 0:
				cFrame.setAdditionsVisible(selected);
				getProfile().addBoolean(COMPARE_SECTION, VIEW_NAMES[0], selected);
				break;
			case 1:
				cFrame.setDeletionsVisible(selected);
				getProfile().addBoolean(COMPARE_SECTION, VIEW_NAMES[1], selected);
				break;
			case 2:
				cFrame.setUnchangedVisible(selected);
				getProfile().addBoolean(COMPARE_SECTION, VIEW_NAMES[2], selected);
				break;
		}
			
	}

	/**
	 * The superclass holds the checkbox state, and this method copies it out. For example, choice
	 * 1 reads getChoice(1) and passes it to setDeletionsVisible and to the "ViewDeletions" profile
	 * key.
	 */
	public void choiceAction(int choice) {
		if (!(getFrame().getActiveView() instanceof CompareInternalFrame))
			return ;
		CompareInternalFrame cFrame = (CompareInternalFrame) getFrame().getActiveView();
		boolean selected = true;
		// Guards the index before it reaches the profile arrays. The cast above has already run by
		// this point.
		if(choice < 0 || choice >= VIEW_NAMES.length)
			return;
		selected=super.getChoice(choice);
		applyChoice(cFrame, choice, selected);
		VueBean vueBean = cFrame.getCompareVueBean();
		if (vueBean instanceof CompareVueBean) {
			CompareVueBean cBean = (CompareVueBean) vueBean;
			// Re-rendering makes the compare view show the visibility change just applied.
			cBean.reRender();
		}
	}
	public void onFileEvent(VueEvent e) {
		if (!(getFrame().getActiveView() instanceof CompareInternalFrame)) {
			return ;
		}
		// Any exception while applying ends the handler quietly.
		if(e.getEvent()  == VueEvent.ONACTIVEVIEW) {
			try {
				applyAllChoices((CompareInternalFrame) getFrame().getActiveView());
			} catch(Exception ex) {
				return;
			}
		}
		if(e.getEvent() == VueEvent.ONSETFILE) {
			Object o=e.getSource();
			if (o instanceof VueBean) {
				CompareInternalFrame cFrame = (CompareInternalFrame) getFrame().getActiveView();
				VueBean vBean1 = cFrame.getFirstVueBean();
				VueBean vBean2 = cFrame.getSecondVueBean();
				// Compared by reference, so only events from the active frame's two side beans
				// count.
				if ((o == vBean1 || o == vBean2)) {
					PAN_CtlFileInfo fInfo1 = vBean1.getFileInfo();
					PAN_CtlFileInfo fInfo2 = vBean2.getFileInfo();
					// Both sides need file info with equal getType values. If one side has no file
					// yet, fInfo is null and the action is disabled.
					if (fInfo1 != null && fInfo2 != null && fInfo1.getType() == fInfo2.getType()){
						setEnabled(true);
						applyAllChoices(cFrame);
					} else {
						setEnabled(false);
					}
				}
			
			}
		}
	}
	
	/**
	 * Pushes all three current checkbox states into the frame and the profile, in order 0 to 2.
	 */
	private void applyAllChoices(CompareInternalFrame cFrame){
		applyChoice(cFrame, 0, super.getChoice(0));
		applyChoice(cFrame, 1, super.getChoice(1));
		applyChoice(cFrame, 2, super.getChoice(2));
	}
	
	public void onViewEvent(VueEvent e) {
		Object o = e.getSource();
		if (!(getFrame().getActiveView() instanceof CompareInternalFrame)) {
			return;
		}
		if (!(o instanceof VueBean)) {
        	return ;
		}
		CompareInternalFrame cFrame = (CompareInternalFrame) getFrame().getActiveView();
	    // Only ONVIEWCHANGED changes the enabled state. Sources other than the frame's first,
	    // second or compare bean disable the action.
	    if(e.getEvent() == VueEvent.ONVIEWCHANGED) {
			if (o != cFrame.getFirstVueBean() && o != cFrame.getSecondVueBean() && o != cFrame.getCompareVueBean())
				setEnabled(false);
			else setEnabled(true);
		}
	}
}
