package com.melsanor.jvue3d.util;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.Messages;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class encapsulates the options in doing snapping and/or ray tracing
 */

public class RayTraceOptionsImpl implements RayTraceOptions {
    /**
     * List of current entities being queried
     */
    private VueEntity[] entities = null;

    /**
     * Radius used for snapping
     */
    private double radius = 0.0;

    /**
     * Max number of hits
     */
    private int maxHits = 1;

    /**
     * This is used in case we are using a point query
     */
    private PAN_CtlPoint center = null;

    /**
     * Normals not to be calculated by default
     */
    private boolean computeNormal = false;

    /* Tangents not to be calculated by default.
     */
    private boolean computeTangent = false;

    /**
     * Topological filters limiting queries
     */
    private int[] topologicalFilter = null;

    /**
     * @see #topologicalFilter
     */
    private int[] geometricFilter = null;

    /**
     * Keep a list of hits
     */
    private Hashtable hits = new Hashtable();

    /**
     * Particular snap option desired
     */
    private int snapOption = -1;

    /**
     * Creation time for this object;
     */
    private long creationTime = 0L;

    /**
     * Create a ray trace options object.  Use the default constructor so
     * you can populate each field on its own via the corresponding get/set methods.
     */
    public RayTraceOptionsImpl() {
        super();
        this.creationTime = System.currentTimeMillis();
    }

    /**
     * Create a copy
     */
    public RayTraceOptionsImpl(RayTraceOptionsImpl param) {
        super();
        // getEntities and the filter getters already return copies, so this copy shares no arrays
        // with the source.
        entities = param.getEntities();
        radius = param.getRadius();
        maxHits = param.getMaxHits();
        // Passing null asks getCenter for a new point built from the source's center.
        center = param.getCenter(null);
        computeNormal = param.getComputeNormal();
        computeTangent = param.getComputeTangent();
        topologicalFilter = param.getTopologicalFilter();
        geometricFilter = param.getGeometricFilter();
        snapOption = param.getSnapOption();
        // The table is cloned shallowly; the copy shares the RayHit objects with the source.
        hits = (Hashtable) param.getHits().clone();
        // The copy keeps the creation time of the source rather than getting a new one.
        creationTime = param.creationTime;
    }

    /**
     * Keeps a copy of the given entities.
     */
    public RayTraceOptionsImpl(VueEntity[] input) {
        this();
        setEntities(input);
    }

    /**
     * Create the options object.
     * <p/>
     * Default values:
     * <br>radius: 0.0
     * <br>maxHits:  1
     * <br>topo_filter: null
     * <br>geom_filter: null
     * <br>compute normal: false
     * <br>compute tangent: false
     *
     * @param paramCenter    the center of a point query
     * @param radius         the radius used for snapping
     * @param maxHits        max number of hits
     * @param computeNormal  return the normals at the intersection of
     *                       each ray and each entity?
     * @param computeTangent return the tangents at the intersection of
     *                       each ray and each entity?
     * @param topologyFilter topological filters
     * @param geomFilter     geometry filters
     */
    public RayTraceOptionsImpl(PAN_CtlPoint paramCenter, double radius, int maxHits,
                               boolean computeNormal, boolean computeTangent, int[] topologyFilter, int[] geomFilter) {
        this();
        setRadius(radius);
        setMaxHits(maxHits);
        setCenter(paramCenter);
        setComputeNormal(computeNormal);
        setComputeTangent(computeTangent);
        setTopologicalFilter(topologyFilter);
        setGeometricFilter(geomFilter);
    }

    /**
     * Create the options object.
     * <p/>
     * Default values:
     * <br>radius: 0.0
     * <br>maxHits:  1
     * <br>topo_filter: null
     * <br>geom_filter: null
     * <br>compute normal: false
     * <br>compute tangent: false
     *
     * @param paramEntities  the entities to query
     * @param paramCenter    the center of a point query
     * @param radius         the radius used for snapping
     * @param maxHits        max number of hits
     * @param computeNormal  return the normals at the intersection of
     *                       each ray and each entity?
     * @param computeTangent return the tangents at the intersection of
     *                       each ray and each entity?
     * @param topologyFilter topological filters
     * @param geomFilter     geometry filters
     */
    public RayTraceOptionsImpl(VueEntity[] paramEntities, PAN_CtlPoint paramCenter, double radius,
                               int maxHits, boolean computeNormal, boolean computeTangent,
                               int[] topologyFilter, int[] geomFilter) {
        this(paramCenter, radius, maxHits, computeNormal, computeTangent, topologyFilter, geomFilter);
        // Like setEntities, an empty array is stored as null.
        entities = copyEntities(paramEntities);
    }

    /**
     * This constructor sets no entities and no center, and a single hit.
     */
    public RayTraceOptionsImpl(double radius, boolean computeNormal, boolean computeTangent,
                               int[] topologyFilter, int[] geomFilter) {
        // Center is null and maxHits is 1.
        this(null, radius, 1, computeNormal, computeTangent, topologyFilter, geomFilter);
    }

    /**
     * This constructor sets no entities, no normal, no tangent and a single hit.
     */
    public RayTraceOptionsImpl(PAN_CtlPoint paramCenter, double radius, int[] topologyFilter, int[] geomFilter) {
        this(paramCenter, radius, 1, false, false, topologyFilter, geomFilter);
    }

    /**
     * Return the objects at a point
     */
    public RayTraceOptionsImpl(PAN_CtlPoint paramCenter, int[] topologyFilter, int[] geomFilter) {
        this(paramCenter, 0.0, topologyFilter, geomFilter);
    }

    /**
     * Return the objects at a point
     */
    public RayTraceOptionsImpl(double radius, int[] topologyFilter, int[] geomFilter) {
        this(null, radius, topologyFilter, geomFilter);
    }

    /**
     * Return the objects at a point
     */
    public RayTraceOptionsImpl(PAN_CtlPoint paramCenter, double radius, int[] topologyFilter) {
        this(paramCenter, radius, topologyFilter, null);
    }

    /**
     * Return the objects at a point
     */
    public RayTraceOptionsImpl(PAN_CtlPoint paramCenter, int[] topologyFilter) {
        this(paramCenter, topologyFilter, null);
    }

    /**
     * Return the objects at a point
     */
    public RayTraceOptionsImpl(double radius, int[] topologyFilter) {
        this(radius, topologyFilter, null);
    }


    /**
     * use the default center and radius
     */
    public RayTraceOptionsImpl(int[] topologyFilter, int[] geomFilter) {
        this(null, topologyFilter, geomFilter);
    }

    /**
     * use the default center and radius
     */
    public RayTraceOptionsImpl(int[] topologyFilter) {
        this(topologyFilter, null);
    }

    /**
     * Set a copy of the entities to query
     */
    public synchronized void setEntities(VueEntity[] param) {
        entities = (param == null) ? null : copyEntities(param);
    }

    /**
     * Get a copy of the entities to query
     */
    public synchronized VueEntity[] getEntities() {
        return copyEntities(entities);
    }

    /**
     * Get the point
     */
    public PAN_CtlPoint getCenter(PAN_CtlPoint result) {
        // With no result given, a new point is built from center; with a result given and a null
        // center, the result comes back unchanged.
        if (result == null) {
            result = new PAN_CtlPoint(center);
        } else if (center != null) {
            result.setPoint(center);
        }
        return result;
    }

    /**
     * Set the current point likely used for point snapping
     */
    public void setCenter(PAN_CtlPoint param) {
        // The center is stored as a clone, so later changes to the caller's point do not affect
        // it.
        center = (param == null) ? null : (PAN_CtlPoint) param.clone();
    }

    /**
     * Returns a radius used for snapping
     */
    public double getRadius() {
        return radius;
    }

    /**
     * Set the radius used for snapping
     */
    public void setRadius(double param) {
        radius = param;
    }

    /**
     * Max hits returned by engine
     */
    public int getMaxHits() {
        return maxHits;
    }

    /**
     * Max hits returned by engine
     */
    public void setMaxHits(int param) {
        maxHits = param;
    }

    /**
     * Exact snapping is not supported; always false.
     */
    public boolean getExact() {
        Messages.debugMsg("Exact snapping still not supported");
        return false;
    }

    /**
     * Exact snapping is not supported; the value is ignored.
     */
    public void setExact(boolean param) {
        Messages.debugMsg("Exact snapping still not supported");
    }

    /**
     * Get the topology filter.  Must be a copy.
     */
    public int[] getTopologicalFilter() {
        return copyArray(topologicalFilter);
    }

    /**
     * Set the topology filter.  Must be a copy.
     */
    public void setTopologicalFilter(int[] params) {
        topologicalFilter = copyArray(params);
    }

    /**
     * Return the geometric filter.  This must be a copy.
     */
    public int[] getGeometricFilter() {
        return copyArray(geometricFilter);
    }

    /**
     * Set the geometric filter.  Must be a copy.
     */
    public void setGeometricFilter(int[] params) {
        geometricFilter = copyArray(params);
    }

    /**
     * Do we have to compute the tangent?
     */
    public boolean getComputeTangent() {
        return computeTangent;
    }

    /**
     * Should the tangent be computed?
     */
    public void setComputeTangent(boolean param) {
        computeTangent = param;
    }

    /**
     * Should the normals be computed?
     */
    public boolean getComputeNormal() {
        return computeNormal;
    }

    /**
     * Should the normals be computed?
     */
    public void setComputeNormal(boolean param) {
        computeNormal = param;
    }

    /**
     * Add the ray hit to a map
     */
    public synchronized void addHit(VueEntity entity, PAN_CtlPoint hitPoint, PAN_CtlPoint normal, PAN_CtlPoint tangent) {
        // A second hit on the same entity replaces the first. The four-argument RayHit constructor
        // also stores the hit point as the extra point.
        getHits().put(entity, new RayHit(this, hitPoint, normal, tangent));
    }

    /**
     * Return a list of entities that match.
     */
    public synchronized VueEntity[] getHitEntities() {
        // Returns null, not an empty array, when there are no hits; the order follows the table's
        // key enumeration.
        VueEntity[] result = null;
        if (getHits() != null && getHits().size() != 0) {
            int count = 0;
            result = new VueEntity[getHits().size()];
            Enumeration hitList = getHits().keys();
            while (hitList.hasMoreElements()) {
                result[count] = (VueEntity) hitList.nextElement();
                count++;
            }
        }
        return result;
    }

    /**
     * Set the point hit for a particular entity.
     *
     * @see #getHitPoint
     */
    public boolean setHitPoint(VueEntity userData, PAN_CtlPoint values) {
        // Returns false when there is no hit recorded for the entity.
        if (userData == null || getHits() == null) {
            return false;
        }
        RayHit hit = (RayHit) getHits().get(userData);
        if (hit == null) {
            return false;
        }
        hit.setPoint(values);
        return true;
    }

    /**
     * Return the hit point for a particular entity.
     */
    public PAN_CtlPoint getHitPoint(VueEntity userData, PAN_CtlPoint results) {
        PAN_CtlPoint result = null;
        if (userData != null && getHits() != null) {
            RayHit hit = (RayHit) getHits().get(userData);
            if (hit != null) {
                result = hit.getPoint(results);
            }
        }
        return result;
    }

    /**
     * Set the normal for a particular entity.
     *
     * @see #getHitNormal
     */
    public boolean setHitNormal(VueEntity userData, PAN_CtlPoint values) {
        if (userData == null || getHits() == null) {
            return false;
        }
        RayHit hit = (RayHit) getHits().get(userData);
        if (hit == null) {
            return false;
        }
        hit.setNormal(values);
        return true;
    }

    /**
     * Return the normal for a particular entity.
     */
    public PAN_CtlPoint getHitNormal(VueEntity userData, PAN_CtlPoint results) {
        PAN_CtlPoint result = null;
        if (userData != null && getHits() != null) {
            RayHit hit = (RayHit) getHits().get(userData);
            if (hit != null) {
                result = hit.getNormal(results);
            }
        }
        return result;
    }

    /**
     * Return the tangent for a particular entity.
     */
    public PAN_CtlPoint getHitTangent(VueEntity userData, PAN_CtlPoint results) {
        PAN_CtlPoint result = null;
        if (userData != null && getHits() != null) {
            RayHit hit = (RayHit) getHits().get(userData);
            if (hit != null) {
                result = hit.getTangent(results);
            }
        }
        return result;
    }


    /**
     * Return the extra point for a particular entity: the hit point as traced, which setHitPoint
     * leaves unchanged.
     */
    public PAN_CtlPoint getHitExtra(VueEntity userData, PAN_CtlPoint results) {
        PAN_CtlPoint result = null;
        if (userData != null && getHits() != null) {
            RayHit hit = (RayHit) getHits().get(userData);
            if (hit != null) {
                result = hit.getExtra(results);
            }
        }
        return result;
    }

    /**
     * Throw away the hits.
     */
    public void clearHits() {
        // This is not synchronized, unlike addHit and getHitEntities.
        getHits().clear();
    }

    /**
     * Snap option under consideration.
     */
    public int getSnapOption() {
        return snapOption;
    }

    /**
     * Snap option under consideration.
     */
    public void setSnapOption(int param) {
        snapOption = param;
    }

    /**
     * Get creationtime
     */
    public long getCreationTime() {
        return creationTime;
    }

    /**
     * Make a copy of the array and return it.
     */
    private int[] copyArray(int[] param) {
        // Both null and empty input give null.
        int size = ((param == null) ? 0 : param.length);
        int[] result = ((size > 0) ? new int[size] : null);

        for (int loop = 0; loop < size; loop++) {
            result[loop] = param[loop];
        }
        return result;
    }

    /**
     * Make a copy of the array and return it.
     */
    private VueEntity[] copyEntities(VueEntity[] param) {
        int size = ((param == null) ? 0 : param.length);
        VueEntity[] result = ((size > 0) ? new VueEntity[size] : null);

        for (int loop = 0; loop < size; loop++) {
            result[loop] = param[loop];
        }
        return result;
    }

    private Hashtable getHits() {
        return hits;
    }
}
