package com.melsanor.vuebean.event;

/**
 * Listener of state events of a vue bean.
 */
public interface VueStateListener extends VueListener {

    /**
     * The kind of state event is read from event.getEvent().
     */
    public void onStateEvent(VueEvent event);
}
