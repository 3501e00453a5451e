package com.melsanor.ecadaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.LayerSet;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.ecadaction.dialogs.EcadLayersDialog;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.VueFrame;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class implements the action to open the layers dialog.
 */
public class EcadActionViewLayers extends VueActionMultiMenu {
  ///////////////////////////////////////////////////////////////////////
  // private members
  ///////////////////////////////////////////////////////////////////////
  /**
   * Layer dialog.
   */
  private EcadLayersDialog dialog = null;
  /**
   * Default layer set name in English
   */
  private static final String DEFAULT_LAYER_SET = "(Default)";
  /**
   * This are the actions to define the menu for Layers.
   */
  private static final String[] ACTION_NAMES = {
      "VIEW_LAYERS",
  };
  /**
   * Event key for custom layer set entities information.
   */
  public static final String CUSTOM_LAYERSETS = "CUSTOM_LAYERSETS";
  /**
   * Event key for current layer set information.
   */
  public static final String CURRENT_LAYERSET = "CURRENT_LAYERSET";
  /**
   * Event key for dialog open/close state.
   */
  public static final String DIALOG_ACTION = "DIALOG_ACTION";
  /**
   * Event key for current editing layerset.
   */
  public static final String SELECTED_LAYERSET = "SELECTED_LAYERSET";


  ///////////////////////////////////////////////////////////////////////
  //  constructors
  ///////////////////////////////////////////////////////////////////////
  /**
   * constructor
   */
  public EcadActionViewLayers() {
    super(null, null, ACTION_NAMES, null);
    setItemView((byte) 0, 3);
    setCollaborationEventListener(true);
    setModelListener(true);
  }


  ///////////////////////////////////////////////////////////////////////
  //  methods from superclass
  ///////////////////////////////////////////////////////////////////////
  /**
   * Sets the frame containing the GUI
   *
   * @param frame the frame containing the GUI
   */
  public void setFrame(VueFrame frame) {
    super.setFrame(frame);
    frame.putProperty("EcadActionViewLayers", this);
  }

  //////////////////////////////////////////////////////////////
  //  methods
  //////////////////////////////////////////////////////////////
  /**
   * static method to show layers dialog from external point
   *
   * @param frame VueFrame
   */
  public static void showLayersDialog(VueFrame frame) {
    EcadActionViewLayers layers = null;

    // The instance is looked up under the key that setFrame registers, so nothing is shown until
    // setFrame has run for this frame.
    layers =
        (EcadActionViewLayers) frame.getProperty(
        "EcadActionViewLayers");
    if (layers != null) {
      // The toggle state is set before choiceAction, so the menu check mark matches whether the
      // dialog is about to open or close.
      layers.setChoice(0, layers.getDialog() == null);
      layers.choiceAction(0);
    }
  }


  ////////////////////////////////////////////////////////////////
  //  methods
  ////////////////////////////////////////////////////////////////
  /**
   * Set Layers Dialog
   *
   * @param dialog Layers Dialog
   */
  private void setDialog(EcadLayersDialog dialog) {
    this.dialog = dialog;
  }

  /**
   * Get Layers Dialog
   *
   * @return Layers Dialog
   */
  private EcadLayersDialog getDialog() {
    return dialog;
  }

  /**
   * display layers dialog
   */
  public void displayLayersDialog() {
    Vue2DController controller = null;
    String currentLayerSet = null;

    if (getDialog() == null) {
      setDialog(new EcadLayersDialog(getFrame(), this));
      addDialogListener(getDialog());
    }

    setChoice(0, true);

    controller = getPerformer().getController().get2DController();
    currentLayerSet = controller.getCurrentLayerSet();

    // With no current layer set, the default name is written back to the controller, so the dialog
    // and later broadcasts use the same value.
    if (currentLayerSet == null) {
      currentLayerSet = DEFAULT_LAYER_SET;
      controller.setCurrentLayerSet(currentLayerSet);
    }
    getDialog().setSelectedLayerSet(currentLayerSet);
    // Peers are notified before show(), so the broadcast already carries the selected layer set
    // and an open-dialog flag of true.
    notifyLayersEvent();
    getDialog().show();
  }

  /**
   * Method be called when the dialog is being closing
   */
  protected void onDialogClosing() {
    setChoice(0, false);
    // Clearing the reference makes the next choiceAction build a new dialog, and makes the
    // broadcast below report the dialog as closed.
    setDialog(null);
    notifyLayersEvent();
  }
  /**
   * Close the layers dialog from external point
   */
  private void closeDialog() {
    EcadLayersDialog layersDialog = null;

    layersDialog = getDialog();
    if (layersDialog != null) {
      layersDialog.close();
    }
  }

  /**
   * Show the layer dialog in response to the menu/button being activated.
   *
   * @param selectionIndex The index of the selected view option from the menu
   *        or button call.
   */
  public void choiceAction(int selectionIndex) {
    // A dialog object that exists but is hidden counts as closed, so the action reopens it instead
    // of trying to close it.
    if (getDialog() == null || !getDialog().isShowing()) {
      displayLayersDialog();
    } else {
      closeDialog();
    }
  }

  /**
   * Broadcast dialog/layerset setting event in collaboration mode
   */
  public void notifyLayersEvent() {
    notifyLayersEvent(null);
  }

  /**
   * Broadcast dialog/layerset setting event in collaboration mode.
   *
   * @param layers a PAN_LAYER array.
   */
  public void notifyLayersEvent(PAN_LAYER[] layers) {
    VueModelEvent event = null;
    Hashtable hashtable = null;
    Vue2DController controller = null;
    Vue2DEntity[] entities = null;
    Object[] params = null;
    String currentLayerSet = null;
    String selectedLayerSet = null;
    LayerSet layerSet = null;
    PAN_LAYER[] layerStates = null;
    CollaborationBean clbBean = null;

    clbBean = getPerformer().getCollaborationBean();

    // Nothing is broadcast outside a live collaboration session.
    if (clbBean == null || !clbBean.isInSession()) {
      return;
    }

    entities = getLayerSetEntities();
    hashtable = new Hashtable(3);

    controller = getPerformer().getController().get2DController();

    if (entities != null) {
      params = new Object[entities.length];

      for (int i = 0; i < entities.length; ++i) {
        currentLayerSet = entities[i].getName();
        layerSet = controller.getCustomLayerSet(entities[i].getName());

        layerStates = null;
        if (layerSet != null) {
          layerStates = layerSet.getLayers();
        }

        // Each entry is a pair {name, layer states}; the states may be null when the controller
        // has no custom set of that name, and receivers skip such pairs.
        params[i] = new Object[] {currentLayerSet, layerStates};
      }

      hashtable.put(CUSTOM_LAYERSETS, params);
    }

    currentLayerSet = controller.getCurrentLayerSet();
    if (currentLayerSet != null) {
      hashtable.put(CURRENT_LAYERSET, currentLayerSet);

      // Explicit layer states are sent only for "User Defined", because that set is not stored
      // under its name and peers cannot look it up.
      if (currentLayerSet.equals("User Defined") && layers != null) {
        hashtable.put("User Defined", layers);
      }
    }

    // Always present, because the receiver unboxes this flag without a null check.
    hashtable.put(DIALOG_ACTION, new Boolean(getDialog() != null));

    if (getDialog() != null) {
      selectedLayerSet = getDialog().getSelectedLayerSetName();
      if (selectedLayerSet != null) {
        hashtable.put(SELECTED_LAYERSET, selectedLayerSet);
      }
    }

    // broadcast collaboration event
    event =
        new VueModelEvent(VueModelEvent.ONSETLAYERS, null, null, hashtable);
    getPerformer().getVueEventBroadcaster().notifyListeners(event);
  }

  /**
   * Collect all layer set entities.
   *
   * @return a Vue2DEntity array.
   */
  private Vue2DEntity[] getLayerSetEntities() {
    LayerEntityCollector collector = null;
    Vue2DEntity[] entities = null;
    Vector vector = null;

    collector = new LayerEntityCollector(this);
    collector.addType("LAYERSET");
    getPerformer().getController().get2DController().getCustomEntities()
        .enumEntities(collector);

    vector = collector.getEntities();

    if (vector != null && vector.size() > 0) {
      entities = new Vue2DEntity[vector.size()];
      vector.copyInto(entities);
    }

    return entities;
  }

  /**
   * Dispatched by VueBean via ProjectEvent
   * @param vueEvent the vue event
   */
  public void onFileEvent(VueEvent vueEvent) {
    // Event 1 closes the dialog so it does not keep showing layer data from the previous file.
    switch (vueEvent.getEvent()) {
      case VueEvent.ONACTIVEVIEW:
        setEnabledByCurrentState();
        closeDialog();
        break;

      case VueEvent.ONSETTINGFILE:
        setEnabled(false);
        break;
    }
  }

  /**
   * This routine is called internally by the VueActionMultiMenu
   * class to set the enabling flags for itself and all of its
   * sublevel menus/buttons.
   */
  protected void enableAll() {
    PAN_CtlFileInfo fileInfo = null;
    boolean enabled = false;
    PAN_LAYER[] layers = null;


    fileInfo = getPerformer().getFileInfo();

    if (fileInfo != null &&
        fileInfo.getType() == 2) {
      enabled = true;

      // Layers are never enabled in compare views, even for a file of the right type.
      if (getPerformer() instanceof CompareVueBean) {
        enabled = false;
      }

      layers = getPerformer().getLayersState();

      // A file with no layers leaves the action disabled.
      if (layers == null || layers.length <= 0) {
        enabled = false;
      }
    }

    setEnabled(enabled);
  }

  /**
   * process the collaboration event.
   *
   * @param event the collaboration event.
   */
  public void onCollaborationEvent(CollaborationEvent event) {
    RemoteModelEvent event0 = null;
    Object data = null;
    Object[] params = null;
    Object[] layerSetInfo = null;
    Hashtable hashtable = null;
    Vue2DEntity[] entities = null;
    Vue2DController controller = null;
    String string = null;
    boolean dialogAction = false;
    int eventCode = 0;

    switch (event.getEvent()) {
      // Either of these events resends the full layer state, but only from the controlling
      // participant on an ECAD page.
      case CollaborationEvent.ONINITSESSION:
      case CollaborationEvent.ONSETFILE:
        if (isInClbModeAndController() &&
            getPerformer().isEcadPage()) {
          notifyLayersEvent();
        }
        break;
      case CollaborationEvent.ONJOINSESSION:
      case CollaborationEvent.ONLEAVESESSION:
      case CollaborationEvent.ONGRANTCONTROL:
      case CollaborationEvent.ONLOCKUNLOCKVIEW:
        setEnabledByCurrentState();
        if (getDialog() != null) {
          getDialog().setLocked(isInClbModeAndViewLocked());
        }
        break;
      case CollaborationEvent.ONREMOTEMODELEVENT:
        // Remote layer changes are applied only while the view is locked to the session; otherwise
        // the local user keeps their own layer state.
        if (isInClbModeAndViewLocked()) {
          event0 = (RemoteModelEvent) event.getParameter();
          eventCode = event0.getEvent();
          hashtable = null;

          controller = getPerformer().getController().get2DController();

          switch (eventCode) {
            case 20:
              data = event0.getParameter();
              hashtable = (Hashtable) data;

              params = (Object[]) hashtable.get(CUSTOM_LAYERSETS);
              string = (String) hashtable.get(CURRENT_LAYERSET);
              // A null DIALOG_ACTION would throw here; notifyLayersEvent always sets it.
              dialogAction = ((Boolean) hashtable.get(DIALOG_ACTION)).
                  booleanValue();

              // remove all custom layer set information.
              entities = getLayerSetEntities();
              if (entities != null && entities.length > 0) {
                for (int i = 0; i < entities.length; ++i) {
                  controller.removeCustomLayerSet(entities[i].getName());
                }
              }

              if (params != null && params.length > 0) {
                // process custom layer sets
                for (int i = 0; i < params.length; ++i) {
                  layerSetInfo = (Object[]) params[i];
                  // Entries without a name or without layer states are skipped rather than added
                  // as empty sets.
                  if (layerSetInfo[0] == null || layerSetInfo[1] == null) {
                    continue;
                  }
                  controller.addCustomLayerSet(
                       (String) layerSetInfo[0],
                       (PAN_LAYER[]) layerSetInfo[1]);
                }
              }

              // set current layer set if necessary.
              if (string != null) {
                // The current set is applied after the custom sets are rebuilt, so a custom name
                // resolves to the set just added.
                controller.setCurrentLayerSet(string);
              }

              // process dialog
              if (dialogAction) {
                if (getDialog() == null) {
                  // A dialog opened from a remote event is locked at once, so a participant cannot
                  // edit layers while following the controller.
                  displayLayersDialog();
                  if (getDialog() != null) {
                    // refresh lock.
                    getDialog().setLocked(isInClbModeAndViewLocked());
                  }
                } else {
                  // An already open dialog is refreshed from the received table instead of being
                  // rebuilt.
                  getDialog().restoreLayerState(hashtable);
                }
              } else {
                closeDialog();
              }

              break;
            case 22:
              string = (String) event0.getParameter();
              if (string != null) {
                controller.setCurrentLayerSet(string);
              }
              break;
          }
        }
        break;
    }
  }
}// end of class EcadActionViewLayers
