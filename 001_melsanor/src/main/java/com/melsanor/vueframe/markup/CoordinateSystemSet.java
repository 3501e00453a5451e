package com.melsanor.vueframe.markup;

import com.melsanor.core.CoordinateSystem;

/**
 * An object for holding multiple CoordinateSystem objects together into 
 * a single object.  Each CoordinateSystem held has its own unique ID.
 */
public class CoordinateSystemSet {
	/**
	 * Null only when the three-argument constructor is given null; getSystemCount allows for that,
	 * but addSystem and getSystems do not.
	 */
	CoordinateSystem[] systems;
	int type = 0;
	int index;
	
	/**
	 * Creates a new CoordinateSystemSet object with an empty set of
	 * CoordinateSystem objects.
	 * 
	 * @param index is the integer value of the index of this CoordinateSystemSet
	 * into the list of CoordinateSystemSet objects for which it was created.
	 */
	public CoordinateSystemSet(int index) {
		this.index = index;
		// Starts as an empty array rather than null so addSystem can loop over it directly.
		systems = new CoordinateSystem[0];
	}
	
	/**
	 * Creates a new CoordinateSystemSet object with an initial set of
	 * CoordinateSystem objects.
	 * 
	 * @param systems is an array of CoordinateSystem objects to be the initial
	 * list of CoordinateSystem objects in the CoordinateSystemSet.
	 * @param index is the integer value of the index of this CoordinateSystemSet
	 * into the list of CoordinateSystemSet objects for which it was created.
	 * @param type is the integer value of the type of this CoordinateSystemSet
	 * object.
	 */
	public CoordinateSystemSet(CoordinateSystem[] systems, int index, int type) {
		this.type = type;
		this.index = index;
		// The caller's array is kept as is, so later changes to it show through here until
		// addSystem replaces it.
		this.systems = systems;
	}
	
	/**
	 * Returns the array of CoordinateSystem objects being stored in this
	 * CoordinateSystemSet object.
	 * 
	 * @return an array of CoordinateSystem objects contained in this
	 * CoordinateSystemSet.
	 */
	public CoordinateSystem[] getSystems() {
		return systems;
	}
	
	/**
	 * Returns the count of the CoordinateSystem objects contained in this
	 * CoordinateSystemSet.
	 * 
	 * @return an int value of the number of CoordinateSystem objects contained 
	 * in this CoordinateSystemSet.
	 */
	public int getSystemCount() {
		if(systems != null)
			return systems.length;
		else
			return 0;
	}
	
	/**
	 * Gets the index value of this CoordinateSystemSet object.
	 * 
	 * @return an int value of the index of this CoordinateSystemSet object.
	 */
	public int getIndex() {
		return index;
	}
	
	/**
	 * Gets the type value of this CoordinateSystemSet object.
	 * 
	 * @return an int value of the type of this CoordinateSystemSet object.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Sets the type value of this CoordinateSystemSet object.
	 * 
	 * @param type is an int value to which this CoordinateSystemSet's type
	 * value should be set.
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Adds a CoordinateSystem object to this CoordinateSystemSet object
	 * only if no CoordinateSystem with the same ID is already held.
	 * 
	 * @param system is the CoordinateSystem object to add to this
	 * CoordinateSystemSet if possible.
	 * @return a boolean true if the System was successfully added,
	 * return false if the ID of the system is already in use in this
	 * CoordinateSystemSet.
	 */
	public boolean addSystem(CoordinateSystem system) {
		for(int i = 0; i < systems.length; ++i) {
			// IDs are compared with ==, so a duplicate ID is refused even when it comes from a
			// different object; a null entry or argument throws here.
			if(systems[i].getID() == system.getID())
				return false;
		}
		
		// Grows by exactly one slot per add, so adding n systems copies O(n squared) elements
		// overall; for example, the fourth add copies three.
		CoordinateSystem[] temp = new CoordinateSystem[systems.length+1];
		for(int i = 0; i < systems.length; ++i) {
			temp[i] = systems[i];
		}
		
		// New systems always go at the end, so insertion order is kept.
		temp[temp.length-1] = system;
		systems = temp;
		return true;
	}
}
