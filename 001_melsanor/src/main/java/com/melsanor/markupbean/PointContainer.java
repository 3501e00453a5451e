package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

/**
 * This interface declares list of methods, required for class, which may contains points.
 *
 */
public interface PointContainer {
    /**
     * Returns whether container contains point.
     * @param p point to check.
     * @return true if point is inside container
     */
    boolean containsPoint(PAN_CtlPoint p);
}
