package com.melsanor.smaction;

import com.melsanor.core.ConvertOptions;
import com.melsanor.core.ConvertOptions2D;
import com.melsanor.core.ConvertOptions3D;
import com.melsanor.core.HMatrix;
import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.TreeModifier;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueLighting;
import com.melsanor.util.Util;
import com.melsanor.vueaction.VueActionFileConvert;
import com.melsanor.vuebean.Vue3DController;

/**
 * This class is a subclass of the VueAction class, and handles the "convert this model" for all profiles.
 */
public class SMActionFileConvert extends VueActionFileConvert {

	/** Action key. */
	private static final String ACTION_KEY = "FILE_CONVERT";

	/** Constructor. */
	public SMActionFileConvert() {
		super(ACTION_KEY);
	}

	/**
	 * This method is invoked by the base class when the end user chooses a format and begins conversion.
	 * @param currentConvertOptions the options chosen by the end user
	 */
	protected void convert(ConvertOptions currentConvertOptions) {

		// Any options that are not ConvertOptions2D are cast to ConvertOptions3D below, so a third
		// subclass would fail with a ClassCastException.
		if (currentConvertOptions instanceof ConvertOptions2D) {

			ConvertOptions2D convertOptions = (ConvertOptions2D) currentConvertOptions;

			// Get the view extents & tree modifier, in model coords
			convertOptions.setInputRange(getViewRange(convertOptions));

			int[] selectedNodeIDs = null;
			// Area 3 limits the output to the current selection; a null selection leaves the ID
			// list null, so no node visibility is changed.
			if (convertOptions.getArea() == 3) {
				VueEntity[] selection = getPerformer().getController().get3DController().getSelector().get();
				if (selection != null) {
					selectedNodeIDs = new int[selection.length];
					for (int i = 0; i < selection.length; i++) {
						selectedNodeIDs[i] = selection[i].getID();
					}
				}
			}

			// The submodel transform is applied only for area 0; for the other areas the camera's
			// own model transform is kept.
			TreeModifier treeMod = createTreeModifier((convertOptions.getArea() == 0), selectedNodeIDs);
			convertOptions.setTreeModifier(treeMod);

			// The input range and the TreeModifier now carry the chosen area,
			// so the conversion itself always runs with area 1.
			convertOptions.setArea(1);

			// Perform the conversion.
			getPerformer().convert(convertOptions);

		} else {

			// The 3D path always applies the transform and takes its node IDs from the options
			// rather than from the live selection.
			ConvertOptions3D convertOptions = (ConvertOptions3D) currentConvertOptions;

			int[] selectedNodeIDs = convertOptions.getSelectedEntities();

			// Set the tree modifier
			TreeModifier treeMod = createTreeModifier(true, selectedNodeIDs);
			convertOptions.setTreeModifier(treeMod);

			// Perform the conversion.
			getPerformer().convert(convertOptions);

		}
	}

	/**
	 * Create a TreeModifier modify model settings during conversion without affecting model tree.
	 *
	 * @param applyTransform if true, apply submodel transform to model and adjust camera
	 * @param selectedEntityIDs Selected Entities
	 * @return the TreeModifier object defining settings.
	 */
	private TreeModifier createTreeModifier(boolean applyTransform, int[] selectedEntityIDs) {

		// If it is not a 3D page return null.
		if (!getPerformer().is3dPage()) {
			// Callers pass this null straight to setTreeModifier, so 2D pages convert with no tree
			// modifier.
			return null;
		}

		Vue3DController vue3dCtl = getPerformer().getController().get3DController();

		PAN_CtlPoint center = new PAN_CtlPoint();
		PAN_CtlRange range = new PAN_CtlRange();

		TreeModifier modifier = new TreeModifier();

		modifier.setPmiTextRenderingStyle(getPerformer().getProfile().getInteger("Options", "PmiTextRenderingStyle", 0));

		VueCamera camera = vue3dCtl.getCamera();

		HMatrix model = camera.getModelTransform(null);

		// Moves the model so that its transformed bounding-box center sits at the origin. For
		// example, a center at (10, 0, 5) gives a translation of (-10, 0, -5).
		if (applyTransform) {
			// Change camera, make model origin to be at [0,0,0].
			HMatrix modelMatrix = vue3dCtl.getVueEntity().getEntityTransform().getCompleteTransform(null);

			// Get the model's extents
			PAN_CtlRange modelRange
				= vue3dCtl.getVueEntity().getEntityInfo().getBoundingBox(range).getMaxExtents(range);
			PAN_CtlRange modelBox = Vue3DUtil.transform(modelMatrix, modelRange, null, modelRange);

			// Center it in view
			PAN_CtlPoint modelCenter = modelBox.center(center);

			// The center is reused below as the output buffer for the camera queries, so when no
			// transform is applied it stays a zero point.
			center = model.transform(modelCenter, modelCenter).scale(-1.0);

			// The matrix is reset and reused here, so its entity transform no longer matters past
			// this point.
			modelMatrix.loadIdentity();
			modelMatrix.translate(center, true);

			// Compose model transforms
			model = modelMatrix.mult(model);
		}

		// Apply the last of the observer properties
		modifier.setModelTransform(model);

		// Set camera positions
		modifier.setCameraPosition(camera.getCameraPosition(center));

		modifier.setCameraTargetPosition(camera.getCameraTargetPosition(center));

		modifier.setCameraUpDirection(camera.getCameraUpDirection(center));

		// Get the nodemods for this tree
		NodeModifier[] nodemods = vue3dCtl.getModifiers();

		// Every node is hidden and then only the listed IDs are shown again. A null or empty list
		// leaves all node visibility unchanged.
		if (selectedEntityIDs != null && selectedEntityIDs.length > 0) {

			// Set the visibility of of all nodes to false except nodes in list
			for (int i = 0; i < nodemods.length; i++) {
				// Adjust underlying entity type
				nodemods[i].addType(1);

				// Init the visibility
				nodemods[i].setVisibility(false);

				// Turn the nodes with the specified IDs to be true
				for (int j = 0; j < selectedEntityIDs.length; j++) {
					if (nodemods[i].getID() == selectedEntityIDs[j]) {
						nodemods[i].setVisibility(true);
					}
				}
			}
		}

		modifier.setNodeModifiers(nodemods);

		// Save the light settings
		applyLighting(vue3dCtl, modifier);

		return modifier;
	}

	/**
	 * Copies lighting from vue3d to TreeModifier.
	 */
	private void applyLighting(Vue3DController vue3dCtl, TreeModifier tmod) {

		VueLighting lighting = vue3dCtl.getLighting();
		// Only enabled slots below getMaxSources() are copied. Their order is kept, but the result
		// is packed, so slot indexes are not preserved.
		int maxSources = lighting.getMaxSources();

		// Determine if lighting is enabled
		boolean isLighting = false;

		int numLightSources = 0;
		for (int i = 0; i < maxSources; i++) {
			if (lighting.isEnabled(i)) {
				isLighting = true;
				numLightSources++;
			}
		}

		// Get the lighting info and set in the tree modifier
		if (isLighting) {
			tmod.setIsLightSet(true);

			// Set the ambient light
			tmod.setAmbientLight(lighting.getAmbientLight());

			// Set the light color and position
			PAN_CtlPoint[] lightPositions = new PAN_CtlPoint[numLightSources];
			// Both loops use the same isEnabled test, so counter ends equal to numLightSources and
			// the arrays are filled exactly.
			int[] lightColors = new int[numLightSources];
			int counter = 0;
			for (int i = 0; i < maxSources; i++) {
				if (lighting.isEnabled(i)) {

					// Convert to WIN RGB.
					lightColors[counter] = Util.jToWinRGB(lighting.getColor(i));

					lightPositions[counter] = lighting.getPosition(i, null);
					counter++;
				}
			}
			tmod.setNumLightSources(numLightSources);
			tmod.setLightColors(lightColors);
			tmod.setLightPositions(lightPositions);
		} else {

			// With no light enabled, no ambient light, colours or positions are set.
			tmod.setIsLightSet(false);
		}
	}

	/**
	 * Retrieves the view extents, in model coordinates.
     * @param convertOptions the options chosen for 2D conversion.
	 * @return the view extents, in model coordinates.
	 */
	private PAN_CtlRange getViewRange(ConvertOptions2D convertOptions) {

		getPerformer().getFileInfo();

		Vue3DController vue3dCtl = getPerformer().getController().get3DController();

		PAN_CtlRange range;

		// Area 1 uses the current view extents; area 3 uses the selection's box, and every other
		// area uses the whole model.
		if (convertOptions.getArea() == 1) {

			// The view range is considered to be the same regardless if in
			// 2D or 3D mode.
			range = getPerformer().getController().getViewExtents();

		} else if (convertOptions.getArea() == 3) {

			VueEntity[] rootEntities = vue3dCtl.getSelector().get();

			// Get the area of the bounding box of the selected models.
			range = new PAN_CtlRange(Vue3DUtil.getBoundingBox(rootEntities));

			// Multiply the bounding box by the ModelView matrix. The purposed
			// is to get the Z pixel at model space.
			HMatrix modelViewMatrix = vue3dCtl.getCamera().getModelViewTransform(null);
			// The box is transformed in place into view space, so range now holds view coordinates
			// rather than model coordinates.
			range = Vue3DUtil.transform(modelViewMatrix, range, null, range);
		} else {
			// Any other area: the entire model.

			// Get the extents of entire model.
			range = vue3dCtl.getModelExtents();

			HMatrix modelViewMatrix = vue3dCtl.getCamera().getModelViewTransform(null);
			range = Vue3DUtil.transform(modelViewMatrix, range, null, range);
			HMatrix viewMatrix = vue3dCtl.getCamera().getViewTransform(modelViewMatrix);

			// The whole-model range is moved to the view translation, taken after the model-view
			// transform.
			range.moveTo(viewMatrix.getTranslation(null));
		}

		return range;
	}
}
