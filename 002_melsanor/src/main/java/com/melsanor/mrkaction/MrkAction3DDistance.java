/*
 * Toggles the 3D distance measurement tool, owns its dialog and supplies a ray trace helper to the
 * markup bean. Adding a view installs a DistanceRayTrace bound to this action, and that helper
 * reaches the 3D controller through the static get3DController. actionPerformed opens the dialog
 * (edit form for mode 'E') or aborts creation in mode 'B' and closes it, then syncs both toggle
 * controls. Mode changes are passed to a visible dialog, which closes when another entity class is
 * active.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MousePointFilter;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.DimensionPointFilter;
import com.melsanor.mrkaction.dialogs.MrkVueDistanceDialog;
import com.melsanor.vuebean.Vue3DController;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class MrkAction3DDistance extends MarkupAction {
	private MrkVueDistanceDialog dialog;

	public MrkAction3DDistance() {
		super("MARKUP_3D_MEASURE_DISTANCE");
		dialog = null;
		setEnabledByDefault(false);
		setEntityClassName("com.melsanor.markupbean.Markup3DDistance");
	}

	public void addViewToContext(Object view, String name) {
		super.addViewToContext(view, name);
		// The ray trace is installed only after the base class has added the view, and only when a
		// bean exists.
		if (getMarkupBean() != null)
			getMarkupBean().setRayTrace(new DistanceRayTrace(this));
	}

	public void actionPerformed(ActionEvent e) {
		if (getMarkupBean() == null) {
			return;
		}
		boolean on = true;
		// Defaults to on when neither toggle control fired the event.
		if (e.getSource() == menuItem) {
			on = menuItem.isSelected();
		} else if (e.getSource() == toolButton) {
			// The tool button's shown selection is inverted, so its event moves the tool away from
			// the state the button displays.
			on = !toolButton.isSelected();
		}
		if (on) {
			getMarkupBean().selectionClear();
			// Every activation, edit or not, uses an unfilled entity spec.
			getMarkupBean().getMarkupEntitySpec().setFilled(false);
			// A dimension dialog left holding the point filter in edit mode is closed before this
			// one opens; exceptions are swallowed.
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
				dialog = new MrkVueDistanceDialog(getVueFrame(), this);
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
			// Cleared so the next activation creates a new dialog.
			dialog = null;
		}
	}

	/**
	 * Walks from the frame's container through its vue bean and controller to the 3D controller.
	 */
	private Vue3DController getController3D() {
		return getVueFrame().getVueContainer().getVueBean().getController()
				.get3DController();
	}

	public void onMarkupEvent(MarkupEvent e) {
		if (e.getEvent() == MarkupEvent.ONMODECHANGED) {
			char markupmode = ((Character) e.getParameter()).charValue();
			if (dialog != null && ((Component) (dialog)).isVisible()) {
				// The dialog receives the new mode even when it is closed on the next step.
				dialog.setMarkupMode(markupmode);
				if (!getMarkupBean().getMarkupEntityName().equals(
						"com.melsanor.markupbean.Markup3DDistance"))
					closeDialog();
			}
			// Changes to mode 'E' are withheld from the base class.
			if (markupmode != 'E')
				super.onMarkupEvent(e);
		} else {
			super.onMarkupEvent(e);
		}
	}

	// Gives the ray trace helper access to the 3D controller.
	static Vue3DController get3DController(MrkAction3DDistance distance) {
		return distance.getController3D();
	}

}
