package com.melsanor.smaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.DialogState;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.smaction.dialogs.SMVueCollisionDetection;
import com.melsanor.smaction.dialogs.CollisionsCache;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Graphics;
import java.util.Enumeration;

/**
 * Toggles one shared collision detection dialog and owns the results cache that outlives a single
 * dialog only until the dialog closes or the file changes.
 */
public class SMActionCollisionDetection extends VueActionMultiMenu
{
	// Resource prefix for string or image resources.
	private static final String RESOURCE_PREFIX = "SMVIEW_COLLISION_DETECTION_";

	// Action key.
	private static final Object COLLISION_DETECTION_KEY = "COLLISIONDETECTION";

	// We keep a single dialog instance.
	private SMVueCollisionDetection dialog = null;
	/**
	 * Created lazily on first display and set back to null when the dialog closes, so every use
	 * checks it for null first.
	 */
	private CollisionsCache resultsCache;

	//------------------------------------------------------------------------------
	// Action constructor

	public SMActionCollisionDetection()
	{
		// RESOURCE_PREFIX is used here, so menu text and images are looked up under that prefix.
		super(RESOURCE_PREFIX);
		setCheckboxes(true);
		setViewListener(true);
		setModelListener(true);
		setCollaborationEventListener(true);
	}

	//------------------------------------------------------------------------------
	// Implementations needed by Vue infrastructure

	public void choiceAction(int choice)
	{
		// If dialog is active remove it. Otherwise display it.
		if (dialog != null && dialog.isShowing())
			clearDialog();
		else
			displayDialog(false);
	}

	protected int getFeature() { return 1; }

	public void onFileEvent(VueEvent frame_event)
	{
		switch (frame_event.getEvent())
		{
			// On this file event the dialog is closed and cached results are dropped before the
			// enabled state is recomputed.
			case VueEvent.ONACTIVEVIEW:
				clearDialog();
				if (resultsCache != null) resultsCache.clear();
				// Always enable this action if current operation is enabled (has feature and security).
				setEnabledByCurrentState();
				break;

			case VueEvent.ONSETFILE:
			case VueEvent.ONSETPAGE:
				clearDialog();
				if (resultsCache != null) resultsCache.clear();
				break;

			// The parameter is cast to Boolean without a check, so this event must always carry a
			// Boolean parameter.
			case VueEvent.ONREGENERATE:
				// Free last cache when the parameter is false.
				if (!((Boolean)frame_event.getParameter()).booleanValue() && resultsCache != null)
					resultsCache.clear();
				break;

			case VueEvent.ONSETTINGFILE:
				// Ensure we disable in this scenario.
				setEnabled(false);

				// Free resources for this file.
				if (resultsCache != null) resultsCache.clear();
				break;
		}
	}

	public void onViewEvent(VueEvent view_event)
	{
		switch (view_event.getEvent())
		{
			case VueEvent.ONREFRESHED:
				if (dialog != null && dialog.isShowing() && view_event.getParameter() instanceof Graphics)
					dialog.draw((Graphics)view_event.getParameter());
				break;

			default:
				// Call super to handle popup menu.
				super.onViewEvent(view_event);
		}
	}

	public void onModelEvent(VueModelEvent model_event)
	{
		switch (model_event.getType())
		{
			case VueModelEvent.ONSELECTIONCHANGED:
				if (dialog != null && dialog.isShowing())
					dialog.onEntitiesSelectionChanged();
				break;

			case VueModelEvent.ONENTITYTRANSFORM:
				if (resultsCache != null)
				{
					// The size is taken before eviction so the dialog is cleared only when at
					// least one cached pair was actually removed.
					int old_size = resultsCache.size();

					// This notification can come with a VueEntity target.
					if (model_event.getTarget() instanceof VueEntity)
						evictEntity((VueEntity)model_event.getTarget());
					// Also for a batch delete it can be an array of VueEntities.
					else if (model_event.getTarget() instanceof VueEntity[])
					{
						VueEntity[] del_ents = (VueEntity[])model_event.getTarget();
						for (int ii = 0; ii < del_ents.length; ii++)
							evictEntity(del_ents[ii]);
					}

					// Evaluate if UI update needed in case any entry got removed from cache.
					if (dialog != null && dialog.isShowing() && old_size != resultsCache.size())
					{
						dialog.clearResults();
					}
				}
				break;

			case VueModelEvent.ONCOORDINATESYSTEMCHANGED:
				if (dialog != null && dialog.isShowing())
					dialog.onCoordinateSystemChanged();
				break;
		}
	}

	/**
	 * Walks the entity and all its descendants, dropping every cached pair that names any of them,
	 * because a deleted parent takes its children with it.
	 */
	private void evictEntity(VueEntity v_ent)
	{
		// Remove cached results for the entity; each key packs two entity IDs into the high and low 32 bits.
		if (v_ent.getType() == VueEntity.TYPE_BODY)
		{
			Long ids;
			long cache_ids;
			// Only entities of type 4 have cache entries. Children are still visited whatever the
			// parent's type.
			for (Enumeration e = resultsCache.keys(); e.hasMoreElements(); )
			{
				ids = (Long)e.nextElement();
				cache_ids = ids.longValue();
				// Example: key 0x0000000500000009 holds IDs 5 in the high half and 9 in the low
				// half, so deleting either entity 5 or entity 9 evicts it.
				if (v_ent.getID() == (cache_ids>>32) || v_ent.getID() == (cache_ids & 0xffffffffL))
					resultsCache.remove(ids);
			}
		}

		// Now recurse through children.
		if (v_ent.getChildCount() > 0)
		{
			VueEntity[] children = v_ent.getChildren();
			for (int ii = 0; ii < children.length; ii++)
				evictEntity(children[ii]);
		}
	}

	public void displayDialog(boolean inStartup)
	{
		// For the first time dialog activation setup resources.
		if (resultsCache == null)
		{
			// The tolerance is read once, when the cache is created, so a profile change takes
			// effect only after the dialog has been closed and reopened.
			double dval = getPerformer().getProfile().getDouble("SMView", "COLLISION_TOLERANCE", 0.0);
			resultsCache = new CollisionsCache(100, 1000, dval);
		}

		// If the dialog is not created yet generate it and add as a dialog listener.
		if (dialog == null)
		{
			dialog = new SMVueCollisionDetection(getFrame(), this);
			addDialogListener(dialog);
		}

		// Apply selected state to this action and open the dialog.
		setChoice(0, true);
		// The configuration is read before open so the dialog shows saved settings from its first
		// paint.
		dialog.readConfiguration();
		dialog.open(inStartup);

		// Manage state and broadcasting for collaboration.
		notifyOperationChanged(0);
		// Command 0 is the open command that applyRemoteDialogState replays on the other session
		// members.
		broadcastDialogState(new DialogState(0, 0, null));
	}

	public CollisionsCache getResultsCache()
	{
		return resultsCache;
	}

	public void clearDialog()
	{
		if (dialog != null) dialog.close();
	}

	/**
	 * Both dialog and cache are dropped, so the next display builds a fresh dialog and rereads the
	 * tolerance.
	 */
	public void onDialogClosing()
	{
		// Mark the action as deselected.
		setChoice(0, false);

		// Clean the dialog for re-use if opened.
		dialog = null;

		// Also clear the results for this session.
		resultsCache.clear();
		// Assumes the cache is non-null here; displayDialog always creates it before a dialog
		// exists.
		resultsCache = null;

		// Broadcast the event to other session users if in CLB mode as the controller.
		broadcastDialogState(
				new DialogState(0, 1, null));
	}

	/**
	 * Only the controller in collaboration mode sends the state, which stops members from echoing
	 * it back.
	 */
	private void broadcastDialogState(DialogState dlg_state)
	{
		if (isInClbModeAndController())
		{
			VueModelEvent dlg_event =
					new VueModelEvent(VueModelEvent.ONDIALOGSTATE,
							null, null, dlg_state);
			getPerformer().getVueEventBroadcaster().notifyListeners(dlg_event);
		}
	}

	/**
	 * Every event is passed to the base class after local handling, including the ones handled
	 * here.
	 */
	public void onCollaborationEvent(CollaborationEvent collab_event)
	{
		// Depending on CLB view locking, apply remote dialog operations.
		switch (collab_event.getEvent())
		{
			case CollaborationEvent.ONREMOTEMODELEVENT:
				// Remote dialog commands are applied only while the view is locked to the
				// controller.
				if (isInClbModeAndViewLocked())
				{
					// Examine the particular update command.
					RemoteModelEvent md_event = (RemoteModelEvent)collab_event.getParameter();
					switch (md_event.getEvent())
					{
						case RemoteModelEvent.ONDIALOGSTATE:
							applyRemoteDialogState((DialogState)md_event.getParameter());
							break;
					}
				}
				break;

			case CollaborationEvent.ONGRANTCONTROL:
			case CollaborationEvent.ONLOCKUNLOCKVIEW:
				clearDialog();
				break;
		}

		// Ensure base class is invoked for all cases as well.
		super.onCollaborationEvent(collab_event);
	}

	/**
	 * Dialog index 0 is this dialog; states for other dialogs are ignored.
	 */
	private void applyRemoteDialogState(DialogState dlg_state)
	{
		if (dlg_state.getDialogIndex() != 0)
			return;

		switch (dlg_state.getCommand())
		{
			// displayDialog(true) opens in startup mode, and the received state is applied only
			// after the dialog exists.
			case 0:
				// If dialog not showing or null then display it.
				if (dialog == null || !dialog.isShowing())
					displayDialog(true);
				// Apply the state if the dialog exists.
				if (dialog != null)
					dialog.setDialogState(dlg_state);
				break;

			case 1:
				clearDialog();
				break;
		}
	}
}
