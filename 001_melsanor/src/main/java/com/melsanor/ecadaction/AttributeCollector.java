package com.melsanor.ecadaction;

import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;
import com.melsanor.util.Messages;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Collects the displayable attributes of the definitions of one entity type into a caller-owned
 * vector.
 */
class AttributeCollector implements Vue2DEntityDefinitionEnumerator {
	/**
	 * The type of entity.
	 */
	private final String type;
	
	/**
	 * The entity attributes.
	 */
	private final Vector attributes;
	
	/**
	 * Connected navigation panel.
	 */
	private final EcadActionBasicNavigationPanel navigationPanel;
	
	/**
	 * Constructs an AttributeCollector.
	 * @param navigationPanel navigation panel.
	 * @param type entity type.
	 * @param attributes entity attributes.
	 */
	AttributeCollector (EcadActionBasicNavigationPanel navigationPanel, String type, Vector attributes) {
		this.navigationPanel = navigationPanel;
		this.type = type;
		this.attributes = attributes;
	}

	/**
	 * Gets the number of entity types.
	 */
	public int getNumTypes() {
		// Asks for definitions of exactly one type, the one given at construction.
		return 1;
	}
	
	/**
	 * Gets the entity type.
	 * @param param index of entity type to return.
	 */
	public String getType (int param) {
		return this.type;
	}

	/**
	 * Collects the displayable attributes of the definition.
	 * @param def entity definition.
	 */
	public void nextDefinition(Vue2DEntityDefinition def) {
		// A null definition is logged and skipped instead of failing the enumeration.
		if (def == null) {
			Messages.debugMsg("nextDefiniton param is null");
			return;
		}
		
		Enumeration attrs = def.getAttributes();
		while (attrs.hasMoreElements() == true) {
			Vue2DEntityDefinitionAttribute attr = (Vue2DEntityDefinitionAttribute) attrs.nextElement();
			// Non-displayable attributes are left out, so the vector holds only attributes meant
			// for showing.
			if (attr.isDisplayable() == true) {
				this.attributes.addElement(attr);
			}
		}
	}

}
