package com.melsanor.smaction;

import com.melsanor.smaction.dialogs.PartAlignmentDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;

/**
 * Checkbox action that toggles the part alignment dialog; the check mark follows whether the
 * dialog is open.
 */
public final class SMActionPartAlignment extends VueActionMultiMenu {
	private static final String[] DIALOG_KEYS = new String[] { "SMVIEW_PART_ALIGNMENT", };

	/**
	 * Dialog this action is driving; created on demand.
	 */
	private PartAlignmentDialog dialog = null;

	public SMActionPartAlignment() {
		super(null, null, DIALOG_KEYS, null);
		setCheckboxes(true);
		setCollaborationEventListener(true);
		setViewListener(true);
	}

	protected int getFeature() {
		return 0;
	}

	/**
	 * @return Returns the dialog.
	 */
	private PartAlignmentDialog getDialog() {
		return dialog;
	}

	/**
	 * @param _dialog
	 *            The dialog to set.
	 */
	private void setDialog(PartAlignmentDialog _dialog) {
		dialog = _dialog;
		if (dialog != null) {
			// The dialog is registered as a listener so that its closing reaches onDialogClosing.
			addDialogListener(dialog);
		}
	}

	/**
	 * Shows the dialog, creating it if needed, and checks the menu item.
	 */
	private void showDialog() {
		// The dialog is created lazily and discarded on close, so each opening starts from a new
		// instance.
		if (getDialog() == null) {
			setDialog(new PartAlignmentDialog(getFrame(), this));
		}

		getDialog().show();
		setChoice(0, true);
		notifyOperationChanged(0);
	}

	public void onDialogClosing() {
		setChoice(0, false);
		// Null out the dialog pointer so a new one will be created next time
		setDialog(null);
	}

	/**
	 * Invoked when an item has been selected or deselected. The code written
	 * for this method performs the operations that need to occur when an item
	 * is selected (or deselected).
	 * 
	 * @param i
	 *            Index of item choice that is invoked - will be 0 since we are
	 *            doing a one or zero choice.
	 */
	public void choiceAction(int i) {
		// A second click on the checked item closes the dialog instead of opening another.
		if ((getDialog() != null) && (getDialog().isShowing())) {
			getDialog().close();
		}
		else {
			showDialog();
		}
	}

	/**
	 * Resets the dialog's internal state.
	 */
	private void resetDialog() {
		if (getDialog() != null) {
			getDialog().reset();
		}
	}

	/**
	 * When the file is closed, we must reset our enable state.
	 */
	public void onFileEvent(VueEvent evt) {
		switch (evt.getEvent()) {
		case VueEvent.ONACTIVEVIEW:
			setEnabledByCurrentState();
			break;

		case VueEvent.ONSETTINGFILE:
			setEnabled(false);
			break;
		default:
			// do nothing
			break;
		}
	}

	/**
	 * We need to get rid of the dialog if another action which conflicts with
	 * us is invoked.
	 */
	protected void onConflictOpInvoked(int index) {
		// Closing the dialog goes through onDialogClosing, which clears the check mark and drops
		// the dialog.
		PartAlignmentDialog _dialog = getDialog();
		if (_dialog != null) {
			_dialog.close();
		}
	}


}
