/*
 * Spec for a new rectangle markup: base entity attributes plus a PAN_Rectangle, reported with the
 * MarkupRectangle class name.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_Rectangle;

/**
 * A <code>RectangleSpec</code> is used to store the
 * attributes of a new MarkupRectangle.
 *
 */

public class RectangleSpec extends MarkupEntitySpec
{
    PAN_Rectangle rect = null;
    static final long serialVersionUID = 6005575538170350633L;

    public RectangleSpec (MarkupBean mb, PAN_Rectangle pan_rect)
    {
	super(mb);
	rect = pan_rect;
    }

    public RectangleSpec (MarkupEntitySpec mes, PAN_Rectangle pan_rect)
    {
	super(mes);
	rect = pan_rect;
    }

    public RectangleSpec (RectangleSpec as)
    {
	super(as);
	// Copies the rectangle reference, not the rectangle, so both specs share one object.
	rect = as.rect;
    }


    public PAN_Rectangle getRectangle()
    {
	return rect;
    }

    public String getEntityClassName()
    {
	return "com.melsanor.markupbean.MarkupRectangle";
    }
}
