package com.melsanor.mrkaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.markupbean.PointContainer;
import com.melsanor.vuebean.Vue3DController;

/**
 * The "RayTrace" property handed to the markup bean by the 3D measure actions: a point is
 * contained when a ray traced through it hits an entity of the 3D model.
 */
class RayTraceHandler implements PointContainer {

    /**
     * Exactly one of the two actions is set, chosen by the constructor; the other stays null.
     */
    private final AbstractVueMeasureAction measureAction;
    private final MrkAction3DMeasure measure3DAction;

    RayTraceHandler(AbstractVueMeasureAction action) {
        this.measureAction = action;
        this.measure3DAction = null;
    }

    RayTraceHandler(MrkAction3DMeasure action) {
        this.measureAction = null;
        this.measure3DAction = action;
    }

    public boolean containsPoint(PAN_CtlPoint p) {
        Vue3DController controller = (measureAction != null)
            ? AbstractVueMeasureAction.getController4(measureAction)
            : MrkAction3DMeasure.controller3DOf(measure3DAction);
        // With no controller or no ray tracer, no point is contained.
        if (controller == null || controller.getRayTrace() == null) {
            return false;
        }
        RayTraceOptionsImpl options = new RayTraceOptionsImpl(p, (int[]) null);
        controller.getRayTrace().rayTrace(options);
        VueEntity[] hits = options.getHitEntities();
        // A null or empty hit list also counts as not contained.
        return hits != null && hits.length > 0;
    }
}
