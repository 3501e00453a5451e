package com.melsanor.graphics2d;

import com.melsanor.core.PAN_CtlDimensions;

/**
 * Measurements of a text in a font.
 */
public interface CTextMetrics
{
    public double getHeight();

    /**
     * Width of the widest line.
     */
    public double getWidth();

    public double getAscent();

    public double getDescent();

    public double getLeading();

    /**
     * Width and height of all lines; see the variant taking dims.
     */
    public PAN_CtlDimensions getTextDimensions();

    /**
     * Fills dims (a new object when null) with the width and height of all lines.
     */
    public PAN_CtlDimensions getTextDimensions(PAN_CtlDimensions dims);
}
