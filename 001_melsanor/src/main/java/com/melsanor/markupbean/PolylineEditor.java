package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

/**
 * Pointwise editor for markup polyline
 */
public interface PolylineEditor {
    /**
     * Adds point to polyline
     * @param point point added
     * @param index number, where point should be added
     * @param cross number of "cross" before the point
     */
    void addPoint(PAN_CtlPoint point, int index, int cross);

    /**
     * Moves point
     * @param ctl point moved
     * @param index - position of the point in the points array
     * @return true if point should be redrawn
     */
    boolean movePoint(PAN_CtlPoint ctl, int index);

    /**
     * Finishes editing the polyline containing the points
     * @param ctl the last point added
     */
    void endPoint(PAN_CtlPoint ctl);

    /**
     * Ends moving point.
     * @param ctl point
     * @param index - position of the point in the points array
     * @return true if point should be redrawn
     */
    boolean endMovePoint(PAN_CtlPoint ctl, int index);

    /**
     * Starts moving point.
     * @param ctl point
     * @param index - position of the point in the points array
     */
    void startMovePoint(PAN_CtlPoint ctl, int index);

    /**
     * Cancels moving point.
     * @param ctl point
     * @param index - position of the point in the points array
     * @return true if point should be redrawn
     */
    boolean cancelPoint(PAN_CtlPoint ctl, int index);

    /**
     * Sets how the polyline is displayed while it is being edited.
     */
    void setDisplayType(int displayType);
}
