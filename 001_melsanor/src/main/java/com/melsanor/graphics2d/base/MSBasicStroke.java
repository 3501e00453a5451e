/*
 * Holds a base line width and an optional dash pattern, and reports both multiplied by a
 * line-width factor. End cap, line join, miter limit and dash phase always read as zero, whatever
 * the constructor is given. The scaled-width and scaled-style flags are only stored here for
 * callers to read.
 */
package com.melsanor.graphics2d.base;

import com.melsanor.graphics2d.CBasicStroke;

class MSBasicStroke implements CBasicStroke {

    private float lineWidth;
    private float[] dashArray;
    private float[] scaledDashArray;
    private double lineWidthFactor;
    private boolean scaledLineWidth;
    private boolean scaledLineStyle;

    public MSBasicStroke() {
        super();
        lineWidth = 1.0f;
        dashArray = null;
        scaledDashArray = null;
        lineWidthFactor = 1.0;
        scaledLineWidth = false;
        scaledLineStyle = false;
    }

    public MSBasicStroke(float lineWidth) {
        this();
        this.lineWidth = lineWidth;
    }

    /**
     * Only the width and the dash array are kept. The dash array is stored as the same array
     * object the caller passed.
     */
    public MSBasicStroke(float lineWidth, int endCap, int lineJoin, float miterLimit,
                           float[] dashArray, float dashPhase) {
        this(lineWidth);
        this.dashArray = dashArray;
    }

    /**
     * Example: width 2 with factor 1.5 reads as 3.
     */
    public float getLineWidth() {
        return (float) (lineWidth * getLineWidthFactor());
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public int getEndCap() {
        return 0;
    }

    public int getLineJoin() {
        return 0;
    }

    public float getMiterLimit() {
        return 0.0f;
    }

    public float[] getDashArray() {
        return getScaledDashArray(1.0);
    }

    /**
     * With a combined factor of exactly 1.0 the stored array itself is returned. Otherwise one
     * buffer is refilled on every call, so an earlier result changes too. Example: dashes {4, 2}
     * with factor 1.5 and scale 2 give {12, 6}.
     */
    public float[] getScaledDashArray(double scale) {

        if (dashArray == null) {
            return null;
        }

        double factor = getLineWidthFactor() * scale;
        if (factor == 1.0) {
            return dashArray;
        }

        if (scaledDashArray == null) {
            scaledDashArray = new float[dashArray.length];
        }

        for (int i = 0; i < dashArray.length; i++) {
            scaledDashArray[i] = (float) (dashArray[i] * factor);
        }

        return scaledDashArray;
    }

    public float getDashPhase() {
        return 0.0f;
    }

    public boolean isComplex() {
        return false;
    }

    public void setLineWidthFactor(double factor) {
        lineWidthFactor = factor;
    }

    protected double getLineWidthFactor() {
        return lineWidthFactor;
    }

    public void setScaledLineStyle(boolean scaledLineStyle) {
        this.scaledLineStyle = scaledLineStyle;
    }

    public boolean isScaledLineStyle() {
        return scaledLineStyle;
    }

    public void setScaledLineWidth(boolean scaledLineWidth) {
        this.scaledLineWidth = scaledLineWidth;
    }

    public boolean isScaledLineWidth() {
        return scaledLineWidth;
    }
}
