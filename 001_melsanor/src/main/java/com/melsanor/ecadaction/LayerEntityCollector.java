package com.melsanor.ecadaction;

import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;

import java.util.Vector;

/**
 * Utility class that loads a layer entity.
 */
class LayerEntityCollector implements Vue2DEntityEnumerator {
	/**
	 * Stores entities.
	 */
	Vector entities;
	
	/**
	 * Stores types.
	 */
	Vector types;
	
	/**
	 * Connected layers.
	 */
	private final EcadActionViewLayers layers;
	
	/**
	 * Constructs a LayerEntityCollector.
	 * @param layers connected layers.
	 */
	LayerEntityCollector(EcadActionViewLayers layers) {
		this.layers = layers;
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
	 * Gets the type of a given entity.
	 * @param index index of entity.
	 */
	public String getType(int index) {
		// Throws if the index is not below the number of added types.
		return (String) this.types.elementAt(index);
	}
	
	/**
	 * Gets the number of entities of the given type.
	 * @param type entity type.
	 */
	public int getNumEntities(String type) {
		return -1;
	}
	
	/**
	 * Gets the name of a given entity type.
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
