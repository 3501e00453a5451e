package com.melsanor.ecadaction;

import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;

import java.util.Vector;

/**
 * Utility class to gather a collection of pins.
 */
class PinCollector implements Vue2DEntityEnumerator {
	/**
	 * Stores pins.
	 */
	private final Vector pins;
	
	/**
	 * Connected component.
	 */
	private final EcadActionComponents components;
	
	/**
	 * Constructs an PinCollector.
	 * @param components connected component.
	 * @param pins collection of pins.
	 */
	PinCollector(EcadActionComponents components, Vector pins) {
		this.components = components;
		this.pins = pins;
	}

	/**
	 * Gets the number of entity types.
	 */
	public int getNumTypes() {
		// -1 and a null type appear to request entities of every type, so the type is checked
		// here.
		return -1;
	}
	
	/**
	 * Gets an entity.
	 * @param index index of entity.
	 */
	public String getType(int index) {
		return null;
	}
	
	/**
	 * Gets the number of entities that match the entity type.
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
	 * Stores the entity if it is a pin.
	 * @param enty pin.
	 */
	public void nextEntity(Vue2DEntity enty) {
		String type = enty.getType();
		// Written as a literal comparison so an entity with a null type is skipped instead of
		// throwing.
		if ("Pin".equals(type)) {
			this.pins.addElement(enty);
		}
	}

}
