/*
 * Forwards chat messages from remote sites to the collaboration bean's listeners as ONCHATMESSAGE
 * events. Every other event type is ignored, and the checkpoint, pending-event and session-update
 * callbacks do nothing, so the handler keeps no state of its own.
 */
package com.melsanor.collaboration;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.collaboration.event.RemoteEventListener;
import com.melsanor.core.CheckPoint;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteMessageEvent;
import com.melsanor.core.RemoteStateEvent;

public class MessageEventHandler implements RemoteEventListener {

    /**
     * Instance of the collaboration bean.
     */
    private CollaborationBean collaborationBean = null;

    public MessageEventHandler(CollaborationBean cBean) {
        this.collaborationBean = cBean;
    }

    /**
     * Get the collaboration bean
     *
     * @return collaboration bean
     */
    private CollaborationBean getCollaborationBean() {
        return this.collaborationBean;
    }

    /**
     * On remote event
     */
    public void onRemoteEvent(RemoteEvent event) {

        // Events that are not RemoteMessageEvent are dropped without logging.
        if (event instanceof RemoteMessageEvent)
            handleMessageEvent((RemoteMessageEvent) event);
    }

    private void handleStateEvent(RemoteStateEvent event) {
    }

    private void handleMessageEvent(RemoteMessageEvent event) {
        // The whole remote event is passed as the data, so listeners read the message from it.
        getCollaborationBean().fireEventWithData(CollaborationEvent.ONCHATMESSAGE, event);
    }

    /**
     * These three methods are empty because this handler has nothing queued and nothing to restore
     * from a checkpoint or session update.
     */
    public void processPendingEvents() {}
    public void processCheckPoint(CheckPoint checkPoint) {}
    public void onSessionUpdate(CollaborationSessionInfo sessionInfo) {}
}
