package com.melsanor.markupbean.event;

import java.util.EventListener;

/**
 * Listener of the events a markup broadcaster sends.
 */
public interface MarkupEventListener extends EventListener {

    /**
     * EventListener is only a marker; this is the single callback.
     */
    public void onMarkupEvent(MarkupEvent event);
}
