package com.melsanor.markupbean.event;

import com.melsanor.gui.GUIFactory;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Event propagation mechanism for Markup related events.
 */
public class  MarkupBroadcaster {

    /**
     * Markup Event Listeners list. 
     * @see MarkupEventListener
     */
    private Vector listeners = null;
    
    /**
     * Debug level for notification messages.
     */
    private static final int DEBUG_LEVEL = 120;

    /**
     * Add a MarkupEvent listener to receive MarkupEvents when they are generated.
     *
     * @param aListener Listener for Vue MarkupEvents.
     */
    public void addMarkupEventListener(MarkupEventListener aListener) {
        if (aListener == null) {
            return;
        }
        // The listener vector is created lazily, so every other method must tolerate a null
        // vector.
        if (listeners == null) {
            listeners = new Vector();
        }
        if (!listeners.contains(aListener)) {
            listeners.addElement(aListener);
        }
    }

    /**
     * Remove MarkupEvent Listener from listener vector.
     *
     * @param aListener The MarkupEventListener to remove.
     */
    public void removeMarkupEventListener(MarkupEventListener aListener) {
        if (aListener == null) {
            return;
        }
        if (listeners == null) {
            return;
        }
        listeners.removeElement(aListener);
    }

    /**
     * Remove all MarkupEvent Listeners from listener vector.
     */
    public void removeAllMarkupEventListeners() {
        if (listeners == null) {
            return;
        }
        listeners.removeAllElements();
    }

    /**
     * Copy all from listener vector to a new broadcaster.
     *
     * @param aBroadcaster The MarkupBroadcaster to receive the listeners kept by this instance.
     */
    public void copyListeners(MarkupBroadcaster aBroadcaster) {
        if (listeners != null) {
            Enumeration e = listeners.elements();
            while (e.hasMoreElements()) {
                aBroadcaster.addMarkupEventListener((com.melsanor.markupbean.event.MarkupEventListener) e.nextElement());
            }
        }
    }

    /**
     * Notify Event to every listener.
     *
     * @param e  Event to propagate.
     */
    public void notifyListeners(MarkupEvent e) {
        // Delivery is deferred through the GUI utilities, so listeners run later and never inside
        // this call.
        GUIFactory.getUtilities().invokeLater(new MarkupNotifier(this, e));
    }

    /**
     * Lets MarkupNotifier read the vector directly; the result is null until a listener has been
     * added.
     */
    static Vector getListeners(MarkupBroadcaster broadCaster) {
        return broadCaster.listeners;
    }
}
