/*
 * Toggles the 3D vertex measurement tool and owns its dialog. Its main difference from the other
 * measure actions is a stricter reaction to mode changes. The action registers itself as a markup
 * listener when a view is added. actionPerformed opens the dialog (edit form for mode 'E') or
 * aborts creation in mode 'B' and closes it. onMarkupEvent uses lastMode to close the dialog after
 * leaving edit mode. It keeps the dialog only while Markup3DVertex is active in mode 'B'.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MousePointFilter;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.DimensionPointFilter;
import com.melsanor.mrkaction.dialogs.MrkVueVertexDialog;

import java.awt.event.ActionEvent;

public class MrkAction3DVertex extends MarkupAction {
	private MrkVueVertexDialog dialog;
	/**
	 * Mode seen on the previous markup event. It starts as '?' and becomes '?' again after any
	 * event that is not a mode change.
	 */
	private char lastMode;

	public MrkAction3DVertex() {
		super("MARKUP_3D_MEASURE_VERTEX");
		dialog = null;
		lastMode = '?';
		setEnabledByDefault(false);
		setEntityClassName("com.melsanor.markupbean.Markup3DVertex");
	}

	public void addViewToContext(Object view, String name) {
		// Registers for markup events on the frame's bean before the base class adds the view.
		getVueFrame().getMarkupBean().addMarkupListener(this);
		super.addViewToContext(view, name);
	}

	public void actionPerformed(ActionEvent e) {
		if (getMarkupBean() == null) {
			return;
		}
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
			getMarkupBean().getMarkupEntitySpec().setFilled(false);
			// In edit mode an open dimension dialog holding the point filter is closed first,
			// ignoring failures.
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
				dialog = new MrkVueVertexDialog(getVueFrame(), this);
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
			dialog = null;
		}
	}

	public void onMarkupEvent(MarkupEvent e) {
		boolean super_ = true;
		char mode = '?';
		if (e.getEvent() == MarkupEvent.ONMODECHANGED) {
			mode = ((Character) e.getParameter()).charValue();
			// Leaving edit mode only closes the dialog, without disposing it, and forwards the
			// event. This return skips the update at the end, so lastMode stays 'E'.
			if (lastMode == 'E' && dialog != null) {
				dialog.close();
				super.onMarkupEvent(e);
				return;
			}
			// A change into 'E' is not forwarded to the base class; the dialog is given the mode.
			if (mode == 'E') {
				super_ = false;
				if (dialog != null)
					dialog.setMarkupMode(mode);
			}
			// The dialog survives only when Markup3DVertex is active and the new mode is 'B'. With
			// any other entity, any other mode (including 'E') or no bean, it is closed and
			// disposed.
			MarkupBean mb = getMarkupBean();
			if (mb != null) {
				if (!"com.melsanor.markupbean.Markup3DVertex"
						.equals(mb.getMarkupEntityName())) {
					closeDialog();
				} else {
					if (mode != 'B')
						closeDialog();
				}
			} else {
				closeDialog();
			}
		}
		if (super_)
			super.onMarkupEvent(e);
		// For non-mode events mode is still '?', so lastMode resets to '?'.
		lastMode = mode;
	}
}
