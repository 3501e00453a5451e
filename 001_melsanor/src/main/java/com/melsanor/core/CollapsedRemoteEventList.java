package com.melsanor.core;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The events of a collaboration session kept so that a joining user can replay them. A new
 * view event of a bean replaces the earlier view events of the same type for that bean; the
 * option events (2D, 3D, ECAD) are kept apart, one per bean.
 */
public class CollapsedRemoteEventList implements Serializable
{
	static final long serialVersionUID = -6226395932810573470L;

	/**
	 * Events in arrival order, which is the order they are replayed in.
	 */
	private Vector m_events = new Vector();
	/**
	 * Keyed by ClbBeanID. Hashtable rejects null keys, so no option event can be stored without a
	 * bean ID.
	 */
	private Hashtable m_2dOptions = new Hashtable();
	private Hashtable m_3dOptions = new Hashtable();
	private Hashtable m_ecadOptions = new Hashtable();

	public CollapsedRemoteEventList()
	{
	}

	public CollapsedRemoteEventList(CollapsedRemoteEventList list)
	{
		// Only the containers are copied; the event objects are shared with the source.
		m_events = new Vector(list.m_events);
		m_2dOptions = new Hashtable(list.m_2dOptions);
		m_3dOptions = new Hashtable(list.m_3dOptions);
		m_ecadOptions = new Hashtable(list.m_ecadOptions);
	}

	/**
	 * Appends the event as is.
	 */
	public synchronized void add(RemoteEvent event)
	{
		// Unlike addRemoteEvent, nothing is collapsed here.
		m_events.addElement(event);
	}

	/**
	 * Appends the event, removing first the earlier view events of the same type and bean.
	 */
	public synchronized void addRemoteEvent(RemoteEvent event)
	{
		if (event instanceof RemoteViewEvent) {
			// Walks backward so removing an element does not shift those still to be checked.
			for (int i = m_events.size() - 1; i >= 0; i--) {
				RemoteEvent old = (RemoteEvent) m_events.elementAt(i);
				// Only view events are collapsed; model, markup and other events keep piling up
				// until clear.
				if (old instanceof RemoteViewEvent && old.getEvent() == event.getEvent()
						&& sameBean(old.getClbBeanID(), event.getClbBeanID()))
					m_events.removeElementAt(i);
			}
		}
		m_events.addElement(event);
	}

	public synchronized void clear()
	{
		// The option tables are left as they are.
		m_events.removeAllElements();
	}

	public synchronized RemoteEvent[] getEvents()
	{
		RemoteEvent[] events = new RemoteEvent[m_events.size()];
		m_events.copyInto(events);
		return events;
	}

	/**
	 * @return the events that belong to no bean (session events)
	 */
	public synchronized RemoteEvent[] getSessionRemoteEvents()
	{
		Vector found = new Vector();
		for (int i = 0; i < m_events.size(); i++) {
			RemoteEvent event = (RemoteEvent) m_events.elementAt(i);
			if (event.getClbBeanID() == null)
				found.addElement(event);
		}
		return toArray(found);
	}

	/**
	 * @return the markup events of the bean, null if none
	 */
	public synchronized RemoteEvent[] getRemoteMarkupEvents(ClbBeanID beanID)
	{
		Vector found = new Vector();
		for (int i = 0; i < m_events.size(); i++) {
			RemoteEvent event = (RemoteEvent) m_events.elementAt(i);
			if (event instanceof RemoteMarkupEvent && sameBean(beanID, event.getClbBeanID()))
				found.addElement(event);
		}
		return toArray(found);
	}

	/**
	 * @return the model and view events of the bean, null if none
	 */
	public RemoteEvent[] getRemoteModelViewEvents(ClbBeanID beanID)
	{
		// -1 selects view events on every page.
		return getRemoteModelViewEvents(beanID, -1);
	}

	/**
	 * @param page the page the view events must be on, -1 for all pages
	 * @return the model and view events of the bean, null if none
	 */
	public synchronized RemoteEvent[] getRemoteModelViewEvents(ClbBeanID beanID, int page)
	{
		Vector found = new Vector();
		for (int i = 0; i < m_events.size(); i++) {
			RemoteEvent event = (RemoteEvent) m_events.elementAt(i);
			if (!sameBean(beanID, event.getClbBeanID()))
				continue;
			if (event instanceof RemoteModelEvent)
				found.addElement(event);
			else if (event instanceof RemoteViewEvent
					&& (page == -1 || ((RemoteViewEvent) event).getPage() == page))
				found.addElement(event);
		}
		return toArray(found);
	}

	/**
	 * @return the page of the latest view event of the bean, -1 if none
	 */
	public synchronized int getCurrentPage(ClbBeanID beanID)
	{
		// Searching from the end finds the latest view event first.
		for (int i = m_events.size() - 1; i >= 0; i--) {
			RemoteEvent event = (RemoteEvent) m_events.elementAt(i);
			if (event instanceof RemoteViewEvent && sameBean(beanID, event.getClbBeanID()))
				return ((RemoteViewEvent) event).getPage();
		}
		return -1;
	}

	public RemoteEvent get2dOptionsRemoteEvent(ClbBeanID beanID)
	{
		// The option accessors are not synchronized on this list; they rely on Hashtable's own
		// locking.
		return (RemoteEvent) m_2dOptions.get(beanID);
	}

	public void set2dOptionsRemoteEvent(ClbBeanID beanID, RemoteViewEvent event)
	{
		m_2dOptions.put(beanID, event);
	}

	public RemoteEvent get3dOptionsRemoteEvent(ClbBeanID beanID)
	{
		return (RemoteEvent) m_3dOptions.get(beanID);
	}

	public void set3dOptionsRemoteEvent(ClbBeanID beanID, RemoteViewEvent event)
	{
		m_3dOptions.put(beanID, event);
	}

	public RemoteEvent getEcadOptionsRemoteEvent(ClbBeanID beanID)
	{
		return (RemoteEvent) m_ecadOptions.get(beanID);
	}

	public void setEcadOptionsRemoteEvent(ClbBeanID beanID, RemoteViewEvent event)
	{
		m_ecadOptions.put(beanID, event);
	}

	private static boolean sameBean(ClbBeanID a, ClbBeanID b)
	{
		// Two null IDs count as the same bean, so a null beanID matches session events.
		return (a == null) ? b == null : a.equals(b);
	}

	private static RemoteEvent[] toArray(Vector events)
	{
		// An empty result gives null, not an empty array, unlike getEvents.
		if (events.isEmpty())
			return null;
		RemoteEvent[] array = new RemoteEvent[events.size()];
		events.copyInto(array);
		return array;
	}
}
