package com.melsanor.graphics2d;

import com.melsanor.core.PAN_Shape;

/**
 * A region that supports constructive area geometry.
 */
public interface CArea extends PAN_Shape
{
    public void add(CArea area);

    public void subtract(CArea area);

    public void intersect(CArea area);

    /**
     * Keeps the parts covered by exactly one of the two areas.
     */
    public void exclusiveOr(CArea area);

    /**
     * Makes this area empty.
     */
    public void reset();
}
