/*
 * Holds two fixed Transform references and applies either one to points, ranges, rectangles or
 * polygons. Points go straight to the transform's own transform method; ranges, rectangles and
 * polygons go through the TransformUtil2 helpers. The apply methods pass one object as both source
 * and destination, so the argument is overwritten with its image. Subclasses supply isTransformed
 * and getViewState.
 */
package com.melsanor.graphics;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Transform;
import com.melsanor.core.ViewState;

/**
 * Defines a pair of two transforms.
 */
public abstract class TransformPair
{
    /**
     * Both references are set only by the constructor and have no setters, so a pair keeps the
     * same two transform objects for its whole life; the constructor stores them without checking
     * for null.
     */
    private Transform first = null;
    private Transform second = null;

    public TransformPair(Transform first, Transform second)
    {
        this.first = first;
        this.second = second;
    }

    public Transform getFirst()
    {
        return first;
    }

    public Transform getSecond()
    {
        return second;
    }


    public abstract boolean isTransformed();

    public PAN_CtlPoint transformFirst(PAN_CtlPoint src, PAN_CtlPoint dest)
    {
        return first.transform(src, dest);
    }

    public PAN_CtlPoint  transformSecond(PAN_CtlPoint src, PAN_CtlPoint dest)
    {
        return second.transform(src, dest);
    }

    /**
     * The result is the bounding range of the transformed corners, so a rotated range comes back
     * as the axis-aligned box around its image.
     */
    public PAN_CtlRange transformFirst(PAN_CtlRange src, PAN_CtlRange dest)
    {
        return TransformUtil2.transformRange(first, src, dest);
    }

    public PAN_CtlRange transformSecond(PAN_CtlRange src, PAN_CtlRange dest)
    {
        return TransformUtil2.transformRange(second, src, dest);
    }

    public PAN_Rectangle transformFirst(PAN_Rectangle src, PAN_Rectangle dest)
    {
        return TransformUtil2.transformRectangle(first, src, dest);
    }

    public PAN_Rectangle transformSecond(PAN_Rectangle src, PAN_Rectangle dest)
    {
        return TransformUtil2.transformRectangle(second, src, dest);
    }

    public PAN_CtlPolygon transformFirst(PAN_CtlPolygon src, PAN_CtlPolygon dest)
    {
        return TransformUtil2.transformPolygon(first, src, dest);
    }

    public PAN_CtlPolygon transformSecond(PAN_CtlPolygon src, PAN_CtlPolygon dest)
    {
        return TransformUtil2.transformPolygon(second, src, dest);
    }


    // in place operations.

    public void applyFirst(PAN_CtlPoint pt)
    {
        // Source and destination are the same object, so the point is overwritten with its image
        // under the first transform.
        transformFirst(pt, pt);
    }

    public void applySecond(PAN_CtlPoint pt)
    {
        transformSecond(pt, pt);
    }

    public void applyFirst(PAN_CtlRange range)
    {
        transformFirst(range, range);
    }

    public void applySecond(PAN_CtlRange range)
    {
        transformSecond(range, range);
    }

    public void applyFirst(PAN_Rectangle rect)
    {
        transformFirst(rect, rect);
    }

    public void applySecond(PAN_Rectangle rect)
    {
        transformSecond(rect, rect);
    }

    public void applyFirst(PAN_CtlPolygon poly)
    {
      transformFirst(poly, poly);
    }

    public void applySecond(PAN_CtlPolygon poly)
    {
        transformSecond(poly, poly);
    }

    /**
     * Each subclass decides what view state the pair reports.
     */
    abstract public ViewState getViewState();

}
