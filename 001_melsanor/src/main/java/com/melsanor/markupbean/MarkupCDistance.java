package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.io.IOException;

/**
 * A cumulative distance: a polyline whose label shows the summed length of its segments, in the
 * measure unit and calibration of the markup.
 */
class MarkupCDistance extends MarkupMeasure
{
    public MarkupCDistance()
    {
        super();
    }

    public MarkupCDistance(MarkupEntitySpec spec)
    {
        super(spec);
    }

    public MarkupCDistance(MarkupCDistance source)
    {
        super(source);
    }

    public MarkupEntityImpl copyEntity()
    {
        return new MarkupCDistance(this);
    }

    public MarkupEntitySpec getFullEntitySpec()
    {
        return new CDistanceSpec((MeasureSpec) super.getFullEntitySpec());
    }

    public String getUDEName()
    {
        return MarkupEntityReader.CDISTANCE_UDE_FILE;
    }

    /**
     * The sum of the segment lengths in world units, with the markup scale divided out per axis,
     * as MarkupDistance measures one segment.
     */
    protected double getMeasuredValue()
    {
        double value = 0.0;
        // With fewer than two points there is no segment, so the measured length stays 0.0.
        if (polygon != null && polygon.npoints > 1)
        {
            PAN_CtlPoint scale = getScale();
            for (int i = 1; i < polygon.npoints; i++)
            {
                // The scale is divided out per axis before squaring, so an unequal x and y scale
                // still gives world lengths: points (0,0) and (6,8) at scale (2,2) give dx 3, dy
                // 4, length 5.
                double dx = (polygon.points[i].x - polygon.points[i - 1].x) / scale.x;
                double dy = (polygon.points[i].y - polygon.points[i - 1].y) / scale.y;
                value += Math.sqrt(dx * dx + dy * dy);
            }
        }
        return value;
    }

    /**
     * The middle vertex, or the middle of the middle segment for an even number of points; the
     * origin while there are fewer than two points.
     */
    protected PAN_CtlPoint getAnchorPoint()
    {
        PAN_CtlPoint point = new PAN_CtlPoint();
        if (polygon != null && polygon.npoints > 1)
        {
            // Five points give idx 2, the middle vertex; four points give idx 1, which is then
            // averaged with point 2.
            int idx = (polygon.npoints - 1) / 2;
            point = new PAN_CtlPoint(polygon.points[idx]);
            if (polygon.npoints % 2 == 0)
            {
                // Adding the next point and halving gives the midpoint; idx + 1 always exists
                // because an even count puts it at npoints / 2.
                point.translate(polygon.points[idx + 1]);
                point.scale(0.5);
            }
        }
        return point;
    }

    /**
     * The points: a short count, then the points.
     */
    public void readMeasure(ConvertedInputStream cis) throws IOException
    {
        // Resetting the count first makes a second read replace the points instead of appending to
        // them.
        polygon.npoints = 0;
        int count = cis.readShort();
        for (int i = 0; i < count; i++)
        {
            polygon.addPoint(cis.readPoint());
        }
    }

    public void writeMeasure(ConvertedOutputStream cos) throws IOException
    {
        // Same layout readMeasure expects: the short count, then each point.
        cos.writeShort(polygon.npoints);
        for (int i = 0; i < polygon.npoints; i++)
        {
            cos.writePoint(polygon.points[i]);
        }
    }
}
