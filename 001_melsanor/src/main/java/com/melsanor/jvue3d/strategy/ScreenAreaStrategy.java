package com.melsanor.jvue3d.strategy;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.common.AbstractVueModel;
import com.melsanor.util.TransformUtil;

import java.awt.Rectangle;

/**
 * Tests the screen footprint of objects.
 */
public class ScreenAreaStrategy extends Strategy {
    private static final int FACTOR = 2;

    /**
     * Scratch objects reused on every call, so apply() must not run concurrently on one instance.
     */
    private final PAN_Rectangle viewRect = new PAN_Rectangle();
    private final PAN_Rectangle entityRect = new PAN_Rectangle();
    private final PAN_Rectangle intersection = new PAN_Rectangle();
    private final HMatrix matrix = new HMatrix();
    private final PAN_CtlRange range = new PAN_CtlRange();
    private final PAN_CtlPolygon polygon = new PAN_CtlPolygon(8);

    public void apply(StrategyContext context) {

        VueModel model = context.getModel();
        Rectangle rect = model.getClientRect(null);
        if (rect == null)
            return;

        ViewNode root = context.getNodes().findNode(model);
        // An empty root polygon means every node is measured.
        boolean containsEverything = root.copyPolygon(polygon).npoints == 0;

        viewRect.setRectangle(rect);

        PruningIterator it = context.getNodes().iterator();
        double weightTotal = 0;
        int weightItems = 0;
        while (it.hasNext()) {
            ViewNode node = it.next();
            boolean contained = containsEverything
                || node.copyPolygon(polygon).npoints == 0;
            if (contained)
                measureArea(context, node, viewRect);
            double weight = node.getDistance();
            // Non-finite weights are reset to 1, both locally and on the node.
            if (Double.isNaN(weight) || Double.isInfinite(weight)) {
                weight = 1;
                node.setDistance(1);
            }
            // A weight of -1 marks groups whose geometry is not yet downloaded. These are excluded
            // from the average and left unexpanded.
            if (weight != -1) {
                weightTotal += weight;
                weightItems++;
            }
            int level = node.getRequestedLevel();
            // Only measured, loaded nodes requesting at most 7 push their level onto their
            // subtree.
            if (weight == -1 || !contained || !node.isLoaded()
                || level > 7) {
                continue;
            }
            int state = node.getState();
            // Update the subtree below the node here, then skip it.
            PruningIterator up = context.getNodes().iterator(null, node);
            while (up.hasNext()) {
                ViewNode child = up.next();

                // Visible children inherit a pinned parent state (2). Otherwise they become 1.
                // Hidden children become 0.
                int newState = ((AbstractVueModel)model)
                    .isEntityVisible(child.getEntity())
                    ? (state == 2? 2: 1)
                    : 0;
                updateNode(context, child, newState, level, weight);
            }
            // The subtree was handled above, so the outer iteration skips it.
            it.prune();
        } // while

        if (weightItems != 0)
            weightTotal /= weightItems;
        // The tree weight is the mean over weighted nodes, or 0 when there are none.
        context.getNodes().setWeight(weightTotal);
    }

    /**
     * Measure relative area of the node based on screen area,
     * then propagate the result to its ancestors.
     * @param context The strategy context.
     * @param node An node do update screen area measure.
     * @param rect The screen rectangle to which the entity is compared.
     */
    private final void measureArea(StrategyContext context,
                                   ViewNode node, PAN_Rectangle rect) {
        VueModel model = context.getModel();
        VueEntity entity = node.getEntity();
        int level = 0;
        double weight = 0;
        int state = 0;
        // The node defaults to state 0, level 0 and weight 0 when its entity is hidden.
        node.setInView(true);
        node.setPinned(false);
        if (((AbstractVueModel)model).isEntityVisible(entity)) {
            GeomEntity geometry = entity.getGeometry();
            // Do not expand groups whose geometry is not downloaded.
            if (geometry == null && entity.getChildCount() > 0) {
                updateNode(context, node, 2, 1, -1);
                return;
            }

            state = 2;
            level = 1;
            boolean closed = false;
            if (geometry != null) {
                if (node.getEntity().getType() == 5) {
                    closed = geometry.isClosed();
                }
            }

            if (closed) {
                // Closed type-5 geometry gets level 8 and a weight just above the low-priority
                // threshold.
                level = 8;
                weight = context.getStats().getLowPriority() + 1;
                state = 1;
            } else {
                PAN_CtlPolygon poly = getBoundingPolygon
                    (hasGroupParent(node)? node.getParent(): node);
                if (poly.npoints > 0) {
                    // Compute the intersection of the view rectangle with the
                    // entity's bounding box on the screen.
                    PAN_CtlRange boundingRange = Vue3DUtil.getBoundingBox
                        (model.worldToClient(poly, poly), range);
                    node.setRange(boundingRange);
                    PAN_Rectangle body = entityRect;
                    body.setFrameFromDiagonal(boundingRange.min,
                                              boundingRange.max);
                    PAN_Rectangle res =
                        rect.intersect(body, intersection);
                    if (!res.isEmpty()) {
                        state = 1;
                        double res_area = res.getWidth() * res.getHeight();
                        double entity_area = body.getWidth() * body.getHeight();
                        // The level mixes 30% of the full screen area and 70% of the visible area,
                        // scaled by 5% of the default resolution. For example, a resolution of 1,
                        // an entity area of 1000 and a visible area of 500 give 0.05 × 650 = 32.
                        // The result is capped at Integer.MAX_VALUE.
                        weight = 0.05 * context.getStats().getDefaultMeshResolution()
                                  * (0.3 * entity_area + 0.7 * res_area);
                        int maxint = Integer.MAX_VALUE;
                        level = (weight > maxint)? maxint: (int)weight;
                        // After the level is set, the weight becomes the visible screen area.
                        weight = res_area;
                        if (isLarge(node)) {
                            level /= 2;
                            weight /= 5;
                        }
                    }
                } // if npoints > 0
            }
        }
        updateNode(context, node, state, level, weight);
        propagateToChildren(node);
    }

    /**
     * Retrieve or compute the bounding polygon for a node.
     * @param node The entity to be evaluated.
     */
    private final PAN_CtlPolygon getBoundingPolygon(ViewNode node) {
        // The returned polygon is this.polygon and is reused, so callers must consume it before
        // the next call.
        PAN_CtlPolygon polygon = node.copyPolygon(this.polygon);
        if (polygon.npoints == 0) {
            VueEntity entity = node.getEntity();
            PAN_CtlRange geomrange = entity.getEntityInfo().getBoundingBox
                (range);
            // If a bounding box is available,
            // and no polygon was cached previously, then create one
            // from the bounding box transformed to global space.
            if (geomrange != null) {
                HMatrix trans = entity.getEntityTransform()
                    .getCompleteTransform(this.matrix);
                PAN_CtlPolygon poly = geomrange.getMaxExtents(geomrange).
                    to3DPolygon(polygon);
                polygon = TransformUtil.transform(trans, poly, poly);
                node.setPolygon(polygon);
            }
        }
        return polygon;
    }

    protected long getInterval() {
        return FACTOR * getDuration();
    }

    /**
     * Update the level and status of a node.
     * @param context The strategy context.
     * @param node The node to be updated.
     * @param state The new status of the node.
     * @param level The polygon level requested by the node.
     * @param weight A weight measuring over percent screen footprint.
     */
    private void updateNode(StrategyContext context,
                            ViewNode node,
                            int state, int level, double weight) {
        // Levels are capped at the node's polygon count when known. Unknown counts above 7 get 10
        // for large nodes, or at least the minimum request otherwise.
        if (node.getMeshInfo() != null) {
            level = Math.min(level, node.getPolygons());
        } else if (node.getCount() > 0) {
            level = Math.min(level, node.getPolygons());
        } else if (level > 7) {
            if (isLarge(node)) {
                level = 10;
            } else {
                level = Math.max(level,
                                 context.getStats().getMinPolygonRequest());
            }
        }
        node.setRequestedLevel(level);

        // A state change re-enables the tree.
        if (node.getState() != state)
            context.getNodes().setEnabled(true);

        node.setState(state);
        node.setDistance(weight);
        context.getNodes().addCounts(node);
    }

    /**
     * Propagate changes made to the node to all its ancestors.
     * This updates the distance, the level and the visibility
     * of the ancestors.
     */
    private void propagateToChildren(ViewNode node) {
        int state = node.getState();
        int level = node.getRequestedLevel();
        double distance = node.getDistance();
        ViewNode parent = node.getParent();
        while (parent != null) {
            // Ancestors take the highest distance seen, together with its level.
            if (parent.getDistance() < distance) {
                parent.setDistance(distance);
                parent.setRequestedLevel(level);
            }
            // A visible node pins all its ancestors and turns pinned ancestors (state 2) into
            // visible ones (state 1).
            if (state == 1) {
                parent.setPinned(true);
                if (parent.getState() == 2)
                    parent.setState(1);
            }
            parent = parent.getParent();
        }
    }

    private boolean isLarge(ViewNode node) {
        int type = node.getEntity().getType();
        return type == 5 || type == 6;
    }

    private boolean hasGroupParent(ViewNode node) {
        if (node.getEntity().getType() == 6) {
            VueEntity parent = node.getEntity().getParent();
            // Assumes type-6 entities always have a parent, since a null parent throws.
            return parent.getType() == 5
                && parent.getSubType() == 6;
        } else {
            return false;
        }
    }
}
