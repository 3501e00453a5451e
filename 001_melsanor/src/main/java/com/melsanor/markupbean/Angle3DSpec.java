package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

/**
 * An MeasureSpec object describes the state of the Markup3DAngle entity. The
 * application uses this spec to create a Markup3DAngle entity (i.e. createEntity)
 * or to modify the state of an existing Markup3DAngle entity (i.e. modifyEntity)
 */
public class Angle3DSpec extends MeasureSpec
{
    //*********************************************************************
    //private attributes
    //*********************************************************************
    private int          m_insIndex   = 6;

    /**
     * -1 means no hit has been recorded yet.
     */
    private int          m_lastHit    = -1;

    private double       m_startAngle = 0;

    private double       m_endAngle   = 0;

    /**
     * Starts at 100; the spec gives no other meaning for the value.
     */
    private short        m_angleType  = 100;

    /**
     * Null until set; the reference is stored as given, not copied.
     */
    private PAN_CtlPoint m_normal     = null;
	
    static final long serialVersionUID = 7213475357694760029L;

    public Angle3DSpec(MeasureSpec spec)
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
    
    public void setStartAngle(double angle)
    {
        m_startAngle = angle;
    }

    public double getStartAngle()
    {
        return m_startAngle;
    }
    
    public void setEndAngle(double angle)
    {
        m_endAngle = angle;
    }

    public double getEndAngle()
    {
        return m_endAngle;
    }

    public void setAngleType(short type)
    {
        m_angleType = type;
    }

    public short getAngleType()
    {
        return m_angleType;
    }

    // normal to the plane containing the angle measured
    public void setNormal(PAN_CtlPoint normal)
    {
        m_normal = normal;
    }

    public PAN_CtlPoint getNormal()
    {
        return m_normal;
    }

    /**
     * Names the entity class this spec creates or modifies.
     */
    public String getEntityClassName()
    {
        return "com.melsanor.markupbean.Markup3DAngle";
    }
}
