/*
 * Toggles creation of attached 3D text through the shared attach-to dialog, following the note
 * action's pattern. Selecting clears the selection, turns off the filled flag on the bean's
 * current entity spec, closes any delete-mode measure session, and then opens a reused dialog.
 * Deselecting aborts creation in mode 'A' and closes the dialog. The action adds itself as a
 * markup listener when a view is added. On each mode change it closes the dialog unless a text
 * entity is being added.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupInputTool;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.MeasureDragFilter;
import com.melsanor.mrkaction.dialogs.MrkVueAttachToDialog;

import java.awt.event.ActionEvent;

/**
 *  Allows user to create an attached markup entity.
 */
public class MrkAction3DText extends MrkActionSingleEntity {
	/**
	 * Construct a MarkupAction.
	 */
	public MrkAction3DText() {
		super("ENTITIES_3D_TEXT"); //$NON-NLS-1$
		setCheckbox(false);
		setEntityClassName("com.melsanor.markupbean.Markup3DText"); //$NON-NLS-1$
	}
	
	@Override
	public void addViewToContext(Object view, String leaf) {
		// Adds this action to the broadcaster's markup listeners before the superclass handles the
		// view.
		this.getFrame().getVueEventBroadcaster().addMarkupListener(this);
		super.addViewToContext(view, leaf);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (getMarkupBean() == null) {
			return;
		}
		boolean selected = isSelected(e);
		if (selected) {
			getMarkupBean().selectionClear();
			// Text is created unfilled, so the fill flag is cleared before the dialog opens.
			getMarkupBean().getMarkupEntitySpec().setFilled(false);
			if (getMarkupBean().getActionMode() == 'D') {
				// A leftover measure drag session is closed, and any exception is swallowed so
				// opening continues.
				try {
					MarkupInputTool currentInputTool = getMarkupBean().getMousePointFilter();
					if (currentInputTool != null && currentInputTool instanceof MeasureDragFilter) {
						((MeasureDragFilter)currentInputTool).getMeasureSession().close();
					}
				} catch (Exception ee) {
					// Do nothing
				}				
			}
			
			if (dialog == null) {
				dialog = new MrkVueAttachToDialog(getFrame(), "ATTACH_TO", this); //$NON-NLS-1$
				addDialogListener(dialog);
			}
			((MrkVueAttachToDialog)dialog).open();

			notifyOperationChanged(0);
		} else {
			// Deselecting during mode 'A' aborts the text entity still being created.
			if (getMarkupBean().getActionMode() == 'A') {
				getMarkupBean().entityCreationAborted();
			}

			closeDialog();
		}
		setSelected(selected);
	}

	@Override
	protected int getFeature() {
		return 12;
	}

	@Override
	public void onMarkupEvent(MarkupEvent e) {
		super.onMarkupEvent(e);
		
		if (e.getEvent() == MarkupEvent.ONMODECHANGED) {
			// The mode-change event carries the new action mode as a Character.
			char actionMode = ((Character) e.getParameter()).charValue();
			if (dialog != null && dialog.isVisible()) {
				String name = getMarkupBean().getMarkupEntityName(); 
				// The three text entity kinds in mode 'A' keep the dialog open and the action
				// selected; any other state closes it.
				if (name != null && (name.equals("com.melsanor.markupbean.Markup3DText") || name.equals("com.melsanor.markupbean.MarkupText") || name.equals("com.melsanor.markupbean.MarkupTextBox")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						&& actionMode == 'A') {

					setSelected(true);

				} else {
					closeDialog();
				}
			}
		}
	}

}
