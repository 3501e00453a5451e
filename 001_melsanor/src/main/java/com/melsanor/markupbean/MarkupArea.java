package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;

/**
 * An area measure: a closed polygon whose label shows the enclosed area, in the squared measure
 * unit. The points are stored as for MarkupCDistance.
 */
class MarkupArea extends MarkupCDistance
{
    /**
     * Area measures are built, copied and stored exactly as distance measures are.
     */
    public MarkupArea()
    {
        super();
    }

    public MarkupArea(MarkupEntitySpec spec)
    {
        super(spec);
    }

    public MarkupArea(MarkupArea source)
    {
        super(source);
    }

    public MarkupEntityImpl copyEntity()
    {
        return new MarkupArea(this);
    }

    public MarkupEntitySpec getFullEntitySpec()
    {
        return new AreaSpec((MeasureSpec) super.getFullEntitySpec());
    }

    public String getUDEName()
    {
        return MarkupEntityReader.AREA_UDE_FILE;
    }

    protected boolean isArea()
    {
        return true;
    }

    /**
     * The enclosed area by the shoelace formula, with the markup scale divided out. For example,
     * the square (0,0) (2,0) (2,2) (0,2) at scale 1 gives 4.
     */
    protected double getMeasuredValue()
    {
        double sum = 0.0;
        // Fewer than three points enclose nothing, so the area stays 0.
        if (polygon != null && polygon.npoints > 2)
        {
            PAN_CtlPoint scale = getScale();
            for (int i = 0; i < polygon.npoints; i++)
            {
                PAN_CtlPoint p = polygon.points[i];
                // The modulo pairs the last vertex with the first, which closes the polygon
                // without a repeated point.
                PAN_CtlPoint q = polygon.points[(i + 1) % polygon.npoints];
                // Each axis is divided by its own scale. A scale of 2 on both axes turns the 2 by
                // 2 square into 1 by 1, which gives an area of 1.
                sum += (p.x / scale.x) * (q.y / scale.y) - (q.x / scale.x) * (p.y / scale.y);
            }
        }
        // The sum is negative for clockwise points, so abs makes the area independent of winding.
        return Math.abs(sum) * 0.5;
    }

    /**
     * The mean of the vertices; the origin while there are fewer than two points.
     */
    protected PAN_CtlPoint getAnchorPoint()
    {
        PAN_CtlPoint point = new PAN_CtlPoint(0.0, 0.0, 0.0);
        if (polygon != null && polygon.npoints > 1)
        {
            for (int i = 0; i < polygon.npoints; i++)
            {
                point.translate(polygon.points[i]);
            }
            point.scale(1.0 / polygon.npoints);
        }
        return point;
    }

    /**
     * The outline is drawn closed, without arrow heads.
     */
    protected void drawMeasureLine(CGraphics2D g, PAN_CtlPolygon polygon, PAN_Rectangle labelRect)
    {
        // With fewer than three points there is no outline to close, so the plain measure line is
        // drawn.
        if (polygon.npoints < 3)
        {
            super.drawMeasureLine(g, polygon, labelRect);
            return;
        }
        PAN_CtlPolygon closed = new PAN_CtlPolygon(polygon);
        // The first point is appended again so that the polyline ends where it started.
        closed.addPoint(polygon.points[0]);
        g.drawPolyline(closed, labelRect, true, true);
    }
}
