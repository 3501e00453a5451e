package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

/**
 * An MeasureSpec object describes the state of the Markup3DDistance entity. The
 * application uses this spec to create a Markup3DDistance entity (i.e. createDistance)
 * or to modify the state of an existing Markup3DDistance entity (i.e. modifyDistance)
 */
public class Distance3DSpec extends MeasureSpec
{
    //*********************************************************************
    //private attributes
    //*********************************************************************
    // types of the points snapped on
    private short[]      m_ptsType    = {
            2, 2 };

    // arbitrary vector between the measured points 
    private PAN_CtlPoint m_delta      = new PAN_CtlPoint();

    // Snapped point on delay drag
    private PAN_CtlPoint m_snapPoint  = new PAN_CtlPoint();

    // flag used in snapping operation
    private boolean      m_isSnapped  = false;

    /**
     * Default insertion index is 5.
     */
    private int          m_insIndex   = 5;

    /**
     * -1 means no hit has been recorded yet.
     */
    private int          m_lastHit    = -1;
    	
    /**
     * Changing this value breaks deserialization of stored specs.
     */
    static final long serialVersionUID = -8797327133918749314L;
    
    /**
     * Carries the common measure state over from the given spec.
     */
    public Distance3DSpec(MeasureSpec spec)
    {
        super(spec);
    }

    public void setInsertionIndex(int index)
    {
        m_insIndex = index;
    }

    public int getInsertionIndex()
    {
        return m_insIndex;
    }

    public void setLastHit(int index)
    {
        m_lastHit = index;
    }

    public int getLastHit()
    {
        return m_lastHit;
    }

    // type of the snapped point(s) on creation
    public void setPtsType(short[] ptsType)
    {
        // The array is stored by reference; both points default to type 2.
        m_ptsType = ptsType;
    }

    public short[] getPtsType()
    {
        return m_ptsType;
    }

    public void setDelta(PAN_CtlPoint delta)
    {
        // Setters store references; the defaults are new zero points.
        m_delta = delta;
    }

    public PAN_CtlPoint getDelta()
    {
        return m_delta;
    }

    //  point snapped on delay drag  ( used in snapping operation )
    public void setSnapPoint(PAN_CtlPoint snapPt)
    {
        m_snapPoint = snapPt;
    }

    public PAN_CtlPoint getSnapPoint()
    {
        return m_snapPoint;
    }

    // flag used in snapping operation
    public void setIsSnapped(boolean isSnapped)
    {
        m_isSnapped = isSnapped;
    }

    public boolean getIsSnapped()
    {
        return m_isSnapped;
    }

    /**
     * Names the entity class this spec creates or modifies.
     */
    public String getEntityClassName()
    {
        return "com.melsanor.markupbean.Markup3DDistance";
    }
}
