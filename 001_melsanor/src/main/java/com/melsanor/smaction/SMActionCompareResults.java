package com.melsanor.smaction;

import com.melsanor.core.CompareState;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.smaction.dialogs.SMVueCompareResultsDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * Shows compare results for the selected entity and its second entity, and closes the dialog when
 * the selection leaves a compared pair.
 */
public class SMActionCompareResults extends VueActionMultiMenu
{
	// Compare results dialog.
	private SMVueCompareResultsDialog resultsDialog = null;

	public SMActionCompareResults()
	{
		super("COMPARE_RESULTS_");
		setModelListener( true );
	}

	/**
     * This handles events from the model
     */
	public void onModelEvent(VueModelEvent event)
	{
		// Executes only on 3D tabs.
		if (!getPerformer().is3dPage()) return;

		switch (event.getType())
		{
			// Only states 2 and 4 keep the dialog open. Any other state, or no selection, closes
			// it.
			case VueModelEvent.ONSELECTIONCHANGED:
				if (resultsDialog != null)
				{
					// If a compare entity has been selected then update dialog. Otherwise close it.
					CompareState cState = getCompareState( getSelectedEntity() );
					boolean compareState = (cState != null && (cState.getState() == 2 ||
						cState.getState() == 4) );

					if (compareState)
					{
						// Update dialog with current entities.
						updateDialogEntities();
					}
					else
						closeDialog();
				}
			break;
		}
	}

	/** Update dialog entities for current compare state */
	private void updateDialogEntities()
	{
		if (resultsDialog != null)
		{
			// Set Entity1 and Entity2 for the dialog
			VueEntity entity1 = getSelectedEntity();
			// Called only when the dialog exists; nothing is set if the first selected entity has
			// no compare state.
			CompareState cState = getCompareState( entity1 );
			if (cState == null) return;
			int entity2ID = cState.getSecondEntityID();
			VueEntity entity2 = getPerformer().getController().get3DController().getEntity( entity2ID );

			resultsDialog.setEntity1(entity1);
			resultsDialog.setEntity2(entity2);
			resultsDialog.update();
		}
	}

	/**
	 * This handles the invocation of this action, opening or closing the dialog
	 */
	public void choiceAction( int choice )
	{
		// The dialog reference alone decides whether to open or close, so it must be nulled when
		// the dialog closes.
		if (resultsDialog == null)
			openDialog();
		else
			closeDialog();
	}

	/**
	 * This opens / reopens the dialog and fills it with the selected entities
	 */
	private void openDialog()
	{
		// If the dialog is not created yet generate it.
		if (resultsDialog == null)
		{
			resultsDialog = new SMVueCompareResultsDialog(getFrame());
			addDialogListener(resultsDialog);
		}

		resultsDialog.show();
		// The entities are set after show, because updateDialogEntities does nothing while the
		// dialog is null.
		updateDialogEntities();
	}

	protected void onDialogClosing()
	{
		// Release the dialog and deselect the action.
		resultsDialog = null;
		setChoice(0, false);
	}

	private void closeDialog()
	{
		if (resultsDialog != null)
			resultsDialog.close();
	}

	/**
	 * This enables or disables the action depending on the file events
	 */
	public void onFileEvent(VueEvent file_event)
	{
		switch (file_event.getEvent())
		{
			case VueEvent.ONACTIVEVIEW:
			case VueEvent.ONSETFILE:
			case VueEvent.ONSETPAGE:
				setEnabledByCurrentState();
				break;

			case VueEvent.ONSETTINGFILE:
				setEnabled(false);
				break;
		}
	}

	/**
	 * Get only the one, if any, selected entity
	 */
	private VueEntity getSelectedEntity()
	{
		VueEntity result = null;
		VueEntity [] selection_list = getPerformer().getController().get3DController().getSelector().get();
		if (selection_list != null && selection_list.length > 0)
		{
			// Only the first entity of a multiple selection is used.
			result = selection_list[0];
		}
		return result;
	}

	/** Get CompareState Object from Entity Attributes or return null if doesn't exist */
	private CompareState getCompareState( VueEntity entity )
	{
		if (entity == null) return null;
		// Uses the effective attribute, which differs from the user attribute read by the other
		// compare actions.
		return (CompareState) entity.getEntityAttributes().getEffectiveAttribute( VueEntityAttributes.ATTRIB_COMPARE_STATE );
	}
}
