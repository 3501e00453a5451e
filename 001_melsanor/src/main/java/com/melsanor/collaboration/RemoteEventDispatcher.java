/*
 * Runs as a background job that waits for the current polling interval, fetches remote events from
 * the collaboration bean and, while holding the bean's view lock, dispatches them. A batch is
 * added to the bean's checkpoint when the bean has no parent, passed to five listeners in a fixed
 * order, and then relayed through the bean. suspendPolling, useIdlePolling and useActivePolling
 * change the pace from other threads. They share lock with the wait loop and notify it, so a new
 * interval takes effect at once.
 */
package com.melsanor.collaboration;

import com.melsanor.collaboration.event.RemoteEventListener;
import com.melsanor.core.CheckPoint;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteStateEvent;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;

/*
 * The RemoteEventDispatcher is a Job created for a CollaborationBean. It dispatches
 * remote events to the appropriate remote event handlers
 * 
 */
class RemoteEventDispatcher extends Job
{
    // Default polling interval if connected but no events are being received.
    private final static int DEFAULT_IDLE_INTERVAL = 20000;
    // Default polling interval if events are being sent.
    private final static int DEFAULT_ACTIVE_INTERVAL = 1000;
    private final static String IDLE_POLLING_KEY = "IdlePollingInterval";
    private final static String ACTIVE_POLLING_KEY = "ActivePollingInterval";

	private CollaborationBean collaborationBean;
	
	private RemoteEventListener[] listeners;
	
	// Interval in which events are fetched and dispatched
	private final int idlePollingInterval; // used while no events are received
	private final int activePollingInterval; // used after last event
	private int currentPollingInterval;
	
	private Object lock = new Object();

	
	/**
	 * The bean is assigned before createListeners because each listener is built from it. Both
	 * intervals come from the Collaboration profile section in milliseconds, defaulting to 20000
	 * and 1000, and polling starts at the idle pace.
	 */
	RemoteEventDispatcher(CollaborationBean collaborationBean)
	{
		super("Remote Event Dispatcher");
		this.collaborationBean = collaborationBean;
		createListeners();
		Profile prof =
            collaborationBean.getVueBean().getProfile();
		idlePollingInterval = prof.getInteger("Collaboration", IDLE_POLLING_KEY, 
		                                       DEFAULT_IDLE_INTERVAL);
		activePollingInterval = prof.getInteger("Collaboration", ACTIVE_POLLING_KEY, 
		                                       DEFAULT_ACTIVE_INTERVAL);
        currentPollingInterval = idlePollingInterval;
	}
	
	private void createListeners()
    {
        // dispatchToListeners and dispatchSessionUpdate call listeners by index, so the state
        // handler sees each event before the markup, view, model and message handlers.
        listeners = new RemoteEventListener[5];
        // Listeners are notified in this order.
        listeners[0] = new RemoteStateEventHandler(getCollaborationBean());
        listeners[1] = new MarkupUpdater(getCollaborationBean());
        listeners[2] = new RemoteViewEventHandler(getCollaborationBean());
        listeners[3] = new ModelUpdater(getCollaborationBean());
        listeners[4] = new MessageEventHandler(getCollaborationBean());
    }

	private CollaborationBean getCollaborationBean()
	{
		return collaborationBean;
	}
	
	/**
	 * Runs until canceled. A failed fetch is logged and the loop goes on, and an interrupt ends
	 * the loop only when isCanceled() is true.
	 */
	public void doWork()
	{
		do
		{
			try
			{
				if (isCanceled()) // must check cancel before sleeping
				{
					break;
				}
				RemoteEvent[] events = null;
				synchronized (lock)
				{
					// Despite its name, end marks when waiting began.
					long end = System.currentTimeMillis();
					long interval = currentPollingInterval;
					while (interval > 0)
					{
						lock.wait(interval);
						// Recomputes what is left against the possibly changed interval. Example:
						// idle at 20000, after 5000 ms useActivePolling sets 1000 and notifies, so
						// the remainder is 1000 - 5000 = -4000, the loop exits and events are
						// fetched at once.
						interval = currentPollingInterval - (System.currentTimeMillis() - end);
					}
				}

				try
				{
					events = getCollaborationBean().receiveEvents();
				} catch (Exception e)
				{
					Messages.error("Failed to get remote events", e);
				}
                if (events != null)
                {
					// Holding the view lock keeps dispatch from interleaving with other code
					// synchronized on that lock.
					synchronized(getCollaborationBean().getViewLock())					
					{
						dispatchEvents(events);
					}
                                    
                }
			} catch (InterruptedException e)
			{
				if (!isCanceled())
                {
                    Messages.debugMsg("RemoteEventDispatcherJob got interrupted", e);
                }
				else
				{
					break;
				}
			}
		} while (true);
	}	
	
	/**
	 * The checkpoint is updated before listeners run, and relaying comes last.
	 */
	void dispatchEvents(RemoteEvent[] events)
	{
	    if (getCollaborationBean().getParentBean() == null) 
		{
	        // Only a bean without a parent applies the events itself.
		    applyRemoteEvents(events);
		}
		dispatchToListeners(events);
		getCollaborationBean().relayEvents(events);
	}
	
	/**
	 * Does nothing when redraw is false.
	 */
	void processPendingEvents(boolean redraw)
	{
		if (redraw)
		{
			// flush the model changes queued, if necessary
			for (int l = 0; l < listeners.length; l++)
			{
				listeners[l].processPendingEvents();
			}
		}
	}
	
	/**
	 * Suspends the event polling.
	 */
	void suspendPolling()
	{
        synchronized (lock)
		{
			// With Integer.MAX_VALUE the wait in effect never runs out, so no fetch happens until
			// another interval is set and notified.
			currentPollingInterval = Integer.MAX_VALUE;
			lock.notify();
		}
	}
	
	/**
	 * Switches to the idle polling interval.
	 */
	void useIdlePolling()
	{
		synchronized(lock)
		{
			currentPollingInterval = idlePollingInterval;
			lock.notify();
		}		
	}

	/**
	 * Switches to the active polling interval.
	 */
	void useActivePolling()
	{
		synchronized(lock)
		{
			currentPollingInterval = activePollingInterval;
			lock.notify();
		}		
	}

	/**
	 * A null checkpoint is ignored. Model and view events for this bean and the page from
	 * getPageForLock go first, then markup events, and both are filtered like live events.
	 */
	void dispatchCheckPoint(CheckPoint checkPoint)
	{
		if (checkPoint != null)
		{
		    int page = collaborationBean.getPageForLock();
		    ClbBeanID beanID = collaborationBean.getClbBeanID();
		    RemoteEvent[] modelEvents = checkPoint.getRemoteModelViewEvents(beanID, page);
		    dispatchToListeners(modelEvents);
		    RemoteEvent[] markupEvents = checkPoint.getRemoteMarkupEvents(beanID);
		    dispatchToListeners(markupEvents);
		}
	}

	void dispatchToListeners(RemoteEvent[] events)
	{
		if (events != null)
		{
			ClbBeanID beanID = getCollaborationBean().getClbBeanID();
			RemoteEvent event;
			for (int i = 0; i < events.length; ++i)
			{
				event = events[i];
				// Events for other beans are skipped, except RemoteStateEvents, which reach the
				// listeners whatever bean they name.
				if (event.getClbBeanID().equals(beanID) || event instanceof RemoteStateEvent)
				{
					for (int l = 0; l < listeners.length; l++)
					{
					    // A catch around each listener keeps one failing listener from stopping
					    // the others or the remaining events.
					    try
						{
							listeners[l].onRemoteEvent(event);
						} catch (Exception e)
						{
							Messages.error("Exception while processing remote event", e);
						}
					}
				}
			}
		}
	}

	
	void dispatchSessionUpdate(CollaborationSessionInfo info)
	{
		int l;
		for (l = 0; l < listeners.length; ++l)
		{
			try
			{
				listeners[l].onSessionUpdate(info);
			} catch (Exception e)
			{
				Messages.error("Exception while updating session", e);
			}
		}
	}
	
	private void applyRemoteEvents(RemoteEvent[] remoteEvents)
	{
		if (remoteEvents != null)
		{
			RemoteEvent remoteEvent = null;
			// add all events to the checkpoint
			for (int i = 0; i < remoteEvents.length; ++i)
			{
				remoteEvent = remoteEvents[i];
				collaborationBean.addToCheckPoint(remoteEvent);
			}
		}
	}
	
}
