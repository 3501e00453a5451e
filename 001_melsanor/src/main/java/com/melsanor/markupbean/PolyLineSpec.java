/*
 * Spec for a new polyline: the base entity attributes plus a control-point polygon, reported with
 * the MarkupPolyline class name.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPolygon;

/**
 * A <code>PolyLineSpec</code> is used to store the
 * attributes of a new MarkupPolyline or MarkupPolygon.
 *
 */

public class PolyLineSpec extends MarkupEntitySpec
{
    PAN_CtlPolygon polygon = null;
    static final long serialVersionUID = 5135729718628158388L;

    public PolyLineSpec(MarkupBean mb, PAN_CtlPolygon cpolygon)
    {
	this(new MarkupEntitySpec(mb), cpolygon);
    }

    public PolyLineSpec(MarkupEntitySpec mes, PAN_CtlPolygon cpolygon)
    {
	super(mes);
	polygon = cpolygon;
    }

    public PolyLineSpec(PolyLineSpec pls)
    {
	super(pls);
	// Shares the same polygon object with the source spec, so edits to it show in both.
	polygon = pls.polygon;
    }

    public PAN_CtlPolygon getPolygon()
    {
	return polygon;
    }

    public String getEntityClassName()
    {
	return "com.melsanor.markupbean.MarkupPolyline";
    }

}
