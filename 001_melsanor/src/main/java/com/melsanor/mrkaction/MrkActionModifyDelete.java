package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.PointerSpec;
import com.melsanor.markupbean.SignOffSpec;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.event.VueEvent;

/**
 * Menu action offering "Delete" for the selected entity and "Delete All" for the active markup.
 * Index 0 is Delete and index 1 is Delete All, in the order of the two arrays.
 */
public class MrkActionModifyDelete extends MrkActionMultiMenu {
	private static final String[] choiceLabels = { "Delete", "DeleteAll" };
	private static final String[] choiceKeys = { "MODIFY_DELETE", "MODIFY_DELETE_ALL" };

	//
	// Constructors
	//	
	public MrkActionModifyDelete() {
		super(null, null, choiceKeys, choiceLabels);
		setCheckboxes(false);
		setExclusion(false);
	}
	
	/**
	 * Each branch calls updateData after removal, so both choices are re-enabled or disabled for
	 * what is left.
	 */
	public void choiceAction(int choice) {
		switch (choice) {
		case 0:
			// With no selection, Delete only logs a debug message and changes nothing.
			MarkupEntity entity = getMarkupBean().selectionGetEntity();
			if (entity != null) {
				getMarkupBean().removeMarkupEntity(entity);
				updateData();
			} else {
				Messages.debugMsg("no selected entity");
			}
			break;
		case 1:
			getMarkupBean().removeMarkupEntities();
			updateData();
			break;
		}
	}
	
	//
	// MrkActionModifyDelete Methods
	//

	/**
	 * Set the enable status based on the selection in the Graphics canvas
	 */
	public void updateData() {		
		// Delete is disabled for pointer and sign-off entities; Delete All needs
		// at least one deletable entity on an editable layer of the active markup.
		
		MarkupEntity entity = getMarkupBean().selectionGetEntity();
		// Initial enable status is true if and only if there is selection.
		boolean status = (getMarkupBean().selectionGetEntity() != null);
		
		// A selected pointer or sign-off entity keeps Delete disabled, even though it is selected.
		if (!isDeletable(entity)) {
			status = false;
		}

		setEnabledChoice(0, status);
		
		//check if any editable markups exist
		
		if (getMarkupBean().getActiveMarkup()!=null) {
			MarkupLayer[] layers = getMarkupBean().getActiveMarkup().getLayers();
			boolean editableEntityExist = false;
			// The outer loop stops at the first layer holding a deletable entity. Read-only layers
			// are skipped, and a null entity array counts as empty.
			for (int i=0;!editableEntityExist && i<layers.length;i++) {
				if (!layers[i].isReadOnly()) {
					MarkupEntity[] entities = layers[i].getEntities();
					for (int j=0; entities!=null && j<entities.length;j++) {
						if (isDeletable(entities[j])) {
							editableEntityExist = true;
							break;
						}
					}
				}
			} 
			// If every entity is a pointer or sign-off, or every layer is read-only, Delete All
			// stays disabled.
			setEnabledChoice(1, editableEntityExist);
		} else {
			setEnabledChoice(1, false);
		}
	}
	
	public void onFileEvent(VueEvent event) {
		super.onFileEvent(event);
		// The markup bean can be null during file events, so updateData runs only when it exists.
		if (getMarkupBean()!=null) {
			updateData();
		}
	}
	
	/**
	 * Only MarkupEntityImpl specs are inspected; any other entity type, including null, counts as
	 * deletable.
	 */
	private boolean isDeletable(MarkupEntity entity) {
		if (entity instanceof MarkupEntityImpl) {
			MarkupEntitySpec spec = ((MarkupEntityImpl)entity).getFullEntitySpec();
			if (spec instanceof PointerSpec || spec instanceof SignOffSpec) {
				return false;
			}
		}	
		
		return true;
	}
}
