package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

/**
 * An MeasureSpec object describes the state of the MarkupDistance entity. The
 * application uses this spec to create a MarkupDistance entity (i.e. createMarkupDistance)
 * or to modify the state of an existing MarkupDistance entity (i.e. modifyMarkupDistance)
 */
public class DistanceSpec extends MeasureSpec
{
    //*********************************************************************
    //private attributes
    //*********************************************************************
    private short[]      m_ptsType    = new short[2];

    /**
     * Unlike Distance3DSpec, both point types default to 0.
     */
    private PAN_CtlPoint m_snapPoint  = new PAN_CtlPoint();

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
     * Drawn in the 3D style unless turned off.
     */
    private boolean      m_3dStyle    = true;
	
    static final long serialVersionUID = 7112025657438497215L;

    /**
     * Carries the common measure state over from the given spec.
     */
    public DistanceSpec(MeasureSpec spec)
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
        m_ptsType = ptsType;
    }

    public short[] getPtsType()
    {
        return m_ptsType;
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
        return "com.melsanor.markupbean.MarkupDistance";
    }

    public boolean is3DStyle()
    {
        return m_3dStyle;
    }

    public void set3DStyle(boolean is3dStyle)
    {
        m_3dStyle = is3dStyle;
    }
}
