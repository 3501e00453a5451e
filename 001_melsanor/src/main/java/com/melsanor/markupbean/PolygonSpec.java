package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPolygon;

/**
 * A <code>PolygonSpec</code> is used to store the
 * attributes of a new MarkupPolygon.
 *
 */

public class PolygonSpec extends PolyLineSpec
{
    /**
     * Inherits the polygon storage of PolyLineSpec and only changes the entity class that gets
     * created.
     */
    static final long serialVersionUID = -2755256161812233419L;

    public PolygonSpec (MarkupEntitySpec mes, PAN_CtlPolygon cpolygon)
    {
	super(mes, cpolygon);
    }

    /**
     * Overrides the PolyLineSpec name so a MarkupPolygon is built instead of a MarkupPolyline.
     */
    public String getEntityClassName()
    {
	return "com.melsanor.markupbean.MarkupPolygon";
    }

}
