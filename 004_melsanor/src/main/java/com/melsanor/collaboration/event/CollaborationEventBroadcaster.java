package com.melsanor.collaboration.event;

import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Utility class to broadcast CollaborationEvents to different listeners.
 * Listeners are notified through GUIFactory.getUtilities().invokeLater(...).
 */
public class CollaborationEventBroadcaster
{
	/**
	 * Created on the first add; null means no listener was ever added, and every method treats
	 * that as an empty list.
	 */
	private Vector/*CollaborationEventListener*/ listeners = null;
	private static final int DEBUG_LEVEL = 120;

	/**
	 * Adds a listener to notify.
	 * @param listener the listener to add
	 * @see #removeCollaborationEventListener
	 */
	public void addCollaborationEventListener(CollaborationEventListener listener)
	{
		if (listener == null)
			return;

		if (listeners == null)
			listeners = new Vector/*CollaborationEventListener*/();
		// Duplicates are ignored, so a listener is notified at most once per event however often
		// it is added.
		if (!listeners.contains(listener))
			listeners.addElement(listener);
	}

	/**
	 * Removes a listener to be notified.
	 * @param listener the listener to remove
	 * @see #addCollaborationEventListener
	 */
	public void removeCollaborationEventListener(CollaborationEventListener listener)
	{
		if (listener == null)
			return;
		if (listeners == null)
			return;
		listeners.removeElement(listener);
	}

	/**
	 * Removes all listeners to be notified.
	 * @see #addCollaborationEventListener
	 */
	public void removeAllCollaborationEventListeners()
	{
		if (listeners == null)
			return;
		listeners.removeAllElements();
	}

	/**
	 * Notifies all listeners of an event
	 * @param event the event to pass to all listeners
	 */
	public void notifyListeners(final CollaborationEvent event)
	{
	    // Delivery is deferred through invokeLater, so listeners run later on the GUI queue rather
	    // than inside this call. The list is read when the task runs, so listeners added or
	    // removed in between are included or skipped.
	    GUIFactory.getUtilities().invokeLater(new Runnable() {
            public void run()
            {
        		if (listeners == null)
        			return;
        		
        		if (Messages.getDebugLevel() >= DEBUG_LEVEL)
        			Messages.debugMsg(DEBUG_LEVEL, "Notify collaboration event: " + event.getEvent() + ", listeners: " + listeners.size());

        		Enumeration e = ((Vector) listeners.clone()).elements();
        		while (e.hasMoreElements())
        		{
        			CollaborationEventListener listener = (CollaborationEventListener) e.nextElement();
        			// A listener that throws does not stop the rest; the exception is only logged
        			// at debug level 10.
        			try
        			{
        				listener.onCollaborationEvent(event);
        			}
        			catch (Exception ex)
        			{
        				Messages.debugMsg(10, "Error while notifying listener " + listener, ex);
        			}
        		}
            }});
	}
	
	/**
	 * Copies all collaboration listeners from this object to another broadcaster
	 * @param broadcaster the other broadcaster to add listeners to
	 */
	public void copyListeners(CollaborationEventBroadcaster broadcaster)
	{
		if (listeners != null)
		{
			// Adds through the target's own add method, so listeners the target already holds are
			// not added twice.
			Enumeration e = listeners.elements();
			while(e.hasMoreElements())
				broadcaster.addCollaborationEventListener((CollaborationEventListener) e.nextElement());
		}
	}
}
