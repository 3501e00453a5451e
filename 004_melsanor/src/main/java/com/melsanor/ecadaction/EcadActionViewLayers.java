/*
 * Provides one toggle action that opens and closes a layers dialog, and mirrors layer-set state
 * across a collaboration session. The action registers itself as a frame property, so the static
 * showLayersDialog can reach it from any frame. layersDialog is non-null only while a dialog
 * exists, and notifyLayersEvent reports that as DIALOG_ACTION. In a session, notifyLayersEvent
 * packs the custom layer sets, the current and selected layer set and the dialog state into a
 * Hashtable. It sends these in an ONSETLAYERS model event. When the view is locked,
 * onCollaborationEvent unpacks the remote form of that event, replaces the local custom layer sets
 * and opens, updates or closes the dialog to match the sender.
 */
package com.melsanor.ecadaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.LayerSet;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.ecadaction.dialogs.LayersDialog;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.VueFrame;

import java.util.Hashtable;
import java.util.Vector;

public class EcadActionViewLayers extends VueActionMultiMenu {
	/**
	 * Fallback current layer set when the controller reports none.
	 */
	private static final String DEFAULT_LAYERSET_NAME = "(Default)";
	private static final String[] VIEW_LAYERS_ACTION_NAMES = {"VIEW_LAYERS"};
	/**
	 * Null whenever no dialog exists; onDialogClosing resets it, and whether it is null is what
	 * notifyLayersEvent sends as DIALOG_ACTION.
	 */
	private LayersDialog layersDialog = null;
	/**
	 * Keys of the Hashtable built by notifyLayersEvent and read back in onCollaborationEvent, so
	 * both sides must agree on them.
	 */
	public static final String KEY_CUSTOM_LAYERSETS = "CUSTOM_LAYERSETS";
	public static final String KEY_CURRENT_LAYERSET = "CURRENT_LAYERSET";
	public static final String KEY_DIALOG_ACTION = "DIALOG_ACTION";
	public static final String KEY_SELECTED_LAYERSET = "SELECTED_LAYERSET";

	public EcadActionViewLayers() {
		super(null, null, VIEW_LAYERS_ACTION_NAMES, null);
		setItemView((byte) 0, 3);
		setCollaborationEventListener(true);
		setModelListener(true);
	}
	
	public void setFrame(com.melsanor.vueframe.VueFrame frame) {
		super.setFrame(frame);
		if(frame != null) {
			// Stored under this fixed key so showLayersDialog can find the instance through the
			// frame alone.
			frame.setFrameProperty("EcadActionViewLayers", this);
		}
	}
	
	public static void showLayersDialog(VueFrame frame) {
		EcadActionViewLayers action = (EcadActionViewLayers)frame.getFrameProperty("EcadActionViewLayers");
		if(action != null) {
			// Choice 0 is marked selected only when no dialog exists yet; choiceAction then closes
			// a showing dialog or displays one.
			action.setChoice(0, action.getLayersDialog() == null);
			action.choiceAction(0);
		}		
	}

	private void setLayersDialog(LayersDialog dialog) {
		this.layersDialog = dialog;
	}

	private LayersDialog getLayersDialog() {
		return layersDialog;
	}

	public void displayLayersDialog() {
		if (getLayersDialog() == null) {
			// Created lazily and reused until onDialogClosing drops it, so only one dialog exists
			// per action.
			setLayersDialog(new LayersDialog(
					getFrame(), this));
			addDialogListener(getLayersDialog());
		}

		setChoice(0, true);
		String currentLayerSet;
		Vue2DController controller = getPerformer().getController()
				.get2DController();
		currentLayerSet = controller.getCurrentLayerSet();
		//currentLayerSet may be null if no custom layersets have been modified
		//in this case, we need to initialize the current layerset to be default
		if (currentLayerSet == null) {
			currentLayerSet = DEFAULT_LAYERSET_NAME;
			// Writing the default back to the controller means the name broadcast below is never
			// null after this point.
			controller.setCurrentLayerSet(currentLayerSet);
		}
		getLayersDialog().setCurrentLayerSet(currentLayerSet);
		// Peers are told the dialog is open before it is shown here.
		notifyLayersEvent();
		getLayersDialog().show();
	}

	protected void onDialogClosing() {
		setChoice(0, false);
		// Clearing the reference makes the next display build a new dialog, and makes the
		// following notification send DIALOG_ACTION false so locked peers close theirs.
		setLayersDialog(null);
		notifyLayersEvent();
	}
	
	private void closeLayersDialog() {
		LayersDialog dialog = getLayersDialog();
		if (dialog != null) {
			// The field is not cleared here.
			dialog.close();
		}
	}

	public void choiceAction(int choice) {
		// A dialog that exists but is hidden is redisplayed rather than closed.
		if (getLayersDialog() != null && getLayersDialog().isShowing()) {
		    closeLayersDialog();
		} else { 
			displayLayersDialog();
		}
	}

	/**
	 * fire custom layersets collaboration event
	 */
	public void notifyLayersEvent() {
		// With null, no "User Defined" layers are ever attached to the event.
		notifyLayersEvent(null);
	}
	public void notifyLayersEvent(PAN_LAYER[] layers) {
		CollaborationBean clb = getPerformer().getCollaborationBean();
		// Outside a session nothing is built or sent.
		if (clb == null || !clb.isInSession()) {
			//no need to fire model layers event if we are not in session
			return;
		}
		Vue2DEntity[] customLayersetEntities = getCustomLayerSetEntities();
		Hashtable layersetsEventInfo = new Hashtable(3);
		Vue2DController controller = getPerformer().getController().get2DController();
		if (customLayersetEntities != null) {
			// Example: custom entities "A" and "B" give {{"A", layersA}, {"B", layersB}}. A name
			// whose LayerSet lookup fails is sent with null layers, and the receiver skips that
			// entry.
			Object layersetInfo[] = new Object[customLayersetEntities.length];
			for (int i = 0; i < customLayersetEntities.length; i++) {
				// each entry holds the custom layerset name and its PAN_LAYER[]
				String customLayersetName = customLayersetEntities[i].getName();
				LayerSet customLayerset = controller.getCustomLayerSet(
						customLayersetEntities[i].getName());
				PAN_LAYER[] customLayers = null;
				if (customLayerset != null) {
					customLayers = customLayerset.getLayers();
				}

				layersetInfo[i] = new Object[] { customLayersetName, customLayers };
			}
			// The key is absent when there are no custom entities; a receiver then removes its own
			// custom sets and adds none.
			layersetsEventInfo.put(KEY_CUSTOM_LAYERSETS, layersetInfo);
		}
		// here we don't care the currently mode: clb/normal.
		String currentLayerSetName = controller.getCurrentLayerSet();
		// add currentLayerSet to Hashtable
		if (currentLayerSetName != null) {
			layersetsEventInfo.put(KEY_CURRENT_LAYERSET, currentLayerSetName);
			//for "User Defined", the corresponding layer information is also passed since it is not a
			//custom layerset
			if(currentLayerSetName.equals("User Defined") && layers != null) {
				// "User Defined" is not a custom layer set, so its layers travel under its own
				// name, and only when the caller supplied them.
				layersetsEventInfo.put("User Defined", layers);
			}
		}
		// Always present, so the receiver can unbox it without a null check.
		layersetsEventInfo.put(KEY_DIALOG_ACTION, new Boolean(
				getLayersDialog() != null));
		if (getLayersDialog() != null) {
			String selectedLayerSet = getLayersDialog().getSelectedLayerSet();
			if (selectedLayerSet != null) {
				layersetsEventInfo.put(KEY_SELECTED_LAYERSET, selectedLayerSet);
			}
		}

		VueModelEvent vme = new VueModelEvent(VueModelEvent.ONSETLAYERS,
				null, null, layersetsEventInfo);
		getPerformer().getVueEventBroadcaster().notifyListeners(vme);
	}

	/**
	 * Enumerates only "LAYERSET" entities among the controller's custom entities, and returns null
	 * rather than an empty array when there are none.
	 */
	private Vue2DEntity[] getCustomLayerSetEntities() {
		LayerSetEntityCollector clctr = new LayerSetEntityCollector();
		clctr.addType("LAYERSET");
		getPerformer().getController().get2DController().getCustomEntities()
				.enumEntities(clctr);
		Vue2DEntity customLayersets[] = null;
		Vector vct = clctr.getEntities();
		if (vct != null && vct.size() > 0) {
			customLayersets = new Vue2DEntity[vct.size()];
			vct.copyInto(customLayersets);
		}
		return customLayersets;
	}

	public void onFileEvent(VueEvent e) {
		switch (e.getEvent()) {
		// Events 1 and 18 re-evaluate enablement and close any dialog; 6 and 19 only disable the
		// action.
		case 1:
		case 18:
			setEnabledByCurrentState();
			closeLayersDialog();
			break;
		case 6:
		case 19:
			setEnabled(false);
			break;
		default:
			break;
		}
	}
	
	protected void enableAll() {
		boolean bEnable = false;
		PAN_CtlFileInfo info = getPerformer().getFileInfo();
		// Enabled only for file type 2, never for a CompareVueBean, and only when the layer state
		// holds at least one layer.
		if(info != null && info.getType() == 2) {
			bEnable = true;
			if(getPerformer() instanceof CompareVueBean) {
				bEnable = false;
			}
			
			// check if there is any layers to see
			PAN_LAYER[] layers = getPerformer().getLayersState();
			if(layers == null || layers.length <= 0) {
				bEnable = false;
			}
		}
		setEnabled(bEnable);
	}

	public void onCollaborationEvent(CollaborationEvent clbE) {
		switch (clbE.getEvent()) {
		case CollaborationEvent.ONINITSESSION:
		case CollaborationEvent.ONSETFILE:
			// The controlling participant re-broadcasts its layer state when a session starts or a
			// file is set on an ECAD page.
			if (isInClbModeAndController() && getPerformer().isEcadPage()) {
				notifyLayersEvent();
			}
			break;

		case CollaborationEvent.ONJOINSESSION:
		case CollaborationEvent.ONLEAVESESSION:
		case CollaborationEvent.ONGRANTCONTROL:
		case CollaborationEvent.ONLOCKUNLOCKVIEW:
			{
				setEnabledByCurrentState();
				if (getLayersDialog() != null) {
					// The dialog is kept in step with the current view-lock state.
					getLayersDialog().setViewLocked(isInClbModeAndViewLocked());
				}
			}
			break;
		case CollaborationEvent.ONREMOTEMODELEVENT:
			{
				// Remote layer changes are applied only in collaboration mode with the view
				// locked.
				if (isInClbModeAndViewLocked()) {
					final int vueEvent = ((RemoteModelEvent) clbE.getParameter())
							.getEvent();
					Vue2DController controller = getPerformer()
							.getController().get2DController();
					if (vueEvent == RemoteModelEvent.ONSETLAYERS) {

						Hashtable customLayersetsInfo = (Hashtable) ((RemoteModelEvent) clbE
								.getParameter()).getParameter();

						final Object[] objs = (Object[]) customLayersetsInfo
								.get(KEY_CUSTOM_LAYERSETS);
						final String currentSelectedLayerSet = (String) customLayersetsInfo
								.get(KEY_CURRENT_LAYERSET);
						final boolean dialogAction = ((Boolean) customLayersetsInfo
								.get(KEY_DIALOG_ACTION)).booleanValue();

						// Every local custom layer set is removed before the received ones are
						// added, so the result matches the sender's list exactly; entries with a
						// null name or null layers are dropped.
						Vue2DEntity[] customLayersetEntities = getCustomLayerSetEntities();
						// remove all existing custom layersets
						// before adding the received ones
						if (customLayersetEntities != null
								&& customLayersetEntities.length > 0) {
							for (int i = 0; i < customLayersetEntities.length; i++) {
								controller
								.removeCustomLayerSet(customLayersetEntities[i]
										.getName());
							}
						}

						if (objs != null && objs.length > 0) {
							for (int i = 0; i < objs.length; i++) {
								Object[] oo = (Object[]) objs[i];
								if (oo[0] != null && oo[1] != null) {
									controller.addCustomLayerSet(
											(String) oo[0],
											(PAN_LAYER[]) oo[1]);
								}
							}
						}

						if (currentSelectedLayerSet != null) {
							controller
							.setCurrentLayerSet(currentSelectedLayerSet);
						}
						// Mirrors the sender's dialog: creates and locks a new one, refreshes an
						// existing one from the received info, or closes it.
						if (dialogAction) {
							if (getLayersDialog() == null) {

								// displayLayersDialog itself calls notifyLayersEvent, which
								// reports the now-open dialog back to the session.
								displayLayersDialog();
								if (getLayersDialog() != null)
									getLayersDialog().setViewLocked(
											isInClbModeAndViewLocked());
							} else {
								getLayersDialog()
								.applyLayersEventInfo(customLayersetsInfo);

							}
						} else {
							closeLayersDialog();
						}
					} else if (vueEvent == RemoteModelEvent.ONPCBVIEWS) {
						// For ONPCBVIEWS the parameter is a layer set name, as sent by
						// EcadActionViewPCBViews.applyCurrentLayerSet.
						String currentLayerSet = (String) ((RemoteModelEvent) clbE
								.getParameter()).getParameter();
						if (currentLayerSet != null) {
							controller.setCurrentLayerSet(currentLayerSet);
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	// Collects the enumerated entities of the requested types
	class LayerSetEntityCollector implements Vue2DEntityEnumerator {

		/**
		 * Filled by nextEntity during enumeration and read through getEntities.
		 */
		Vector entities = new Vector();

		Vector types = new Vector();

		LayerSetEntityCollector() {
			super();
		}

		/**
		 * Returns -1, not 0, when no type has been added.
		 */
		public int getNumTypes() {
			if (types.size() > 0)
				return types.size();
			return -1;
		}

		public void addType(String name) {
			types.addElement(name);
		}

		public String getType(int n) {
			return (String) types.elementAt(n);
		}

		public int getNumEntities(String ent) {
			return -1;
		}

		public String getEntityName(String ent, int index) {
			return null;
		}

		public void nextEntity(Vue2DEntity vue2DEntity) {
			entities.addElement(vue2DEntity);
		}

		public Vector getEntities() {
			return entities;
		}

	};

}
