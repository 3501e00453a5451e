/*
 * Toggles creation of 3D notes through an attach-to dialog. Selecting the action clears the
 * selection, closes any measure drag session left in delete mode, then opens a dialog that is
 * created once and reused. Deselecting aborts an entity that is still being created in mode 'A'
 * and closes the dialog. File-open and mode-change events feed updateEnabledForMode. In
 * walkthrough it enables only modes 'A' and 'S', and it keeps the dialog open only while a note
 * entity is being added.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupInputTool;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.MeasureDragFilter;
import com.melsanor.mrkaction.dialogs.MrkVueAttachToDialog;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.ActionEvent;

/**
 * This action allows user to create an ATTACH_TO note or an ATTACH_TO entity note.
 */
public class MrkAction3DNote extends MrkActionSingleEntity {
	/**
	 * Construct a MarkupAction.
	 */
	public MrkAction3DNote() {
		super("ENTITIES_NOTE"); //$NON-NLS-1$
		setCheckbox(false);
		setEntityClassName("com.melsanor.markupbean.Markup3DNote"); //$NON-NLS-1$
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (getMarkupBean() == null) {
			return;
		}

		// The checkbox state carried by the event decides the branch and is written back at the
		// end.
		boolean selected = isSelected(e);

		if (selected) {
			getMarkupBean().selectionClear();
			// In delete mode a MeasureDragFilter may still own mouse input, so its session is
			// closed; any failure is ignored so the dialog still opens.
			if (getMarkupBean().getActionMode() == 'D') {
				try {
					MarkupInputTool currentInputTool = getMarkupBean().getMousePointFilter();
					if (currentInputTool != null && currentInputTool instanceof MeasureDragFilter) {
						((MeasureDragFilter)currentInputTool).getMeasureSession().close();
					}
				} catch (Exception ee) {
					// Do nothing
				}				
			}
			// The dialog is reused across toggles, so the dialog listener is added only once.
			if (dialog == null) {
				dialog = new MrkVueAttachToDialog(getFrame(), "ATTACH_TO", this); //$NON-NLS-1$				
				addDialogListener(dialog);
			}
			((MrkVueAttachToDialog)dialog).open();

			notifyOperationChanged(0);
		} else {
			// Deselecting during mode 'A' aborts the half-created note before the dialog closes.
			if (getMarkupBean().getActionMode() == 'A') {
				getMarkupBean().entityCreationAborted();
			}
			closeDialog();
		}
		setSelected(selected);
	}

	@Override
	protected int getFeature() {
		return 11;
	}

	@Override
	protected void onConflictOpInvoked(int conflictOperation) {
		closeDialog();
	}
	@Override
	protected void onConflictOpPerforming(int conflictOperation) {
		closeDialog();
	}
	@Override
	public void onFileEvent(VueEvent e) {
		super.onFileEvent(e);

		// Only event 1 with a markup bean present recomputes the state from the bean's current
		// action mode.
		if (e.getEvent() == 1 && getMarkupBean() != null) {
			updateEnabledForMode(getMarkupBean().getActionMode());
		}
	}



	@Override
	public void onMarkupEvent(MarkupEvent e) {
		super.onMarkupEvent(e);

		switch (e.getEvent()) {
		case 6:
			// Event 6 carries the new action mode as a Character.
			char actionMode = ((Character) e.getParameter()).charValue();
			updateEnabledForMode(actionMode);

			break;
		
		case 10:
		case 12:
			// If the markup is visible but has no active layer, the enabled state is left
			// unchanged.
			if (!getMarkupBean().getActiveMarkup().isVisible()) {
				this.setEnabled(false);
			}else{
				if (getMarkupBean().getActiveMarkupLayer() != null) {
					if (!getMarkupBean().getActiveMarkupLayer().isVisible()) {
						this.setEnabled(false);
					}else{
						this.setEnabled(true);
					}
				}
			}
			break;
		
		default:
			break;
		}
	}
	
	
	private void updateEnabledForMode(char actionMode) {
		if (getMarkupBean() == null) {
			return;
		}
		
		boolean isWalkthrough = Boolean.TRUE.equals(getMarkupBean().getProperty("WALKTHROUGH")); //$NON-NLS-1$

		if (isWalkthrough) {
			// In walkthrough, mode 'S' enables but leaves the action unselected; mode 'A' also
			// selects it when the bean's entity name equals this action's class, for example
			// Markup3DNote.
			if (actionMode == 'A' || actionMode == 'S') {				
				this.setEnabled(true);
			}else{
				this.setEnabled(false);
			}

			String entityClass = getMarkupBean().getMarkupEntityName();

			if (actionMode == 'A' && entityClass != null && entityClass.equals(getEntityClassName())) {
				setSelected(true);
			}else{
				setSelected(false);
			}
			
		}

		if (dialog != null && dialog.isVisible()) {
			String name = getMarkupBean().getMarkupEntityName(); 
			// The dialog stays open only for a 3D or 2D note entity in mode 'A'; any other state
			// closes it.
			if (name != null && (name.equals("com.melsanor.markupbean.Markup3DNote") || name.equals("com.melsanor.markupbean.MarkupNote")) //$NON-NLS-1$ //$NON-NLS-2$
					&& actionMode == 'A') {

				setSelected(true);

			} else {
				closeDialog();
			}
		}
	}
	
	
	
}
