/*
 * Tracks a model's current selection as an ordered list of entities and reports each effective
 * change to the owning model as a selection-changed event, passing a fresh array copy and optional
 * caller data. Adds skip nulls and any entity that is already selected or has a selected ancestor.
 * set replaces the whole list and leaves the event to add whenever something is added.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueSelector;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.Vector;

class EntitySelection
implements VueSelector
{
	/**
	 * Receives every selection event through fireEvent; the constructor sets it once.
	 */
	private AbstractVueModel model = null;
	/**
	 * Holds the selection in insertion order and is also the lock for get and for every mutating
	 * method, so events are fired while the lock is held.
	 */
	private Vector entities = null;

	EntitySelection(AbstractVueModel m)
	{
		model = m;
		entities = new Vector();
	}

	//---------------------------------------------------------

	public int count()
	{
		return entities.size();
	}

	//---------------------------------------------------------

	public void set(VueEntity[] inputEntities)
	{
		set(inputEntities, null);
	}

	//---------------------------------------------------------

	public void set(VueEntity[] inputEntities, Object extraData)
	{
		synchronized(entities)
		{
			// Captured before clearing so that a selection which becomes empty still gets one
			// event; when entities are added, add fires instead, so set raises at most one event.
			boolean wasSelected = (count() > 0);
			entities.removeAllElements();
			if (inputEntities != null)
			{
				add(inputEntities, extraData);
				// Example: one entity is selected and set gets an empty array or only nulls; add
				// adds nothing and fires nothing, so this fires and get() returns null.
				if ((wasSelected == true) && (count() == 0))
				{
					model.fireEvent(VueModelEvent.ONSELECTIONCHANGED,
						get(), extraData);
				}
			}
			else
			{
				// A null array clears the selection and always notifies, even when nothing was
				// selected before.
				model.fireEvent(VueModelEvent.ONSELECTIONCHANGED,
					get(), extraData);
			}
		}
	}

	//---------------------------------------------------------

	public void add(VueEntity[] inputEntities)
	{
		add(inputEntities, null);
	}

	//---------------------------------------------------------

	public void add(VueEntity[] inputEntities, Object extraData)
	{
		synchronized(entities)
		{
			if (inputEntities == null)
				return;

			boolean elementAdded = false;
			for (int i=0; i<inputEntities.length; i++)
			{
				// Duplicates within the same array are dropped too, because the first copy is
				// already in the list when the second is checked.
				if ((inputEntities[i] == null) ||
					(isSelectedOrAncestor(inputEntities[i]) == true))
					continue;
				entities.addElement(inputEntities[i]);
				elementAdded = true;
			}
			// One event covers the whole batch, and none fires if every element was skipped.
			if (elementAdded == true)
			{
				model.fireEvent(VueModelEvent.ONSELECTIONCHANGED,
					get(), extraData);
			}
		}
	}

	//---------------------------------------------------------

	public void add(VueEntity inputEntity)
	{
		add(inputEntity, null);
	}

	//---------------------------------------------------------

	public void add(VueEntity inputEntity, Object extraData)
	{
		synchronized(entities)
		{
			if ((inputEntity == null) ||
				(isSelectedOrAncestor(inputEntity) == true))
				return;
			entities.addElement(inputEntity);
			model.fireEvent(VueModelEvent.ONSELECTIONCHANGED,
				get(), extraData);
		}
	}

	//---------------------------------------------------------

	public void remove(VueEntity[] inputEntities)
	{
		synchronized(entities)
		{
			if (inputEntities == null)
				return;

			boolean elementRemoved = false;
			for (int i=0; i<inputEntities.length; i++)
			{
				// removeElement returns false for an entity that is not selected; the flag stays
				// true once any removal succeeds.
				boolean result = entities.removeElement(inputEntities[i]);
				if ((result == true) || (elementRemoved == true))
					elementRemoved = true;
			}
			if (elementRemoved == true)
			{
				model.fireEvent(VueModelEvent.ONSELECTIONCHANGED,
					get(), null);
			}
		}
	}

	//---------------------------------------------------------

	public void remove(VueEntity inputEntity)
	{
		synchronized(entities)
		{
			if (inputEntity == null)
				return;
			boolean result = entities.removeElement(inputEntity);
			if (result == true)
			{
				model.fireEvent(VueModelEvent.ONSELECTIONCHANGED,
					get(), null);
			}
		}
	}

	//---------------------------------------------------------

	public VueEntity[] get()
	{
		synchronized(entities)
		{
			// Returns null rather than an empty array when nothing is selected; otherwise it
			// returns a new array that callers may change without touching the selection.
			VueEntity[] q = null;
			if (count() > 0)
			{
				q = new VueEntity[count()];
				entities.copyInto(q);
			}
			return q;
		}
	}

	//---------------------------------------------------------

	private boolean isSelectedOrAncestor(VueEntity e)
	{
		// Walks up the parent chain starting at e itself. Example: with P selected, adding its
		// child C checks C, then P, finds P and skips C. Selected descendants of e are not
		// checked, so adding P while C is selected keeps both.
		VueEntity entity = e;
		while (entity != null)
		{
			if (entities.contains(entity) == true)
				return true;
			entity = entity.getParent();
		}
		return false;
	}

	//---------------------------------------------------------

	void clear()
	{
		// Empties the selection without firing an event, unlike set with null.
		synchronized(entities)
		{
			entities.removeAllElements();
		}
	}
}
