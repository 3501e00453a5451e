package com.melsanor.jvue;

/**
 * The ActiveX container's listener: told when the viewer is initialized, then of its file, view,
 * markup and state events.
 */
public interface JVueAXEventListener {

    /**
     * Receives the event that marks the end of the viewer's initialization.
     */
    public void doneInit(JVueAXEvent event);

    public void onFileEvent(JVueAXEvent event);

    public void onViewEvent(JVueAXEvent event);

    public void onMarkupEvent(JVueAXEvent event);

    public void onStateEvent(JVueAXEvent event);
}
