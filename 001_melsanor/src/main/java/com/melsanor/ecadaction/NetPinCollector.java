package com.melsanor.ecadaction;

import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;

import java.util.Vector;

/**
 * Utility class that maps networks to pins.
 */
class NetPinCollector implements Vue2DEntityEnumerator {
	/**
	 * A network object.
	 */
	private final Vue2DEntity net;
	
	/**
	 * Stores pins.
	 */
	private final Vector pins;
	
	/**
	 * Connected net object.
	 */
	private final EcadActionNets nets;
	
	/**
	 * Constructs a NetPinCollector.
	 * @param nets net object.
	 * @param net network entity.
	 * @param pins collection of pins.
	 */
	NetPinCollector(EcadActionNets nets, Vue2DEntity net, Vector pins) {
		this.nets = nets;
		this.net = net;
		this.pins = pins;
	}

	/**
	 * Gets the number of entity types.
	 */
	public int getNumTypes() {
		return 1;
	}
	
	/**
	 * Gets an entity.
	 * @param index index of entity.
	 */
	public String getType(int index) {
		// Only pins are enumerated; membership in the net is checked per pin.
		return "Pin";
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
	 * Stores the pin if it belongs to the net.
	 * @param enty pin entity.
	 */
	public void nextEntity(Vue2DEntity enty) {
		Object obj = enty.getAttribute("Net");
		// Pins without a "Net" attribute are skipped; matching is by exact net name.
		if (obj != null && obj.equals(this.net.getName()) == true) {
			this.pins.addElement(enty);
		}
	}

}
