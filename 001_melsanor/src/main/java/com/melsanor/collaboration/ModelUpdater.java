package com.melsanor.collaboration;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.collaboration.event.RemoteEventListener;
import com.melsanor.core.CheckPoint;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.HMatrix;
import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.core.ViewState3D;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueCoordinateSystem;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueLighting;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.UnsupportedFormatException;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelListener;

import java.util.Vector;

/**
 *  ModelUpdater applies <CODE>com.melsanor.core.RemoteEvent</CODE>s to the view.
 */
public class ModelUpdater implements RemoteEventListener {
	
	// ********************************************************
	// membervariables of the class
	// ********************************************************

	/**
	 *  The associated <CODE>com.melsanor.collaboration.CollaborationBean</CODE>
	 */
	private CollaborationBean collaborationBean = null;

	/**
	 *  The associated <CODE>com.melsanor.vuebean.event.VueModelListener</CODE>
	 */
	private VueModelListener modelListener = null;


	/**
	 *  Creates a new ModelUpdater object.
	 *
	 *@param  collaborationBean
	 */
	public ModelUpdater(CollaborationBean collaborationBean) {
		this.collaborationBean = collaborationBean;
	}


	/**
	 * Updates the view based on the given event.
	 * 
	 */
	public void onRemoteEvent(RemoteEvent event) {
		// Any failure is logged and swallowed, so one bad event cannot stop the caller's loop over
		// the remaining events.
		try {
			if (event instanceof RemoteModelEvent) {
				applyModelEvent((RemoteModelEvent) event);
			}
		} catch (Exception e) {
			Messages.error("ModelUpdater: Exception while proceeding remote event...", e);
		}
	}


	/**
	 * Checkpoints are not processed by this updater.
	 * 
	 */
	public void processCheckPoint(CheckPoint cp) {
	}


	/**
	 * Applies model visualization changes to the view based on validated model file changes.
	 * 
	 */
	public void onSessionUpdate(CollaborationSessionInfo csi) {
		// A controller's own view is the source of the session state, so replaying its stored
		// events would only echo its own changes.
		if (getBean().isController()) {
			return;
		}
		CheckPoint cp = csi.getCheckPoint();
		ClbBeanID id = getBean().getClbBeanID();
		// Only the events recorded for this bean's current page are replayed, in their stored
		// order.
		RemoteEvent[] events = cp.getRemoteModelViewEvents(id, (cp.getCurrentPage(id)));
		// A null result means nothing was recorded for the page, so the view is left as it is.
		if (events != null) {
			for (int i = 0; i < events.length; i++) {
				onRemoteEvent(events[i]);
			}
		}
	}


	/**
	 * Applies the event to the view when the view is locked, then notifies the collaboration listeners.
	 * 
	 */
	private void applyModelEvent(RemoteModelEvent event) {
		// With the view unlocked the local view is left alone, but listeners are still told about
		// the event below.
		if (getBean().isViewLocked()) {
			dispatchModelEvent(event);
		}
		CollaborationEvent ev = new CollaborationEvent(CollaborationEvent.ONREMOTEMODELEVENT, this, event);
		getBean().getClbEventBroadcaster().notifyListeners(ev);
	}


	/**
	 * Sets the view using Vue controller APIs based on the event type.
	 * 
	 */
	public void dispatchModelEvent(RemoteModelEvent event) {
		try {
			Object param = event.getParameter();
			// Event codes without a case are ignored silently.
			switch (event.getEvent()) {
				case RemoteModelEvent.ONMODELVIEWTRANSFORM:
					applyViewState(event);
					break;
				case RemoteModelEvent.ONSELECTIONCHANGED:
					// A selection of type 3 carries int ids on a 3D page and name pairs on an ECAD
					// page; on any other page it is dropped.
					if (getVueBean().is3dPage()) {
						selectEntities3D((int[]) param);
					} else if (getVueBean().isEcadPage()) {
						selectEcadEntities((String[][]) param);
					}
					break;
				case RemoteModelEvent.ONMODELLIGHTATTRIBUTE:
					applyLighting(event);
					break;
				case RemoteModelEvent.ONDESIGNIMPORTED:
					importModels(event);
					break;
				case RemoteModelEvent.ONCOORDINATESYSTEMCHANGED:
					applyCoordinateSystems(event);
					break;
				case RemoteModelEvent.ONPMIVISIBILITY:
					applyPmiVisibility(event);
					break;
				case RemoteModelEvent.ONTREECHANGED:
					applyModifiers(event);
					break;
				case RemoteModelEvent.ONNODECHANGED:
					if (param != null && param instanceof NodeModifier) {
						applyNodeModifier((NodeModifier) param);
					}
					break;
			}
		} catch (Exception e) {
			Messages.error("Exception while updating the view..." + e);
		}
	}


	/**
	 * Applies coordinate system changes.
	 * 
	 */
	private void applyCoordinateSystems(RemoteModelEvent event) {
		VueCoordinateSystem vueCoord = getController3D().getCoordinateSystem();
		Object[] param = (Object[]) event.getParameter();
		// The parameter is expected as a two-element array: the systems first, then an Integer
		// passed with them.
		vueCoord.set((CoordinateSystem[]) param[0], (Integer) param[1]);
	}

	/**
	 * Animates the camera and sets the view to the new camera rotations or position.
	 * 
	 */
	private void applyViewState(RemoteModelEvent event) {
		animateCamera((ViewState3D) event.getParameter());
	}


	/**
	 * Sets the view node modifier.
	 *@param nm
	 * 
	 */
	private void applyNodeModifier(NodeModifier nm) {
		getController3D().setModifier(nm);
	}


	/**
	 * Synchronizes the imported models with the models listed in the event.
	 * 
	 */
	private void importModels(RemoteModelEvent event) {
		Vue3DController vcc = getController3D();

		PAN_CtlImportFile[] existingImports = vcc.getImportedModels();
		PAN_CtlImportFile[] newImports = (PAN_CtlImportFile[]) event.getParameter();

		// remove non-matching existing imports
		for (int i = 0; existingImports != null && i < existingImports.length; i++) {
			boolean remove = true;
			for (int j = 0; newImports != null && j < newImports.length; j++) {
				// Matching uses equals, so an import that is in both lists is kept as is and not
				// reloaded.
				if (existingImports[i].equals(newImports[j])) {
					remove = false;
					break;
				}
			}
			if (remove) {
				// Deletion runs before the import loop, so ids of entries being dropped are looked
				// up while they are still loaded.
				VueEntity entity = vcc.findEntity(existingImports[i].getID());
				vcc.delete(entity);
			}
		}

		// add missing new imports
		for (int i = 0; newImports != null && i < newImports.length; i++) {
			// Every listed file is registered with the session, including ones that are already
			// loaded.
			collaborationBean.getSessionInfo().addFile(newImports[i].getDocID());
			boolean insert = true;
			for (int j = 0; existingImports != null && j < existingImports.length; j++) {
				if (newImports[i].equals(existingImports[j])) {
					insert = false;
					break;
				}
			}
			if (insert) {
				try {
					vcc.import3DFile(newImports[i]);
				} catch (UnsupportedFormatException ufe) {
					Messages.debugMsg("Failed to import 3D file");
				}
			}
		}
	}


	/**
	 * Sets PMI visibility.
	 *@param event
	 * 
	 */
	private void applyPmiVisibility(RemoteModelEvent event) {
		Object[] param = (Object[]) event.getParameter();
		boolean[] tree = (boolean[]) param[0];
		int[] view = (int[]) param[1];
		VueEntityAttributes modelAttributes = getController3D().getVueEntity().getEntityAttributes();
		// Both arrays are stored on the root entity's attributes as given, with no length check.
		modelAttributes.setUserAttribute(VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY, tree);
		modelAttributes.setUserAttribute(VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY, view);
	}


	/**
	 * Resets visual selection of the associated 2D ECAD entities.
	 *@param  es  An array containing string arrays of entity information [0] reference drawing; [1] name
	 */
	private void selectEcadEntities(String[][] es) {
		// Any earlier pending listener is removed first, so only the newest selection request can
		// fire later.
		if (modelListener != null) {
			getVueBean().getVueEventBroadcaster().removeModelListener(modelListener);
		}
		// If some entities are not loaded yet, a listener retries the selection when models load
		// and removes itself once all are found.
		if (!selectEntities2D(es)) {
			// add listener to pick up loaded models if not loaded yet
			modelListener = new OneShotModelListener(this, es);
			getVueBean().getVueEventBroadcaster().addModelListener(modelListener);
		}
	}


	/**
	 * Selects the 2D entities based on reference drawing number and name.
	 * 
	 */
	private boolean selectEntities2D(String[][] es) {
		boolean allFound = true;
		Vue2DController controller = getBean().getVueBean().getController().get2DController();
		Vector vector = new Vector();
		Vue2DEntity[] entities = null;
		// With null or empty input the array stays null, which clears both selection and
		// highlight.
		if (es != null && es.length > 0) {
			for (int i = 0; i < es.length; i++) {
				Vue2DEntity entity = controller.getEntity(es[i][0], es[i][1]);
				if (entity != null) {
					vector.addElement(entity);
				} else {
					// Entities that were found are still selected, and the false result makes the
					// caller retry later.
					allFound = false;
				}
			}
			entities = new Vue2DEntity[vector.size()];
			vector.copyInto(entities);
		}
		controller.getSelector().set(entities, null);
		controller.getHighlight().set(entities);
		return allFound;
	}


	/**
	 * Resets visual selection of the associated 3D entity.
	 *@param  ids  An array of entity IDs
	 */
	private void selectEntities3D(int[] ids) {
		// A null or empty id list clears the 3D selection.
		if (ids == null || ids.length < 1) {
			// deselect entities
			getController3D().getSelector().set(null);
			return;
		}
		VueEntity[] entities = new VueEntity[ids.length];
		for (int i = 0; i < ids.length; i++) {
			VueEntity e = findEntityById(getController3D().getVueEntity(), ids[i]);
			// An id with no match leaves a null slot in the array passed to the selector.
			entities[i] = e;
		}
		getController3D().getSelector().set(entities);
	}


	/**
	 * Finds the associated <CODE>com.melsanor.jvue3d.VueEntity</CODE> based on the given entity ID.
	 * 
	 */
	private VueEntity findEntityById(VueEntity e, int id) {
		// Depth-first search that returns the first entity with a matching id, or null if no
		// entity in the subtree matches.
		if (e.getID() == id) {
			return e;
		} else if (e.getChildCount() > 0) {
			VueEntity[] children = e.getChildren();
			VueEntity result = null;
			for (int i = 0; i < e.getChildCount(); i++) {
				result = findEntityById(children[i], id);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}


	/**
	 * Sets the lighting based on the drawing lighting direction.
	 * 
	 */
	private void applyLighting(RemoteModelEvent event) {
		Object[] objects = (Object[]) event.getParameter();
		if (objects != null) {
			double ambientLevel = ((Double) objects[0]).doubleValue();
			int maxSources = ((Integer) objects[1]).intValue();
			int[] colors = (int[]) objects[2];
			PAN_CtlPoint[] xyzs = (PAN_CtlPoint[]) objects[3];

			VueLighting vueLighting = getController3D().getLighting();
			// Every source slot of the local lighting is visited, and slots at or beyond the
			// remote count are switched off.
			int size = vueLighting.getMaxSources();

			for (int s = 0; s < size; s++) {
				if (s < maxSources) {
					vueLighting.enable(s, true);
					// colors and xyzs need at least min(maxSources, local max) entries, or the
					// index fails and the exception is caught in dispatch.
					vueLighting.setColor(s, colors[s]);
					vueLighting.setPosition(s, xyzs[s]);
				} else {
					vueLighting.enable(s, false);
				}
			}
			vueLighting.setAmbientLight(ambientLevel);
		} else {
			// A null parameter resets the lighting to its defaults.
			getController3D().getLighting().restoreDefaults();
		}
	}


	/**
	 * Applies model node modifiers to the loaded Vue models.
	 * 
	 */
	private void applyModifiers(RemoteModelEvent event) {
		NodeModifier[] nms = (NodeModifier[]) event.getParameter();
		// The 255 is passed through to setModifiers unchanged.
		getController3D().setModifiers(nms, 255);
	}


	/**
	 *  Returns the associated <CODE>com.melsanor.collaboration.CollaborationBean</CODE>.
	 *
	 *@return    The bean
	 */
	public CollaborationBean getBean() {
		return collaborationBean;
	}


	/**
	 * Returns the associated <CODE>com.melsanor.vuebean.VueBean</CODE>.
	 * 
	 */
	public VueBean getVueBean() {
		return (getBean().getVueBean());
	}


	/**
	 * Returns the 3D controller of the associated VueBean.
	 * 
	 */
	private Vue3DController getController3D() {
		return ((getVueBean().getController().get3DController()));
	}


	/**
	 * Processes pending remote events after the model updater is instantiated.
	 * 
	 */
	public void processPendingEvents() {
		//noop
	}


	/**
	 * Detaches the <CODE>com.melsanor.vuebean.event.VueModelListener</CODE> from the <CODE>com.melsanor.vuebean.VueBean</CODE>.
	 * 
	 */
	public void detachModelListener() {
		// The field keeps its value after removal; a second call only asks to remove the same
		// listener again.
		if (modelListener != null) {
			getVueBean().getVueEventBroadcaster().removeModelListener(modelListener);
		}
	}

	/**
	 * Phase increment per elapsed millisecond; the animation spans 600 ms.
	 */
	private final static double interVal = 0.0016666666666666668;


	/**
	 * Sets the camera animation state based on the <CODE>com.melsanor.core.ViewState3D</CODE> position and rotation angles.
	 *@param remoteState
	 * 
	 */
	private void animateCamera(ViewState3D remoteState) {
		VueCamera cam = getController3D().getCamera();
		HMatrix m0 = cam.getModelTransform(null);
		HMatrix m0_inv = new HMatrix(m0);
		m0_inv.invert();
		// Relative transform from the current model transform to the remote one; slerping it from
		// identity and applying it to m0 moves smoothly to the target.
		HMatrix m0_to_m1 = remoteState.getModelTransform().mult(m0_inv);

		PAN_CtlRange r0 = getController3D().getViewExtents(null);
		PAN_CtlRange r1 = remoteState.getViewExtents();
		
		//get the position and  camera 
		PAN_CtlPoint p0_cameraPosition = cam.getCameraPosition(null);
		PAN_CtlPoint p0_cameraTargetPosition = cam.getCameraTargetPosition(null);
		PAN_CtlPoint p0_cameraUpDirection = cam.getCameraUpDirection(null);

		PAN_CtlPoint p1_cameraPosition = remoteState.getCameraPosition();
		PAN_CtlPoint p1_cameraTargetPosition = remoteState.getCameraTargetPosition();
		PAN_CtlPoint p1_cameraUpDirection = remoteState.getCameraUpDirection();


		// Runs on the calling thread and blocks it for about 600 ms plus the sleeps.
		long now, then = System.currentTimeMillis();
		double phase;
		do {

			now = System.currentTimeMillis();
			phase = interVal * (now - then);
			// On the first pass no time has passed, so a small step of 0.04 is used so the first
			// frame still moves.
			if (phase == 0) {
				phase = 0.04;
			} else if (phase > 1) {
				// Clamped to 1 so the last frame lands exactly on the remote state and the loop
				// ends.
				phase = 1;
			}
			
			//set the camera position
			PAN_CtlPoint interpolatedPoint =  interpolatePoint(p0_cameraPosition,p1_cameraPosition,phase);
			// Intermediate camera setters pass false; only the final setModelTransform passes
			// true.
			cam.setCameraPosition(interpolatedPoint, false);

			//set the camera target position
			interpolatedPoint =  interpolatePoint(p0_cameraTargetPosition,p1_cameraTargetPosition,phase);
			cam.setCameraTargetPosition(interpolatedPoint, false);
			
			//set the camera up direction
			interpolatedPoint =  interpolatePoint(p0_cameraUpDirection,p1_cameraUpDirection,phase);
			cam.setCameraUpDirection(interpolatedPoint, false);
			
			//set the view extents
			PAN_CtlPoint p = interpolatePoint(r0.min, r1.min,phase);
			PAN_CtlPoint p2 =  interpolatePoint(r0.max, r1.max,phase);
			PAN_CtlRange  newRange = new PAN_CtlRange(p,p2);
			getController3D().setViewExtents(newRange);
			
			//set the model transformation matrix
			HMatrix m2 = new HMatrix();
			m0_to_m1.slerp(phase, m2);
			m2 = m2.mult(m0);
			cam.setModelTransform(m2, true);

			try
			{
				// Roughly 20 ms per frame, which gives about 30 frames over the animation.
				Thread.sleep (20);
			} catch (InterruptedException iex) 
			{
			}

		} while (phase < 1);

	}
	/**
	 * Generate an interpolated point
	 * @param p0 Start point
	 * @param p1 End point
	 * @param phase value from 0 to 1 
	 * @return the interpolated point
	 */
	private PAN_CtlPoint interpolatePoint(PAN_CtlPoint p0, PAN_CtlPoint p1, double phase)
	{
		PAN_CtlPoint interpolatedPoint = new PAN_CtlPoint();
		// Linear: with phase 0.25, x going from 0 to 8 gives 2.
		interpolatedPoint.x = p0.x + (p1.x - p0.x) * phase;
		interpolatedPoint.y = p0.y + (p1.y - p0.y) * phase;
		interpolatedPoint.z = p0.z + (p1.z - p0.z) * phase;			
		return interpolatedPoint;
	}


	/**
	 * Selects the 2D entities of the given updater.
	 */
	static boolean trySelectEntities2D(ModelUpdater updater, String[][] es) {
		// Gives the same-package listener access to the private selection logic.
		return updater.selectEntities2D(es);
	}


	/**
	 * Sets the model listener of the given updater.
	 */
	static VueModelListener setModelListener(ModelUpdater updater, VueModelListener listener) {
		// Returns the listener it was given, so the call can be used inline.
		updater.modelListener = listener;
		return listener;
	}

}
