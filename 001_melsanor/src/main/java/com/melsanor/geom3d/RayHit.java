package com.melsanor.geom3d;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.Orderable;

/**
 * Used in determining where a ray intersects with a mesh, the position of
 * where the cursor is on n object or what of n object the cursor will snap to.
 * <p>
 * Contains: <li> the ray parameter t in P(t) = P1 + t(P2 - P1) for the nearest
 * ray intersection <li> the vue entity owning the intersected sub-entity <li>
 * the type of sub-entity that is intersected (vertex, segment, polygon, etc..)
 * <li> the ID of the sub-entity <li> for polygonal objects, the ID of the
 * polygon or face with the intersection <li> for polygonal objects, the
 * location of the cursor snapped to the face <li> for polygonal objects, the ID
 * of the polygon faced by the cursor <li> for non-polygonal objects, the
 * location of the cursor snapped to the nearest vertex or segment <li> for
 * non-polygonal objects, the geometric location of the ray intersection
 */
public class RayHit implements Orderable
{
    /**
     * Constructor.
     * @param intersection ray parameter.
     * @param point ray intersection point.
     * @param face face ID.
     */
    public RayHit(double intersection, PAN_CtlPoint point, int face)
    {
        m_parameter = intersection;
        // The point is copied so later changes to the caller's point do not affect this hit; null
        // means the hit has no intersection point.
        m_intersection = point == null ? null : new PAN_CtlPoint(point);
        m_snapPolygonId = face;
        // The snap face starts out equal to the polygon that was hit, until setSnapFaceId changes
        // it.
        setSnapFaceId(getSnapPolygonId());
    }

    /**
     * Constructor.
     * @param ray ray parameter.
     * @param p point of intersection.
     * @param snap polygon (face) sub-entity.
     * @param id id from picker.
     * @param type type from picker.
     * @param sp snap point.
     */
    public RayHit(double ray, PAN_CtlPoint p, int snap, int id, int type, PAN_CtlPoint sp)
    {
        this(ray, p, snap);
        m_intersectedSubEntityId = id;
        m_intersectedSubEntityType = type;
        // The snap point is copied for the same reason as the intersection point; null leaves the
        // hit without a snap point.
        m_point = sp == null ? null : new PAN_CtlPoint(sp);
    }

    /**
     * Gets the ray parameter t in P(t) = P1 + t(P2 - P1) of the nearest ray
     * intersection with a sub-entity of the vue entity.
     * @return ray parameter t.
     */
    public double getParameter()
    {
        return m_parameter;
    }

    /**
     * Sets the value for ray parameter.
     * @param parameter the intersection parameter.
     */
    public void setParameter(double parameter)
    {
        m_parameter = parameter;
    }

    /**
     * Gets the vue entity with sub-entity that intersected with the ray.
     * @return vue entity with the nearest sub-entity the ray intersects.
     */
    public VueEntity getOwner()
    {
        return m_owner;
    }

    /**
     * @param vue owner entity.
     */
    public void setOwner(VueEntity vue)
    {
        m_owner = vue;
    }

    /**
     * Gets the type of sub-entity that has been intersected (Vertex, Segment,
     * Polygon, etc.).
     * @return Type of sub-entity that has been intersected.
     */
    public int getSubEntityType()
    {
        return m_intersectedSubEntityType;
    }

    /**
     * Sets the type of the intersected sub-entity.
     * @param type subentity type.
     */
    public void setSubEntityType(int type)
    {
        m_intersectedSubEntityType = type;
    }

    /**
     * Gets the ID of the sub-entity that's been intersected with the ray.
     * @return ID of previously picked sub-entity.
     */
    public int getSubEntityId()
    {
        return m_intersectedSubEntityId;
    }

    /**
     * Sets the ID of the intersected sub-entity.
     * @param subId sub-entity ID.
     */
    public void setSubEntityId(int subId)
    {
        m_intersectedSubEntityId = subId;
    }

    /**
     * Gets the ID of the polygon that the cursor snaps to. Usually this ID is
     * the polygon already intersected.
     * @return Polygon ID
     */
    public int getSnapFaceId()
    {
        return m_snapFaceId;
    }

    /**
     * Set the face ID.
     * @param face face ID.
     */
    public void setSnapFaceId(int face)
    {
        m_snapFaceId = face;
    }

    /**
     * Gets the ID of the polygon that the cursor currently faces.
     * @return Face polygon ID
     */
    public int getSnapPolygonId()
    {
        return m_snapPolygonId;
    }

    /**
     * Gets the snapping location for the cursor on the vue entity.
     * @return Cursor's snapped location
     */
    public PAN_CtlPoint getSnapPoint()
    {
        // Returns a new copy each time, so changing the result does not alter this hit.
        return fillSnapPoint(null);
    }

    /**
     * Sets the snapping location for the cursor on the vue entity.
     * @param point the snap point.
     */
    public void setSnapPoint(PAN_CtlPoint point)
    {
        if (point == null)
        {
            m_point = null;
        }
        else
        {
            // An existing snap point is overwritten in place so no new object is allocated;
            // callers holding the old point from the constructor do not share it.
            if (m_point == null)
            {
                m_point = new PAN_CtlPoint(point);
            }
            else
            {
                m_point.setPoint(point);
            }
        }
    }

    /**
     * Gets the closest intersection location of the ray on the entity.
     * @return point where the ray intersects the vue entity.
     */
    public PAN_CtlPoint getIntersectionPoint()
    {
        // Returns a new copy or null; use fillIntersectionPoint to reuse an existing point.
        return fillIntersectionPoint(null);
    }

    /**
     * String representation.
     * @return String representation of Hit.
     */
    public String toString()
    {
        return " Ray paramater : " + m_parameter + " Owner entity : " + m_owner
                + " Sub-entity type : " + m_intersectedSubEntityType + " Sub-entity ID : "
                + m_intersectedSubEntityId + " Snap face ID : " + m_snapFaceId + " Snap polygon ID : "
                + m_snapPolygonId + " Snap point : " + m_point + " Ray intersection point : "
                + m_intersection;
    }

    /**
     * Marks this hit as selected; selected hits order first.
     * @param selected the selection state.
     */
    public void setSelected(boolean selected)
    {
        m_selected = selected;
    }

    /** @return true if this hit is selected. */
    public boolean isSelected()
    {
        return m_selected;
    }

    /**
     * {@inheritDoc}
     */
    public boolean le(Orderable obj)
    {
        if (obj instanceof RayHit)
        {
            RayHit hit = (RayHit) obj;
            // A selected hit always orders first. When both hits are selected, each one reports le
            // as true against the other, so their relative order is left undefined.
            if (m_selected || hit.m_selected)
            {
                return m_selected;
            }

            // Otherwise hits order by ray parameter, nearest first; equal parameters compare as le
            // in both directions.
            return getParameter() <= hit.getParameter();
        }

        // Only RayHit instances can be compared; a null argument throws a NullPointerException
        // from the message instead.
        throw new IllegalArgumentException("Source object is not a hit: " + obj.toString());
    }

    /**
     * Copies the ray intersection point.
     * @param point the point to fill, or null to allocate one.
     * @return the point, or null if there is no intersection point.
     */
    public PAN_CtlPoint fillIntersectionPoint(PAN_CtlPoint point)
    {
        if (m_intersection == null)
        {
            return null;
        }

        if (point == null)
        {
            point = new PAN_CtlPoint(m_intersection);
        }
        else
        {
            point.setPoint(m_intersection);
        }
        return point;
    }

    /**
     * Copies the snap point.
     * @param p the point to fill, or null to allocate one.
     * @return the point, or null if there is no snap point.
     */
    public PAN_CtlPoint fillSnapPoint(PAN_CtlPoint p)
    {
        if (m_point == null)
        {
            return null;
        }

        if (p == null)
        {
            p = new PAN_CtlPoint(m_point);
        }
        else
        {
            p.setPoint(m_point);
        }
        return p;
    }

    /** selection state. */
    private boolean m_selected;

    /** ray parameter t in P(t) = P1 + t(P2 - P1). */
    private double m_parameter;

    /** vue entity with nearest sub-entity ray intersection. */
    private VueEntity m_owner;

    /** type of sub-entity intersected. */
    private int m_intersectedSubEntityType;

    /** ID of the intersected sub-entity. */
    private int m_intersectedSubEntityId;

    /** snapped face ID of the vue entity. */
    private int m_snapFaceId;

    /**
     * Gets the ID of the polygon that the cursor snaps to. Usually the this ID 
     * is the polygon intersected by the ray.
     */
    private int m_snapPolygonId;

    /** snap position or snapped location. */
    private PAN_CtlPoint m_point;

    /** location of the ray intersection. */
    private PAN_CtlPoint m_intersection;
}
