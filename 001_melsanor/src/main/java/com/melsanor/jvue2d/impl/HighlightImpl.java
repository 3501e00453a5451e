/*
 * Keeps one show record per highlighted entity and passes changes to the model's showEntities as
 * batches. Array calls (set, add, remove) build or drop each record without sending, then send a
 * single batch holding every result; single-entity calls send a one-element batch themselves. set
 * and removeAllHighlight empty the table first, and a null array in set sends null as the update.
 * Overloads without mode or color use the stored defaults. Package classes reach the live table
 * through getHighlightMap.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DHighlight;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class HighlightImpl implements Vue2DHighlight
{
	private EntityModel model = null;
	/**
	 * Keyed by entity, so highlighting an entity again overwrites its earlier record.
	 */
	private Hashtable highlights = new Hashtable(23);

	//default options
	private int mode = 2;
	private double dimLevel = 0.5;
	private Color color = Color.yellow;

HighlightImpl(EntityModel model) {
	this.model = model;
}

public void set(Vue2DEntity[] entitys) {
	set(entitys, getMode(), getColor());
}

public void set(Vue2DEntity[] entitys, int mode, Color color) {

	//clear old highlights
	highlights.clear();

	//find new highlights
	if (entitys != null) {
		add(entitys, mode, color);
	}
	else {
		//send empty update
		updateHighlights(null);
	}
}

public void add(Vue2DEntity[] entitys) {
	add(entitys, getMode(), getColor());
}

public void add(Vue2DEntity[] entitys, int mode, Color color) {

	//validate
	if (entitys == null) {
		Messages.debugMsg("Unable to add highlight: Invalid entities or invalid options");
		return;
	}

	//set highlights
	Vec2DShowEntity[] showEntitys = new Vec2DShowEntity[entitys.length];
	// A null color is sent as -1 rather than converted.
	int colorInt = color != null ? Util.jToWinRGB(color) : -1;
	for (int i = 0; i<entitys.length; i++) {
		// Passing false keeps createHighlight from sending per entity; a null element leaves a
		// null slot in the batch.
		showEntitys[i] = createHighlight(entitys[i], mode, colorInt, false);
	}

	//update highlights
	updateHighlights(showEntitys);
}

public void add(Vue2DEntity entity) {
	add(entity, getMode(), getColor());
}

public void add(Vue2DEntity entity, int mode, Color color) {

	//set highlight
	createHighlight(entity, mode, Util.jToWinRGB(color), true);
}

/**
 * Create a highlight of the given entity, replacing any previous one.
 */
public Vec2DShowEntity createHighlight(Vue2DEntity entity, int mode, int color, boolean sendUpdate) {

	//validate
	if (entity == null) {
		Messages.debugMsg("Unable to add highlight: Invalid entity or invalid options");
		return null;
	}

	//create highlight and add to highlight list
	Vec2DShowEntity showEntity = new Vec2DShowEntity(entity.getType(), entity.getName(), mode, color, 2);
	showEntity.setHandle(entity.getHandle());
	// Replaces any existing record for the entity without sending a removal for the old one.
	highlights.put(entity, showEntity);

	if (sendUpdate) {
		//update highlights
		updateHighlights(new Vec2DShowEntity[] { showEntity });
	}

	return showEntity;
}

public void remove(Vue2DEntity[] entitys) {

	//validate
	if (entitys == null) {
		Messages.debugMsg("Unable to remove highlight: Invalid highlight options");
		return;
	}

	//set highlights
	Vec2DShowEntity[] showEntitys = new Vec2DShowEntity[entitys.length];
	for (int i = 0; i<entitys.length; i++) {
		// Entities with no highlight give null slots; removed records carry the action value set
		// in removeHighlight.
		showEntitys[i] = removeHighlight(entitys[i], false);
	}

	//update highlights
	updateHighlights(showEntitys);
}

public void remove(Vue2DEntity entity) {
	removeHighlight(entity, true);
}

/**
 * Does not send update if sendUpdate is false.
 * @param entity Vue2DEntity
 * @param sendUpdate boolean
 */
public Vec2DShowEntity removeHighlight(Vue2DEntity entity, boolean sendUpdate) {

	//validate
	if (entity == null) {
		Messages.debugMsg("Unable to remove highlight: Invalid highlight options");
		return null;
	}

	//get entity and remove from highlight list
	Vec2DShowEntity showEntity = (Vec2DShowEntity)highlights.remove(entity);

	//must exist
	if (showEntity != null) {

		//set action
		showEntity.setAction(3);

		// Only a record that existed is sent; otherwise nothing is sent and null is returned.
		if (sendUpdate) {

			//update highlights
			updateHighlights(new Vec2DShowEntity[] { showEntity });
		}
	}

	return showEntity;
}

public void enable(Vue2DEntity entity) {

	//validate
	if (entity == null) {
		Messages.debugMsg("Unable to remove highlight: Invalid highlight options");
		return;
	}

	//get entity
	Vec2DShowEntity showEntity = (Vec2DShowEntity)highlights.get(entity);

	//must exist
	if (showEntity != null) {

		//set state
		showEntity.setEnabled(true);

		//update highlight
		updateHighlights(new Vec2DShowEntity[] { showEntity });
	}
}

public void disable(Vue2DEntity entity) {

	//validate
	if (entity == null) {
		Messages.debugMsg("Unable to remove highlight: Invalid highlight options");
		return;
	}

	//get entity
	Vec2DShowEntity showEntity = (Vec2DShowEntity)highlights.get(entity);

	//must exist
	if (showEntity != null) {

		//set state
		showEntity.setEnabled(false);

		//update highlight
		updateHighlights(new Vec2DShowEntity[] { showEntity });
	}
}

public void removeAllHighlight() {

	//clear highlights
	highlights.clear();

	//flush highlights
	updateHighlights(null);
}

/**
 * Unlike removeAllHighlight, empties the table without telling the model.
 */
void clearHighlights() {
	highlights.clear();
}

public Vec2DShowEntity getHighlight(Vue2DEntity entity) {
	return (Vec2DShowEntity)highlights.get(entity);
}

public Enumeration getHighlightedEntities() {
	return highlights.keys();
}

public Enumeration getHighlights() {
	return highlights.elements();
}

public void setMode(int mode) {
	this.mode = mode;
}

public int getMode() {
	return mode;
}


public double getUnselectedDimLevel() {
	return dimLevel;
}

public void setUnselectedDimLevel(double value) {
	dimLevel = value;
}

public void setColor(Color value) {
	color = value;
}

public Color getColor() {
	return color;
}


/**
 * Walks parent links up to the root, dropping each ancestor's record from the table without an
 * update; the entity's own record stays.
 */
private void removeAncestorHighlights(Vue2DEntity entity) {
	while (true)
	{
		entity = entity.getParent();
		if (entity != null) {
			highlights.remove(entity);
		} else {
			break;
		}
	}
}

/**
 * NetHighlightRemover visits Net entities and drops from the table the one whose name equals this
 * entity's Net attribute.
 */
private void removeSameNetHighlights(Vue2DEntity entity) {
	NetHighlightRemover enumerator = new NetHighlightRemover(this, entity);
	model.enumEntities(enumerator);
}

private void updateHighlights(Vec2DShowEntity[] highlights) {
	model.showEntities(highlights);
}
	/**
	 * Two passes: first gathers the types whose definitions have an attribute named after this
	 * entity's type, then enumerates entities of those types and keeps those whose such attribute
	 * equals this entity's name; for a "Net" entity named "N1", that gives entities of any type
	 * with a Net attribute and value "N1".
	 */
	private Vector collectRelated(Vue2DEntity entity) {
	Vector related = new Vector();
	DefinitionTypeCollector defCollector = new DefinitionTypeCollector(this, entity, related);
	model.enumEntityDefinitions(defCollector);

	Vector entities = new Vector();
	SameNameEntityCollector entityCollector = new SameNameEntityCollector(this, related, entity, entities);
	model.enumEntities(entityCollector);

	return entities;
}

/**
 * Returns the live table itself, so removals made through it send no update.
 */
static Hashtable getHighlightMap(HighlightImpl highlight) { return highlight.highlights; }
}
