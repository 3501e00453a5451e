package com.melsanor.smaction;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Highlights selected nodes.
 */
public final class SMActionHighlightSelection extends VueActionMultiMenu {
	/*
	 * Highlighted entities, each mapped to the attribute key used to
	 * highlight it.
	 */
	private Hashtable highlightedEntities = null;

	public SMActionHighlightSelection() {
		setModelListener(true);

		highlightedEntities = new Hashtable();
	}

	/**
	 * This action has two functions: there is a property to show whether
	 * highlighting is enabled; this action is responsible for highlighting or
	 * unhighlighting as selected items become selected/deselected by clicking
	 * on the tree or on the actual model.
	 */

	public void onModelEvent(VueModelEvent be) {
		// Only apply to 3D viewer
		if (!getPerformer().is3dPage()) {
			return;
		}

		switch (be.getType()) {
		// Event 28 clears every highlight before reapplying them, so highlights from a previous
		// state do not survive.
		case VueModelEvent.ONSELECTIONCHANGED:
			updateHighlight();
			break;
		case VueModelEvent.ONTREECHANGED:
			clearAllHighlights();
			updateHighlight();
			break;
		case VueModelEvent.ONENTITYDELETED:
			VueEntity entity = (VueEntity) be.getTarget();
			if (entity != null) {
				// An entity that is still selected gets highlighted again on the next selection
				// update.
				unhighlight(entity); // It will be rehighlighted if it is
										// selected.
			}
			break;
		}

	}

	public void onFileEvent(VueEvent vueEvent) {
		// Drop the cached highlights.
		switch (vueEvent.getEvent()) {

		case VueEvent.ONSETTINGFILE:

			// On event 6, the cache is only dropped; no attributes are cleared on the entities.
			highlightedEntities.clear();
			break;
		}
	}

	private Hashtable getHighlightedEntities() {
		return highlightedEntities;
	}

	/**
	 * Event is usually triggers by selection changed in model tree or model;
	 * updates highlights only if needed, depending on option settings.
	 */
	private void updateHighlight() {
		Object selectionHighlight = getFrame().getProperty("SelectionHighLight");
		// Only an explicit Boolean.FALSE turns highlighting off; a missing setting leaves it on.
		if (Boolean.FALSE.equals(selectionHighlight)) {
			clearAllHighlights();
		} else {
			highlightSelected(getPerformer().getController().get3DController().getSelector().get());
		}
	}

	/**
	 * Will apply the highlighting to the VueEntity[] passed in. If nothing is
	 * available that does not need to do any processing. Note: this will not
	 * clear old highlights. That is done in updateHighlight which is called
	 * during events.
	 *
	 * @param selected
	 *            Selected nodes.
	 */
	private void highlightSelected(VueEntity[] selected) {
		// If selected entities are null just set it to size 0 which effectively
		// clears the selection.
		int size = (selected == null) ? 0 : selected.length;

		// Any exception is logged and stops this update part-way, leaving the highlights as they
		// were when it stopped.
		try {
			// Walk through the highlighted entities and unhighlight the
			// entities that are not in the selection list. Entities still
			// selected are kept and rehighlighted below.
			Enumeration enumeration = getHighlightedEntities().keys();
			while (enumeration.hasMoreElements()) {
				VueEntity highlighted = (VueEntity) enumeration.nextElement();
				boolean isInList = false;
				// Matching is by identity, not equals(). The loop counts down from size and stops
				// at the first match.
				for (int i = size; !isInList && i-- > 0;){
					isInList = (selected[i] == highlighted);
				}

				if (!isInList) {
					// Removing the current key during keys() enumeration relies on Hashtable's
					// enumeration not being fail-fast.
					unhighlight(highlighted);
				}
			}

			// Apply new highlights.
			int type = getProfile().getInteger("Options", "SelectionHighLight", 0);
			Color color = SMColorsConfiguration.getColor(getProfile(), 2);

			for (int i = size; i-- > 0;)
				applyHighlight(selected[i], type, color);

		} catch (Exception e) {
			// Log the failure and carry on.
			Messages.debugMsg(100, "Exception while updating highlight.", e);
		}
	}

	/**
	 * Test the children of a group to see if they can be highlighted.
	 *
	 * @param entity
	 *            the group to test if children can be highlighted
	 * @return true if the children of a group can be highlighted.
	 */
	private boolean allChildrenHighlightable(VueEntity entity) {
		if (entity.getChildCount() > 0) {
			VueEntity children[] = entity.getChildren();
			for (int i = 0; i < children.length; i++) {
				VueEntity child = children[i];

				// Any child whose type is not 5, at any depth, makes the whole group need a
				// bounding box.
				if (child.getType() != VueEntity.TYPE_PMI) {
					return false;
				} else if (!allChildrenHighlightable(child)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Set the user attribute to either the highlight color or the bounding box
	 * color. Bounding box color is used if node or one of its descendants do
	 * not support highlight color.
	 *
	 * @param entity
	 *            to be highlited
	 * @param type
	 *            0 BBox preferred, 1 Highlight preferred
	 * @param color
	 *            what color to use
	 */
	private void applyHighlight(VueEntity entity, int type, Color color) {
		boolean bbox = (type == 0);

		if (bbox && entity.getType() == VueEntity.TYPE_PMI) {
			// Under bbox preference, a type-5 entity uses the bounding box only when its subtype
			// is 6 and it has a descendant that cannot be highlighted; otherwise it uses the
			// highlight colour.
			bbox = entity.getSubType() == 6 && !allChildrenHighlightable(entity);
		}

		Object oldHighlight = getHighlightedEntities().get(entity);
		Object newHighlight = bbox ? VueEntityAttributes.ATTRIB_BBOX_COLOR
				: VueEntityAttributes.ATTRIB_HIGHLIGHT_COLOR;

		// Clear the current highlight attribute if it changed.
		if (oldHighlight != newHighlight) {
			// The first time through, oldHighlight is null, so this clears a null key.
			setEntityAttribute(entity, oldHighlight, null);
		}

		// Set the highlight color.
		setEntityAttribute(entity, newHighlight, color);

		// Cache it so we know that it is highlighted. The key is the
		// Eneity and the value is what attribute.
		getHighlightedEntities().put(entity, newHighlight);
	}

	/**
	 * Clears the highlights off of every node currently highlighted.
	 */
	private void clearAllHighlights() {
		// Just return if there are no highlighted entities.
		if (getHighlightedEntities().size() == 0) {
			return;
		}

		// Walk through the hashtable and unhighlight each of the entries.
		Enumeration enumeration = getHighlightedEntities().keys();
		while (enumeration.hasMoreElements()) {
			unhighlight((VueEntity) enumeration.nextElement());
		}
	}

	/**
	 * Removes highlight from an individual node highlighted via
	 * applyHighlight()
	 *
	 * @param entity
	 *            to remove highlight from
	 */
	private void unhighlight(VueEntity entity) {
		// Only entities recorded in the cache have their attribute cleared; for any other entity
		// this does nothing.
		Object newHighlight = getHighlightedEntities().remove(entity);

		if (newHighlight != null) {
			setEntityAttribute(entity, newHighlight, null);
		}
	}

	/**
	 * Sets a user attribute on a VueEntity.
	 *
	 * @param entity -
	 *            the entity
	 * @param key -
	 *            attribute key
	 * @param value -
	 *            attribute value, or null to clear it
	 */
	private void setEntityAttribute(VueEntity entity, Object key, Object value) {
		entity.getEntityAttributes().setUserAttribute(key, value);
	}

}
