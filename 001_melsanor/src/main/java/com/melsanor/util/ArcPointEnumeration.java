/*
 * Enumerates points on an elliptical arc, each being center + xAxis·cos(a) + yAxis·sin(a) for
 * angles a from start in increments of step, ending exactly at end. The constructor precomputes
 * the cosine and sine of start and step. nextElement fills one reused PAN_CtlPoint, then advances
 * cos and sin by the angle-addition formulas instead of calling Math.cos and Math.sin for every
 * point. Because the same point object is returned each time, a caller that keeps a point must
 * copy it before the next call.
 */
package com.melsanor.util;

import com.melsanor.core.PAN_CtlPoint;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class ArcPointEnumeration
    implements Enumeration
{
    double angle;
    double cosStep;
    double sinStep;
    double cosAngle;
    double sinAngle;

    private PAN_CtlPoint point;

    private final double startAngle;
    private final double step;
    private final double endAngle;

    private final PAN_CtlPoint center;
    private final PAN_CtlPoint xAxis;
    private final PAN_CtlPoint yAxis;

    ArcPointEnumeration(double start, double step, double end,
        PAN_CtlPoint center, PAN_CtlPoint x, PAN_CtlPoint y)
    {
        super();
        this.startAngle = start;
        this.step = step;
        this.endAngle = end;
        this.center = center;
        this.xAxis = x;
        this.yAxis = y;

        this.angle = this.startAngle;
        this.cosStep = Math.cos(step);
        this.sinStep = Math.sin(step);
        this.cosAngle = Math.cos(start);
        this.sinAngle = Math.sin(start);

        this.point = new PAN_CtlPoint();
    }

    /*
     * (non-Javadoc)
     * @see java.util.Enumeration#hasMoreElements()
     */
    public boolean hasMoreElements()
    {
        // Allowing one step past end makes the final point land on end: start 0, step 1, end 2.5
        // yields angles 0, 1, 2 and then 2.5, after which angle 4 fails the test.
        return (this.angle < (this.endAngle + this.step));
    }

    /*
     * (non-Javadoc)
     * @see java.util.Enumeration#nextElement()
     */
    public Object nextElement()
        throws NoSuchElementException
    {

        if (!hasMoreElements())
        {
            throw new NoSuchElementException("Out of enumeration scoop");
        }

        this.point.setPoint(this.center);
        this.point.add(this.xAxis, this.cosAngle).add(this.yAxis,
            this.sinAngle);

        this.angle += this.step;

        // Calculate cos[n] and sin[n] (with help from
        // cos[n-1]
        // and sin[n-1].

        if (this.angle >= this.endAngle)
        {
            // Be sure to hit the end angle exactly.
            this.cosAngle = Math.cos(this.endAngle);
            this.sinAngle = Math.sin(this.endAngle);
        }
        else
        {
            // The old cosine is saved because the sine update still needs it after cosAngle has
            // been overwritten.
            double lastCosAngle = this.cosAngle;

            this.cosAngle = (this.cosAngle * this.cosStep)
                - (this.sinAngle * this.sinStep);
            this.sinAngle = (this.sinAngle * this.cosStep)
                + (lastCosAngle * this.sinStep);
        }
        return this.point;
    }
}
