package com.melsanor.vuebean.event;

/**
 * Listener of file events (open, close, load) of a vue bean.
 */
public interface VueFileListener extends VueListener {

    /**
     * The kind of file event is read from event.getEvent().
     */
    public void onFileEvent(VueEvent event);
}
