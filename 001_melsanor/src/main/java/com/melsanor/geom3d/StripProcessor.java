package com.melsanor.geom3d;

/**
 * Simple processor for further manipulating strips.
 */
public interface StripProcessor
{
    /** @return false if this processor does not support processing. */
    boolean isEnabled();

    /**
     * Processes a strip.
     * 
     * @param strip
     *            the strip.
     * @param meshData
     *            true for mesh data, false for index data.
     * @return the substitute strip or null.
     */
    TriangleStrip process(TriangleStrip strip, boolean meshData);
}
