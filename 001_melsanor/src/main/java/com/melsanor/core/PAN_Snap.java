package com.melsanor.core;

import java.io.Serializable;

/**
 * A class that represents snapping parameters. Use it to alter snapping 
 * parameters of pGM.
 * 
 */
public class PAN_Snap implements Serializable {
    /**
     * Bumping this value makes previously serialized instances fail to deserialize, so it stays
     * fixed while the field layout is compatible.
     */
    static final long serialVersionUID = -758066725430605510L;

    /** <code>PAN_SNAP_DEFAULT</code> constant. */
	public static final int PAN_SNAP_DEFAULT = 0;
    /** <code>PAN_SNAP_END</code> constant. */
	public static final int PAN_SNAP_END = 1;
    /** <code>PAN_SNAP_MIDDLE</code> constant. */
	public static final int PAN_SNAP_MIDDLE = 2;
    /** <code>PAN_SNAP_CENTER</code> constant. */
	public static final int PAN_SNAP_CENTER = 4;

    /** <code>PAN_SNAP_RAY</code> constant. */
	public static final int PAN_SNAP_RAY = 0;
    /** <code>PAN_SNAP_BOX</code> constant. */
	public static final int PAN_SNAP_BOX = 1;

    /**
     * The origin is stored by reference, so later changes made to the caller's point also change
     * this snap's origin.
     */
    private PAN_CtlPoint m_origin;
    private double m_radius;
	private double m_limit;
	/**
	 * Hit mode is a bit set of the PAN_SNAP_ flags: END, MIDDLE and CENTER are 1, 2 and 4, so END
	 * plus CENTER is 5 and 0 means default.
	 */
	private int m_hitMode;
	private int m_geometryFilter;
	/**
	 * The array is held by reference and may be null; the getter returns this same array, so any
	 * edits made through it change this object.
	 */
	private String[] m_entityTypeFilters;
	
	/**
	 * PAN_SNAP_RAY and PAN_SNAP_BOX reuse the values 0 and 1, which PAN_SNAP_DEFAULT and
	 * PAN_SNAP_END also use, so a shape value cannot be told apart from a hit mode value by number
	 * alone.
	 */
	private int m_shape;
    private boolean m_snapToEntity;
	private double m_viewScaleFactor;

	/**
	 * Parameterized constructor. Here is the list of snapping constants:<br>
	 * <code>PAN_SNAP_END</code><br>
	 * <code>PAN_SNAP_MIDDLE</code><br>
	 * <code>PAN_SNAP_CENTER</code><br>
	 * 
	 * <p>The view scale factor starts at <code>0.0</code>.
	 *
	 * @param origin Snap origin in master coordinates
	 * @param radius Initial snap radius in device coordinates
	 * @param limit Snap limit in device coordinates, or 0 for none.
	 * @param hitMode Parameter that specifies which PAN_SNAP_XXXX flags are enabled.
	 * @param shape the shape of the hit test to be applied during a search of the
	 * model space.<br>
	 * Valid values are: <code>PAN_SNAP_RAY</code>, <code>PAN_SNAP_BOX</code>.
	 * @param geometryFilter Bit-mask specifying allowed geometry types.
	 * Valid values are:<br>
	 * <code>PAN_GEOM_VECTOR, PAN_GEOM_RASTER, PAN_GEOM_ANNOTATIVE_VECTOR,
	 * PAN_GEOM_ANNOTATIVE_RASTER, PAN_GEOM_OBJECT, PAN_GEOM_VIEWPORT,
	 * PAN_GEOM_ALL.</code><br><br>
	 * PAN_GEOM_ALL includes all snappable geometry types except PAN_GEOM_OBJECT and
	 * PAN_GEOM_VIEWPORT.
	 * To snap to part or viewport object a geometry filter must be explicitly set to
	 * PAN_GEOM_OBJECT | PAN_GEOM_VIEWPORT in order to cause class filters to take effect.
	 * @param entityTypeFilters Entity type filters. A null value causes a default internal
	 * list of filter strings to be used.
	 * @param snapToEntity True if pGM is to snap to all entities; false otherwise. A value
	 * of true does not mean that all items will be hit tested; class filter strings and
	 * geometry flags still determine which items will be passed to the hit test routine.
	 */
	public PAN_Snap (PAN_CtlPoint origin, double radius, double limit,
		int hitMode, int shape, int geometryFilter, String[] entityTypeFilters,
		boolean snapToEntity)
	{
		m_origin = origin;
		m_radius = radius;
		m_limit = limit;
		m_hitMode = hitMode;
		m_shape = shape;
		m_geometryFilter = geometryFilter;
		m_entityTypeFilters = entityTypeFilters;
		m_snapToEntity = snapToEntity;
		// The scale factor is not a constructor argument; it is always 0.0 until
		// setViewScaleFactor is called.
		m_viewScaleFactor = 0.0;
	}

	 /**
	 * Sets the origin for the snap test.
	 * @param origin Snap origin in master coordinates
	 */
	public void setOrigin (PAN_CtlPoint origin) {
		m_origin = origin;
	}

	/**
	 * Gets the origin for the snap test.
	 * @return Snap origin in master coordinates
	 */
	public PAN_CtlPoint getOrigin () {
		return m_origin;
	}

	 /**
	 * Sets the snap radius in device coordinates.
	 * @param radius Snap radius
	 */
	public void setSnapRadius (double radius) {
		m_radius = radius;
	}

	/**
	 * Gets the snap radius in device coordinates.
	 * @return Snap radius
	 */
	public double getSnapRadius () {
		return m_radius;
	}

	 /**
	 * Sets the snap limit in device coordinates.
	 * @param limit the snap limit in device coordinates, or 0 for none.
	 */
	public void setSnapLimit (double limit) {
		// Zero means no limit; no range checking happens here, so a negative value is stored as
		// given.
		m_limit = limit;
	}

	/**
	 * Gets the snap limit in device coordinates.
	 * @return Snap limit
	 */
	public double getSnapLimit () {
		return m_limit;
	}

	 /**
	 * Sets the snap mode, a set of flags that identify the points in the current
	 * drawing to snap to.
	 */
	public void setHitMode(int hitMode) {
		m_hitMode = hitMode;
	}

	/**
	 * Gets the snap mode, a set of flags that identify the points in the current
	 * drawing to snap to.
	 */
	public int getHitMode () {
		return m_hitMode;
	}

	 /**
	 * Sets the shape of the hit test to be applied during a search of the
	 * model space. Valid values are:<br>
	 * <code>PAN_SNAP_RAY</code>,<br>
	 * <code>PAN_SNAP_BOX</code>.
	 */
	public void setSnapShape (int shape) {
		m_shape = shape;
	}

	/**
	 * Gets The shape of the hit test to be applied during a search of the
	 * model space. Valid values are:<br>
	 * <code>PAN_SNAP_RAY</code>,<br>
	 * <code>PAN_SNAP_BOX</code>.
	 */
	public int getSnapShape () {
		return m_shape;
	}

	 /**
	 * Sets bit-mask specifying allowed geometry types. Valid values are:<br>
	 * <code>PAN_GEOM_VECTOR, PAN_GEOM_RASTER, PAN_GEOM_ANNOTATIVE_VECTOR,
	 * PAN_GEOM_ANNOTATIVE_RASTER, PAN_GEOM_OBJECT, PAN_GEOM_VIEWPORT,
	 * PAN_GEOM_ALL.</code><br><br>
	 * PAN_GEOM_ALL includes all snappable geometry types except PAN_GEOM_OBJECT and
	 * PAN_GEOM_VIEWPORT.
	 * To snap to part or viewport object a geometry filter must be explicitly set to
	 * PAN_GEOM_OBJECT | PAN_GEOM_VIEWPORT in order to cause class filters to take effect.
	 */
	public void setGeometryFilter (int geometryFilter) {
		m_geometryFilter = geometryFilter;
	}

	/**
	 * Gets bit-mask specifying allowed geometry types. Valid values are:<br>
	 * <code>PAN_GEOM_VECTOR, PAN_GEOM_RASTER, PAN_GEOM_ANNOTATIVE_VECTOR,
	 * PAN_GEOM_ANNOTATIVE_RASTER, PAN_GEOM_OBJECT, PAN_GEOM_VIEWPORT,
	 * PAN_GEOM_ALL.</code><br><br>
	 * PAN_GEOM_ALL includes all snappable geometry types except PAN_GEOM_OBJECT and
	 * PAN_GEOM_VIEWPORT.
	 * To snap to part or viewport object a geometry filter must be explicitly set to
	 * PAN_GEOM_OBJECT | PAN_GEOM_VIEWPORT in order to cause class filters to take effect.
	 */
	public int getGeometryFilter () {
		return m_geometryFilter;
	}

	 /**
	 * Sets type of entities. Specifies which type of entities are allowed to be hit tested.
	 * This filter overrides the geometry type filters. A value of null will cause a default
	 * internal list of filters to be used.
	 */
	public void setEntityTypeFilters (String[] entityTypeFilters) {
		// Null is accepted and stored, and the default filter list then applies; an empty array is
		// a different value from null.
		m_entityTypeFilters = entityTypeFilters;
	}

	/**
	 * Gets type of entities. Specifies which type of entities are allowed to be hit tested.
	 * This filter overrides the geometry type filters. A value of null will cause a default
	 * internal list of filters to be used.
	 */
	public String[] getEntityTypeFilters () {
		return m_entityTypeFilters;
	}

	 /**
	 * Sets snap to entity. If true, causes pGM to snap to all entities. A value of true does not
	 * mean that all items will be hit tested, class filter strings and geometry flags still determine
	 * which items will be passed to the hit test routine.
	 */
	public void setSnapToEntity (boolean snapToEntity) {
		m_snapToEntity = snapToEntity;
	}

	/**
	 * Checks whether pGM snaps to entities. If true, pGM snaps to all entities. A value of true does not
	 * mean that all items will be hit tested, class filter strings and geometry flags still determine
	 * which items will be passed to the hit test routine.
	 * @return true if snap to entities is turned on.
	 */
	public boolean isSnapToEntity () {
		return m_snapToEntity;
	}

	/**
	 * Sets view scale factor. Used for determining of snap radius in device coordinates.
	 */
	public void setViewScaleFactor (double viewScaleFactor) {
		// No check is made here, so zero, the starting value, is kept as is.
		m_viewScaleFactor = viewScaleFactor;
	}

	/**
	 * Gets view scale factor. Used for determining of snap radius in device coordinates.
	 */
	public double getViewScaleFactor () {
		return m_viewScaleFactor;
	}

	 /**
	 * Returns this object's description as a String.
	 * @return A String representation of this object
	 */
	public String toString() {
		// 128 is only a starting capacity; the buffer grows if the text is longer.
		StringBuffer sb = new StringBuffer(128);
		sb.append("PAN_Snap origin: " + getOrigin());
		sb.append(", radius: " + getSnapRadius());
		sb.append(", limit: " + getSnapLimit());
		sb.append(", hit mode: " + getHitMode());
		sb.append(", shape: " + getSnapShape());
		sb.append(", geometry filter: " + getGeometryFilter());
		// Arrays do not override toString, so this prints a type-and-identity string instead of
		// the filter names.
		sb.append(", entity type filters: " + getEntityTypeFilters());
		sb.append(", snap to entity: " + isSnapToEntity());
		sb.append(", view scale factor: " + getViewScaleFactor());

		return sb.toString();
	}
}
