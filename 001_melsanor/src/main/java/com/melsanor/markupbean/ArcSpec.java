package com.melsanor.markupbean;

import com.melsanor.core.PAN_Arc;

/**
 * An ArcSpec object describes the state of a MarkupArc entity. The
 * application uses this spec to create a MarkupArc entity (i.e. createEntity)
 * or to modify the state of an existing MarkupArc entity (i.e. modifyEntity)
 */
public class ArcSpec extends MarkupEntitySpec
{
    //*********************************************************************
    //attributes
    //*********************************************************************
    PAN_Arc arc = new PAN_Arc();
	
    static final long serialVersionUID = 167372614327795683L;

    /**
     * The arc data is held by reference, so later changes to arc_data show through getArc.
     */
    public ArcSpec(MarkupBean markup, PAN_Arc arc_data)
    {
        super(markup);
        arc = arc_data;
    }

    /**
     * Copies the common entity state from spec; the arc is held by reference as in the other
     * constructor.
     */
    public ArcSpec(MarkupEntitySpec spec, PAN_Arc arc_data)
    {
        super(spec);
        arc = arc_data;
    }

    public PAN_Arc getArc()
    {
        return arc;
    }

    public String getEntityClassName()
    {
        return "com.melsanor.markupbean.MarkupArc";
    }

    public String toString()
    {
        // Includes the arc's own text form.
        return "Arc spec: " + getArc();
    }
}
