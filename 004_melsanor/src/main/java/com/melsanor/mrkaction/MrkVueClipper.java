package com.melsanor.mrkaction;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.mrkaction.PickFilter;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vueframe.VueFrame;

/**
 * Decides whether a model point is behind the clip plane
 * or hidden by other geometry of the active 3D view.
 */
class MrkVueClipper implements PickFilter {
    private VueFrame frame = null;
    private RayTraceOptionsImpl rayTraceOptions = null;
    /**
     * clientPoint and modelTransform are reused as output buffers between calls. Calls on one
     * instance must therefore not overlap.
     */
    private PAN_CtlPoint clientPoint = null;
    private HMatrix modelTransform = null;

    /**
     * Creates a clipper for the given frame.
     */
    public MrkVueClipper(VueFrame frame) {
        this.frame = frame;
    }

    public PAN_CtlPlane getClipPlane() {
        // A null plane means no clipping, so isBehindClipPlane returns false.
        return getModel().getCamera().getClipPlane();
    }

    // dont allow markups behind clip planes
    public boolean isBehindClipPlane(PAN_CtlPoint modelPoint) {
        // A null point counts as behind the plane and as occluded, so isVisible is false for it.
        if (modelPoint == null) {
            return true;
        }

        PAN_CtlPlane clipPlane = getClipPlane();
        if (clipPlane != null) {
            if (clipPlane.relativePosition(modelPoint) < 0) {
                return true;
            }
        }
        return false;
    }

    // dont allow markups to be placed on occluded surfaces
    public boolean isOccluded(PAN_CtlPoint modelPoint) {
        if (modelPoint == null) {
            return true;
        }

        // create the pick options once and reuse them.
        if (rayTraceOptions == null) {
            // Built once. reset() clears results from the previous trace before each new pick.
            rayTraceOptions = new RayTraceOptionsImpl(1.0, false, false, new int[]{7}, null);
        }
        rayTraceOptions.reset();

        // do a pick trace to get entities under the selection point (point scale is clientWide and clientHigh).
        clientPoint = getModel().worldToClient(modelPoint, clientPoint);
        rayTraceOptions.setPickPoint(clientPoint);
        getModel().getRayTrace().rayTrace(rayTraceOptions);

        // quit when nothing picked.
        VueEntity[] entities = rayTraceOptions.getPickedEntities();
        if (entities == null || entities.length == 0) {
            return false;
        }

        // quit if the picked intersection is the model point itself.
        clientPoint = rayTraceOptions.getIntersectionPoint(entities[0], clientPoint);
        if (clientPoint.equals(modelPoint)) {
            return false;
        }

        // return TRUE when the model location is occluded
        modelTransform = getModel().getCamera().getModelTransform(modelTransform);
        // Both points go through the camera model transform. The point is occluded only when its z
        // is smaller than the first intersection's z.
        clientPoint = modelTransform.transform(clientPoint, clientPoint);
        double resultZ = clientPoint.z;
        clientPoint = modelTransform.transform(modelPoint, clientPoint);
        return (clientPoint.z < resultZ);
    }

    // returns true if placeable markup will be visible.
    public boolean isVisible(PAN_CtlPoint modelPoint) {
        // Checks the clip plane first. Points behind it skip the ray trace.
        return (!isBehindClipPlane(modelPoint) && !isOccluded(modelPoint));
    }

    //
    // PRIVATE METHODS BEYOND THIS POINT
    //

    /**
     * Returns the frame for this clipper
     */
    private VueFrame getFrame() {
        return frame;
    }

    private Vue3DController getController3D() {
        return getFrame().getActiveView().getRepresentation().getController().get3DController();
    }

    /**
     * Get the VueModel associated with the VueController
     */
    private VueModel getModel() {
        Vue3DController controller = getController3D();
        return (VueModel) controller.getVueEntity();
    }
}
