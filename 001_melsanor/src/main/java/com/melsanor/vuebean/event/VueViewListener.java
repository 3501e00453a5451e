package com.melsanor.vuebean.event;

/**
 * Listener of view events of a vue bean.
 */
public interface VueViewListener extends VueListener {

    /**
     * The kind of view event is read from event.getEvent().
     */
    public void onViewEvent(VueEvent event);
}
