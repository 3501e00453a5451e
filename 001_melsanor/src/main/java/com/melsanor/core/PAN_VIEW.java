package com.melsanor.core;

import java.io.Serializable;

/**
 * Stores information about a single view.
 */
public class PAN_VIEW implements Serializable {
    /**
     * Bumping this value breaks deserialization of previously stored views.
     */
    static final long serialVersionUID = 4939476548521342792L;

	/** No view flags set. */
	public static final int PAN_VIEWFLAG_NONE = 0;
    /** Auto camera position. */
	public static final int PAN_VIEWFLAG_AUTO_CAMERA_POSITION = 1;
    /** Automatic zoom when view will be activated. */
	public static final int PAN_VIEWFLAG_ZOOM_FIT = 2;
    /** Perspective view. */
	public static final int PAN_VIEWFLAG_IS_PERSPECTIVE = 4;
    /** Automatically set Z clipping. */
	public static final int PAN_VIEWFLAG_AUTO_Z_CLIPPING = 8;
    /** Position the camera in modelspace. */
	public static final int PAN_VIEWFLAG_MODELSPACE_CAMERA = 16;

	private int m_id;
	private String m_name;
	private PAN_CtlPoint m_vmin;
	private PAN_CtlPoint m_vmax;
	/**
	 * Package-private, unlike the other fields, so classes in this package can read and write the
	 * matrix directly.
	 */
	HMatrix m_viewMatrix;
	/**
	 * The flags form a bit set; for example ZOOM_FIT plus IS_PERSPECTIVE is 2 + 4 = 6.
	 */
	private int m_viewFlags = PAN_VIEWFLAG_NONE;
	
	
	/**
	 * Constructor. Creates and initializes new instance of <code>PAN_VIEW</code>.
	 */
	public PAN_VIEW() {
		// The result has ID 0, no name and no bounding box, so getViewExtents returns null.
		this(0, null);
	}

	/**
	 * Creates and initializes new instance of <code>PAN_VIEW</code> object 
	 * with a specified view ID and name.
	 * @param id the view ID
	 * @param name the view name
	 */
	public PAN_VIEW(int id, String name) {
		this(id, name, null, null);
	}
	
	/**
	 * Creates and initializes new instance of <code>PAN_VIEW</code> object
	 * with a specified view ID, name, view bounding box min point and max point.
	 * 
	 * @param id the view ID
	 * @param name the view name
	 * @param vmin bounding box min point in master coordinates
	 * @param vmax bounding box max point in master coordinates
	 */
	public PAN_VIEW(int id, String name, PAN_CtlPoint vmin, PAN_CtlPoint vmax) {
		m_id = id;
		m_name = name;
		m_vmin = vmin;
		m_vmax = vmax;
	}
	
	/**
	 * Gets the view ID.
	 * @return the view ID
	 */
	public int getID() {
		return m_id;
	}

	/**
	 * Sets the view ID.
	 * @param id the view ID
	 */
	public void setID(int id) {
		m_id = id;
	}

	/**
	 * Gets the view name.
	 * @return the view name
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Sets the view name
	 * @param name the view name 
	 */
	public void setName(String name) {
		m_name = name;
	}

	/**
	 * Gets the bounding box for this PAN_VIEW object, which is in pGM coordinates.
	 */
	public PAN_CtlPoint[] getViewPoints () {
		// The array is new, but the points in it are the stored objects, so changing them changes
		// this view.
		return new PAN_CtlPoint[] { m_vmin, m_vmax };
	}

	/**
	 * Sets the bounding box for this PAN_VIEW object, which is in pGM coordinates.
	 * @param vmin bounding box min point, in master coordinates
	 * @param vmax bounding box max point, in master coordinates
	 */
	public void setViewPoints (PAN_CtlPoint vmin, PAN_CtlPoint vmax) {
		m_vmin = vmin;
		m_vmax = vmax;
	}

	/**
	 * Gets the bounding box information about this view, which is in pGM coordinates.
	 * @return a range spanning the bounding box min point and max point,
	 * or null if either point is not set
	 */
	public PAN_CtlRange getViewExtents () {
		// Both corners must be set before a range exists; if just one is set, the result is null.
		return (m_vmin != null && m_vmax != null ?
			new PAN_CtlRange(m_vmin, m_vmax) : null);
	}

	/**
	 * Sets the bounding box information about this view, which is in pGM coordinates.
	 * @param range a range spanning the bounding box min point and max point,
	 * or null to clear both points
	 */
	public void setViewExtents (PAN_CtlRange range) {
		// The range's min and max are stored by reference, not copied.
		if (range != null) {
			m_vmin = range.min;
			m_vmax = range.max;
		}
		else {
			m_vmin = null;
			m_vmax = null;
		}
	}

	/**
	 * Returns the view transformation matrix object.
	 * @return a hmatrix object that contains the transformation matrix
	 */
	public HMatrix getViewMatrix () {
		return m_viewMatrix;
	}

	/**
	 * Sets the view transformation matrix.
	 * @param viewMatrix a hmatrix object that contains the transformation matrix
	 */
	public void setViewMatrix (HMatrix viewMatrix) {
		m_viewMatrix = viewMatrix;
	}

	/**
	 * Gets information about a view.
	 * 
	 * <p>Valid values are:<br>
	 * <code>PAN_VIEWFLAG_AUTO_CAMERA_POSITION</code><br>
	 * <code>PAN_VIEWFLAG_ZOOM_FIT</code><br>
	 * <code>PAN_VIEWFLAG_IS_PERSPECTIVE</code><br>
	 * <code>PAN_VIEWFLAG_AUTO_Z_CLIPPING</code><br>
	 * <code>PAN_VIEWFLAG_MODELSPACE_CAMERA</code><br>
	 * @return view flags
	 */
	public int getViewFlags () {
		return m_viewFlags;
	}

	/**
	 * Sets information about a view.
	 * 
	 * <p>Valid values are:<br>
	 * <code>PAN_VIEWFLAG_AUTO_CAMERA_POSITION</code><br>
	 * <code>PAN_VIEWFLAG_ZOOM_FIT</code><br>
	 * <code>PAN_VIEWFLAG_IS_PERSPECTIVE</code><br>
	 * <code>PAN_VIEWFLAG_AUTO_Z_CLIPPING</code><br>
	 * <code>PAN_VIEWFLAG_MODELSPACE_CAMERA</code><br>
	 * @param viewFlags view flags
	 */
	public void setViewFlags (int viewFlags) {
		m_viewFlags = viewFlags;
	}

	/**
	 * Returns this object's description as a String.
	 * @return A String representation of this object
	 */
	public String toString() {
		// Null fields print as "null" and do not throw.
		return "PAN_VIEW ID: " + m_id +
			", name: " + m_name +
			", min: " + m_vmin +
			", max: " + m_vmax +
			", matrix: " + m_viewMatrix +
			", flags: " + m_viewFlags;
	}
}
