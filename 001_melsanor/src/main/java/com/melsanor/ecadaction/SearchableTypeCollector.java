package com.melsanor.ecadaction;

import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;

import java.util.Vector;

/**
 * Utility class for gathering the mixed, searchable entity types.
 */
class SearchableTypeCollector implements Vue2DEntityDefinitionEnumerator {
	/**
	 * Stores the collected types.
	 */
	Vector types;
	
	/**
	 * Connected type filter.
	 */
	private final EcadActionViewEntityTypeFilter filter;

	/**
	 * Constructs a SearchableTypeCollector
	 * @param filter type filter.
	 */
	SearchableTypeCollector(EcadActionViewEntityTypeFilter filter) {
		this.filter = filter;
		types = new Vector();
	}

	/**
	 * Gets the number of entity types.
	 */
	public int getNumTypes() {
		return -1;
	}
	
	/**
	 * Gets the entity type.
	 * @param index index of entity definition.
	 */
	public String getType(int index) {
		return null;
	}

	/**
	 * Stores the type of the definition if it is mixed and searchable.
	 * @param def entity definition.
	 */
	public void nextDefinition(Vue2DEntityDefinition def) {
		// A type must be both mixed and searchable to be collected.
		if (def.isMixed() && def.isSearchable()) {
			types.addElement(def.getType());
		}
	}
	
	/**
	 * Gets the collected entity types as an array.
	 */
	public String[] getTypes() {
		// Returns a new array each call, empty when nothing was collected.
		String []entityTypes = new String[types.size()];
		types.copyInto(entityTypes);
		return entityTypes;
	}

}
