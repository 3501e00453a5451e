/*
 * Describes a straight line as a polyline of exactly two points. Both constructors pack start and
 * end into a PAN_CtlPolygon with a count of 2 and pass it to PolyLineSpec together with the bean
 * or parent spec.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;

public class LineSpec extends PolyLineSpec
{
    static final long serialVersionUID = 5408740156908582696L;

    public LineSpec(MarkupBean markupbean, PAN_CtlPoint start, PAN_CtlPoint end)
    {
        super(markupbean, new PAN_CtlPolygon(new PAN_CtlPoint[] {
            start, end
        }, 2));
    }

    public LineSpec(MarkupEntitySpec markupentityspec, PAN_CtlPoint start, PAN_CtlPoint end)
    {
        super(markupentityspec, new PAN_CtlPolygon(new PAN_CtlPoint[] {
            start, end
        }, 2));
    }

    public String getEntityClassName()
    {
        return "com.melsanor.markupbean.MarkupLine";
    }
}
