package com.melsanor.vuebean.event;

/**
 * Listener of model events of a vue bean.
 */
public interface VueModelListener extends VueListener {

    /**
     * What changed is given by the event's getType() and getArgument().
     */
    public void onModelEvent(VueModelEvent event);
}
