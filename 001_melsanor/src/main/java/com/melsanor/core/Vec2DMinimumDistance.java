package com.melsanor.core;

import java.io.Serializable;
import java.util.Vector;

/**
 * Holds two sets of entity (type, name) pairs and the stored result of a minimum-distance query
 * between them: the distance, the closest pair's types, names, points and layer indices. Nothing
 * here computes a distance; values are kept as set.
 */
public class Vec2DMinimumDistance implements Serializable {

	static final long serialVersionUID = 7017241382655781544L;	// Class version ID.

	/**
	* collection of strings describing the objects of interest in the first set.
	*/
	private Vector set1 = new Vector();

	/**
	* collection of strings describing the objects of interest in the second set.
	*/
	private Vector set2 = new Vector();

	/**
	* the minimum distance found between the two sets of objects.
	*/
	private double minDistance = -1;

	/**
	* type of the first object that was found to be the minimum distance from the
	* second object set.
	*/
	private String entType1 = null;

	/**
	* name of the first object that was found to be the minimum distance from the
	* second object set.
	*/
	private String entName1 = null;

	/**
	* type of the second object that was found to be the minimum distance from
	* the first object set.
	*/
	private String entType2 = null;

	/**
	* name of the second object that was found to be the minimum distance from
	* the first object set.
	*/
	private String entName2 = null;

	/**
	* 2D geometric representation of the first object that was found to be the
	* minimum distance from the second object set.
	*/
	private Pan2DGeometry geom1 = null;

	/**
	* 2D geometric representation of the second object that was found to be the
	* minimum distance from the first object set.
	*/
	private Pan2DGeometry geom2 = null;

	/**
	* the location on the first object that is the minimum distance from the
	* second object set.
	*/
	private PAN_CtlPoint pt1 = null;

	/**
	* the location on the second object that is the minimum distance from the
	* first object set.
	*/
	private PAN_CtlPoint pt2 = null;

	/**
	* layer index from which an object in the first set was selected.
	*/
	private int m_firstLayerIndex = -1;

	/**
	* layer index from which an object in the second set was selected.
	*/
	private int m_secondLayerIndex = -1;


	public Vec2DMinimumDistance() {
	}


	public void addEntityToFirstSet(String entityType, String entityName) { addEntry(entityType,entityName,set1); }

	public void addEntityToSecondSet(String entityType, String entityName) { addEntry(entityType,entityName,set2); }

	/**
	 * Each entry is a two-element String array with the type at index 0 and the name at index 1.
	 * Duplicates and nulls are kept as given.
	 */
	private void addEntry(String entityType, String entityName, Vector v) {
		String[] strings = new String[2];
		strings[0] = entityType;
		strings[1] = entityName;
		v.addElement(strings);
	}

	public int getFirstSetSize() { return set1.size(); }

	public int getSecondSetSize() { return set2.size(); }

	/**
	 * Returns null instead of throwing when the index is outside the set; the other three lookups
	 * below behave the same way.
	 */
	public String getEntityTypeFromFirstSet(int index) {
		String back = null;
		try {
			if (index<0 || index >= set1.size())
				throw new Exception();
			String[] strings = (String[]) set1.elementAt(index);
			back = strings[0];
		} catch (Exception e) {
		}
		return back;
	}

	public String getEntityNameFromFirstSet(int index) {
		String back = null;
		try {
			if (index<0 || index >= set1.size())
				throw new Exception();
			String[] strings = (String[]) set1.elementAt(index);
			back = strings[1];
		} catch (Exception e) {
		}
		return back;
	}

	public String getEntityTypeFromSecondSet(int index) {
		String back = null;
		try {
			if (index<0 || index >= set2.size())
				throw new Exception();
			String[] strings = (String[]) set2.elementAt(index);
			back = strings[0];
		} catch (Exception e) {
		}
		return back;
	}

	public String getEntityNameFromSecondSet(int index) {
		String back = null;
		try {
			if (index<0 || index >= set2.size())
				throw new Exception();
			String[] strings = (String[]) set2.elementAt(index);
			back = strings[1];
		} catch (Exception e) {
		}
		return back;
	}

	/**
	 * The stored distance is -1 until this is called.
	 */
	public void setMinimumDistance(double value) { minDistance = value; }

	public double getMinimumDistance() { return minDistance; }

	public void setFirstEntityType(String name) { entType1 = name; }

	public String getFirstEntityType() { return entType1; }

	public void setFirstEntityName(String name) { entName1 = name; }

	public String getFirstEntityName() { return entName1; }

	public void setSecondEntityType(String name) { entType2 = name; }

	public String getSecondEntityType() { return entType2; }

	public void setSecondEntityName(String name) { entName2 = name; }

	public String getSecondEntityName() { return entName2; }

	/**
	 * The first call copies the given point into a new instance. Later calls overwrite that
	 * instance in place, so a point obtained earlier from getFirstPoint sees the new values.
	 */
	public void setFirstPoint(PAN_CtlPoint pt) {
		if (pt1 == null)
			pt1 = new PAN_CtlPoint(pt);
		else
			pt1.setPoint(pt);
	}

	public PAN_CtlPoint getFirstPoint() { return pt1; }

	/**
	 * Same copy-then-overwrite rule as setFirstPoint.
	 */
	public void setSecondPoint(PAN_CtlPoint pt) {
		if (pt2 == null)
			pt2 = new PAN_CtlPoint(pt);
		else
			pt2.setPoint(pt);
	}

	public PAN_CtlPoint getSecondPoint() { return pt2; }

	/**
	 * Both layer indices stay -1 until set.
	 */
	public void setFirstLayerIndex(int index) { m_firstLayerIndex = index; }

	public int getFirstLayerIndex() { return m_firstLayerIndex; }

	public void setSecondLayerIndex(int index) { m_secondLayerIndex = index; }

	public int getSecondLayerIndex() { return m_secondLayerIndex; }

}
