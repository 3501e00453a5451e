package com.melsanor.mrkaction;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.job.Job;
import com.melsanor.vueaction.AbstractVueAction;
import com.melsanor.vuebean.Vue3DController;

/**
 * <code>Job</code> that moves the 3D camera of the owner's view from one view state to another:
 * camera position, target, up direction and view extents are interpolated over ANIMATION_MILLIS
 * from the start time, about 20 frames a second; the model transform (given as the change
 * relative to the start transform) is set at the last frame.
 */
public class ViewStateAnimationJob extends Job {

    /**
     * The whole move takes one second of wall-clock time from startMillis, whatever the frame
     * rate.
     */
    private static final long ANIMATION_MILLIS = 1000;
    /**
     * Pause between frames: 1000 / 50 gives about 20 frames.
     */
    private static final long FRAME_MILLIS = 50;

    private final AbstractVueAction owner;
    private final long startMillis;
    private final PAN_CtlPoint fromPos, toPos, fromTarget, toTarget, fromUp, toUp;
    private final VueCamera camera;
    private final PAN_CtlRange fromRange, toRange;
    private final HMatrix deltaTransform, startTransform;

    public ViewStateAnimationJob(AbstractVueAction owner, String name, long startMillis,
            PAN_CtlPoint fromPos, PAN_CtlPoint toPos, PAN_CtlPoint fromTarget, PAN_CtlPoint toTarget,
            PAN_CtlPoint fromUp, PAN_CtlPoint toUp, VueCamera camera, PAN_CtlRange fromRange,
            PAN_CtlRange toRange, HMatrix deltaTransform, HMatrix startTransform) {
        super(name);
        this.owner = owner;
        this.startMillis = startMillis;
        this.fromPos = fromPos;
        this.toPos = toPos;
        this.fromTarget = fromTarget;
        this.toTarget = toTarget;
        this.fromUp = fromUp;
        this.toUp = toUp;
        this.camera = camera;
        this.fromRange = fromRange;
        this.toRange = toRange;
        this.deltaTransform = deltaTransform;
        this.startTransform = startTransform;
    }

    public void doWork() {
        Vue3DController controller = owner.getPerformer().getController().get3DController();
        double ratio = 0.0;
        // The loop ends at ratio 1 or on cancel; a cancelled move leaves the camera at the last
        // frame drawn, and the model transform is not set.
        while (ratio < 1.0 && !isCanceled()) {
            // The ratio comes from elapsed time, not a frame count, so slow frames skip ahead. For
            // example, 250 ms elapsed gives 0.25. If startMillis is over a second old, only the
            // final frame is drawn.
            ratio = Math.min(1.0, (double) (System.currentTimeMillis() - startMillis) / ANIMATION_MILLIS);
            boolean last = ratio >= 1.0;
            camera.setCameraPosition(interpolate(fromPos, toPos, ratio), false);
            camera.setCameraTargetPosition(interpolate(fromTarget, toTarget, ratio), false);
            camera.setCameraUpDirection(interpolate(fromUp, toUp, ratio), false);
            // The model transform jumps to its end value at the last frame only. With no start
            // transform, the delta is used as the whole transform.
            if (last && deltaTransform != null)
                camera.setModelTransform((startTransform == null) ? deltaTransform
                        : deltaTransform.mult(startTransform), false);
            // View extents change only when both ranges are given.
            if (fromRange != null && toRange != null)
                controller.setViewExtents(new PAN_CtlRange(interpolate(fromRange.min, toRange.min, ratio),
                        interpolate(fromRange.max, toRange.max, ratio)));
            // No pause after the final frame, so the job ends at once.
            if (!last) {
                try {
                    Thread.sleep(FRAME_MILLIS);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Linear interpolation per axis: ratio 0 gives from, ratio 1 gives to; a missing end gives the
     * other one.
     */
    private static PAN_CtlPoint interpolate(PAN_CtlPoint from, PAN_CtlPoint to, double ratio) {
        // When one end is null, the other end is returned at every ratio; when both are null, the
        // result is null.
        if (from == null || to == null)
            return (from == null) ? to : from;
        // A new point each frame, so the end points given to the job are never modified.
        PAN_CtlPoint result = new PAN_CtlPoint();
        result.x = from.x + (to.x - from.x) * ratio;
        result.y = from.y + (to.y - from.y) * ratio;
        result.z = from.z + (to.z - from.z) * ratio;
        return result;
    }
}
