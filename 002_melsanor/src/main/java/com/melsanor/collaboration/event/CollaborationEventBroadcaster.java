package com.melsanor.collaboration.event;

import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Class responsible for dispatching the events.
 * 
 */
public class CollaborationEventBroadcaster {
    
	/**
	 * The listeners.
	 */
    private Vector listeners = null;

    /**
     * Adds a listener to the listeners.
     * 
     * @param listener The listener.
     */
    public void addCollaborationEventListener(CollaborationEventListener listener) {

        // Null listeners are ignored silently so they never reach the dispatch loop.
        if (listener == null) {
            return;
        }
        
        // The vector is created lazily, so a broadcaster that never gets a listener allocates
        // none.
        if (listeners == null) {
            listeners = new Vector();
        }

        // Adding the same listener twice has no effect, so each listener is notified once per
        // event.
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
        
    }

    /**
     * Removes a listener from the listeners.
     * 
     * @param listener The listener.
     */
    public void removeCollaborationEventListener(CollaborationEventListener listener) {

        if (listener == null) {
            return;
        }
        
        // Nothing to remove before the first listener was added.
        if (listeners == null) {
            return;
        }
        
        listeners.removeElement(listener);
        
    }

    /**
     * Removes all listeners.
     */
    public void removeAllCollaborationEventListeners() {
        if (listeners == null) {
            return;
        }
        
        listeners.removeAllElements();
    }
    
    /**
     * Notifies all listeners of the event.
     * 
     * @param event The event.
     */
    public void notifyListeners(final CollaborationEvent event) {
        
        // Dispatch is deferred through invokeLater, so listeners run later on the GUI thread and
        // not on the caller's thread; notifyListeners returns before any listener is called.
        Runnable run = new Runnable() {
            public void run() {
                
                // The listeners field is read when the task runs, not when the event is posted, so
                // listeners added or removed in between affect who is notified.
                if (listeners != null) {
                    // The level check avoids building the message string when debugging is off.
                    if (Messages.getDebugLevel() >= 120) {
                        Messages.debugMsg(120, "Notify collaboration event: " 
                                + event.getEvent() + ", listeners: " + listeners.size());
                    }
    
                    Enumeration e = ((Vector) listeners.clone()).elements();
                    while (e.hasMoreElements()) {
    
                        CollaborationEventListener listener =
                            (CollaborationEventListener) e.nextElement();
                            
                        try {
                            listener.onCollaborationEvent(event);
                        } catch (Exception ex) {
                            // a failing listener must not stop the others from being notified
                            Messages.debugMsg(10, "Error while notifying listener " + listener, ex);
                        }
                    }
                }
            }
        };

        GUIFactory.getUtilities().invokeLater(run);
    }
    
    /**
     * Copies the listeners to another broadcaster.
     * 
     * @param cb CollaborationEventBroadcaster The broadcaster to copy to.
     */
    public void copyListeners(CollaborationEventBroadcaster cb) {
        // Listeners are added one by one through addCollaborationEventListener, so ones already in
        // the target are not duplicated and the target's other listeners are kept.
        if (listeners != null) {
            // copy all of my listeners to the passed in broadcaster
            Enumeration e = listeners.elements();
            while (e.hasMoreElements()) {
                CollaborationEventListener listener = (CollaborationEventListener) e.nextElement();
                cb.addCollaborationEventListener(listener);
            }
        }    
    }
}
