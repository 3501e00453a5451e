package com.melsanor.jvue2d.impl;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.jvue2d.Vue2DModel;

/**
 * An entity of a 2D model whose attributes are read from a backing store.
 */

public class EntityRecord implements Vue2DEntity
{
	private String type;
	private String name;
	private final int handle;
	private AttributeValueCodec store;
	/**
	 * -1 means no parent. getParent then returns null, and enumAncestors stops at this entity.
	 */
	private int parentId = -1;
	/**
	 * Stays null until setChildIds is called. getChildCount treats null as zero children.
	 */
	private int childIds[] = null;
	private final Vue2DModel model;
	private PAN_CtlRange extents;

EntityRecord(Vue2DModel model, String type, String name, AttributeValueCodec store, int handle) {
	this.model = model;
	this.type = type;
	this.name = name;
	this.handle = handle;
	this.store = store;
}

public String getType() {
	return type;
}

public String getName() {
	return name;
}

public int getHandle() {
	return handle;
}
/**
* Get name of this entity that should be displayed to the user.
* This name is determined by looking for a "Name" attribute, and then a
* "RefDes" attribute.
* If neither is found, then getName() is returned.
* @return String
*/
public String getDisplayName() {

	//get Name attribute
	String displayName = (String)getAttribute("Name");
	// An empty Name counts as missing, so RefDes is tried next.
	if (displayName == null || displayName.equals("")) {
		//get RefDes attribute
		displayName = (String)getAttribute("RefDes");
	}
	// Falls back to the entity's own name when neither attribute gives a non-empty value.
	if (displayName == null || displayName.equals("")) {
		//use name
		displayName = getName();
	}

	return displayName;
}
/**
 * Get bounding box for this entity
 */
public PAN_CtlRange getExtents() {
	// Extents are filled lazily by asking the model. Whatever the field holds after that call is
	// returned, so it stays null unless setExtents ran in the meantime.
	if (extents == null) {
		//ask the model to supply the extents
		EntityModel entityModel = (com.melsanor.jvue2d.impl.EntityModel)model;
		entityModel.setAttributeValue(getType(), getName());
	}
	return extents;
}
/**
* Set bounding box for this entity.
* @param newExtents PAN_CtlRange
*/
public void setExtents(PAN_CtlRange newExtents) {
	extents = newExtents;
}

public Vue2DEntity getParent() {
	if (parentId == -1) return null;

	//get entity from model
	return model.getEntity(parentId);
}

/**
 * Traverse up the tree from this entity to the top, notifying client at each node.
 *
 * @return false once the top of the tree is reached
 */
public boolean enumAncestors(Vue2DEntityEnumerator enumerator) {
	int numTypes = enumerator.getNumTypes();
	// A type count of -1 means ancestors of any type are visited, nearest parent first, up to the
	// root.
	if (numTypes == -1) {
		// Visit parent
		Vue2DEntity parent = getParent();
		if (parent == null) {
			return false;
		}
		else {
			enumerator.nextEntity(parent);
			// The result comes from the topmost ancestor, so the walk reports false once it ends
			// at the root.
			return parent.enumAncestors(enumerator);
		}
	} else {
		//TODO implement
		throw new NullPointerException("NOT IMPLEMENTED");
	}
}

public int getChildCount() {
	if (childIds == null) return 0;
	return childIds.length;
}

/**
 * Visit direct children.
 */
public boolean enumChildren(Vue2DEntityEnumerator enumerator) {
	// Get children
	int numChildren = getChildCount();

	// With no children, true is returned without consulting the enumerator.
	if (numChildren > 0) {
		int numTypes = enumerator.getNumTypes();
		if (numTypes == -1) {
			for (int i = 0 ; i < numChildren ; i++) {
				// A child id the model cannot resolve stops the walk with false. Children before
				// it have already been reported.
				Vue2DEntity child = model.getEntity(childIds[i]);
				if (child == null) {
					return false;
				}
				enumerator.nextEntity(child);
			}
		} else if (numTypes > 0) {
			// only the first child is visited
			Vue2DEntity child = model.getEntity(childIds[0]);
			// With a type list, only childIds[0] is visited.
			if (child == null) {
				return false;
			}
			enumerator.nextEntity(child);
		}
	}
	return true;
}

public boolean enumDescendants(Vue2DEntityEnumerator enumerator) {
	// Get children
	int numChildren = getChildCount();

	if (numChildren > 0) {
		int numTypes = enumerator.getNumTypes();
		if (numTypes == -1) {
			// Depth-first pre-order: each child is reported before its own descendants. A false
			// from any subtree aborts the whole walk.
			for (int i = 0 ; i < numChildren ; i++) {
				Vue2DEntity child = model.getEntity(childIds[i]);
				if (child == null) {
					return false;
				}
				enumerator.nextEntity(child);
				if (! child.enumDescendants(enumerator)) {
					return false;
				}
			}
		} else {
			//TODO implement
			throw new NullPointerException("NOT IMPLEMENTED");
		}
	}
	return true;
}

public Object getAttribute(String attributeName) {
	EntityDefinition definition = (EntityDefinition)model.getEntityDefinition(type);
	// The value is read using the definition of this entity's type, looked up in the model.
	return store.getAttribute(attributeName, definition);
}

/**
 * Does the given entity have the same attribute value as this entity?
 */
public boolean hasSameAttribute(Vue2DEntity entity, String attributeName) {
	EntityDefinition definition1 = (EntityDefinition)model.getEntityDefinition(getType());
	EntityDefinition definition2 = (EntityDefinition)model.getEntityDefinition(entity.getType());
	// The argument must be an EntityRecord, or the cast throws. Each store is read with its own
	// entity's type definition.
	return store.equalsAttribute(((EntityRecord)entity).store, definition1, definition2, attributeName);
}

/**
 * Set the child id list for this entity.
 * Package local method only.
 * @param newChildIds int[]
 */
void setChildIds(int newChildIds[]) {
	// The array is kept as given. Later changes to it by the caller change this entity's children.
	this.childIds = newChildIds;
}

/**
 * Set the parent id for this entity.
 * Package local method only.
 * @param newParentId int
 */
void setParentId(int newParentId) {
	this.parentId = newParentId;
}

/**
 * Gets the resolved value of an attribute.
 */
public Object getResolvedAttribute(String attributeName) {

	//get attribute value
	Object attrValue = getAttribute(attributeName);

	// Resolve attributes here for display:
	// if the attribute name is also an entity type, use the attribute's value
	// to find the entity of that type with that name
	// and return the display name of that entity

	//if attribute exists and exists as entity definition
	//then resolve
	if (attrValue != null && model.getEntityDefinition(attributeName) != null) {

		//find entity of that type with that name
		Vue2DEntity entity = model.getEntity(attributeName, attrValue.toString());
		// If no entity of that type has this value as its name, the raw attribute value is
		// returned.
		if (entity != null) {

			//return other display name
			return entity.getDisplayName();
		}
	}

	return attrValue;
}

/**
 * Get the page number that this entity is on.
 */
public int getPageNumber() {
	return model.getPageNumber();
}

/**
 * Return a string representation of this object.
 */
public String toString()
{
	return new StringBuffer()
		.append("Vue2DEntity type=").append(getType())
		.append(" ")
		.append("name=").append(getName())
		.toString();
}

}
