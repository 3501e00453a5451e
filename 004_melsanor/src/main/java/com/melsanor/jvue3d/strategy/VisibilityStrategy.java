package com.melsanor.jvue3d.strategy;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.util.CompositeGeometry;

/**
 * VisibilityStrategy updates the visibility tags for nodes in the viewport's ViewTree.
 * 
 */
public class VisibilityStrategy extends ViewStrategy {
	
	private static final int COST_FACTOR = 3;
		
	
	/**
	 * Process the view tree, updating the visibility of each node based on the 
	 * latest graphic transformation.
	 */
	@Override
	public void updateVisibility(VueViewport viewport) {
		ViewTree tree = null;
		synchronized (viewport) {
			tree = viewport.getViewTree();
			// The filter accepts every node, so hidden and culled nodes are updated too.
			NodeIterator iter = tree.iterate(new NodeFilter() {
					public boolean accept(ViewNode node) { 
						return true;
					}
				});
			while (iter.hasNext()) {
				updateNode(viewport, iter.next());
			}
		}
	}

	/**
	 * Update the visibility tag for a given ViewNode.
	 * @param viewport
	 * @param node
	 */
	private final void updateNode(VueViewport viewport, ViewNode node) {
		final VueEntity entity = node.getEntity();
		if (Vue3DUtil.isVisible(entity)) {
			// Visibility tags: 0 means the entity is not visible; otherwise 1 means its screen
			// rectangle meets the client area and 2 means it does not or could not be computed.
			PAN_Rectangle client = new PAN_Rectangle(viewport.getModel().getClientRect(null));
			PAN_Rectangle screen = computeScreenRect(viewport.getModel(), entity);
			// 1: on screen, 2: off screen
			node.setVisibility((screen != null && client.intersects(screen)) ? 1 : 2);
		} else {
			node.setVisibility(0);
		}
	}
	
	/**
	 * Compute the screen rectangle for the given entity from the given model.
	 * @param model
	 * @param entity
	 * @return the screen rectangle, or null if it cannot be computed
	 */
	private final PAN_Rectangle computeScreenRect(VueModel model, VueEntity entity) {
		PAN_Rectangle ret = null;
		if (model == null || entity == null) {
			return ret;
		}
		// transform to world space
		final HMatrix xform = entity.getEntityTransform().getCompleteTransform(null);
		final PAN_CtlPolygon poly = Vue3DUtil.getPolygon(
										entity.getEntityInfo().getBoundingBox(null),
										new PAN_CtlPolygon(8));
		// The eight bounding-box corners are transformed in place into world space, then into
		// client space.
		final PAN_CtlPolygon rect = CompositeGeometry.transform(xform, poly, poly);

		// transform to client space
		final PAN_CtlRange crange = Vue3DUtil.getBoundingBox(model.worldToClient(rect, rect), null);
		if (crange != null) {
			// extract the screen rectangle
			ret = new PAN_Rectangle(crange);
		}
		return ret;
	}
		

	@Override
	protected long getPriority() {
		// Example: a cost of 10 gives a priority of 30.
		return (long) COST_FACTOR * getCost();
	}
	
}
