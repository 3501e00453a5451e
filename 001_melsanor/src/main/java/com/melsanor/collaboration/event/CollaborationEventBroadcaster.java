package com.melsanor.collaboration.event;

import com.melsanor.gui.GUIFactory;

import java.util.Enumeration;
import java.util.Vector;

public class CollaborationEventBroadcaster
{

	/**
	 * Created on the first add, so null means no listener was ever added.
	 */
	private Vector listeners = null;
	
	public CollaborationEventBroadcaster()
	{
	}

	public void addCollaborationEventListener(CollaborationEventListener listener)
	{
		if (listener == null) // GUARD: Null entry logic.
			return;

		if (listeners == null)
			listeners = new Vector();

		// Each listener is held once, so copyListeners can merge into a target without duplicates.
		if (!listeners.contains(listener)) // GUARD: Duplicate entry
			listeners.addElement(listener);
	}

	public void removeCollaborationEventListener(CollaborationEventListener listener)
	{
		if (listener == null) // GUARD: Null entry logic.
			return;

		if (this.listeners == null) // GUARD: Null pointer logic.
			return;

		this.listeners.removeElement(listener);
	}

	public void removeAllCollaborationEventListeners()
	{
		if (listeners == null) // GUARD: Null pointer logic.
			return;
		listeners.removeAllElements();
	}

	public void notifyListeners(CollaborationEvent event)
	{
		// Listeners are called later on the GUI thread, not on the caller's thread.
		GUIFactory.getUtilities().invokeLater(new CollaborationEventNotifier(this, event));
	}

	public void copyListeners(CollaborationEventBroadcaster target)
	{
		if (listeners != null)
		{
			for (Enumeration e = listeners.elements(); e.hasMoreElements();)
			{
				target.addCollaborationEventListener((CollaborationEventListener) e
						.nextElement());
			}
		}
	}

    // package-level accessor used by the notifier.
    static Vector getListeners(CollaborationEventBroadcaster broadcaster)
    {
    	// Returns the live vector, not a copy, and may return null.
    	return broadcaster.listeners;
    }
    
	// debug level of the notification messages.
	private static final int LOG_LEVEL = 120;
}
