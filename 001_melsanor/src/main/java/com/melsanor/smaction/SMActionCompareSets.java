package com.melsanor.smaction;

import com.melsanor.core.CompareState;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.smaction.dialogs.SMVueCompareSetsDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * Alternates between comparing files through a dialog and comparing sets directly. filesMode picks
 * the next step and which choice is enabled.
 */
public class SMActionCompareSets extends VueActionMultiMenu
{
	private static final String[] MODE_LABELS =
		{"Files", "Sets"};

	private static final String[] MODE_KEYS =
		{"COMPARE_FILES_", "COMPARE_SETS_"};

	// Choice indices.
	private static final int MODE_FILES = 0;
	private static final int MODE_SETS = 1;

	// We keep a single dialog instance.
	private SMVueCompareSetsDialog dialog = null;

	// Mode of operation for the action.
	private boolean filesMode = true;

	public SMActionCompareSets()
	{
		// Use a special base class that will handle submenu option choice.
		super(null, null, MODE_KEYS, MODE_LABELS);
		setCheckboxes(false);
		setExclusion(false);
		setModelListener(true);
	}

	/**
	 * The mode is flipped after every invocation, so files and sets alternate on successive
	 * choices.
	 */
	public void choiceAction(int choice)
	{
		// If showing files dialog start its execution.
		if (filesMode)
			openDialog();
		else
			getController3D().compare3DEntitySets(null, null);

		// Refresh the active internal frame.
		getFrame().getActiveView().updateView();

		// Use this to leave operation in proper mode after.
		filesMode = !filesMode;
	}

	/**
	 * Exactly one choice is enabled at a time, the opposite of the current mode.
	 */
	private void updateEnabledChoices()
	{
		setEnabledChoice(MODE_FILES, !filesMode);
		setEnabledChoice(MODE_SETS, filesMode);
	}

	public void openDialog()
	{
		// Create the dialog if necessary and display it.
		if (dialog == null)
		{
			dialog = new SMVueCompareSetsDialog(getFrame());
			addDialogListener(dialog);
		}

		dialog.show();
	}

	/**
	 * The dialog decides the mode that follows; assumes dialog is non-null whenever this callback
	 * runs.
	 */
	protected void onDialogClosing()
	{
		// Get the operating mode state before unloading.
		filesMode = dialog.isFilesMode();

		// Clean the dialog.
		dialog = null;
		setChoice(0, false);
	}

	private void closeDialog()
	{
		// If necessary run the close dialog method.
		if (dialog != null)
			dialog.close();
	}

	public void onFileEvent(VueEvent file_event)
	{
		// Handle the file events that can lead to disabled or enabled states.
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

			default:
				// Let base action class handle the rest of events.
				super.onFileEvent(file_event);
		}
	}

	public void onModelEvent(VueModelEvent model_event)
	{
		// Executes only on 3D tabs.
		if (!getPerformer().is3dPage()) return;

		switch (model_event.getType())
		{
			// Catch comparison attribute change as response to compare operation.
			case VueModelEvent.ONENTITYATTRIBUTE:
				if (model_event.getArgument() == VueModelAttributes.ATTRIB_COMPARE_MODEL)
				{
					// Detect if sets comparison mode on or off.
					PAN_CtlCompareFile compareModel = (PAN_CtlCompareFile)getUserAttribute(
							getController3D().getVueEntity(), VueModelAttributes.ATTRIB_COMPARE_MODEL);

					// Both sets null with a compare model present means files mode for the next
					// choice, and that value is stored in filesMode.
					boolean currSetsMode = (compareModel != null &&
											compareModel.getFirstSet() == null && compareModel.getSecondSet() == null);
					if (filesMode != currSetsMode)
					{
						// Update cycling mode and reflect changes on the operation choices enabled.
						filesMode = currSetsMode;
						updateEnabledChoices();
					}
				}
		}
	}

	/** Get a particular user attribute from an entity if it exists */
	private Object getUserAttribute( VueEntity entity, Object attr_key )
	{
		return entity.getEntityAttributes().getUserAttribute( attr_key );
	}

	private Vue3DController getController3D()
	{
		return getPerformer().getController().get3DController();
	}

	/** Get CompareState Object from Entity Attributes or return null if doesn't exist */
	private CompareState getCompareState( VueEntity entity )
	{
		if (entity == null) return null;
		return (CompareState) entity.getEntityAttributes().getUserAttribute( VueEntityAttributes.ATTRIB_COMPARE_STATE );
	}

	/**
	 * Overrides the base so that collaboration view locking disables every choice.
	 */
	protected void setEnabledByCurrentState()
	{
		// If CLB is active for view locking disable compare on all situations.
		if (isInClbModeAndViewLocked())
			setEnabled(false);
		else
			updateEnabledChoices();
	}
}
