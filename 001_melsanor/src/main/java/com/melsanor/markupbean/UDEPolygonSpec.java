package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;

import java.awt.Polygon;

/**
 * A <code>UDEPolygonSpec</code> is used to store the
 * attributes of a new user defined MarkupEntity.
 */
public class UDEPolygonSpec extends UDESpec
{

    /**
     * Starts as an empty polygon, so getPoints and getData never return null, even before any
     * points are set.
     */
    protected PAN_CtlPolygon m_polygon = new PAN_CtlPolygon();
    static final long serialVersionUID = -3256070270330411186L;

    /**
     * Constructor.
     * @param mb MarkupBean instance
     */
    public UDEPolygonSpec(MarkupBean mb)
    {
	super(mb);
    }

    /**
     * Adds a single point to the points.
     * @param p2d point to add to the existing points
     * @see #setPoints(int[] xs, int ys[], int npoints)
     * @see #setPoints(PAN_CtlPolygon poly)
     */
    public void addPoint(PAN_CtlPoint p2d)
    {
       	// Adds the point to the stored polygon in place, unlike the setPoints methods, which
       	// replace it.
       	m_polygon.addPoint(p2d);
    }

    
    /**
     * Sets the points using a polygon object.
     * The polygon may be degenerated and not closed.
     * @param polygon polygon to set points
     * @see #setPoints(int[] xs, int ys[], int npoints)
     * @see #setPoints(PAN_CtlPolygon poly)
     */
    public void setPoints(Polygon polygon)
    {
	// Replaces the stored polygon; it is converted from the AWT integer polygon rather than
	// shared.
	m_polygon = new PAN_CtlPolygon(polygon);
    }

    
    /**
     * Sets the points.
     * The points may be degenerated and not closed.
     * @param xs array containing X values
     * @param ys array containing Y values
     * @param npoints number presentig points count
     * @see #setPoints(Polygon polygon)
     * @see #setPoints(PAN_CtlPolygon poly)
     */
    public void setPoints(int[] xs, int ys[], int npoints)
    {
	// Goes through java.awt.Polygon, which throws if npoints is negative or larger than either
	// array.
	setPoints(new Polygon(xs, ys, npoints));
    }
    
    
    /**
     * Sets the points using a polygon object. Creates a copy
     * of the passed polygon.
     * @param polygon polygon to set points
     * @see #setPoints(int[] xs, int ys[], int npoints)
     * @see #setPoints(Polygon polygon)
     */
    public void setPoints(PAN_CtlPolygon polygon)
    {
	// Copies the polygon, so later changes by the caller do not affect this spec.
	m_polygon = new PAN_CtlPolygon(polygon);
    }
    
    
    /**
     * Sets the points.
     * The points may be degenerated and not closed.
     * @param xs array containing X values
     * @param ys array containing Y values
     * @param npoints number presentig points count
     * @see #setPoints(Polygon polygon)
     * @see #setPoints(int[] xs, int ys[], int npoints)
     */
    public void setPoints(double []xs, double []ys, int npoints)
    {
	// Builds the polygon from the first npoints entries of each array.
	m_polygon = new PAN_CtlPolygon(xs, ys, npoints);
    }
    
    
    /**
     * Returns a copy of the points.
     * The polygon may be degenerated and not closed.
     * @return PAN_CtlPolygon instance
     */
    public PAN_CtlPolygon getPoints()
    {
	// Returns a copy so callers cannot change the stored points.
	return new PAN_CtlPolygon(m_polygon);
    }


    /**
     * Returns the object represented by data for this entity.
     * The data object is user defined
     * @return data object for this user defined spec
     * @see #setData(Object)
     */
    public Object getData()
    {
	return m_polygon;
    }

    /**
     * Sets the object represented by data for this entity.
     * The data object is user defined
     * @param value object to set as data
     * @see #getData()
     */
    public void setData(Object value)
    {
	// Values that are not a PAN_CtlPolygon are ignored without any error, and the current points
	// stay unchanged.
	if (value instanceof PAN_CtlPolygon) {
	    setPoints((PAN_CtlPolygon)value);
	}
    }
    
}
