/*
 * Keeps a combo box in step with the layers of the active markup and activates the layer the user
 * picks. The combo items and the selected layer are refreshed on view activation and on markup
 * events 8, 10, 11 and 12. Each time a layer is selected or activated, its name is stored in the
 * profile as the last active layer. The combo is disabled during a collaboration session.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.event.MarkupEvent;

/**
 * Markup layers combo.
 * 
 */
public class MrkActionMarkupLayersCombo extends MrkActionCombo {
	
	/**
	 * Construct a mrkActionMarkupLayersCombo.
	 */
	public MrkActionMarkupLayersCombo() {
		super(null);
	}
	
	/**
	 * (Loads names, etc).
	 * 
	 * @param context
	 *            Object
	 * @param pkgTitle
	 *            String
	 */
	public void addViewToContext(Object context, String pkgTitle) {
		super.addViewToContext(context, pkgTitle);
		register();
	}

	/**
	 * Shows the layer names in layer order, so a combo index matches an index into
	 * getActiveLayers; with no active markup the combo is reset.
	 */
	private void loadLayerNames() {
		MarkupLayer[] layers = getActiveLayers();

		if (layers != null) {
			String[] layerNames = new String[layers.length];
			for (int i = 0; i < layers.length; i++) {
				layerNames[i] = layers[i].getInformation().getName();
			}
			setValues(layerNames);
		} else {
			resetValues();
		}
	}

	private void selectLayer(MarkupLayer activeLayer) {
		MarkupLayer[] layers = getActiveLayers();
		// Matches by identity. A match selects the entry and records the layer in the profile. No
		// match leaves the current choice unchanged, and a null layer array or active layer resets
		// the combo.
		if (layers != null && activeLayer != null) {
			for (int i = 0; i < layers.length; i++) {
				if (activeLayer == layers[i]) {
					setChoice(i);
					saveLastActiveLayer(activeLayer);
					return;
				}
			}
		} else {
			resetValues();
		}
	}
	
	
	private void saveLastActiveLayer(MarkupLayer layer)
	{
		getProfile().addString("Markup Options", "LastActiveLayer", 
				layer.getName());
	}

	/**
	 * Appearently available for external use like layer list view, etc.
	 * @param i
	 * @return
	 */
	public MarkupLayer getLayer(int i) {
		MarkupLayer[] layers = getActiveLayers();
		// Callers must pass an index within the active layer array; the index is not range-checked
		// here.
		return layers != null ? layers[i] : null;
	}

	/**
	 * Activates the chosen layer.
	 * 
	 * @param choice
	 *            int
	 */
	public void choiceAction(int choice) {
		MarkupLayer[] layers = getActiveLayers();
		// Out-of-range or stale choices are ignored.
		if (layers == null || choice < 0 || choice >= layers.length) {
			return;
		}
		// Activating, notifying and saving happen only when the choice differs from the current
		// active layer.
		if (getMarkupBean().getActiveMarkupLayer() != layers[choice]) {
			getMarkupBean().setActiveMarkupLayer(layers[choice]);
			getMarkupBean().notifyMarkupChanged();
			saveLastActiveLayer(layers[choice]);
		}
		// Runs whether or not the layer changed; the mode is set to 'A' again with false.
		if (getMarkupBean().getActionMode() == 'A') {
			getMarkupBean().setActionMode('A', false);
		}
	}

	/**
	 * Update layers combo.
	 */
	public void updateLayers() {
		loadLayerNames();
		MarkupBean bean = getMarkupBean();
		if (bean != null) {
			selectLayer(bean.getActiveMarkupLayer());
		}
	}

	public void viewActivated() {
		setEnabled(true);
		updateLayers();
	}

	public void onMarkupEvent(MarkupEvent e) {
		switch (e.getEvent()) {
		case 8:
		case 10:
		case 11:
		case 12:
			updateLayers();
			break;
		}
	}

	private MarkupLayer[] getActiveLayers() {
		if (getMarkupBean() == null) {
			return null;
		}
		Markup activeMarkup = getMarkupBean().getActiveMarkup();
		if (activeMarkup == null) {
			return null;
		}
		return activeMarkup.getLayers();
	}
	
	public void setEnabled(boolean enabled)
	{
	    // Does nothing before the combo box exists. Otherwise the combo is enabled only when
	    // requested and no collaboration session is active.
	    if (comboBox != null)
        {
            boolean clbOn = false;
            if (getPerformer().getCollaborationBean() != null 
                    && getPerformer().getCollaborationBean().isInSession())
            {
                clbOn = true;
            }
            // Disable Layer operations if online.
            comboBox.setEnabled(enabled && !clbOn);
        }
	}
}
