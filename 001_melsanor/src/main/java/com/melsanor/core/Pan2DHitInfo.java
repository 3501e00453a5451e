/*
 * Holds one hit of a 2D snap as a serializable bean. The constructor sets the entity, point,
 * geometry and snapping type, while the handle is set separately.
 */
package com.melsanor.core;

import java.io.Serializable;

/**
 * One hit of a 2D snap: the entity hit, the snapped point, the geometry hit and the snapping
 * type (0 none, 1 end point, 2 midpoint).
 */
public class Pan2DHitInfo implements Serializable {
	static final long serialVersionUID = -6172939465728183925L;

	private String m_entityType;
	private String m_entityName;
	/**
	 * The point is stored by reference, not copied, so later changes to it by the caller show in
	 * this hit.
	 */
	private PAN_CtlPoint m_hitPoint;
	private Pan2DGeometry m_geometry;
	private int m_snappingType;
	/**
	 * -1 until an entity handle is set.
	 */
	private int m_handle = -1;

	/**
	 * Does not take a handle, so getHandle returns -1 until setHandle is called.
	 */
	public Pan2DHitInfo(String entityType, String entityName, PAN_CtlPoint hitPoint,
			Pan2DGeometry geometry, int snappingType) {
		m_entityType = entityType;
		m_entityName = entityName;
		m_hitPoint = hitPoint;
		m_geometry = geometry;
		m_snappingType = snappingType;
	}

	public String getEntityType() {
		return m_entityType;
	}

	public void setEntityType(String entityType) {
		m_entityType = entityType;
	}

	public String getEntityName() {
		return m_entityName;
	}

	public void setEntityName(String entityName) {
		m_entityName = entityName;
	}

	public PAN_CtlPoint getHitPoint() {
		return m_hitPoint;
	}

	public void setHitPoint(PAN_CtlPoint hitPoint) {
		m_hitPoint = hitPoint;
	}

	public Pan2DGeometry getGeometry() {
		return m_geometry;
	}

	public void setGeometry(Pan2DGeometry geometry) {
		m_geometry = geometry;
	}

	public int getSnappingType() {
		return m_snappingType;
	}

	public void setSnappingType(int snappingType) {
		m_snappingType = snappingType;
	}

	public int getHandle() {
		return m_handle;
	}

	public void setHandle(int handle) {
		m_handle = handle;
	}

	/**
	 * Prints every field, using the toString of the point and geometry; a null field prints as
	 * "null".
	 */
	public String toString() {
		return "Pan2DHitInfo[type=" + m_entityType + ",name=" + m_entityName + ",handle=" + m_handle
				+ ",point=" + m_hitPoint + ",snap=" + m_snappingType + ",geometry=" + m_geometry + "]";
	}
}
