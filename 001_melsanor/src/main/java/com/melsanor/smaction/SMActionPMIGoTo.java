package com.melsanor.smaction;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.MeshGeometry;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * Two-item menu that points the camera at the single selected PMI entity, optionally also framing
 * it.
 */
public final class SMActionPMIGoTo extends VueActionMultiMenu {
	private static final int GOTO_CHOICE = 0;

	private static final int ALIGNTO_CHOICE = 1;

	private static final String[] CHOICE_NAMES = { "GOTO", "ALIGNTO" };

	private static final String[] CHOICE_LABELS = { "GoTo", "AlignTo" };

	/**
	 * Default constructor.
	 */
	public SMActionPMIGoTo() {
		super(null, null, CHOICE_NAMES, CHOICE_LABELS);
		setItemView((byte) 0, 1);
		setModelListener(true);
		setCollaborationEventListener(true);
	}

	/**
	 * Aligns the camera with the selected PMI and, for "go to", also frames it.
	 */
	public void choiceAction(int choice) {
		// Both choices read the geometry of selection[0], so they do nothing unless exactly one
		// childless entity of type 5 is selected.
		if (!hasSingleSelectedPart()) {
			return;
		}

		switch (choice) {
		case ALIGNTO_CHOICE:
			alignCamera();
			break;
		case GOTO_CHOICE:
			alignCamera();
			frameSelection();
			break;
		default:
			return;
		}

	}

	/**
	 * Aligns the camera with reference to the selected PMI.
	 */
	private void alignCamera() {
		// The cast assumes the selected entity carries mesh geometry; any other geometry type
		// throws here.
		MeshGeometry planeGeom = (MeshGeometry) getSelectedEntity().getGeometry();
		if (planeGeom == null)
			return;

		Vue3DController controller = get3DController();
		VueCamera vueCam = controller.getCamera();
		PAN_CtlPoint minCorner = planeGeom.getMinCorner();
		PAN_CtlPoint maxCorner = planeGeom.getMaxCorner();
		PAN_CtlPoint origin = planeGeom.getOrigin();

		if (minCorner == null || maxCorner == null || origin == null)
			return;

		// All in model coordinates
		HMatrix transform = getSelectedEntity().getEntityTransform().getCompleteTransform(null);
		transform.transform(minCorner, null);
		PAN_CtlPoint L = transform.transformRelative(maxCorner, null);
		PAN_CtlPoint N = transform.transformRelative(origin, null);

		PAN_CtlRange box = getSelectedEntity().getEntityInfo().getBoundingBox(null);
		// Passing box as both input and output overwrites the bounding box with its transformed
		// form.
		PAN_CtlPoint center = Vue3DUtil.transform(transform, box, null, box).center();

		// vueCam requested model coords
		HMatrix camXform = vueCam.getModelTransform(null);
		PAN_CtlPoint viewCenter = camXform.transform(center, null);
		PAN_CtlPoint fwd = camXform.transformRelative(L, null);
		PAN_CtlPoint up = camXform.transformRelative(N, null);
		// The right vector is perpendicular to the forward and up directions; the eye is placed
		// along it so the view looks at the PMI plane face-on.
		PAN_CtlPoint right = fwd.cross(up);
		right.normalize();

		// Move the camera
		PAN_CtlPoint cameraDir = vueCam.getCameraPosition(null);
		// Keeps the current eye-to-target distance: if the camera is 10 units from the centre, the
		// new eye is 10 units along the right vector from it.
		PAN_CtlPoint eye = right.scale(cameraDir.offset(viewCenter).norm());
		eye.translate(viewCenter);
		// Only the last camera call passes true, so the three changes are applied together as one
		// update.
		vueCam.setCameraTargetPosition(viewCenter, false);
		vueCam.setCameraUpDirection(up.normalize(), false);
		vueCam.setCameraPosition(eye, true);
	}

	/**
	 * Moves the view so that the selected entity is visible and centered.
	 */
	private void frameSelection() {
		PAN_CtlRange bounds = Vue3DUtil.getBoundingBox(new VueEntity[] { getSelectedEntity() });
		if (bounds == null)
			return;

		VueCamera camera = get3DController().getCamera();
		HMatrix cameraTransform = camera.getModelTransform(null);
		PAN_CtlPoint center = bounds.center();
		PAN_CtlPoint vTarget = cameraTransform.transform(center, null);

		// Shifts the camera so the selection centre lies at the view origin before the extents are
		// fitted around it.
		camera.translate(vTarget.scale(-1.d), false);

		PAN_CtlPoint target = camera.getModelViewTransform(cameraTransform).transform(center, vTarget);
		// The extents are recentred on the centre as seen after the translation, so setViewExtents
		// frames the selection centred.
		PAN_CtlRange extents = bounds.getMaxExtents(bounds).moveTo(target);

		get3DController().setViewExtents(extents);
	}

	/**
	 * 
	 * @return true if the current selection contains a single selected part,
	 *         false otherwise. In the latter case, no action is considered
	 *         enabled.
	 */
	private boolean hasSingleSelectedPart() {
		VueEntity[] selection = get3DController().getSelector().get();
		return selection != null && selection.length == 1 && selection[0].getType() == VueEntity.TYPE_PMI && selection[0].getChildCount() == 0;
	}

	private VueEntity getSelectedEntity() {
		VueEntity[] selection = get3DController().getSelector().get();
		return selection != null && selection.length != 0 ? selection[0] : null;
	}

	/**
	 * Enables this action when a file is opened and disables it when the file
	 * is closed.
	 */
	public void onFileEvent(VueEvent event) {
		switch (event.getEvent()) {

		case VueEvent.ONSETTINGFILE:
			setEnabled(false);
			break;

		case VueEvent.ONACTIVEVIEW:
			setEnabledByCurrentState();
			break;

		default:
			// Nothing to do at present.
			break;
		}
	}

	/**
	 * Enables this action when a single part that is not a configuration is
	 * selected.
	 * 
	 * {@inheritDoc}
	 */
	public void onModelEvent(VueModelEvent event) {

		if (!getPerformer().is3dPage()) {
			return;
		}

		// Enable this operation when a selection is made and
		// disable it otherwise.
		switch (event.getType()) {

		case VueModelEvent.ONSELECTIONCHANGED:
			// Configurations are excluded even when they meet the single-part test.
			if (hasSingleSelectedPart() && !Vue3DUtil.isConfiguration(getSelectedEntity())) {
				setEnabledByCurrentState();
			} else {
				setEnabled(false);
			}
			break;

		default:
			// do nothing
		}
	}

	/**
	 * Retrieves the 3D Controller for this page.
	 * 
	 * @return The 3D Controller for the current page
	 */
	private final Vue3DController get3DController() {
		return getPerformer().getController().get3DController();
	}
}
