package com.melsanor.jvue3d;

/**
 * Marker interface.
 */
public interface StopOverride {

}
