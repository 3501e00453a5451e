package com.melsanor.mrkaction;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.Property;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.mrkaction.dialogs.LayerRow;
import com.melsanor.mrkaction.dialogs.LayersDialog;
import com.melsanor.util.Util;
import com.melsanor.vueframe.MarkupDialogs;

import java.util.Vector;

/** -----------------------------------------------------------------------------
 *
 * MrkActionModifyMarkupLayers provides a dialog to allow the user to add,
 *  remove and modify layers in the Markup
 */
public class MrkActionModifyMarkupLayers extends MrkActionMultiMenuWithCombo {
  /**
   * Creates a new modify markup layers action
   *
   * @see com.melsanor.mrkaction.MrkActionMultiMenuWithCombo#MrkActionMultiMenuWithCombo
   */
  public MrkActionModifyMarkupLayers() {
    super("MODIFY_MARKUP_LAYERS", "MODIFY_MARKUP_LAYERS_RMB", null);

    setComboAction(new MrkActionMarkupLayersCombo());
    setComboEditable(false);
  }

  /** ---------------------------------------------------------------------------
   * This method is called whenever this component is selected from the menu.
   */
  @Override
  public void choiceAction() {
    buttonPressed();
  }

  /** ---------------------------------------------------------------------------
   * This method is called whenever the button associated with this combo is
   *  pressed. It displays a dialog which shows all of the layers in the Markup
   *  and allows the user to add, delete and rename layers as well as control
   *  which one of the layers is active.
   *
   * @see com.melsanor.markupbean.MarkupLayer
   */
  @Override
  public void buttonPressed() {
    // Tell the dialog whether a collaboration session is active
    boolean inSession = false;
    // The dialog must know about an active collaboration session; a missing collaboration bean
    // means no session.
    if (getPerformer().getCollaborationBean() != null &&
        getPerformer().getCollaborationBean().isInSession())
      inSession = true;

    LayersDialog dialog = new LayersDialog(getFrame());
    Property property = getPerformer().getMarkupProperty();
    // Both permissions default to true when the markup property does not set them.
    dialog.setAllowNewLayers(MarkupDialogs.getBooleanProperty(property, "AllowNewLayers", true));
    dialog.setAllowModifyLayers(MarkupDialogs.getBooleanProperty(property, "AllowModifyLayers", true));
    dialog.setMarkups(getMarkupBean().getMarkups(), getMarkupBean().getActiveMarkup());
    dialog.setInSession(inSession);
    dialog.show();
    if (dialog.getResult()) {
      // All existing layers are captured before any rows are applied, so layers created below are
      // not in this list and cannot be deleted by the removal pass.
      MarkupLayer[] layers = getAllLayers(getMarkupBean());
      LayerRow[] layerRows = dialog.getLayerRows();
      LayerRow activeRow = dialog.getActiveRow();

      // now update the layers in the markupbean by comparing to the layers
      //  in the internal list
      boolean isModified = false;
      PAN_LAYER layerInfo = null;
      for (int i = 0; i < layerRows.length; i++) {
        if (layerRows[i].isModified()) {
          isModified = true;
          MarkupLayer layer = layerRows[i].getLayer();
          // A row without a layer is new; it is created and bound back to the row so the removal
          // pass finds it.
          if (layer == null) {
            // this is a new layer so add it to markup
            PAN_LAYER info = new PAN_LAYER();
            info.setName(layerRows[i].getName());
            // Visibility is stored as state 1 for visible and 0 for hidden.
            info.setState(layerRows[i].isVisible() ? (byte) 1 : (byte) 0);
            info.setColor(Util.jToWinRGB(layerRows[i].getColor()));
            layer = getMarkupBean().createMarkupLayer(info);
            layerRows[i].setLayer(layer, true);
          } else {
            // get the current layer information
            MarkupLayer internalLayer = layerRows[i].getLayer();
            layerInfo = internalLayer.getInformation();
            // A layer without information gets a default one, so the copy below always has a base.
            if (layerInfo == null)
              layerInfo = new PAN_LAYER();
            // Changes go to a copy that replaces the layer's information in one call, rather than
            // editing the stored object in place.
            PAN_LAYER newLayerInfo = new PAN_LAYER(layerInfo);

            // modify the values that have changed on the internal layer
            newLayerInfo.setName(layerRows[i].getName());
            newLayerInfo.setState(layerRows[i].isVisible() ? (byte) 1 : (byte) 0);
            newLayerInfo.setColor(Util.jToWinRGB(layerRows[i].getColor()));

            internalLayer.setInformation(newLayerInfo);
          }
        }
      }

      // get the activeLayer from markup
      MarkupLayer currentActiveLayer = getMarkupBean().getActiveMarkupLayer();
      // check to see if the activeLayer in the dialog is different from the
      //  one in Markup
      MarkupLayer markupActiveLayer = null;
      if (activeRow != null)
        markupActiveLayer = activeRow.getLayer();
      // The active layer is switched only when the dialog picked one that differs from the current
      // one.
      if (markupActiveLayer != null && currentActiveLayer != markupActiveLayer) {
        // set the active layer to be the active layer selected in the dialog
        getMarkupBean().setActiveMarkupLayer(markupActiveLayer);
        isModified = true;
      }

      // now any layers left in the layers list must be deleted
      for (int i = 0; i < layers.length; i++) {
        boolean exists = false;
        for (int j = 0; j < layerRows.length; j++) {
          if (layerRows[j].getLayer() == layers[i]) {
            exists = true;
            break;
          }
        }
        if (!exists) {
          // delete the layer in markup because there is no longer a row for
          //  this layer in the dialog
          boolean deleteSuccessful = getMarkupBean().removeMarkupLayer(layers[i]);
          // A failed delete does not count as a modification.
          if (!isModified && deleteSuccessful)
            isModified = true;
        }
      }

      // clear the selection if the selected entity is on a layer that is no
      //  longer visible
      MarkupEntity activeEntity = getMarkupBean().selectionGetEntity();
      // A selection on a layer that was just hidden is cleared so the selection never stays on an
      // invisible entity.
      if (activeEntity != null && !activeEntity.getMarkupLayer().isVisible())
        getMarkupBean().selectionClear();

      // if anything was changed then notify the MarkupBean
      if (isModified) {
        getMarkupBean().notifyMarkupChanged();
        getMarkupBean().repaint();
      }
    }
  }

  /**--------------------------------------------------------------------------
   * Gets all of the layers in all of the pages of a MarkupBean
   *
   * @return The array of MarkupLayer objects
   * @param bean The MarkupBean to check
   * @see com.melsanor.markupbean.MarkupLayer
   */
  static MarkupLayer[] getAllLayers(MarkupBean bean) {
    Markup[] markups = bean.getMarkups();
    // Layers from every page are collected in page order.
    Vector layerVector = new Vector();
    if (markups != null) {
      for (int i = 0; i < markups.length; i++) {
        MarkupLayer[] layers = markups[i].getLayers();
        for (int j = 0; j < layers.length; j++)
          layerVector.addElement(layers[j]);
      }
    }
    MarkupLayer[] layers = new MarkupLayer[layerVector.size()];
    layerVector.copyInto(layers);
    return layers;
  }
}
