package com.melsanor.markupbean.event;

import com.melsanor.util.Messages;

import java.util.Enumeration;

/**
 * Propagates Markup events to all the listeners. 
 */
class MarkupNotifier implements Runnable {

    /**
     * Event instance to process. 
     */
    private final MarkupEvent event;
    /**
     * Event broadcaster that sent the event to be propagated.
     */
    private final MarkupBroadcaster broadcaster;
    
    /**
     * Creates a new instance of MarkupNotifier.
     *
     * @param b Event broadcaster that sent the event to be propagated.
     * @param e Event to be propagated.
     */
    MarkupNotifier(MarkupBroadcaster b, MarkupEvent e) {
        broadcaster = b;
        event = e;
    }

    /**
     * Runs the event notifier.
     */
    public void run() {
        if (MarkupBroadcaster.getListeners(broadcaster) != null) {
            // Level 120 matches the broadcaster's DEBUG_LEVEL; the level is tested first so the
            // message string is only built when it will be logged.
            if (Messages.getDebugLevel() >= 120) {
                Messages.debugMsg(120, "Notify markup event: " + event.getEvent() + ", listeners: " + MarkupBroadcaster.getListeners(broadcaster).size());
            }

            Enumeration e = MarkupBroadcaster.getListeners(broadcaster).elements();

            while (e.hasMoreElements()) {
                MarkupEventListener listener = (MarkupEventListener) e.nextElement();
                // Each listener is isolated: an exception is logged and the remaining listeners
                // are still notified.
                try {
                    if (Messages.getDebugLevel() >= 121) {
                        Messages.debugMsg(121, "Notifying markup listener: " + listener.getClass().getName());
                    }
                    listener.onMarkupEvent(event);
                } catch (Exception ex) {
                    Messages.debugMsg(10, "Error while notifying listener " + listener, ex);
                }
            }
        }
    }
}
