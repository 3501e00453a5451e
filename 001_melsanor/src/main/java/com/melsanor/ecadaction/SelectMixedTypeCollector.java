package com.melsanor.ecadaction;

import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;

import java.util.Vector;

/**
 * Utility class for selection that is of mixed type.
 */
class SelectMixedTypeCollector implements Vue2DEntityDefinitionEnumerator {
	/**
	 * The collected types.
	 */
	private final Vector types;
	
	/**
	 * Connected select object.
	 */
	private final EcadActionSelect select;
	
	/**
	 * Constructs a SelectMixedTypeCollector.
	 * @param select selection object.
	 * @param types collected types.
	 */
	SelectMixedTypeCollector(EcadActionSelect select, Vector types) {
		this.select = select;
		this.types = types;
	}

	/**
	 * Gets the number of entity types.
	 */
	public int getNumTypes() {
		// -1 and a null type appear to request every definition regardless of type.
		return -1;
	}
	
	/**
	 * Gets the entity type.
	 * @param index index of entity definition.
	 */
	public String getType (int index) {
		return null;
	}

	/**
	 * Stores the type of the definition if it is mixed.
	 * @param def entity definition.
	 */
	public void nextDefinition(Vue2DEntityDefinition def) {
		// Only mixed definitions are kept; repeated types are not removed.
		if (def.isMixed()) {
			this.types.addElement(def.getType());
		}
	}

}
