package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vueframe.AbstractInternalFrame;
import com.melsanor.vueframe.CompareInternalFrame;

/**
 * The <code>VueActionViewTransform</code> is a base class for functionality that
 * affects a view transformation such as flipping and rotation. Choices in this action
 * perform some view transformation based on the chosen menu-item.
 * 
 */
public abstract class VueActionViewTransform extends VueActionMultiMenu implements
		VueFileListener {
	/**
	 * Cached profile value; null means not yet read. The profile is read once per instance, so
	 * later changes to the option are not seen.
	 */
	private Boolean resetRotateAndFlipSetting = null;

	/**
	 * Constructs the class.
	 * 
	 * @param key
	 *            the internal key representing this instance of the class.
	 * @param menuAndToolbarKeys
	 *            keys for the text and tooltip to use in menu items and ToolBar
	 *            buttons.
	 * @param menuOnlyKeys
	 *            keys for the text to use in menu items and ToolBar buttons.
	 */
	public VueActionViewTransform(String key, String[] menuAndToolbarKeys,
			String[] menuOnlyKeys) {
		super(key, menuAndToolbarKeys, menuOnlyKeys);
		setCheckboxes(false);
		setExclusion(false);
		setViewListener(true);
	}

	/**
	 * Transforms the view according to the selected choice.
	 * 
	 * @param num
	 *            the item number corresponding to the menu selection.
	 */
	protected abstract void transform(int num);

	/**
	 * Resets any view transformations to their defaults.
	 */
	protected abstract void resetTransform();

	/**
	 * Disables view transformation options for special cases where
	 * transformations are not allowed.
	 */
	protected abstract void disableTransformation();

	/**
	 * The menu choice index is passed unchanged to transform, so subclasses must follow the menu
	 * item order.
	 */
	public void choiceAction(int choice) {
		transform(choice);
	}

	/**
	 * Returns true if the profile settings specify that the rotate and flip
	 * should be reset.
	 * 
	 * @return true if rotate and flip should be reset.
	 */
	protected boolean isResetRotateAndFlip() {
		// Read lazily on first use. A missing ResetRotateAndFlip option counts as true.
		if (resetRotateAndFlipSetting == null)
			resetRotateAndFlipSetting = getProfile().getBoolean(
					"Options", "ResetRotateAndFlip",
					true) ? Boolean.TRUE
					: Boolean.FALSE;
		return resetRotateAndFlipSetting.booleanValue();
	}

	/**
	 * This receives the VueEvent depending on what type of file event has
	 * occured. This determines whether this is enabled or not depending on what
	 * type of file is open.
	 * 
	 * @param event
	 *            the file event.
	 */
	public void onFileEvent(VueEvent event) {
		switch (event.getEvent()) {
		case VueEvent.ONACTIVEVIEW:
			int type = getPerformer().getFileType();
			if (type == 0) {
				// no file open
				return;
			} else {
				Object source = event.getSource();
				AbstractInternalFrame internalFrame = getFrame().getActiveView();
				if ((internalFrame instanceof CompareInternalFrame)
						&& (source instanceof VueBean)) {
					CompareInternalFrame compIF = (CompareInternalFrame) (getFrame()
							.getActiveView());
					// Only events from the compare bean get the file type check. Events from the
					// first or second bean go on to the normal type test below.
					if (source == compIF.getCompareVueBean()) {
						PAN_CtlFileInfo file1 = compIF.getFirstVueBean()
								.getFileInfo();
						PAN_CtlFileInfo file2 = compIF.getSecondVueBean()
								.getFileInfo();
						// Missing file info on either side is handled the same as mismatched
						// types.
						if (file1 == null || file2 == null
								|| file1.getType() != file2.getType()) {
							// special case--compare of mismatched file types
							// so, turn off transformation stuff
							setEnabled(false);
							return;
						}
					}
				}
				// Enabled only for file types 1 and 2, and only when bit 2 of the page hints is
				// clear.
				if ((type == 2 || type == 1)
						&& ((getPerformer().getPageHints() & 2) == 0)) {

					setEnabled(true);
				} else {
					setEnabled(false);
					// The action is disabled either way, but disableTransformation is skipped
					// while isInClbModeAndViewLocked() is true.
					if (!isInClbModeAndViewLocked()) {
						disableTransformation();
					}
				}
			}
			break;
		// On events 6 and 16 the transform is reset unless the profile option is false.
		case VueEvent.ONSETTINGFILE:
		case VueEvent.ONCLOSEFILE:
			setEnabled(false);
			if (isResetRotateAndFlip()) {
				resetTransform();
			}
			break;
		}
	}
}
