package com.melsanor.ecadaction;

import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.util.Messages;

import java.util.Vector;

/**
 * Utility class for holding an entity.
 */
class EntityCollector implements Vue2DEntityEnumerator {
	/**
	 * The type of entity.
	 */
	private final String type;
	
	/**
	 * Stores entities.
	 */
	private final Vector entities;
	
	/**
	 * Connected navigation panel.
	 */
	private final EcadActionBasicNavigationPanel navigationPanel;
	
	/**
	 * Constructs an EntityCollector.
	 * @param navigationPanel navigation panel.
	 * @param type entity type.
	 * @param entities collection of entities.
	 */
	EntityCollector(EcadActionBasicNavigationPanel navigationPanel, String type, Vector entities) {
		// Results are appended to the caller's vector; it is not cleared here.
		this.navigationPanel = navigationPanel;
		this.type = type;
		this.entities = entities;
	}

	/**
	 * Gets the number of entity types.
	 */
	public int getNumTypes() {
		return 1;
	}
	
	/**
	 * Gets the entity type.
	 * @param index index of entity.
	 */
	public String getType(int index) {
		return this.type;
	}
	
	/**
	 * Gets the number of entities.
	 * @param type entity type.
	 */
	public int getNumEntities(String type) {
		// -1 and a null name appear to leave entity counting and naming to the enumerator.
		return -1;
	}
	
	/**
	 * Gets the name of the entity.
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
		// Null entities are logged and skipped, so the vector never holds null.
		if (enty == null) {
			Messages.debugMsg("nextEntity param is null");
			return;
		}
		
		this.entities.addElement(enty);
	}
}
