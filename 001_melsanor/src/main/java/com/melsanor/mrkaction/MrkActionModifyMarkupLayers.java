/*
 * Opens a layer dialog over all markups, read-only while a collaboration session is active, and on
 * confirm applies the dialog's layer items to the bean. Changed items without a layer create a new
 * layer from a fresh PAN_LAYER, while changed items with a layer receive new information carrying
 * the edited name, visibility and colour. Next, the dialog's selected layer becomes active and
 * each layer that existed before but no item still references is removed. Finally a selection on a
 * hidden layer is cleared, and the bean is notified and repainted if anything changed.
 */
package com.melsanor.mrkaction;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.Property;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.mrkaction.dialogs.MarkupLayerDialog;
import com.melsanor.mrkaction.dialogs.MarkupLayerItem;
import com.melsanor.util.Util;
import com.melsanor.vueframe.MarkupUtils;

import java.util.Vector;

/**
 * Allows the user to get more information about layers in the markup, to create
 * a new layer, or to change the properties of a layer
 *
 */
public class MrkActionModifyMarkupLayers extends MrkActionMultiMenuWithCombo {

    public MrkActionModifyMarkupLayers() {
        super("MODIFY_MARKUP_LAYERS", "MODIFY_MARKUP_LAYERS_RMB", null);
        setComboAction(new MrkActionMarkupLayersCombo());
        setComboForced(false);
    }

    /**
     * The choice path and the button path open the same dialog.
     */
    public void choiceAction() {
        buttonPressed();
    }
    // Called when the menu / list is pushed in or the button is pressed.

    public void buttonPressed() {
        // Determine if we are allowed to make changes, or only view info.
        boolean readOnly = false;
        // Read-only only when a collaboration bean exists and reports being in a session.
        if (getPerformer().getCollaborationBean() != null) {
            readOnly = getPerformer().getCollaborationBean().isInSession();
        }
        MarkupLayerDialog dialog = new MarkupLayerDialog(getFrame());
        Property p = getPerformer().getMarkupProperty();
        dialog.setNewLabelAllowed(MarkupUtils.getGuiOption(p,
                "AllowNewLayers", true));
        dialog.setEditAllowed(MarkupUtils.getGuiOption(p,
                "AllowModifyLayers", true));
        dialog.showMarkups(getMarkupBean().getMarkups(),
                getMarkupBean().getActiveMarkup());
        // In a collaboration session, layers may not be changed.
        dialog.setReadOnly(readOnly);
        dialog.show();

        // Layers are collected before any new layer is created, so new layers never enter the
        // removal check below.
        if (dialog.isConfirmed()) {
            // Collect current layers
            MarkupLayer[] layers = collectLayers(getMarkupBean());
            // Determine which have changed, which are new, and which are gone
            MarkupLayerItem[] items = dialog.getLayers();
            MarkupLayerItem itemSelected = dialog.getSelectedLayer();
            MarkupLayer toBeSelected = null;
            boolean dirty = false;
            for (int i = 0; i < items.length; i++) {
                if (items[i].isChanged()) // layer is changed
                {
                    dirty = true;
                    if (items[i].getLayer() == null) // new Layer
                    {
                        // Create from the information of the item
                        MarkupLayer layer;
                        // New layer information starts from zeros and an empty name; state is 1
                        // when visible, otherwise 0, and the Java colour is converted to Windows
                        // RGB.
                        PAN_LAYER info = new PAN_LAYER(0, "", 0, 0, 0);
                        info.setName(items[i].getName());
                        info.setState(items[i].isVisible() ? 1 : 0);
                        info.setColor(Util.jToWinRGB(items[i].getColor()));
                        layer = getMarkupBean().createMarkupLayer(info);
                        // Linking the new layer to its item lets the removal loop find it and lets
                        // it be chosen as the active layer.
                        items[i].setLayer(layer, true);
                    } else // Changed layer
                    {
                        MarkupLayer layer = items[i].getLayer();
                        PAN_LAYER info = layer.getInformation();
                        if (info == null) {
                            // A layer without information gets the same default as a new layer.
                            info = new PAN_LAYER(0, "", 0, 0, 0); // just in case.
                        }
                        // A new PAN_LAYER built from info takes the edits and is then set on the
                        // layer.
                        PAN_LAYER newInfo = new PAN_LAYER(info);
                        newInfo.setName(items[i].getName());
                        newInfo.setState(items[i].isVisible() ? 1 : 0);
                        newInfo.setColor(Util.jToWinRGB(items[i].getColor()));
                        layer.setInformation(newInfo);
                    }
                }
            }
            MarkupLayer activeLayer = getMarkupBean().getActiveMarkupLayer();
            if (itemSelected != null) {
                toBeSelected = itemSelected.getLayer();
            }

            // Switching to a different layer counts as a change; reselecting the active one does
            // not.
            if ((toBeSelected != null) && (activeLayer != toBeSelected)) {
                getMarkupBean().setActiveMarkupLayer(toBeSelected);
                dirty = true;
            }

            // A layer no item references was deleted in the dialog; the nested scan compares
            // references, not names.
            for (int i = 0; i < layers.length; i++) {
                boolean found = false;
                for (int ii = 0; ii < items.length; ii++) {
                    if (items[ii].getLayer() == layers[i]) {
                        found = true;
                        break;
                    }
                }
                if (!found) // no longer there then remove
                {
                    boolean status = getMarkupBean().removeMarkupLayer(layers[i]);

                    // A removal marks the change only when the bean reports success.
                    if (!dirty && status) {
                        dirty = true;
                    }
                }
            }
            MarkupEntity selection = getMarkupBean().selectionGetEntity();
            // A selected entity whose layer was just hidden would stay selected while invisible,
            // so the selection is dropped.
            if ((selection != null)
                    && !selection.getMarkupLayer().isVisible()) {
                getMarkupBean().selectionClear();
            }

            if (dirty) {
                getMarkupBean().notifyMarkupChanged();
                getMarkupBean().repaint();
            }
        }
    }

    // Returns the layers of all markups in the bean.

    static MarkupLayer[] collectLayers(MarkupBean markupbean) {
        // Null markups yield an empty array.
        Markup[] markups = markupbean.getMarkups();
        MarkupLayer[] layers;
        Vector all = new Vector();
        if (markups != null) {
            for (int i = 0; i < markups.length; i++) {
                layers = markups[i].getLayers();

                for (int ii = 0; ii < layers.length; ii++) {
                    all.addElement(layers[ii]);
                }
            }
        }
        // Layers of every markup, in markup order, are copied into an array of exactly the
        // gathered size.
        layers = new MarkupLayer[all.size()];
        all.copyInto(layers);
        return layers;
    }
}
