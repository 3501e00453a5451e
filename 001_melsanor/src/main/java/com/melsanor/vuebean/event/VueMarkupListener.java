package com.melsanor.vuebean.event;

/**
 * Listener of markup events of a vue bean.
 */
public interface VueMarkupListener extends VueListener {

    /**
     * event.getEvent() gives the code; ViewStateSerializer acts only on 12001.
     */
    public void onMarkupEvent(VueEvent event);
}
