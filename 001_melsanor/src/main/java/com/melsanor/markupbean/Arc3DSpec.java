package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

/**
 * An MeasureSpec object describes the state of the Markup3DArc entity. The
 * application uses this spec to create a Markup3DArc entity (i.e. createArc)
 * or to modify the state of an existing Markup3DArc entity (i.e. modifyArc)
 */
public class Arc3DSpec extends MeasureSpec
{
    //*********************************************************************
    //private attributes
    //*********************************************************************
    private int          m_insIndex    = 4;

    // TRUE implies this is an elliptic arc
    private short        m_isElliptic  = 0;

    // if m_isElliptic = TRUE, specifies what the specified radius represents.
    // possible values are: PAN_ELLIPSE_DISPLAY_TYPE_RADII(0)
    // or PAN_ELLIPSE_DISPLAY_TYPE_MAX_CIRCLE (1)
    // or PAN_ELLIPSE_DISPLAY_TYPE_MIN_CIRCLE (2). 
    private int          m_displayType = 0;

    /**
     * Defaults describe a circle: radius 1.0 and ratio 1.0.
     */
    private double       m_radius      = 1.0;

    private double       m_ratio       = 1.0;

    /**
     * Axis and normal references start null and are stored as given, without copying.
     */
    private PAN_CtlPoint m_normal      = null;

    private PAN_CtlPoint m_majorAxis   = null;

    private PAN_CtlPoint m_minorAxis   = null;
    
    private double       m_startAngle  = 0;

    private double       m_endAngle    = 0;
	
    static final long serialVersionUID = -1912507710891441672L;

    /**
     * Carries the common measure state over from the given spec.
     */
    public Arc3DSpec(MeasureSpec spec)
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

    // TRUE implies this is an elliptic arc
    public void setIsElliptic(short isElliptic)
    {
        m_isElliptic = isElliptic;
    }

    public short getIsElliptic()
    {
        return m_isElliptic;
    }

    // if m_isElliptic = TRUE, specifies what the specified radius represents.
    // possible values are: PAN_ELLIPSE_DISPLAY_TYPE_RADII(0)
    // or PAN_ELLIPSE_DISPLAY_TYPE_MAX_CIRCLE (1)
    // or PAN_ELLIPSE_DISPLAY_TYPE_MIN_CIRCLE (2). 
    public void setDisplayType(int display_type)
    {
        m_displayType = display_type;
    }

    public int getDisplayType()
    {
        return m_displayType;
    }

    // regardless of the value of m_isElliptic,
    // the radius is the distance from the center to a control point
    public void setRadius(double radius)
    {
        m_radius = radius;
    }

    public double getRadius()
    {
        return m_radius;    }

    // Regardless of the value of m_isElliptic,
    // a ratio of 0.0 indicates a pocket entity, i.e not a settable arc.
    // a ratio in the open range (0, 1) indicates an elliptic arc
    // (i.e. non-circular arc) with major axis m_majorAxis, minor axis
    //  m_minorAxis,  and the ratio of the minor to major axis (that is,
    //  the eccentricity) this must not be changed after arc creation.
    // a ratio of 1.0 indicates a normal circular arc.
    public void setRatio(double ratio)
    {
        m_ratio = ratio;
    }

    public double getRatio()
    {
        return m_ratio;
    }

    // normal to the plane containing the major and minor axes
    public void setNormal(PAN_CtlPoint normal)
    {
        m_normal = normal;
    }

    public PAN_CtlPoint getNormal()
    {
        return m_normal;
    }
    
    // Major axis is the vector from the center to the intersection
    // of the major axis of the elliptic arc and the lesser (NOT the
    // greater) angle specified by the startAngle & endAngle paramter.
    public void setMajorAxis(PAN_CtlPoint majorAxis)
    {
        m_majorAxis = majorAxis;
    }

    public PAN_CtlPoint getMajorAxis()
    {
        return m_majorAxis;
    }

    public PAN_CtlPoint getMinorAxis()
    {
        return m_minorAxis;
    }

    // Minor axis is the vector from the center to the intersection
    // of the minor axis of the elliptic arc and the lesser (NOT the
    // greater) angle specified by the startAngle & endAngle paramter.
    public void setMinorAxis(PAN_CtlPoint minorAxis)
    {
        m_minorAxis = minorAxis;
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

    /**
     * Names the entity class this spec creates or modifies.
     */
    public String getEntityClassName()
    {
        return "com.melsanor.markupbean.Markup3DArc";
    }
}
