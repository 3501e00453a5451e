/*
 * Delivers one event to every listener of a broadcaster, as a Runnable that notifyListeners queues
 * through invokeLater.
 */
package com.melsanor.collaboration.event;

import com.melsanor.util.Messages;

import java.util.Enumeration;
import java.util.Vector;

class CollaborationEventNotifier implements Runnable 
{
    private final CollaborationEvent event;
    private final CollaborationEventBroadcaster broadcaster;

    CollaborationEventNotifier(CollaborationEventBroadcaster source, CollaborationEvent e)
    {
    	broadcaster = source;
    	event = e;
    }
        
    public void run()
    {
        // A broadcaster that never had a listener added has a null vector, so nothing runs.
        if (CollaborationEventBroadcaster.getListeners(broadcaster) != null)
        {
            if (Messages.getDebugLevel() >= 120)
            {
                Messages.debugMsg(120, 
                    "Notify collaboration event: " + event.getEvent()
                    + ", listeners: " 
                    + CollaborationEventBroadcaster.getListeners(broadcaster).size());
            }
            // Iterates over a clone, so listeners added or removed during a callback don't change
            // this delivery.
            for (Enumeration e = ((Vector) CollaborationEventBroadcaster.getListeners(broadcaster).clone()).elements(); 
            	e.hasMoreElements();)
            {
                CollaborationEventListener listener = 
                    (CollaborationEventListener) e.nextElement();
                // A listener's exception is logged at debug level 10, and the remaining listeners
                // still get the event.
                try
                {
                    listener.onCollaborationEvent(event);
                } 
                catch (Exception ex)
                {
                    Messages.debugMsg(10, 
                        "Error while notifying listener " + listener, ex);
                }
            }
        }
    }
}
