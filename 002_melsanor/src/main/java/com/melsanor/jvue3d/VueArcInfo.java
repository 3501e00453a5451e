package com.melsanor.jvue3d;

import com.melsanor.core.PAN_CtlPoint;

/**
 * VueArcInfo
 * 
 * Interface for arc information. These are dependent upon the underlying engine
 * implementation
 *  
 */

public interface VueArcInfo {

    /**
     * Returns the center point of the arc
     * 
     * @param point
     *            A point to fill out. May be null, which will be created for
     *            you
     */
    public PAN_CtlPoint getCenter(PAN_CtlPoint point);

    /**
     * Returns the major axis of the arc
     * 
     * @param point
     *            A point to fill out. May be null, which will be created for
     *            you
     */
    public PAN_CtlPoint getMajorAxis(PAN_CtlPoint point);

    /**
     * Returns the minor axis of the arc
     * 
     * @param point
     *            A point to fill out. May be null, which will be created for
     *            you
     */
    public PAN_CtlPoint getMinorAxis(PAN_CtlPoint point);

    /**
     * Returns the normal of the arc
     * 
     * @param point
     *            A point to fill out. May be null, which will be created for
     *            you
     */
    public PAN_CtlPoint getNormal(PAN_CtlPoint point);

    /**
     * Returns the start angle of the arc (in radians)
     */
    public double getStartAngle();

    /**
     * Returns the end angle of the arc (in radians)
     */
    public double getEndAngle();

    /**
     * Returns the ratio of the arc
     */
    public double getRatio();
}
