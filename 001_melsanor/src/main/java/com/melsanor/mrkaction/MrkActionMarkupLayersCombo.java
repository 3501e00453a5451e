/*
 * Combo box listing the layers of the active markup and keeping its selection in step with the
 * bean's active layer. In choiceAction, a user choice sets the bean's active layer and sends a
 * markup-changed notification. Markup events and view activation rebuild the list through
 * updateLayers and then reselect the active layer. Both paths record the chosen layer's name under
 * Markup Options, LastActiveLayer in the profile.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.event.MarkupEvent;

public class MrkActionMarkupLayersCombo extends MrkActionCombo {

	public MrkActionMarkupLayersCombo() {
		super(null);
	}

    public void addViewToContext(Object context, String viewClass) {
        super.addViewToContext(context, viewClass);
        register();
    }

    private void updateLayerChoices() {
        MarkupLayer[] layers = getLayers();
        if (layers != null){
            String[] names = new String[layers.length];
            for (int i = 0; i < layers.length; i ++)
                names[i] = layers[i].getInformation().getName();
            setValues(names);
        }else
            resetValues();
    }
    
    private void selectLayer(MarkupLayer layer) {
        MarkupLayer[] layers = getLayers();
        // Layers are matched by identity. A layer missing from the list leaves the combo as it is,
        // while a null layer or an absent layer list clears it.
        if (layers != null && layer != null) {
            for (int i = 0; i < layers.length; i++)
                if (layer == layers[i]) {
                    setChoice(i);
                    saveLastActiveLayer(layer);
                    return;
                }
            return;
        }

        resetValues();
    }

    private void saveLastActiveLayer(MarkupLayer layer) {
        getProfile().addString("Markup Options", "LastActiveLayer", layer.getName());
    }

	public MarkupLayer getLayer(int i) {
		MarkupLayer[] all = getLayers();
		// When layers exist the index must lie within the array; the method returns null when
		// there is no bean or no active markup.
		return all != null ? all[i] : null;
	}

	/**
	 * Choice changed by the user
	 */
	public void choiceAction(int i) {
		MarkupLayer[] layers = getLayers();
		if (layers != null && i >= 0 && i < layers.length) {
            // Reselecting the current layer skips the change notification and the profile write.
            if (getMarkupBean().getActiveMarkupLayer() != layers[i]) {
                getMarkupBean().setActiveMarkupLayer(layers[i]);
                getMarkupBean().notifyMarkupChanged();
                
                saveLastActiveLayer(layers[i]);
            }
            // After any valid index, action mode A is set again with false.
            if (getMarkupBean().getActionMode() == 'A')
				getMarkupBean().setActionMode('A', false);
		}
	}

	/**
	 * Update layers list in the combo box
	 */
	public void updateLayers() {
        updateLayerChoices();

		MarkupBean myBean = getMarkupBean();
		if (myBean != null)
			selectLayer(myBean.getActiveMarkupLayer());
	}

	public void viewActivated() {
		setEnabled(true);
		updateLayers();
	}

	public void onMarkupEvent(MarkupEvent e) {
		switch (e.getEvent()) {
		case MarkupEvent.ONCREATEMARKUP:
		case MarkupEvent.ONACTIVEMARKUPCHANGED:
		case MarkupEvent.ONMARKUPSAVED:
		case MarkupEvent.ONMARKUPCHANGED:
			updateLayers();
			break;
		}
	}

	private MarkupLayer[] getLayers() {
		// Returns null when there is no bean or no active markup; updateLayerChoices treats that
		// as an empty list.
		if (getMarkupBean() == null)
			return null;
		Markup markup = getMarkupBean().getActiveMarkup();
		return markup != null ? markup.getLayers() : null;
	}

	public void setEnabled(boolean enabled) {
		if (comboBox != null) {

			boolean isInCLB = false;
			// Whatever the flag, the combo stays disabled throughout a collaboration session;
			// without a combo box the call does nothing.
			if (getPerformer().getCollaborationBean() != null
					&& getPerformer().getCollaborationBean().isInSession())
				isInCLB = true;
			comboBox.setEnabled(enabled && !isInCLB);
		}
	}
}
