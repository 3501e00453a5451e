package com.melsanor.jvue2d.impl;

import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;

/**
 * Removes the highlight of the Net named by an entity's Net attribute.
 */
class NetHighlightRemover implements Vue2DEntityEnumerator
{
	private final Vue2DEntity entity;
	private final HighlightImpl highlights;

/**
 * The entity must have a non-null Net attribute, since equals is called on it for every visited
 * Net.
 */
NetHighlightRemover(HighlightImpl highlights, Vue2DEntity entity) {
	this.highlights = highlights;
	this.entity = entity;
}
/**
 * A single type, "Net", limits the enumeration to Net entities.
 */
public int getNumTypes() {
	return 1;
}
public String getType(int i) {
	return "Net";
}
public int getNumEntities(String entityType) {
	return -1;
}
public String getEntityName(String entityType, int i) {
	return null;
}
/**
 * Visits every Net, comparing each Net's name to the entity's Net attribute.
 */
public void nextEntity(Vue2DEntity toVisit) {

	// same net name?
	if (entity.getAttribute("Net").equals(toVisit.getName())) {

		// net name matches, remove net highlight
		HighlightImpl.getHighlightMap(highlights).remove(toVisit);
	}
}
}
