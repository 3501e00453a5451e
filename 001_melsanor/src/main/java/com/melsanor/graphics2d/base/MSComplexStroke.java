/*
 * Stroke whose outline StrokeOutliner generates from a polyline: arcs for type 1, straight
 * two-point samples for type 2. It never carries a dash pattern.
 */
package com.melsanor.graphics2d.base;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.graphics2d.CComplexStroke;

class MSComplexStroke extends MSBasicStroke implements CComplexStroke {

    private int strokeType;

    private double referenceScale;

    public MSComplexStroke() {

        super();
        strokeType = 1;
        referenceScale = 1.0;
    }

    public MSComplexStroke(float lineWidth, int strokeType, int endCap,
                                        int lineJoin, double scale) {

        super(lineWidth, endCap, lineJoin, 0.0f, null, 0.0f);

        // Only stroke types 1 (arcs) and 2 (straight segments) are supported
        if ( (strokeType != 1)
                    && (strokeType != 2) ) {
            throw new IllegalArgumentException("Invalid complex type " + strokeType);
        }

        this.strokeType = strokeType;
        referenceScale = scale;
    }

    public PAN_CtlPolygon createOutline(PAN_CtlPolygon line, boolean scale,
                                        PAN_CtlPolygon outline,  double sampleReso) {

    	// The line-width factor, not the base line width, is the outline width.
    	double width = getLineWidthFactor();

        // With scaled line style the width is divided by referenceScale / sampleReso. Example:
        // reference scale 2 at sample resolution 4 gives 0.5, so the width doubles.
        if (isScaledLineStyle()) {
            double sf = referenceScale / sampleReso;
            width /= sf;
        }

        return StrokeOutliner.outline(strokeType, line, width, scale, outline);
    }

    public boolean isComplex() { return true; }
}
