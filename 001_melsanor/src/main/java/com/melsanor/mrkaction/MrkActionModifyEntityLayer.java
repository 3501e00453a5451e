/*
 * Menu action, with a layers combo attached, that moves the selected markup entity to another
 * layer of the active markup. buttonPressed opens a layer dialog preselected on the entity's
 * current layer. On confirmation it rewrites the entity's spec with the chosen layer and pushes
 * that spec back through the selection. The action is disabled during a collaboration session and
 * otherwise follows whether an entity is selected, which onMarkupEvent and updateData each
 * re-derive.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.MoveToLayerDialog;

public class MrkActionModifyEntityLayer extends MrkActionMultiMenuWithCombo {

	public MrkActionModifyEntityLayer() {
		super("MODIFY_ENTITY_LAYER", "MODIFY_ENTITY_LAYER_RMB", null);
		setMenuImagePriority((byte) -1);
		setComboAction(new MrkActionMarkupLayersCombo());
		setComboForced(false);
	}
	
	//
	// Action methods
	//
	public void choiceAction() {
		buttonPressed();
	}
	
	//
	// MrkActionModifyEntityLayer methods
	//
	public void buttonPressed() {
	    	MarkupEntity entity = getMarkupBean().selectionGetEntity();
	    	
	        // The move is refused while a collaboration session is running; 1 marks that state and
	        // keeps the dialog from opening.
	        int clbSessionState = 0;
	        if (getPerformer().getCollaborationBean() != null && getPerformer().getCollaborationBean().isInSession())
	        	clbSessionState = 1;
	        
	        if (entity != null && clbSessionState == 0) {
	            MoveToLayerDialog layerDialog = new MoveToLayerDialog(getFrame());
	            layerDialog.setLayers(getMarkupBean().getActiveMarkup().getLayers());
	            layerDialog.selectLayer(entity.getMarkupLayer());
	            layerDialog.show();
	            if (layerDialog.isConfirmed()) {
	                MarkupLayer layer = layerDialog.getSelectedLayer();
	                if (layer == null) return;
	                MarkupEntitySpec markupEntitySpec = getMarkupBean().getMarkupEntitySpec(entity);
	                // A layer belonging to a different markup is ignored, so the entity only moves
	                // within its own markup.
	                if (layer.getMarkup()==markupEntitySpec.getMarkup()) {
		                markupEntitySpec.setMarkupLayer(layer);
		                getMarkupBean().selectionSetSpec(markupEntitySpec);
		                // After moving onto a layer that is not visible, the selection is cleared
		                // rather than left on an entity that does not show.
		                if (!(markupEntitySpec.getMarkupLayer().isVisible())) {
		                	getMarkupBean().selectionClear();
		                }
	                }
	             }
	        }
	}

	public void onMarkupEvent(MarkupEvent event) {
		super.onMarkupEvent(event);
		if (event.getEvent()==MarkupEvent.ONSELECTIONCHANGED) {
			if (isInClbSession()) {
				setEnabled(false);
			} else {
				setEnabled(event.getParameter()!=null);
			}
		}
	}
		
	public void viewActivated() {
		
		super.viewActivated();
		if (isInClbSession()) {
			setEnabled(false);
		} else {
			// This only disables; enabling is left to selection-change events and updateData.
			if (getMarkupBean() != null && getMarkupBean().selectionGetEntity() == null) {
				setEnabled(false);
			}
		}
	}

	public void updateData() {
		if (!isInClbSession() && getMarkupBean() != null) {
		// Initial enable status is true if and only if there is selection.
			boolean status = (getMarkupBean().selectionGetEntity() != null);
			setEnabled(status);
		} else {
			setEnabled(false);
		}
	}


}
