package com.melsanor.collaboration.event;

/**
 * Interface for listeners of collaboration events.
 * 
 */
public interface CollaborationEventListener {
    /**
     * Called when a collaboration event has occurred.
     * 
     * @param event The event that has occurred.
     */
    public void onCollaborationEvent(CollaborationEvent event);
    
}
