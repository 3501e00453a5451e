/*
 * UDESpec holding a PAN_CtlPolygon. addPoint grows the stored polygon, and each setPoints overload
 * replaces it with a newly built one. getPoints hands out a new polygon built from it, while
 * getData returns the stored object.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;

import java.awt.Polygon;

public class UDEPolygonSpec extends UDESpec
{
    protected PAN_CtlPolygon m_polygon = new PAN_CtlPolygon();

    public UDEPolygonSpec(MarkupBean markupBean)
    {
        super(markupBean);
    }

    public void addPoint(PAN_CtlPoint point)
    {
        m_polygon.addPoint(point);
    }

    public void setPoints(Polygon polygon)
    {
        m_polygon = new PAN_CtlPolygon(polygon);
    }

    public void setPoints(int[] xpoints, int[] ypoints, int npoints)
    {
        // Int arrays are wrapped in a java.awt.Polygon and take the Polygon overload.
        setPoints(new Polygon(xpoints, ypoints, npoints));
    }

    public void setPoints(PAN_CtlPolygon ctlPolygon)
    {
        m_polygon = new PAN_CtlPolygon(ctlPolygon);
    }

    public void setPoints(double[] x, double[] y, int count)
    {
        m_polygon = new PAN_CtlPolygon(x, y, count);
    }

    /**
     * Returns a copy of the polygon.
     */
    public PAN_CtlPolygon getPoints()
    {
        return new PAN_CtlPolygon(m_polygon);
    }

    @Override
    public Object getData()
    {
        return m_polygon;
    }

    @Override
    public void setData(Object data)
    {
        // Anything else, null included, is ignored without a message.
        if (data instanceof PAN_CtlPolygon)
        {
            setPoints((PAN_CtlPolygon) data);
        }
    }

}
