package com.melsanor.collaboration.event;

import com.melsanor.core.CheckPoint;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.RemoteEvent;

/**
 * Interface for the object that remote events are posted to.
 * 
 */
public interface RemoteEventListener {

    /**
     * Posts a remote event received so the listeners are notified.
     * 
     * @param pevt The remote event to post.
     */
    public void onRemoteEvent(final RemoteEvent pevt);
    
    /**
     * Processes pending events received that are on hold since they were not
     * ready when received.
     */
    public void processPendingEvents();
    
    /**
     * Processes a checkpoint that has been received.
     * 
     * @param cp one of the checkpoints from the set of checkpoints available.
     */
    public void processCheckPoint(final CheckPoint cp);
    
    /**
     * Sent when a remote collaboration session is updated.
     * 
     * @param session the collaboration session that changed.
     */
    public void onSessionUpdate(final CollaborationSessionInfo session);
}
