/*
 * Holds the camera, model transform, clip volume, lights and display options of one
 * AbstractVueModel, and turns them into view, model-view, projection and unprojection matrices.
 * Camera setters run updateMatrices, which rebuilds a look-at view matrix, multiplies it with the
 * model transform, rebuilds the projection and refits the near and far clip planes to the entity
 * bounds; model transform setters take a shorter path that skips the view rebuild and the refit.
 * Clip-volume setters first stretch the volume to the client rectangle's aspect and fit its depth
 * before rebuilding the projection. Light sources live in a fixed array of eight slots filled on
 * first use. Many setters notify the owner model through fireEvent so its views can redraw.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.PickContext;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueEntityInfo;
import com.melsanor.jvue3d.VueLighting;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.jvue3d.VueSettings;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * One instance serves all three interfaces, so camera, lighting and settings calls share the same
 * owner model and event channel.
 */
class RenderSettings implements VueCamera, VueLighting, VueSettings {
    // default values (VueLighting)
    private static final float defaultAmbientLight = 0.30f;
    /**
     * Ambient level that restoreDefaults uses instead of 0.30 when the profile enables the dim
     * second light.
     */
    private static final float defaultDimAmbientLight = 0.14f;
    /**
     * Position given to light slot 0 by restoreDefaults.
     */
    private static final PAN_CtlPoint defaultLightPosition = new PAN_CtlPoint(-0.444293, 0.487013, 0.751946);
    /**
     * Position of the second light, slot 1, which restoreDefaults creates only when the profile
     * option equals 1.
     */
    private static final PAN_CtlPoint defaultDimLightPosition = new PAN_CtlPoint(0.676873, -0.736100, 0.0);
    /**
     * Owner model, set once by the constructor; used for events, the client rectangle, entity
     * bounds, entity transform and profile lookups.
     */
    private AbstractVueModel model = null;
    // Camera
    private final PAN_CtlPoint cameraPosition = new PAN_CtlPoint(1, 1, 1);
    /**
     * The camera starts at (1,1,1) looking at the origin with +z as up; these three fields are
     * final, so setters write into the existing points.
     */
    private final PAN_CtlPoint cameraTargetPosition = new PAN_CtlPoint(0, 0, 0);
    private final PAN_CtlPoint cameraUpDirection = new PAN_CtlPoint(0, 0, 1);
    // Transforms
    // Fixed camera transform computed from camera position
    private final HMatrix viewTransform = HMatrix.IDENTITY();
    // Product of viewTransform and modelTransform
    private final HMatrix modelViewTransform = HMatrix.IDENTITY();
    // Model transform (rotations and translations applied to the model)
    private final HMatrix modelTransform = HMatrix.IDENTITY();
    // Projection and unprojection (for Pick/unPick operations)
    // valid only when clipVolume is specified
    private final HMatrix projectionTransform = HMatrix.IDENTITY();
    /**
     * Rebuilt together with projectionTransform in updateProjection, as the reverse chain from
     * projected coordinates back to model coordinates.
     */
    private final HMatrix unprojectionTransform = HMatrix.IDENTITY();
    /**
     * Empty until applyClipVolume; while empty, getClipVolume returns null and updateProjection
     * leaves both projection matrices unchanged. x and y hold the view window, z the near and far
     * distances.
     */
    private final PAN_CtlRange clipVolume = new PAN_CtlRange();
    /**
     * Set by fitClipPlanesToEntity after each successful refit and cleared by markClipClean;
     * getClipVolume tests it before refitting.
     */
    private boolean clipDirty = false;
    private boolean perspectiveView = false;
    private boolean walkthrough = false;
    // Lights
    private LightSource[] lights = null;
    /**
     * Stays 0 until restoreDefaults or setAmbientLight; setAmbientLight accepts only values in
     * [0,1].
     */
    private double ambientLight = 0.0;
    // Options
    private boolean optionShowAxes = false;
    private boolean optionBackFaceCulling = false;
    private boolean optionLineStyle = false;
    /**
     * Default mode 5; setOptionDynamicDisplayMode sends its event with a true flag only for modes
     * 3 and 6.
     */
    private int optionDynamicDisplayMode = 5;
    /**
     * Also selects the PickContext used when fitting clip planes to the styled bounding boxes.
     */
    private int pmiTextRenderingStyle = 0;
    private boolean optionSmoothShading = true;
    private boolean optionMouseActionActivated = false;
    private Color optionSectionEdgeColor = null;
    private Color optionSectionFillHatchColor = null;
    private Color optionSectionFillColor = null;
    private Color optionBackgroundColor = null;
    private Color optionDefaultForegroundColor = null;
    private boolean pendingFlag;
    /**
     * Multiplies the camera distance in lookAt and fitCameraToEntity and the bounding-sphere
     * radius in fitClipPlanesToEntity; wherever it is read, values below 1 count as 1.
     */
    private double extentScale;
    
    /**
     * Creates and initialize a Vue 3D Render Settings object
     * 
     * @param owner Model that this render setting object belongs to, must not be null
     */
    RenderSettings(final AbstractVueModel owner) {
        // A null owner is rejected at once, since nearly every method here dereferences model.
        if (owner == null) {
            Messages.error("Can't create render setting object...");
            throw new IllegalArgumentException("Invalid owner model: null !!!");
        }
        model = owner;
        // initialize some basic properties
        optionSectionEdgeColor = Color.red;
        optionSectionFillHatchColor = Color.red;
        optionSectionFillColor = Color.black;
        optionBackgroundColor = Color.lightGray;
        optionDefaultForegroundColor = new Color(0xFF408080);
        // 1.0 is also the smallest effective scale, because readers replace anything below 1 with
        // 1.
        extentScale = 1.0;
        // initialize lights
        lights = new LightSource[8];
    }

    // ====================================================================================================
    // Camera manipulation methods
    // ====================================================================================================
    
    public void setCameraPosition(final PAN_CtlPoint position, final boolean updateViz) {
        // Writes into the existing camera point instead of keeping the argument, then rebuilds the
        // matrices and refits the clip planes before any event, so listeners read the new view.
        cameraPosition.setPoint(position);
        updateMatrices();
        if (updateViz) {
            model.fireEvent(VueModelEvent.ONMODELVIEWTRANSFORM, model, null);
        }
    }

    /**
     * Sets position, target and up direction at once and repaints; animating the change is left
     * to the views, so useAnimationPresets is not read here.
     */
    public void setCamera(final PAN_CtlPoint pos, final PAN_CtlPoint tpos, final PAN_CtlPoint upos,
            final boolean useAnimationPresets) {
        // All three points are written before a single updateMatrices call, so
        // validateCameraPosition checks the final combination and not a half-updated camera; the
        // event then fires unconditionally.
        cameraPosition.setPoint(pos);
        cameraTargetPosition.setPoint(tpos);
        cameraUpDirection.setPoint(upos);
        updateMatrices();
        model.fireEvent(VueModelEvent.ONMODELVIEWTRANSFORM, model, null);
    }

    /**
     * Aims the camera at the center of the range (model coordinates) and moves it back along the
     * current view direction far enough for the whole range to show, as fitCameraToEntity does.
     */
    public void lookAt(final PAN_CtlRange refRange) {
        // A null or empty range leaves the camera untouched and fires no event.
        if (refRange == null || refRange.isEmpty()) {
            return;
        }
        // The range is first moved by modelTransform, so the aim point follows any rotation or
        // translation already applied to the model.
        final PAN_CtlRange bounds = Vue3DUtil.transform(modelTransform, refRange, null, null);
        final PAN_CtlPoint center = bounds.center();
        final double extent = bounds.getRadius();
        // Unit vector from the target toward the camera; the viewing direction is kept and only
        // the distance changes.
        final PAN_CtlPoint dir = getCameraPosition(null).add(getCameraTargetPosition(null), -1).normalize();
        final double epsilon = extentScale < 1 ? 1.0 : extentScale;
        // Distance from the center is 1 + 6·extent·epsilon; for example, radius 2 with extentScale
        // 0.5 (epsilon 1) puts the camera 13 units from the center along the old view direction.
        dir.scale(1.0 + (6 * extent * epsilon)).add(center, 1);
        // The target is written before setCameraPosition so the updateMatrices it triggers sees
        // both new points together.
        cameraTargetPosition.setPoint(center);
        setCameraPosition(dir, true);
    }

    public void setWalkthrough(final boolean walk) {
        // Only an actual change updates the flag and fires the view event.
        if (walkthrough != walk) {
            walkthrough = walk;
            model.fireEvent(VueModelEvent.ONMODELVIEWTRANSFORM, model, null);
        }
    }

    public boolean isWalkthrough() {
        return walkthrough;
    }

    /**
     * Fills retVal when one is given, so callers can reuse one point across calls; with null a new
     * point is built from the camera position. The other camera and transform getters with a
     * retVal parameter follow the same pattern.
     */
    public PAN_CtlPoint getCameraPosition(PAN_CtlPoint retVal) {
        if (retVal == null) {
            retVal = new PAN_CtlPoint(cameraPosition);
        } else {
            retVal.setPoint(cameraPosition);
        }
        return retVal;
    }

    /**
     * Same flow as setCameraPosition: matrices and clip planes are refreshed even when updateViz
     * is false; only the event is skipped.
     */
    public void setCameraTargetPosition(final PAN_CtlPoint position, final boolean updateViz) {
        cameraTargetPosition.setPoint(position);
        updateMatrices();
        if (updateViz) {
            model.fireEvent(VueModelEvent.ONMODELVIEWTRANSFORM, model, null);
        }
    }

    public PAN_CtlPoint getCameraTargetPosition(PAN_CtlPoint retVal) {
        if (retVal == null) {
            retVal = new PAN_CtlPoint(cameraTargetPosition);
        } else {
            retVal.setPoint(cameraTargetPosition);
        }
        return retVal;
    }

    /**
     * An up direction parallel to the view direction is not rejected; validateCameraPosition
     * nudges the target instead.
     */
    public void setCameraUpDirection(final PAN_CtlPoint upDirection, final boolean updateViz) {
        cameraUpDirection.setPoint(upDirection);
        updateMatrices();
        if (updateViz) {
            model.fireEvent(VueModelEvent.ONMODELVIEWTRANSFORM, model, null);
        }
    }

    public PAN_CtlPoint getCameraUpDirection(PAN_CtlPoint retVal) {
        if (retVal == null) {
            retVal = new PAN_CtlPoint(cameraUpDirection);
        } else {
            retVal.setPoint(cameraUpDirection);
        }
        return retVal;
    }

    // ====================================================================================================
    // Misc helper methods for camera handling
    // ====================================================================================================
    private void validateCameraPosition() {
        // Vector between target and camera position; both degenerate cases tested below would
        // otherwise feed a zero-length vector to normalize in updateMatrices.
        final PAN_CtlPoint viewVector = new PAN_CtlPoint(cameraTargetPosition).offset(cameraPosition);
        // Position and target closer than 0.0001: the target is moved 0.0001 along a direction
        // orthogonal to the up vector, giving a short but nonzero view vector.
        if (viewVector.norm() < 0.0001) {
            cameraTargetPosition.translate(cameraUpDirection.getOrthogonalDirection().scale(0.0001));
            Messages.debugMsg("Invalid camera: position too close to target.!");
        } else if (viewVector.cross(cameraUpDirection).norm() < 0.0001) {
            // Up nearly parallel to the view vector: their cross product would vanish and the side
            // axis in updateMatrices could not be normalized, so the target is shifted sideways by
            // 0.0001.
            cameraTargetPosition.translate(viewVector.getOrthogonalDirection().scale(0.0001));
            Messages.debugMsg("Invalid camera: up vector too colinear to view direction.!");
        }
    }

    private void updateMatrices() {
        // Must run first, because the look-at axes below normalize vectors that are zero for a
        // degenerate camera.
        validateCameraPosition();
        // Compute viewTransform matrix
        // Build a LookAt matrix based on the camera vectors
        final PAN_CtlPoint vuepoint = getCameraPosition(null).scale(-1); // vuepoint = -fromVx, -fromVy,
        // -fromVz
        final PAN_CtlPoint rotValI = getCameraTargetPosition(null).translate(vuepoint).normalize().scale(-1);
        // rotValI is the unit vector from the target back to the camera, so the camera looks down
        // its local -z; rotValJ is the side axis up × I, and rotValK recomputes an up axis
        // orthogonal to both even when the given up was tilted.
        final PAN_CtlPoint rotValJ = getCameraUpDirection(null).cross(rotValI).normalize();
        final PAN_CtlPoint rotValK = rotValI.cross(rotValJ.normalize());
        // Rows are the camera axes J, K, I, each with translation dot(axis, -position), so the
        // camera maps to the origin. Example: camera (1,1,1), target origin, up (0,0,1) gives I =
        // (1,1,1)/√3, and the origin lands at view z = -√3, in front of the camera.
        final double mat[] = new double[] {
                rotValJ.x, rotValJ.y, rotValJ.z, rotValJ.dot(vuepoint),
                rotValK.x, rotValK.y, rotValK.z, rotValK.dot(vuepoint),
                rotValI.x, rotValI.y, rotValI.z, rotValI.dot(vuepoint),
                0, 0, 0, 1
        };
        viewTransform.setMatrix(mat);
        // Compute modelViewMatrix
        modelViewTransform.setMatrix(viewTransform.mult(modelTransform, modelViewTransform));
        // Projection and the clip-plane fit both read modelViewTransform, so they must follow the
        // product above.
        updateProjection();
        fitClipPlanesToEntity(clipVolume);
    }

    public HMatrix getViewTransform(HMatrix retVal) {
        if (retVal == null) {
            retVal = new HMatrix(viewTransform);
        } else {
            retVal.setMatrix(viewTransform);
        }
        return retVal;
    }

    // ====================================================================================================
    // Model manipulation methods
    // ====================================================================================================
    public void setModelTransform(final HMatrix transform, final boolean updateViz) {
        // A null transform resets the model to identity instead of failing.
        if (transform == null) {
            modelTransform.loadIdentity();
        } else {
            modelTransform.setMatrix(transform);
        }
        // Only the model-view product and the projection are rebuilt here; the clip planes are not
        // refit, which is why rotate calls fitClipPlanesToEntity afterwards.
        modelViewTransform.setMatrix(viewTransform.mult(modelTransform, modelViewTransform));
        // update projection matrix
        updateProjection();
        if (updateViz) {
            model.fireEvent(VueModelEvent.ONMODELVIEWTRANSFORM, model, null);
        }
    }

    public HMatrix getModelTransform(HMatrix retVal) {
        if (retVal == null) {
            retVal = new HMatrix(modelTransform);
        } else {
            retVal.setMatrix(modelTransform);
        }
        return retVal;
    }

    public HMatrix getModelViewTransform(HMatrix retVal) {
        if (retVal == null) {
            retVal = new HMatrix(modelViewTransform);
        } else {
            retVal.setMatrix(modelViewTransform);
        }
        return retVal;
    }
    
    public void translate(final PAN_CtlPoint translation, final boolean updateViz) {
        // The translation sits in the last column; a null translation throws NullPointerException
        // when its x is read.
        final HMatrix translationMatrix = new HMatrix(new double[] {
                1,
                0,
                0,
                translation.x,
                0,
                1,
                0,
                translation.y,
                0,
                0,
                1,
                translation.z,
                0,
                0,
                0,
                1
        });
        // Left-multiplying onto modelTransform applies the shift after the existing rotation, so
        // the shift is not turned by that rotation.
        setModelTransform(translationMatrix.mult(modelTransform), updateViz);
    }
    
    /**
     * Rotate the model by an arbitrary angle around an arbitrary direction
     * 
     * @param pivot Set the pivot point for the rotation
     * @param axis Set the vector axis for computing the rotation matrix
     * @param angle Rotation angle in degrees
     * @param updateViz Update the viz entities if true
     */
    public void rotate(final PAN_CtlPoint pivot, final PAN_CtlPoint axis, final double angle, final boolean updateViz) {
        // A null pivot or axis raises NullPointerException before setModelTransform runs; it is
        // logged and the model transform is left as it was.
        try {
            // get normalized axis
            axis.normalize();
            final double x = axis.getX();
            final double y = axis.getY();
            final double z = axis.getZ();
            // Degrees are converted to radians here; for example, 90 gives cos 0 and sin 1, up to
            // rounding.
            final double cosTheta = Math.cos(angle * Math.PI / 180.0);
            final double sinTheta = Math.sin(angle * Math.PI / 180.0);
            // 1 − cos θ is the factor shared by every axis-product term of the axis-angle rotation
            // rows below.
            final double I_cosTheta = 1 - cosTheta;
            // rotation matrix elements
            final PAN_CtlPoint r1 = new PAN_CtlPoint(I_cosTheta * x * x + cosTheta,
                    I_cosTheta * x * y - sinTheta * z,
                    I_cosTheta * x * z + sinTheta * y);
            // With axis (0,0,1) and 90 degrees, rows r1, r2, r3 reduce to (0,-1,0), (1,0,0),
            // (0,0,1), a quarter turn about z.
            final PAN_CtlPoint r2 = new PAN_CtlPoint(I_cosTheta * y * x + sinTheta * z,
                    I_cosTheta * y * y + cosTheta,
                    I_cosTheta * y * z - sinTheta * x);
            final PAN_CtlPoint r3 = new PAN_CtlPoint(I_cosTheta * z * x - sinTheta * y,
                    I_cosTheta * z * y + sinTheta * x,
                    I_cosTheta * z * z + cosTheta);
            // translational elements
            final PAN_CtlPoint t1 = new PAN_CtlPoint(r1.dot(pivot), r2.dot(pivot), r3.dot(pivot)).scale(-1).translate(pivot);
            // complete the transform
            final double mat[] = new double[] {
                    r1.x, r1.y, r1.z, t1.x,
                    r2.x, r2.y, r2.z, t1.y,
                    r3.x, r3.y, r3.z, t1.z,
                    0, 0, 0, 1
            };
            // The translation column t = pivot − R·pivot keeps the pivot fixed: for the quarter
            // turn above with pivot (1,0,0), R·pivot = (0,1,0) and t = (1,-1,0), so the pivot maps
            // back to itself. The event is held back here so only the one below fires, carrying
            // the axis.
            setModelTransform(new HMatrix(mat).mult(modelTransform), false);
            // setModelTransform does not refit clip planes, so near and far are refreshed here
            // after the model has turned.
            fitClipPlanesToEntity(clipVolume);
            if (updateViz) {
                model.fireEvent(VueModelEvent.ONMODELVIEWTRANSFORM, model, axis);
            }
        } catch (final NullPointerException npe) {
            Messages.error("Enable to set model rotation: Invalid arguments", npe);
        }
    }

    // ====================================================================================================
    // Clipping and related handling for projection
    // such as viewport definition
    // ====================================================================================================
    public void setClipVolume(final PAN_CtlRange volume) {
        // Always stretches the volume to the client rectangle's aspect ratio.
        applyClipVolume(volume, true);
    }

    public void applyClipVolume(PAN_CtlRange volume, final boolean fitToDisplay) {
        // Rejects null, a volume whose normalize reports failure, and width or height under 1e-09;
        // NaN passes these comparisons, which is why the finite test follows.
        if (volume == null || !volume.normalize() || volume.getWidth() < 1e-09 || volume.getHeight() < 1e-09) {
            Messages.error("Can't set model view extents: Invalid view extents object");
            return;
        }
        final double width = volume.getWidth();
        final double height = volume.getHeight();
        if (Double.isNaN(width)
                || Double.isInfinite(width)
                || Double.isNaN(height)
                || Double.isInfinite(height)) {
            Messages.error("Clip volume: Invalid view extents, NaN, Infinite");
            return;
        }
        // fitToDisplay widens the passed volume in place along one axis until its width/height
        // ratio matches the client rectangle.
        if (fitToDisplay) {
            final Rectangle bounds = model.getClientRect(null);
            // Without a client rectangle the volume is used with its own proportions.
            if (bounds != null) {
                // Example: an 800×400 client gives aspect 2; a 4×4 volume gives wd = 4·2 − 4 = 4,
                // so x grows by 2 on each side to 8×4. A 400×800 client gives wd = −2, hd = −1, vd
                // = −2, and y grows by 2 on each side to 4×8.
                final double clientAspect = (double) bounds.width / (double) bounds.height;
                final double wd = volume.height() * clientAspect - volume.width();
                final double hd = wd / 2;
                if (wd >= 0) {
                    volume.min.x -= hd;
                    volume.max.x += hd;
                } else {
                    final double vd = hd / clientAspect;
                    volume.min.y += vd;
                    volume.max.y -= vd;
                }
            }
        }
        // Depth is fitted on the caller's volume before it is stored into clipVolume, so near and
        // far come from the current entity bounds.
        fitClipPlanesToEntity(volume);
        clipVolume.setRange(volume);
        // In perspective the camera is also moved back to frame the entities, which rebuilds the
        // matrices and fires a view event.
        if (isPerspectiveView()) {
            fitCameraToEntity();
        }
        updateProjection();
    }

    /**
     * Sets near and far directly; a later fitClipPlanesToEntity call from a camera change or
     * rotate overwrites them.
     */
    public void setClipPlanes(final double near, final double far) {
        clipVolume.min.z = near;
        clipVolume.max.z = far;
        updateProjection();
    }

    /**
     * Returns false without changing the volume when it is null, non-finite, or the entities have
     * no extent; on success it rewrites the volume's z range (and in perspective its x/y window)
     * and marks the clip dirty.
     */
    private boolean fitClipPlanesToEntity(final PAN_CtlRange volume) {
        if (volume == null) {
            return false;
        }
        final double width = volume.width();
        final double height = volume.height();
        final double depth = volume.depth();
        if (Double.isNaN(width)
                || Double.isInfinite(width)
                || Double.isNaN(height)
                || Double.isInfinite(height)
                || Double.isNaN(depth)
                || Double.isInfinite(depth)) {
            Messages.error("Invalid view extents, NaN, Infinite");
            return false;
        }
        PAN_CtlRange bounds = null;
        // Built from the PMI text style so the styled bounding box below reflects the active text
        // rendering.
        final PickContext pickCtx = PickContext.createWithId(model.getSettings().getPmiTextRenderingStyle());
        final VueEntityInfo ei = model.getEntityInfo();
        bounds = ei.getBoundingBox(null);
        final PAN_CtlRange maxExtents = bounds.getMaxExtents(null);
        // check if we have a valid bounding box for our entities
        if (maxExtents.getWidth() < 1e-12 && maxExtents.getHeight() < 1e-12) {
            return false;
        }
        // The entity info is assumed to be an EntityBoundingBoxTransform; any other implementation fails
        // with a ClassCastException here.
        bounds.add(((EntityBoundingBoxTransform) ei).getBoundingBoxWithStyle(null, pickCtx));
        // get the smallest bounding sphere for our point/entities
        final PAN_CtlPoint center = bounds.center();
        final double epsilon = extentScale < 1 ? 1.0 : extentScale;
        final PAN_CtlPoint sOnSph = new PAN_CtlPoint(center);
        sOnSph.z += bounds.getRadius() * epsilon;
        // Entity transform followed by model-view carries entity coordinates into camera space,
        // where the camera looks down -z.
        final HMatrix transform = model.getEntityTransform().getCompleteTransform(null);
        final HMatrix mvTransform = getModelViewTransform(null).mult(transform);
        final PAN_CtlPoint tCntPt = mvTransform.transform(center, center);
        final PAN_CtlPoint tSOnSph = mvTransform.transform(sOnSph, sOnSph);
        final double vtz = tCntPt.z;
        final double ext = tCntPt.add(tSOnSph, -1).norm();
        if (Double.isNaN(ext) || Double.isInfinite(ext)) {
            Messages.error(("Invalid view extents, NaN, Infinite"));
            return false;
        }
        // -vtz is the center's distance in front of the camera. Example: center at view z = -10
        // and ext = 3 give near 7 and far 13.
        final double near = -vtz - ext;
        final double far = -vtz + ext;
        if (isPerspectiveView()) {
            // A perspective volume with a positive near is rescaled so its x/y window keeps the
            // same view angle at the new near distance; for example, min.z 5 and near2 7 give
            // ratio 1.4, scaling x and y by 1.4 before the center is moved back.
            if (volume.min.z > 0) {
                final PAN_CtlPoint tvuC = volume.center(tCntPt);
                // scale width and height for perspective view
                final double near2 = near > 0.01 ? near : 0.01;
                final double ratio = Math.abs(near2 / volume.min.z);
                volume.min.x *= ratio;
                volume.max.x *= ratio;
                volume.min.y *= ratio;
                volume.max.y *= ratio;
                volume.min.z = near2;
                volume.moveTo(tvuC);
            } else {
                volume.min.z = near;
            }
        } else {
            volume.min.z = near;
        }
        volume.max.z = far;
        // special case
        if (volume.max.z <= volume.min.z) {
            // Example: near clamped to 0.01 while far is -3, with entities behind the camera,
            // becomes far 1.01, keeping a nonzero depth for the projection.
            volume.max.z = volume.min.z + 1;
        }
        // Set on every successful fit; getClipVolume reads this flag.
        markClipDirty();
        return true;
    }

    /**
     * The near clip plane of the camera in model coordinates, its normal pointing into the
     * view; null while no clip volume is set.
     */
    public PAN_CtlPlane getClipPlane() {
        // getClipVolume may refit the depth before near is read.
        final PAN_CtlRange volume = getClipVolume(null);
        if (volume == null) {
            return null;
        }
        final HMatrix inverse = getModelViewTransform(null).invert(null);
        // The inverse model-view maps the view-space point at distance near along -z, and the -z
        // view direction, back to model coordinates; transformRelative moves the direction without
        // translation.
        final PAN_CtlPoint point = inverse.transform(new PAN_CtlPoint(0, 0, -volume.min.z), null);
        final PAN_CtlPoint normal = inverse.transformRelative(new PAN_CtlPoint(0, 0, -1), null);
        // Renormalized because the model transform may scale, and the inverse would carry that
        // scaling into the direction.
        normal.normalize();
        return new PAN_CtlPlane(point, normal);
    }

    public PAN_CtlRange getClipVolume(final PAN_CtlRange retVal) {
        // Null when nothing can be returned: an empty clip volume or no entity transform to fit
        // against.
        if (clipVolume == null || clipVolume.isEmpty() || model.getEntityTransform() == null) {
            return null;
        }
        PAN_CtlRange v = retVal;
        // The depth is refit here only when the dirty flag is clear.
        if (!isClipDirty()) {
            fitClipPlanesToEntity(clipVolume);
        }
        if (v == null) {
            v = new PAN_CtlRange(clipVolume);
        } else {
            v.setRange(clipVolume);
        }
        return v;
    }

    // ====================================================================================================
    // Projection helper methods
    // ====================================================================================================
    private void fitCameraToEntity() {
        // Reframes along the current view direction toward the existing target, unlike lookAt,
        // which also moves the target.
        final VueEntityInfo ei = model.getEntityInfo();
        final PAN_CtlRange bounds = ei.getBoundingBox(null);
        // Same cast as in fitClipPlanesToEntity, here with a null pick context.
        bounds.add(((EntityBoundingBoxTransform) model.getEntityInfo()).getBoundingBoxWithStyle(null, null));
        final HMatrix transform = model.getEntityTransform().getCompleteTransform(null);
        // Half the height of the transformed bounds sets the distance; for example, height 4 gives
        // extent 2, and with epsilon 1 the camera ends 1 + 12 = 13 units from the target.
        final double extent = Math.abs(Vue3DUtil.transform(transform, bounds, null, bounds)
                .getMaxExtents()
                .height() / 2.0);
        final PAN_CtlPoint center = getCameraTargetPosition(null);
        final PAN_CtlPoint dir = getCameraPosition(null).add(center, -1).normalize();
        final double epsilon = extentScale < 1 ? 1.0 : extentScale;
        dir.scale(1.0 + (6 * extent * epsilon)).add(center, 1);
        // updateViz is true, so this always rebuilds the matrices and fires ONMODELVIEWTRANSFORM.
        setCameraPosition(dir, true);
    }

    // ====================================================================================================
    // Perspective view and lighting handling
    // ====================================================================================================
    public void setPerspectiveView(final boolean activate) {
        // Only a real change refits the camera and projection; fitCameraToEntity runs first so
        // updateProjection works from the reframed camera.
        if (perspectiveView != activate) {
            perspectiveView = activate;
            fitCameraToEntity();
            updateProjection();
            model.fireEvent(VueModelEvent.ONMODELVIEWTRANSFORM, model, null);
        }
    }

    public boolean isPerspectiveView() {
        return perspectiveView;
    }

    public void setAmbientLight(final double val) {
        // Out-of-range values are logged and ignored, but the light event below still fires either
        // way.
        if (val < 0 || val > 1) {
            Messages.error("Can't set ambient light: Value out of range [0,1]");
        } else {
            ambientLight = val;
        }
        model.fireEvent(VueModelEvent.ONENTITYATTRIBUTE, model, VueModelAttributes.ATTRIB_LIGHT);
    }

    public double getAmbientLight() {
        return ambientLight;
    }

    // ====================================================================================================
    // Light sources handling
    // ====================================================================================================
    public int getMaxSources() {
        // Eight, fixed by the constructor; valid source indexes are 0 through 7.
        return lights.length;
    }

    public void setColor(final int source, final int sRgbColor) {
        try {
            // Slots are created on first write, so a new light starts disabled, with no position
            // and its other color null.
            if (lights[source] == null) {
                lights[source] = new LightSource(this);
            }
            // A value that Util.isRGB rejects clears the diffuse color to null, after which
            // getColor returns 0.
            lights[source].setDiffuseColor(Util.isRGB(sRgbColor) ? new Color(sRgbColor) : null);
        } catch (final ArrayIndexOutOfBoundsException e) {
            Messages.error("Can't set light source color: bad source index", e);
        }
        // Fires even when the index was bad and nothing changed.
        model.fireEvent(VueModelEvent.ONENTITYATTRIBUTE, model, VueModelAttributes.ATTRIB_LIGHT);
    }

    public int getColor(final int source) {
        try {
            // Colors stored here are opaque, so a real color's getRGB is never 0; a result of 0
            // therefore means a bad index, an empty slot or an unset color.
            return lights[source].getDiffuseColor().getRGB();
        } catch (final ArrayIndexOutOfBoundsException aioobe) {
            Messages.error("Can't get light source color: bad source index", aioobe);
        } catch (final NullPointerException npe) {
            // do nothing for non initialized colors
        }
        return 0;
    }

    public void setSpecularColor(final int source, final int sRgbSpecularColor) {
        try {
            if (lights[source] == null) {
                lights[source] = new LightSource(this);
            }
            // Same lazy creation and null-on-invalid rule as setColor, applied to the specular
            // color.
            lights[source].setSpecularColor(Util.isRGB(sRgbSpecularColor) ? new Color(sRgbSpecularColor) : null);
        } catch (final ArrayIndexOutOfBoundsException e) {
            Messages.error("Can't set light source specular color: bad source index", e);
        }
        model.fireEvent(VueModelEvent.ONENTITYATTRIBUTE, model, VueModelAttributes.ATTRIB_LIGHT);
    }

    public int getSpecularColor(final int source) {
        try {
            // Same 0 convention as getColor.
            return lights[source].getSpecularColor().getRGB();
        } catch (final ArrayIndexOutOfBoundsException aioobe) {
            Messages.error("Can't get light source color: bad source index", aioobe);
        } catch (final NullPointerException npe) {
            // do nothing for non initialized colors
        }
        return 0;
    }

    public void setPosition(final int source, final PAN_CtlPoint position) {
        try {
            if (lights[source] == null) {
                lights[source] = new LightSource(this);
            }
            // LightSource.setPosition stores the reference itself, so later edits to the caller's
            // point move the light.
            lights[source].setPosition(position);
        } catch (final ArrayIndexOutOfBoundsException e) {
            Messages.error("Can't set light source position: bad source index", e);
        }
        model.fireEvent(VueModelEvent.ONENTITYATTRIBUTE, model, VueModelAttributes.ATTRIB_LIGHT);
    }

    public PAN_CtlPoint getPosition(final int source, PAN_CtlPoint retVal) {
        try {
            // Delegates the retVal pattern to LightSource; null is returned for a bad index or an
            // empty slot.
            retVal = lights[source].getPosition(retVal);
        } catch (final ArrayIndexOutOfBoundsException e) {
            Messages.error("Can't get light source position: bad source index", e);
            retVal = null;
        } catch (final NullPointerException npe) {
            // do nothing for non initialized positions
            retVal = null;
        }
        return retVal;
    }

    public void enable(final int source, final boolean enabled) {
        try {
            if (lights[source] == null) {
                lights[source] = new LightSource(this);
            }
            // No event is fired here; restoreDefaults relies on its own final event after calling
            // this for every slot.
            lights[source].setEnabled(enabled);
        } catch (final ArrayIndexOutOfBoundsException e) {
            Messages.error("Can't " + (enabled ? "en" : "dis") + "able light source: bad source index", e);
        }
    }

    public boolean isEnabled(final int source) {
        boolean v = false;
        try {
            // Any RuntimeException, including a bad index or an empty slot, reads as disabled.
            v = lights[source].isEnabled();
        } catch (final RuntimeException re) {
            v = false;
        }
        return v;
    }

    public void restoreDefaults() {
        // Every slot ends up holding a disabled light; slots that already held a light keep their
        // colors and position.
        disableAllLights();
        ambientLight = defaultAmbientLight;
        final LightSource l = new LightSource(this, defaultLightPosition, Color.white, true);
        // Falloff 0.5 gives specular 1 − 0.25 = 0.75 and diffuse 1 − 0.5² = 0.75, so both colors
        // become white at 75% brightness, replacing the white passed to the constructor.
        l.setColorFromRgbWithFalloff(0xff, 0xff, 0xff, 0.5f);
        lights[0] = l;
        // Default behaviour setup
        boolean dimLight = false;
        // Profile key SMLight/DefaultLight equal to 1 switches to the dim setup; any other value,
        // including the default 0, keeps a single light.
        dimLight = model.getProfile().getInteger("SMLight", "DefaultLight", 0) == 1;
        if (dimLight) {
            ambientLight = defaultDimAmbientLight;
            final LightSource l1 = new LightSource(this, defaultDimLightPosition, Color.white, true);
            // Grey 100 with falloff 0.2: diffuse is 1 − 0.8² = 0.36 and specular 1 − 0.2² = 0.96
            // of its HSB brightness 100/255 ≈ 0.39, about 0.14 and 0.38.
            l1.setColorFromRgbWithFalloff(100, 100, 100, 0.2f);
            lights[1] = l1;
        }
        // One event after all slots are set also covers the silent enable calls above.
        model.fireEvent(VueModelEvent.ONENTITYATTRIBUTE, model, VueModelAttributes.ATTRIB_LIGHT);
    }

    // ====================================================================================================
    // Options related methods
    // ====================================================================================================
    public void setOptionShowAxes(final boolean showAxes) {
        // Fires only on an actual change; the other option setters do the same except background
        // color and smooth shading, which fire on every call.
        if (showAxes != optionShowAxes) {
            optionShowAxes = showAxes;
            model.fireEvent(VueModelEvent.ONENTITYATTRIBUTE, model, VueModelAttributes.ATTRIB_SHOW_AXES);
        }
    }

    public boolean getOptionShowAxes() {
        return optionShowAxes;
    }

    public void setOptionBackFaceCulling(final boolean backFaceCulling) {
        if (backFaceCulling != optionBackFaceCulling) {
            optionBackFaceCulling = backFaceCulling;
            model.fireEvent(VueModelEvent.ONENTITYATTRIBUTE, model, VueModelAttributes.ATTRIB_BACK_FACE_CULL);
        }
    }

    public boolean getOptionBackFaceCulling() {
        return optionBackFaceCulling;
    }

    public void setOptionLineStyle(final boolean lineStyle) {
        if (optionLineStyle != lineStyle) {
            optionLineStyle = lineStyle;
            // The line style event is sent with a true flag.
            model.fireEventWithFlag(VueModelEvent.ONENTITYATTRIBUTE, model, VueModelAttributes.ATTRIB_LINE_STYLE, true);
        }
    }

    public boolean getOptionLineStyle() {
        return optionLineStyle;
    }

    public void setOptionDynamicDisplayMode(final int dynamicDisplayMode) {
        if (dynamicDisplayMode != optionDynamicDisplayMode) {
            optionDynamicDisplayMode = dynamicDisplayMode;
            // The flag is true only for modes 3 and 6.
            model.fireEventWithFlag(VueModelEvent.ONENTITYATTRIBUTE, model, VueModelAttributes.ATTRIB_DYNAMIC_DISPLAY_MODE, dynamicDisplayMode == 3
                    || dynamicDisplayMode == 6 ? true : false);
        }
    }

    public int getOptionDynamicDisplayMode() {
        return optionDynamicDisplayMode;
    }

    public void setPmiTextRenderingStyle(final int textRenderingStyle) {
        if (pmiTextRenderingStyle != textRenderingStyle) {
            pmiTextRenderingStyle = textRenderingStyle;
            // The text style event is sent with a false flag.
            model.fireEventWithFlag(VueModelEvent.ONENTITYATTRIBUTE, model, VueModelAttributes.PMI_TEXT_RENDER_STYLE, false);
        }
    }

    public int getPmiTextRenderingStyle() {
        return pmiTextRenderingStyle;
    }

    public void setOptionSectionEdgeColor(final Color color) {
        // color must not be null: equals is called on it, so null throws NullPointerException
        // before anything changes.
        if (!color.equals(optionSectionEdgeColor)) {
            optionSectionEdgeColor = color;
            model.fireEvent(VueModelEvent.ONENTITYATTRIBUTE, model, VueModelAttributes.ATTRIB_SECTION_EDGE_COLOR);
        }
    }

    public void setOptionSectionFillHatchColor(final Color color) {
        if (!color.equals(optionSectionFillHatchColor)) {
            optionSectionFillHatchColor = color;
            model.fireEvent(VueModelEvent.ONENTITYATTRIBUTE, model, VueModelAttributes.ATTRIB_SECTION_FILL_HATCH_COLOR);
        }
    }

    public void setOptionSectionFillColor(final Color color) {
        if (!color.equals(optionSectionFillColor)) {
            optionSectionFillColor = color;
            model.fireEvent(VueModelEvent.ONENTITYATTRIBUTE, model, VueModelAttributes.ATTRIB_SECTION_FILL_COLOR);
        }
    }

    public Color getOptionSectionEdgeColor() {
        return optionSectionEdgeColor;
    }

    public Color getOptionSectionFillHatchColor() {
        return optionSectionFillHatchColor;
    }

    public Color getOptionSectionFillColor() {
        return optionSectionFillColor;
    }

    public Color getOptionBackgroundColor() {
        return optionBackgroundColor;
    }

    public void setOptionBackgroundColor(final Color color) {
        // No change check: the event fires even when the same color is set again.
        optionBackgroundColor = color;
        model.fireEvent(VueModelEvent.ONENTITYATTRIBUTE, model, VueModelAttributes.ATTRIB_BACKGROUND_COLOR);
    }

    public Color getOptionDefaultForegroundColor() {
        return optionDefaultForegroundColor;
    }

    public void setOptionDefaultForegroundColor(final Color color) {
        // As with the section colors, a null color throws NullPointerException from equals.
        if (!color.equals(optionDefaultForegroundColor)) {
            optionDefaultForegroundColor = color;
            model.fireEvent(VueModelEvent.ONENTITYATTRIBUTE, model, VueModelAttributes.ATTRIB_FOREGROUND_COLOR);
        }
    }

    /**
     * an untyped flag that can be used as a temporary "boolean" with an arbitrary meaning
     * 
     * @return the value of the pending flag
     */
    public boolean getPendingFlag() {
        return pendingFlag;
    }

    /**
     * an untyped flag that can be used as a temporary "boolean" with an arbitrary meaning
     * 
     * @param pendingFlag any boolean value
     */
    public void setPendingFlag(final boolean pendingFlag) {
        this.pendingFlag = pendingFlag;
    }
    
    // add Smooth shading Property
    public void setOptionSmoothShading(final boolean smoothShading) {
        // No change check here either; every call fires the event.
        optionSmoothShading = smoothShading;
        model.fireEvent(VueModelEvent.ONENTITYATTRIBUTE, model, VueModelAttributes.ATTRIB_SMOOTH_SHADING);
    }

    public boolean getOptionSmoothShading() {
        return optionSmoothShading;
    }

    // add MouseActionActivated Property
    public void setOptionMouseActionActivated(final boolean mouseActionActivated) {
        if (mouseActionActivated != optionMouseActionActivated) {
            optionMouseActionActivated = mouseActionActivated;
            model.fireEvent(VueModelEvent.ONENTITYATTRIBUTE, model, VueModelAttributes.ATTRIB_MOUSE_ACTION_ACTIVATED);
        }
    }

    public boolean getOptionMouseActionActivated() {
        return optionMouseActionActivated;
    }

    HMatrix getProjectionTransform() {
        // Returns the field itself rather than filling a retVal, so a caller that modifies it
        // changes this object's projection state.
        return projectionTransform;
    }

    private void setProjectionTransform(final HMatrix projTransform) {
        // Both private setters write into the existing final matrix objects rather than replacing
        // the fields.
        projectionTransform.setMatrix(projTransform);
    }

    HMatrix getUnprojectionTransform() {
        return unprojectionTransform;
    }

    private void setUnprojectionTransform(final HMatrix unprojTransform) {
        unprojectionTransform.setMatrix(unprojTransform);
    }

    private void updateProjection() {
        final Rectangle bounds = model.getClientRect(null);
        // getClipVolume may refit the depth first; a null result (no volume or no entity
        // transform) or no client rectangle leaves the previous projection in place.
        final PAN_CtlRange cv = getClipVolume(null);
        if (bounds == null || cv == null || clipVolume == null) {
            return;
        }
        final HMatrix invMVT = new HMatrix(modelViewTransform);
        invMVT.invert();
        HMatrix prj = new HMatrix(cv, perspectiveView, false);
        HMatrix unprj = new HMatrix(cv, perspectiveView, true);
        // the screen mapping is only applied for parallel projection
        if (!perspectiveView) {
            // For parallel projection the viewport mapping is prepended to prj and appended to
            // unprj, so each chain stays the reverse of the other.
            final double port[] = new double[] {
                    bounds.x,
                    bounds.y,
                    bounds.width,
                    bounds.height
            };
            final HMatrix screenMapping = new HMatrix(port, false);
            final HMatrix screenRMapping = new HMatrix(port, true);
            prj = screenMapping.mult(prj);
            unprj = unprj.mult(screenRMapping);
        }
        // apply model view transform now
        prj.mult(modelViewTransform, projectionTransform);
        // The projection applies model-view first and then the projection; the unprojection
        // applies the inverse steps in reverse order, ending with the inverse model-view.
        invMVT.mult(unprj, unprojectionTransform);
    }

    // ===================================================================================================
    // Misc
    // ===================================================================================================
    /**
     * Transform a world coordinate point to a device point using current RenderSettings projection
     * parameters
     * 
     * @param point Point from which the transformation will be applied
     * @param retVal Return parameter to avoid object allocation, in this case the return point will
     * match the given point. if null a new point reference will be returned
     * @return the transformed point or null if the input point is null or if current model
     * projection parameters
     * are invalid
     */
    public PAN_CtlPoint worldToDevice(final PAN_CtlPoint point, PAN_CtlPoint retVal) {
        if (point == null) {
            return null;
        }
        if (retVal == null) {
            retVal = new PAN_CtlPoint();
        }
        final Rectangle bounds = model.getClientRect(null);
        if (clipVolume == null || bounds == null) {
            Messages.debugMsg("Unable to perform world to device conversion: model still not set");
            return null;
        }
        // Linear map of the clip window onto the client rectangle; only x and y of retVal are set.
        // Example: bounds x 0 and width 800 with a window from x -2 to 2 map point.x 0 to 400.
        retVal.x = bounds.x + ((point.x - clipVolume.getMinX()) * bounds.width / clipVolume.getWidth());
        // y is flipped: a point at the window's max y lands on bounds.y, and one at its min y
        // lands on bounds.y + height.
        retVal.y = bounds.y - ((point.y - clipVolume.getMaxY()) * bounds.height / clipVolume.getHeight());
        return retVal;
    }
    
    /**
     * method to get the value of the extent scale
     */
    public double getExtentScale() {
        return extentScale;
    }

    /**
     * method to set the value of the extent scale
     */
    public void setExtentScale(final double extentScale) {
        // Not clamped here, and no matrices are recomputed, so the new scale takes effect on the
        // next camera or clip fit.
        this.extentScale = extentScale;
    }

    /**
     * Transform a device point to a world coordinate point using current RenderSettings projection
     * parameters
     * 
     * @param point Point from which the transformation will be applied
     * @param retVal Return parameter to avoid object allocation, in this case the return point will
     * match the given point. if null a new point reference will be returned
     * @return the transformed point or null if the input point is null or if current model
     * projection parameters
     * are invalid
     */
    public PAN_CtlPoint deviceToWorld(final PAN_CtlPoint point, PAN_CtlPoint retVal) {
        if (point == null) {
            return null;
        }
        if (retVal == null) {
            retVal = new PAN_CtlPoint();
        }
        final Rectangle bounds = model.getClientRect(null);
        if (clipVolume == null || bounds == null) {
            Messages.debugMsg("Unable to perform device to world conversion: model still not set");
            return null;
        }
        // Exact inverse of worldToDevice: with the same numbers, device x 400 gives 0, and device
        // y at bounds.y gives the window's max y.
        retVal.x = clipVolume.getMinX() + ((point.x - bounds.x) * clipVolume.getWidth() / bounds.width);
        retVal.y = clipVolume.getMaxY() - ((point.y - bounds.y) * clipVolume.getHeight() / bounds.height);
        return retVal;
    }

    // ====================================================================================================
    // Lighting related helper methods
    // ====================================================================================================
    private void disableAllLights() {
        // Goes through enable, so every empty slot is filled with a fresh disabled light.
        for (int i = 0; i < getMaxSources(); i++) {
            enable(i, false);
        }
    }

    // ====================================================================================================
    // ViewExtents/Clip related helper methods
    // ====================================================================================================
    void markClipClean() {
        // Clears the flag that getClipVolume tests before refitting.
        clipDirty = false;
    }

    void markClipDirty() {
        clipDirty = true;
    }

    boolean isClipDirty() {
        return clipDirty;
    }
}
