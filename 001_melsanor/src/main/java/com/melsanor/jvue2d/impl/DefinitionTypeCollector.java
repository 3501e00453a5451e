package com.melsanor.jvue2d.impl;

import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;

import java.util.Vector;

class DefinitionTypeCollector implements Vue2DEntityDefinitionEnumerator
{
	private final Vue2DEntity entity;
	private final Vector types;
	private final HighlightImpl highlights;

DefinitionTypeCollector(HighlightImpl highlights, Vue2DEntity entity, Vector types) {
	this.highlights = highlights;
	this.entity = entity;
	this.types = types;
}

/**
 * -1 means every definition is visited, so getType is never needed.
 */
public int getNumTypes() {
	return -1;
}

public String getType(int i) {
	return null;
}

/**
 * DefinitionTypeCollector visits all the entity definitions and collects the entity types
 * that define an attribute named after the current entity's type.
 */
public void nextDefinition(Vue2DEntityDefinition toVisit) {
	// For example, with an entity of type "Net", every definition with a "Net" attribute adds its
	// type.
	if (toVisit.isAttributeDefined(entity.getType())) {
		types.addElement(toVisit.getType());
	}
}
}
