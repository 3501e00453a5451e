package com.melsanor.vueframe.hotspot;

/**
 * Told when the hot spots of a frame change.
 */
public interface HotSpotListener {

    /**
     * Carries no details; a listener learns only that the hot spots changed.
     */
    void onHotSpotEvent();
}
