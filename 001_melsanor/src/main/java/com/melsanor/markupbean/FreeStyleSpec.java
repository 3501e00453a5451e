package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPolygon;

/**
 * A FreeStyleSpec object describes the state of a MarkupFreeStyle entity. The
 * application uses this spec to create a MarkupFreeStyle entity (i.e. createEntity)
 * or to modify the state of an existing MarkupFreeStyle entity (i.e. modifyEntity)
 */
public class FreeStyleSpec extends MarkupEntitySpec
{
    //*********************************************************************
    //attributes
    //*********************************************************************
    PAN_CtlPolygon[] polys;

    // used to distinguish single vs. multi segment polyline
    boolean          m_isMultiSegment=true;

	
	
    static final long serialVersionUID = -8697712735313133309L;

    /**
     * The polygon array is kept by reference.
     */
    public FreeStyleSpec(MarkupEntitySpec spec, PAN_CtlPolygon[] polygons, boolean isMultiSegment)
    {
        super(spec);
        polys = polygons;
        m_isMultiSegment = isMultiSegment;
    }
   
    /**
     * Names the entity class this spec creates or modifies.
     */
    public String getEntityClassName()
    {
        return "com.melsanor.markupbean.MarkupFreeStyle";
    }
}
