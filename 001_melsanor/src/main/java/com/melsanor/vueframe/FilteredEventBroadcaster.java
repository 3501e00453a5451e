/*
 * Event broadcaster that moves listener delivery onto the GUI thread. General events are delivered
 * inline only when they ask for direct notification, model events are always queued with
 * invokeLater, and destroy under Swing is deferred until it can run on the event dispatch thread.
 */
package com.melsanor.vueframe;

import com.melsanor.gui.GUIFactory;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueEventBroadcaster;
import com.melsanor.vuebean.event.VueModelEvent;

public class FilteredEventBroadcaster extends VueEventBroadcaster {

    /**
     * {@inheritDoc}
     */
    public void notifyListeners(VueEvent event) {
        // While the inherited broadcasting flag is off, events are dropped, not queued for later
        // delivery.
        if (!broadcasting) {
            return;
        }

        if (event.isDirectNotify()) {
            super.notifyListeners(event);
        } else {
            GUIFactory.getUtilities().invokeLater(new VueEventTask(this, event));
        }
    }

    /**
     * {@inheritDoc}
     */
    public void notifyListeners(VueModelEvent event) {
        if (!broadcasting) {
            return;
        }

        GUIFactory.getUtilities().invokeLater(new VueModelEventTask(this, event));
    }

    /**
     * {@inheritDoc}
     */
    public void destroy() {
        if (GUIFactory.isSwing()
                && !GUIFactory.createUtilities().isEventDispatchThread()) {
            // Off the event dispatch thread the teardown is posted as a DestroyTask; on that
            // thread, or with a non-Swing GUI, it runs at once.
            GUIFactory.getUtilities().invokeLater(new DestroyTask(this));
        } else {
            super.destroy();
        }
    }

    // internal methods (visibility control)

    static void broadcastNow(FilteredEventBroadcaster broadcaster, VueEvent event) {
        // These static hooks give package classes the base delivery, which skips both the
        // broadcasting check and the hand-off to invokeLater that the overrides add.
        broadcaster.superNotifyListeners(event);
    }

    static void broadcastNow(FilteredEventBroadcaster broadcaster, VueModelEvent event) {
        broadcaster.superNotifyListeners(event);
    }

    private void superNotifyListeners(VueEvent event) {
        super.notifyListeners(event);
    }

    private void superNotifyListeners(VueModelEvent event) {
        super.notifyListeners(event);
    }

}
