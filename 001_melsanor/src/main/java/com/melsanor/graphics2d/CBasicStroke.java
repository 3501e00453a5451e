package com.melsanor.graphics2d;

/**
 * Stroke described by width, caps, joins and dashes, as java.awt.BasicStroke.
 */
public interface CBasicStroke extends CStroke
{
    public int getEndCap();

    public int getLineJoin();

    public float getMiterLimit();

    /**
     * Dash and gap lengths alternate, as in java.awt.BasicStroke.
     */
    public float[] getDashArray();

    public float getDashPhase();
}
