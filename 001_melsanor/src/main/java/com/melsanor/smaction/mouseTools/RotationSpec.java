package com.melsanor.smaction.mouseTools;

import com.melsanor.core.PAN_CtlPoint;

/**
 * A specification for a rotation.
 */
class RotationSpec
{
    /*
     * Instance Variables
     */
    /**
     * The pivot point of the rotation.
     */
    private PAN_CtlPoint pivot = null;

    /**
     * The axis of rotation.
     */
    private PAN_CtlPoint axis = null;

    /**
     * The angle to rotate around the axis.
     */
    private double angle = 0;

    /**
     * Constructs an instance with the specified pivot, axis, and angle.
     *
     * @param pivot
     * @param axis
     * @param angle
     */
    RotationSpec(PAN_CtlPoint pivot, PAN_CtlPoint axis, double angle)
    {
        // Stores the references without copying, so the caller's point objects are shared.
        setPivot(pivot);
        setAxis(axis);
        setAngle(angle);
    }

    /**
     * Returns the pivot for this rotation.
     *
     * @return The pivot for this rotation.
     */
    PAN_CtlPoint getPivot()
    {
        return pivot;
    }

    /**
     * Sets the pivot for this rotation.
     *
     * @param pivot
     */
    void setPivot(PAN_CtlPoint pivot)
    {
        this.pivot = pivot;
    }

    /**
     * Gets the axis for this rotation.
     *
     * @return The axis for this rotation.
     */
    PAN_CtlPoint getAxis()
    {
        return axis;
    }

    /**
     * Sets the axis for this rotation.
     *
     * @param axis
     */
    void setAxis(PAN_CtlPoint axis)
    {
        this.axis = axis;
    }

    /**
     * Gets the angle for this rotation.
     *
     * @return The angle for this rotation.
     */
    double getAngle()
    {
        return angle;
    }

    /**
     * Sets the angle for this rotation.
     *
     * @param angle
     */
    void setAngle(double angle)
    {
        this.angle = angle;
    }
}
