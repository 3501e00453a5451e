package com.melsanor.vueframe.hotspot;

import java.util.Vector;

/**
 * Hot spots of a frame, kept as the frame property "HOTSPOT_MANAGER"; actions register here to hear
 * of hot spot changes.
 */
public class HotSpotManager {

    private final Vector listeners = new Vector();

    public void addHotSpotListener(HotSpotListener listener) {
        // contains uses equals, so a listener equal to one already added is not added again.
        if (!listeners.contains(listener))
            listeners.addElement(listener);
    }

    public void removeHotSpotListener(HotSpotListener listener) {
        // Removing a listener that was never added does nothing.
        listeners.removeElement(listener);
    }
}
