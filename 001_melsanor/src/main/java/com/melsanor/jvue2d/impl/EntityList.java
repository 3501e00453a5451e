package com.melsanor.jvue2d.impl;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.util.EntityHandle;
import com.melsanor.util.IntHashtable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Contains a list of entities of a single type.
 */
public class EntityList
{
	/**
	 * entities and entitiesByName must hold the same entities. size() checks this.
	 */
	private final Vector entities = new Vector();
	private Vue2DEntityDefinition definition;

	// Expected number of entities.
	// -1 until it is set.
	private int expectedSize = -1;

	// For name to entity
	private final Hashtable entitiesByName = new Hashtable();

	// For handle to entity
	// Initially null, and once rebuild is called, it can be null if the entities have the expected handle values.
	private IntHashtable entitiesByHandle = null;

/**
 * Create an empty collection of entities of a type
 * @param definition the definition of the type the collection should hold.
 */
EntityList(Vue2DEntityDefinition definition) {
	this.definition = definition;
}

/**
 * Get entity type for this entity list
 */
public String getEntityType() {
	return definition.getType();
}

/**
 * Get definition for this entity list entity type
 */
public Vue2DEntityDefinition getDefinition() {
	return definition;
}
/**
 * Return the number of entities in this collection
 * @return the number of entities in this collection.
 */
public int size() {
	// Throws if the name map and the vector have diverged.
	if (entitiesByName.size() != entities.size()) {
		throw new java.lang.IllegalStateException("Size of map and vector are not the same in Vue2DEntityListImpl");
	}
	return entities.size();
}

/**
 * Get the entity.
 * @return the entity
 */
public Vue2DEntity getEntity(int i) {
	// An index past the end gives null. A negative index throws from Vector.
	if (i < entities.size()) return (Vue2DEntity)entities.elementAt(i);

	return null;
}

Vue2DEntity getEntityByHandle(int handle) {
	Vue2DEntity entity = null;
	// With no handle index, the handle is used directly as the position. This holds when
	// rebuildHandleIndex found every id equal to its position.
	if (entitiesByHandle == null) {
		if (handle < entities.size()) {
			entity = (Vue2DEntity)entities.elementAt(handle);
		}
	} else {
		entity = (Vue2DEntity)entitiesByHandle.get(handle);
	}
	return entity;
}

/**
 * Get the entity by this name.
 * @return the entity
 */
public Vue2DEntity getEntityByName(String name) {
	return (Vue2DEntity)entitiesByName.get(name);
}

Enumeration elements() {
	return entities.elements();
}

/**
 * Meant to remove cached, temporary memory.
 * Currently does nothing.
 */
public void flush() {

	//TODO implement!!
}

void add(Vue2DEntity entity) {
	// For a duplicate name, put replaces the mapped entity and the old entity is replaced
	// at its position in the vector.
	Object previous = entitiesByName.put(entity.getName(), entity);
	if (previous == null){
		entities.addElement(entity);
	} else {
		entities.setElementAt(entity, entities.indexOf(previous));
	}
}

void remove(String name) {
	Object previousObj = entitiesByName.get(name);
	if (previousObj != null) {
		entities.removeElement(previousObj);
		entitiesByName.remove(name);
	}
}

void rebuildHandleIndex() {

	//get size
	int size = entities.size();
	if (size == 0) { entitiesByHandle = null; return; }

	//check whether the entities are ordered by handle id
	boolean rebuild = false;
	// If every id equals its position, no map is built and lookups use the position directly.
	for (int i=0; i<size; i++) {

		//get id
		int id = EntityHandle.getID(((Vue2DEntity)entities.elementAt(i)).getHandle());

		//if not in order then break out
		if (id != i) {
			rebuild = true;
			break;
		}
	}

	if (! rebuild) { entitiesByHandle = null; return; }

	//create a fresh handle map
	entitiesByHandle = new IntHashtable(size);

	//hash entities by handle id
	for (int i=0; i<size; i++) {
		Vue2DEntity entity = (Vue2DEntity)entities.elementAt(i);

		//get map id
		int id = EntityHandle.getID(entity.getHandle());

		entitiesByHandle.put(id, entity);
	}
}

/**
 * Clear all bounding boxes of all entities.
 */
protected void clearExtents() {
	Enumeration enumeration = entities.elements();

	while (enumeration.hasMoreElements())
	{
		EntityRecord entity = (EntityRecord)enumeration.nextElement();
		entity.setExtents((PAN_CtlRange)null);
	}
}
void setExpectedSize(int newExpectedSize) {
	expectedSize = newExpectedSize;
}

/**
 * Has this list of entities been fully populated?
 */
boolean isComplete() {
	// A list whose expected size was never set is never complete.
	return (expectedSize != -1) && (entities.size() == expectedSize);
}
}
