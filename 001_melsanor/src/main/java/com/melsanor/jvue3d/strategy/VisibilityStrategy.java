/*
 * Sets each node's state to 0, 1 or 2. A node is 0 when Vue3DUtil.isVisible rejects its entity. It
 * is 1 when the entity's bounding box, projected to the screen, intersects the model's client
 * rectangle, and 2 otherwise. computeScreenRect moves the bounding box polygon by the entity's
 * complete transform and projects it with worldToClient. It then takes the range of the result as
 * a rectangle. The walk runs while holding the context's monitor.
 */
package com.melsanor.jvue3d.strategy;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.util.TransformUtil;

/**
 * Test whether objects are visible.
 */
public class VisibilityStrategy extends Strategy {
    private static final int FACTOR = 3;

    public void apply(StrategyContext context) {
        // Other code that synchronizes on the same context waits until the whole tree has been
        // updated.
        synchronized (context) {
            PruningIterator it = context.getNodes()
                .iterator(new AcceptAllFilter(this));
            while (it.hasNext()) {
                updateVisibility(context, it.next());
            }
        }
    }

    /**
     * Update the node to the visibility state.
     */
    private final void
    updateVisibility(StrategyContext context, ViewNode node) {
        VueEntity entity = node.getEntity();
        if (Vue3DUtil.isVisible(entity)) {
            // The client rectangle is fetched and wrapped again for every node.
            PAN_Rectangle rectangle = new PAN_Rectangle(context.getModel()
                                                        .getClientRect(null));
            PAN_Rectangle pick = computeScreenRect(context.getModel(), entity);
            // A null screen rectangle counts as no intersection, so the node gets state 2.
            node.setState((pick != null) && rectangle.intersects(pick)
                          ? 1 : 2);
        } else {
            node.setState(0);
        }
    }

    /**
     * Compute bounding rect on the screen.
     */
    private final PAN_Rectangle computeScreenRect(VueModel model,
                                                  VueEntity entity) {
        // A null model or entity yields null, which gives the node state 2.
        if (model == null || entity == null)
            return null;
        HMatrix transform = entity.getEntityTransform().getCompleteTransform
            (null);
        PAN_CtlPolygon polygon =
            Vue3DUtil.getPolygon(entity.getEntityInfo().getBoundingBox(null),
                                 new PAN_CtlPolygon(8));
        // The polygon is transformed in place, since the same object is passed as source and
        // target.
        polygon = TransformUtil.transform(transform, polygon, polygon);
        PAN_CtlRange rangeOfEntity = Vue3DUtil
            .getBoundingBox(model.worldToClient(polygon, polygon), null);
        // An empty projected range gives no rectangle.
        if(rangeOfEntity == null){
            return null;
        }else{
            return new PAN_Rectangle(rangeOfEntity);
        }
    }

    protected long getInterval() {
        return FACTOR * getDuration();
    }
}
