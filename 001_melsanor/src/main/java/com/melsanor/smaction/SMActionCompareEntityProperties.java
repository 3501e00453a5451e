package com.melsanor.smaction;

import com.melsanor.core.CompareState;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.smaction.dialogs.SMVueEntityPropsDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * CompareEntityProperties, this handles displaying the entity properties dialog
 * for compared entities.
 */
public class SMActionCompareEntityProperties extends VueActionMultiMenu
{
	/**
	 * The three submenu keys line up by index with PROPERTY_LABELS and with the FILTER_ constants.
	 */
	private static final String[] PROPERTY_KEYS =
			{ "SMVIEW_ENTITYPROPERTIES",
				"SMVIEW_ENTITY1PROPERTIES",
				"SMVIEW_ENTITY2PROPERTIES" };
	private static final String[] PROPERTY_LABELS =
			{"Default", "Entity1", "Entity2" };

	// Constants for the dialog filters
	private static final int FILTER_DEFAULT = 0;
	private static final int FILTER_ENTITY1 = 1;
	private static final int FILTER_ENTITY2 = 2;

	// We keep a single dialog instance.
	private SMVueEntityPropsDialog propsDialog = null;

	//------------------------------------------------------------------------------
	// Action constructor
	//
	public SMActionCompareEntityProperties()
	{
		// Use a special base class that will handle submenu option choice.
		super(null, null, PROPERTY_KEYS, PROPERTY_LABELS);
		setModelListener(true);
	}

	//------------------------------------------------------------------------------
	// Implementations needed by Vue infrastructure
	//
	public void choiceAction(int choice)
	{
		// If the dialog is not created yet generate it.
		if (propsDialog == null)
		{
			propsDialog = new SMVueEntityPropsDialog(getFrame());
			addDialogListener(propsDialog);
		}

		// Set filter for dialog based on menu choice and open it.
		propsDialog.setEntityFilter(new CompareEntityFilter(this, choice));
		// Each menu choice replaces the filter, so reopening from another submenu entry switches
		// which entity is shown.
		propsDialog.show();
	}

	protected void onDialogClosing()
	{
		// Reset dialog and action states.
		propsDialog = null;
		setChoice(0, false);
	}

	public void onFileEvent(VueEvent frame_event)
	{
		switch (frame_event.getEvent())
		{
			// The filter is reset to the default after a file event so a stale Entity1 or Entity2
			// filter is not kept.
			case VueEvent.ONACTIVEVIEW:
				// Always enable this action if current operation is enabled (has feature and security).
				setEnabledByCurrentState();

				// Ensure the dialog gets the default filter.
				if (propsDialog != null) propsDialog.setEntityFilter(new CompareEntityFilter(this, FILTER_DEFAULT));
				break;

			case VueEvent.ONSETTINGFILE:
				// Disable the action and close the dialog.
				setEnabled(false);
				closeDialog();
				break;

			case VueEvent.ONSETPAGE:
				closeDialog();
				break;
		}
	}

	/**
	 * Closes the dialog when the compare model attribute changes.
	 * @param model_event the model event
	 */
	public void onModelEvent(VueModelEvent model_event)
	{
		// Check if the model attribute is related to the comparison state and close dialog if so.
		if (model_event.getType() == VueModelEvent.ONENTITYATTRIBUTE &&
				model_event.getArgument() == VueModelAttributes.ATTRIB_COMPARE_MODEL)
		{
			closeDialog();
		}
	}

	/**
	 * The reference is cleared here as well as in onDialogClosing, so a later choice always
	 * creates a new dialog.
	 */
	private void closeDialog()
	{
		if (propsDialog != null)
		{
			propsDialog.close();
			propsDialog = null;
		}
	}

	/** Get CompareState Object from Entity Attributes or return null if doesn't exist */
	private CompareState getCompareState( VueEntity entity )
	{
		return (CompareState) entity.getEntityAttributes().getUserAttribute( VueEntityAttributes.ATTRIB_COMPARE_STATE );
	}

	// Give access to nested classes.
	static CompareState getCompareStateFor(
			SMActionCompareEntityProperties action, VueEntity entity)
	{
		// Lets the filter class read compare states through this action, since getCompareState is
		// private.
		return action.getCompareState(entity);
	}
}
