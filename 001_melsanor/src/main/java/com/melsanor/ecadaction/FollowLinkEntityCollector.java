package com.melsanor.ecadaction;

import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;

import java.util.Vector;

/**
 * Utility class that acts on a component and follows an entity link.
 */
class FollowLinkEntityCollector implements Vue2DEntityEnumerator {
	/**
	 * Stores entities.
	 */
	Vector entities;
	
	/**
	 * The type of entities.
	 */
	Vector types;
	
	/**
	 * Connected link.
	 */
	private final EcadActionFollowLink link;
	
	/**
	 * Constructs a FollowLinkEntityCollector.
	 * @param link follow link.
	 */
	FollowLinkEntityCollector(EcadActionFollowLink link) {
		this.link = link;
		this.entities = new Vector();
		this.types = new Vector();
	}

	/**
	 * Gets the number of entity types.
	 */
	public int getNumTypes() {
		// With no added types it returns -1, which appears to mean all types.
		if (this.types.size() > 0) {
			return this.types.size();
		}
		
		return -1;
	}
	
	/**
	 * Adds a type of entity.
	 * @param type entity type.
	 */
	public void addType (String type) {
		this.types.addElement(type);
	}
	
	/**
	 * Gets the entity type at a given index.
	 * @param index index of entity.
	 */
	public String getType(int index) {
		// Throws if the index is not below the number of added types.
		return (String) this.types.elementAt(index);
	}
	
	/**
	 * Gets the number of entities that match the given type.
	 * @param type entity type.
	 */
	public int getNumEntities(String type) {
		return -1;
	}
	
	/**
	 * Gets the name of an entity.
	 * @param type entity type.
	 * @param index index of entity.
	 */
	public String getEntityName(String type, int index) {
		return null;
	}

	/**
	 * Stores the next entity.
	 * @param enty entity.
	 */
	public void nextEntity(Vue2DEntity enty) {
		// Every enumerated entity is stored, including duplicates, with no type check.
		this.entities.addElement(enty);
	}

	/**
	 * Gets stored entities.
	 */
	public Vector getEntities() {
		return this.entities;
	}
}
