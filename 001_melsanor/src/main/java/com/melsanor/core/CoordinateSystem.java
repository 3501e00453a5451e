package com.melsanor.core;

import java.io.Serializable;

/**
 * A user coordinate system: an id, a name and the matrix that maps its local coordinates to
 * world coordinates (its axes are the first three columns, its position the translation).
 */
public class CoordinateSystem implements Serializable {
	static final long serialVersionUID = -2512271736651349937L;

	private int m_id;
	private String m_name;
	/**
	 * Final, and only written by copying values in, so it never shares storage with a caller's
	 * matrix.
	 */
	private final HMatrix m_matrixData = new HMatrix();
	private boolean m_trihedronDisplayed;

	/**
	 * A system that coincides with the world system.
	 */
	public CoordinateSystem(int id, String name) {
		m_id = id;
		m_name = name;
	}

	public CoordinateSystem(CoordinateSystem other) {
		// The copy keeps the id, so it is equal to the original.
		this(other.m_id, other);
	}

	/**
	 * A copy of other under another id.
	 */
	public CoordinateSystem(int id, CoordinateSystem other) {
		m_id = id;
		m_name = other.m_name;
		m_matrixData.setMatrix(other.m_matrixData);
		m_trihedronDisplayed = other.m_trihedronDisplayed;
	}

	public int getID() {
		return m_id;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public void displayTrihedron(boolean display) {
		m_trihedronDisplayed = display;
	}

	public boolean isTrihedronDisplayed() {
		return m_trihedronDisplayed;
	}

	/**
	 * The local to world matrix, copied into result (a new matrix when null).
	 */
	public HMatrix getMatrixData(HMatrix result) {
		if (result == null)
			result = new HMatrix();
		result.setMatrix(m_matrixData);
		return result;
	}

	public void setMatrixData(HMatrix matrix) {
		m_matrixData.setMatrix(matrix);
	}

	/**
	 * The world to local matrix (the inverse of the matrix data), stored in result (a new matrix
	 * when null).
	 */
	public HMatrix getMatrix(HMatrix result) {
		// A singular matrix has no inverse; invert then returns an unchanged copy of the matrix
		// data.
		return m_matrixData.invert(result);
	}

	/**
	 * The origin in world coordinates, stored in result (a new point when null).
	 */
	public PAN_CtlPoint getPosition(PAN_CtlPoint result) {
		return m_matrixData.getTranslation(result);
	}

	public void setPosition(PAN_CtlPoint p) {
		// Only column 3 is written; the axes stay as they are.
		m_matrixData.setElement(0, 3, p.x);
		m_matrixData.setElement(1, 3, p.y);
		m_matrixData.setElement(2, 3, p.z);
	}

	/**
	 * Axis i (0 x, 1 y, 2 z) in world coordinates, stored in result (a new point when null).
	 */
	public PAN_CtlPoint getAxis(int i, PAN_CtlPoint result) {
		if (result == null)
			result = new PAN_CtlPoint();
		// Axis i is column i of the matrix data.
		return result.setPoint(m_matrixData.getElement(0, i), m_matrixData.getElement(1, i),
				m_matrixData.getElement(2, i));
	}

	public void setAxis(int i, PAN_CtlPoint axis) {
		m_matrixData.setElement(0, i, axis.x);
		m_matrixData.setElement(1, i, axis.y);
		m_matrixData.setElement(2, i, axis.z);
	}

	/**
	 * Converts point from the system from (world when null) to the system to (world when null)
	 * and stores it in result (a new point when null; it may be point).
	 */
	public static PAN_CtlPoint getCoordinate(PAN_CtlPoint point, CoordinateSystem from, PAN_CtlPoint result,
			CoordinateSystem to) {
		// Working on a copy leaves point untouched and lets result be point.
		PAN_CtlPoint p = new PAN_CtlPoint(point);
		if (from != null)
			from.m_matrixData.transform(p, p);
		if (to != null)
			to.getMatrix(null).transform(p, p);
		if (result == null)
			result = new PAN_CtlPoint();
		return result.setPoint(p);
	}

	public String toString() {
		return (m_name != null) ? m_name : String.valueOf(m_id);
	}

	/**
	 * Copies of one system are equal: the dialogs key their tables by system and look them up
	 * with copies.
	 */
	public boolean equals(Object other) {
		// Equal by id alone; name, matrix and trihedron flag are ignored, and hashCode uses the id
		// to match.
		return other instanceof CoordinateSystem && ((CoordinateSystem) other).m_id == m_id;
	}

	public int hashCode() {
		return m_id;
	}
}
