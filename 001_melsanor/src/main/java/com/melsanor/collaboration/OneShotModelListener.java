package com.melsanor.collaboration;

import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;

/**
 *  OneShotModelListener selects 2D entities, firing when the specified files are loaded.
 */
class OneShotModelListener implements VueModelListener {

	// ********************************************************
	// member variables of the class
	// ********************************************************
	
	/**
	 *  The associated <CODE>com.melsanor.collaboration.ModelUpdater</CODE>
	 */
	private final ModelUpdater modelUpdater;
	
	/**
	 *  The matrix of ecad entity
	 */
	private final String[][] ee;


	/**
	 *  Creates a new OneShotModelListener object.
	 *
	 *@param  modelUpdater The associated <CODE>com.melsanor.collaboration.ModelUpdater</CODE>
	 *@param ee The matrix of ecad entity
	 */
	OneShotModelListener(ModelUpdater modelUpdater, String[][] ee) {
		this.modelUpdater = modelUpdater;
		this.ee = ee;
	}


	/**
	 * Sets selection state.
	 *@param evt The <CODE>com.melsanor.vuebean.event.VueModelEvent</CODE> being fired.
	 */
	public void onModelEvent(VueModelEvent evt) {
		// Only model events of type 3 retry the selection; other types are ignored.
		switch (evt.getType()) {
			case VueModelEvent.ONENTITYCHANGED:
				if (ModelUpdater.trySelectEntities2D(modelUpdater, ee)) {
					// done
					modelUpdater.getVueBean().getVueEventBroadcaster().removeModelListener(this);
					// The updater's field is cleared so that a later detach or new request does
					// not try to remove this listener again.
					ModelUpdater.setModelListener(modelUpdater, (VueModelListener) null);
				}
				break;
		}
	}

}
