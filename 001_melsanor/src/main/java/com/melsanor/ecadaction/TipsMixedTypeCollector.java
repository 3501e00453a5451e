package com.melsanor.ecadaction;

import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;

import java.util.Vector;

/**
 * Utility class collecting the mixed entity types for tips.
 */
class TipsMixedTypeCollector implements Vue2DEntityDefinitionEnumerator {
	/**
	 * The collected types.
	 */
	private final Vector types;
	
	/**
	 * Connected tips.
	 */
	private final EcadActionBrowseTips tips;
	
	/**
	 * Constructs a TipsMixedTypeCollector.
	 * @param tips browse tips action.
	 * @param types collected types.
	 */
	TipsMixedTypeCollector(EcadActionBrowseTips tips, Vector types) {
		this.tips = tips;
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
	 * @param index index of entity to determine type.
	 */
	public String getType(int index) {
		return null;
	}

	/**
	 * Stores the type of the definition if it is mixed.
	 * @param def entity definition.
	 */
	public void nextDefinition(Vue2DEntityDefinition def) {
		// Only mixed definitions are kept; a type may be added again if more than one definition
		// reports it.
		if (def.isMixed()) {
			this.types.addElement(def.getType());
		}
	}

}
