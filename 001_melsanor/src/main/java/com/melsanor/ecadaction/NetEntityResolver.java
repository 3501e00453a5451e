package com.melsanor.ecadaction;

import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.vuebean.Vue2DController;

import java.util.Vector;

/**
 * Utility class to resolve a network entity.
 */
class NetEntityResolver implements Vue2DEntityEnumerator {
	/**
	 * Entity controller.
	 */
	private final Vue2DController controller;
	
	/**
	 * Vector of network entities.
	 */
	private final Vector netEntities;
	
	/**
	 * Constructs a NetEntityResolver.
	 * @param controller entity controller.
	 * @param netEntities vector of network entities.
	 */
	NetEntityResolver (Vue2DController controller, Vector netEntities) {
		this.controller = controller;
		this.netEntities = netEntities;
	}
	
	/**
	 * Gets the number of entity types.
	 */
	public int getNumTypes() {
		// Enumerates entities of every type; only those with a string "Net" attribute are
		// resolved.
		return -1;
	}
	
	/**
	 * Gets the entity type.
	 * @param index index of the network entity.
	 */
	public String getType(int index) {
		return null;
	}
	
	/**
	 * Gets the number of entities that match the given network type.
	 * @param type network type.
	 */
	public int getNumEntities(String type) {
		return -1;
	}
	
	/**
	 * Gets the name of the network entity.
	 * @param type network type.
	 * @param index index of the network entity.
	 */
	public String getEntityName (String type, int index) {
		return null;
	}

	/**
	 * Stores the net named by the entity's "Net" attribute.
	 * @param enty entity.
	 */
	public void nextEntity(Vue2DEntity enty) {
		Object obj = enty.getAttribute("Net");
		if (obj != null && obj instanceof String) {
			// Looks up the net entity by name; unknown names are skipped, and a net is added once
			// per entity that names it.
			Vue2DEntity netEty = this.controller.getEntity("Net", (String) obj);
			if (netEty != null) {
				this.netEntities.addElement(netEty);
			}
		}
	}

}
