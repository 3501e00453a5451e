/*
 * Enumerator that restricts the model's walk to the entity types held in the shared vector and
 * appends to the shared matches vector each visited entity whose attribute named after the given
 * entity's type equals that entity's name.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;

import java.util.Vector;

/**
 * Collects the entities whose attribute named after the entity's type holds the entity's name.
 */
class SameNameEntityCollector implements Vue2DEntityEnumerator
{
	private final Vector types;
	private final Vue2DEntity entity;
	private final HighlightImpl highlights;
	private final Vector matches;

SameNameEntityCollector(HighlightImpl highlights, Vector types, Vue2DEntity entity, Vector matches) {
	this.highlights = highlights;
	this.types = types;
	this.entity = entity;
	this.matches = matches;
}
public int getNumTypes() {
	return types.size();
}
public String getType(int i) {
	return (String)types.elementAt(i);
}
public int getNumEntities(String entityType) {
	return -1;
}
public String getEntityName(String entityType, int i) {
	return null;
}
public void nextEntity(Vue2DEntity toVisit) {
	// Calling equals on the name means a visited entity lacking the attribute, a null value, is
	// skipped instead of throwing.
	if (!entity.getName().equals(toVisit.getAttribute(entity.getType()))) return;

	matches.addElement(toVisit);
}
}
