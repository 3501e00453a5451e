/*
 * Toggles the 3D arc measurement tool and owns its dialog. actionPerformed works out on/off from
 * the control that fired. When on, it opens the dialog, created on first use, in edit form for
 * action mode 'E'; when off, it aborts creation in mode 'B' and closes the dialog. Both toggle
 * controls are then synced. onMarkupEvent closes a visible dialog once another entity class is
 * active and otherwise passes it the new mode.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MousePointFilter;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.DimensionPointFilter;
import com.melsanor.mrkaction.dialogs.MrkVueArcDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class MrkAction3DArc extends MarkupAction {
	private MrkVueArcDialog dialog;

	public MrkAction3DArc() {
		super("MARKUP_3D_MEASURE_ARC");
		dialog = null;
		setEnabledByDefault(false);
		setEntityClassName("com.melsanor.markupbean.Markup3DArc");
	}

	public void actionPerformed(ActionEvent e) {
		if (getMarkupBean() == null) {
			return;
		}
		boolean on = true;
		if (e.getSource() == menuItem) {
			on = menuItem.isSelected();
		} else if (e.getSource() == toolButton) {
			// Inverts the tool button's shown selection, so its event moves the tool away from the
			// state the button displays.
			on = !toolButton.isSelected();
		}
		if (on) {
			getMarkupBean().selectionClear();
			// Cleared before the mode check, so edit and new-entity openings both use an unfilled
			// spec.
			getMarkupBean().getMarkupEntitySpec().setFilled(false);
			// A dimension dialog still holding the bean's point filter in edit mode is closed
			// first; failures are ignored.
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
				dialog = new MrkVueArcDialog(getVueFrame(), this);
			if (getMarkupBean().getActionMode() == 'E')
				dialog.open('E');
			else
				dialog.open();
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
			// Dropping the reference makes the next activation create a new dialog.
			dialog = null;
		}
	}

	public void onMarkupEvent(MarkupEvent e) {
		if (e.getEvent() == MarkupEvent.ONMODECHANGED) {
			char markupmode = ((Character) e.getParameter()).charValue();
			// Unlike the angle action, the mode reaches the dialog only when Markup3DArc is still
			// the active entity.
			if (dialog != null && ((Component) (dialog)).isVisible())
				if (!getMarkupBean().getMarkupEntityName().equals(
						"com.melsanor.markupbean.Markup3DArc"))
					closeDialog();
				else
					dialog.setMarkupMode(markupmode);
			// A change to mode 'E' is not forwarded to the base class.
			if (markupmode != 'E')
				super.onMarkupEvent(e);
		} else {
			super.onMarkupEvent(e);
		}
	}
}
