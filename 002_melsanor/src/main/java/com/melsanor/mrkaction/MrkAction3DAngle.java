/*
 * Toggles the 3D angle measurement tool and owns its dialog. actionPerformed works out the on/off
 * state from whichever control fired. When on, it opens the dialog, creating it on first use, in
 * edit form when the bean's action mode is 'E'; when off, it aborts creation in mode 'B' and
 * closes the dialog. Both toggle controls are then set to match. closeDialog disposes the dialog
 * and drops it, and onMarkupEvent keeps a visible dialog in step with mode changes.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MousePointFilter;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.DimensionPointFilter;
import com.melsanor.mrkaction.dialogs.MrkVueAngleDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class MrkAction3DAngle extends MarkupAction {
	private MrkVueAngleDialog dialog;

	public MrkAction3DAngle() {
		super("MARKUP_3D_MEASURE_ANGLE");
		dialog = null;
		setEnabledByDefault(false);
		setEntityClassName("com.melsanor.markupbean.Markup3DAngle");
	}

	public void actionPerformed(ActionEvent e) {
		if (getMarkupBean() == null) {
			return;
		}
		// Defaults to on when the event comes from neither toggle control.
		boolean on = true;
		if (e.getSource() == menuItem) {
			on = menuItem.isSelected();
		} else if (e.getSource() == toolButton) {
			// The tool button's shown selection is inverted, so its event moves the tool away from
			// the state the button displays.
			on = !toolButton.isSelected();
		}
		if (on) {
			getMarkupBean().selectionClear();
			// In edit mode a dimension dialog may still own the bean's point filter, so it is
			// closed first. Any failure there is ignored, so opening continues.
			if (getMarkupBean().getActionMode() == 'E') {
				try {
					MousePointFilter mousePointFilter = getMarkupBean()
							.getMousePointFilter();
					if (mousePointFilter != null
							&& (mousePointFilter instanceof DimensionPointFilter))
						((DimensionPointFilter) mousePointFilter).getDialogListener()
								.close();
				} catch (Exception exception) {
				}
			}
			if (dialog == null)
				dialog = new MrkVueAngleDialog(getVueFrame(), this);
			if (getMarkupBean().getActionMode() == 'E')
				dialog.open('E');
			else {
				// Only the non-edit path clears the filled flag on the entity spec; an edit
				// opening leaves it as it is.
				getMarkupBean().getMarkupEntitySpec().setFilled(false);
				dialog.open();
			}
		} else {
			if (getMarkupBean().getActionMode() == 'B')
				getMarkupBean().entityCreationAborted();
			closeDialog();
		}
		setToggleSelected(menuItem, on);
		setToggleSelected(toolButton, on);
	}

	protected void closeDialog() {
		if (dialog != null) {
			dialog.close();
			((com.melsanor.dialogs.BaseDialog) (dialog)).dispose();
			// Nulling the field makes the next activation build a fresh dialog rather than reuse a
			// disposed one.
			dialog = null;
		}
	}

	public void onMarkupEvent(MarkupEvent e) {
		if (e.getEvent() == MarkupEvent.ONMODECHANGED) {
			char markupmode = ((Character) e.getParameter()).charValue();
			if (dialog != null && ((Component) (dialog)).isVisible()) {
				dialog.setMarkupMode(markupmode);
				// The mode is passed to the dialog first, and then the dialog closes if the active
				// entity class is no longer Markup3DAngle.
				if (!getMarkupBean().getMarkupEntityName().equals(
						"com.melsanor.markupbean.Markup3DAngle"))
					closeDialog();
			}
			// A change to mode 'E' is kept from the base class; every other event reaches it.
			if (markupmode != 'E')
				super.onMarkupEvent(e);
		} else {
			super.onMarkupEvent(e);
		}
	}
}
