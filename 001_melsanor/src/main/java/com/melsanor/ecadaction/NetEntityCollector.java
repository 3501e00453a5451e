package com.melsanor.ecadaction;

import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;

import java.util.Vector;

/**
 * Utility class for gathering the net of an entity.
 */
class NetEntityCollector implements Vue2DEntityEnumerator {
	/**
	 * Entity whose "Net" attribute names the net to collect.
	 */
	private final Vue2DEntity netEntity;
	
	/**
	 * Stores entities.
	 */
	private final Vector results;
	
	/**
	 * Connected navigation panel.
	 */
	private final EcadActionBasicNavigationPanel navigationPanel;
	
	/**
	 * Constructs a NetEntityCollector.
	 * @param navigationPanel navigation panel.
	 * @param netEntity network entity.
	 * @param results collection of entities.
	 */
	NetEntityCollector(EcadActionBasicNavigationPanel navigationPanel, Vue2DEntity netEntity, Vector results) {
		// Results are appended to the caller's vector; it is not cleared here.
		this.navigationPanel = navigationPanel;
		this.netEntity = netEntity;
		this.results = results;
	}

	/**
	 * Gets the number of entity types.
	 */
	public int getNumTypes() {
		return 1;
	}
	
	/**
	 * Gets the network entity type.
	 * @param index index of the desired type.
	 */
	public String getType(int index) {
		// Only entities of type "Net" are enumerated.
		return "Net";
	}
	
	/**
	 * Gets the number of entities that match the given network type.
	 * @param type network type.
	 */
	public int getNumEntities(String type) {
		return -1;
	}
	
	/**
	 * Gets the name of a network entity.
	 * @param type network type.
	 * @param index index of the desired network.
	 */
	public String getEntityName(String type, int index) {
		return null;
	}

	/**
	 * Stores the net if its name matches.
	 * @param enty network entity.
	 */
	public void nextEntity(Vue2DEntity enty) {
		// Throws if netEntity has no "Net" attribute; an entity whose name equals that attribute
		// is kept, duplicates included.
		if (this.netEntity.getAttribute("Net").equals(enty.getName()) == true) {
			this.results.addElement(enty);
		}
	}

}
