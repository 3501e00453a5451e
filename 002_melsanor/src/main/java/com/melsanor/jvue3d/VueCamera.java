package com.melsanor.jvue3d;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;

/**
 * Useful methods to set/get camera information/convenience methods: translate,
 * rotate, etc...
 */
public interface VueCamera {

    /**
     * Moves the camera and it's orientation at the same time
     * 
     * @param pos
     *            the new position of the camera
     * @param tpos
     *            the new target position of the camera
     * @param upos
     *            the new up direction for the camera
     */
    public void setCamera(final PAN_CtlPoint pos, final PAN_CtlPoint tpos,
        final PAN_CtlPoint upos, final boolean useAnimationPresets);

    /**
     * Update view camera position
     */
    public void setCameraPosition(final PAN_CtlPoint position,
        final boolean useAnimationPresets);

    /**
     * Returns the current view camera position in model coordinates
     * 
     * @param position
     *            a point to fill in the results (may be null)
     * @return the point used in the result
     */
    public PAN_CtlPoint getCameraPosition(final PAN_CtlPoint position);

    /**
     * Update view camera target position
     */
    public void setCameraTargetPosition(final PAN_CtlPoint targetPosition,
        final boolean useAnimationPresets);

    /**
     * Returns the current view camera target position in model coordinates
     * 
     * @param targetPosition
     *            a point to fill in the results (may be null)
     * @return the point used in the result
     */
    public PAN_CtlPoint getCameraTargetPosition(
        final PAN_CtlPoint targetPosition);

    /**
     * Update view camera up-direction
     */
    public void setCameraUpDirection(final PAN_CtlPoint upDirection,
        final boolean useAnimationPresets);

    /**
     * Returns the current view camera up-direction in model coordinates
     * 
     * @param upDirection
     *            a point to fill in the results (may be null)
     * @return the point used in the result
     */
    public PAN_CtlPoint getCameraUpDirection(PAN_CtlPoint upDirection);

    /**
     * Translates (moves) the camera over the set of axes by the given amount.
     * <p>
     * It is very important to note that this is transforming the camera, not the
     * objects within the scene. This has the same affect as moving the camera
     * around and the coordinates are the camera's local coordinate set.
     * 
     * @param translatePoint
     *            the distance to translate over each axis
     * @param useAnimationPresets
     *            if the animation preset option to be used in this method call
     */
    public void translate(final PAN_CtlPoint translatePoint,
        final boolean useAnimationPresets);

    /**
     * Rotates (moves) the camera over the given axis by the given amount.
     * <p>
     * It is very important to note that this is transforming the camera, not the
     * objects within the scene. This has the same affect as moving the camera
     * around and the coordinates are the camera's local coordinate set.
     * 
     * @param pivotCoord
     *            The pivot point (the point which does not change when rotating)
     * @param aAxis
     *            the axis to use for rotation
     * @param rotationAngleRadians
     *            The rotation in radians
     * @param useAnimationPresets
     *            if the animation preset option to be used in this method call
     */
    public void rotate(final PAN_CtlPoint pivotCoord,
        final PAN_CtlPoint aAxis, final double rotationAngleRadians,
        final boolean useAnimationPresets);

    /**
     * Replaces the model transformation with a new model transformation.
     * 
     * @param modelTransform
     *            The new model transform to use
     */
    public void setModelTransform(final HMatrix modelTransform,
        boolean useAnimationPresets);

    /**
     * Retrieves a model transformation to fill and return, or one may be
     * created on the fly.
     * 
     * @param modelTransform
     *            The model transformation to fill in. This parameter may be
     *            null, in which case, a new transform will be created.
     * @return The model transform to use. This may be the supplied parameter,
     *         updated in place, or a new transformation if the parameter is
     *         null.
     */
    public HMatrix getModelTransform(final HMatrix modelTransform);

    /**
     * Retrieves the view transformation used to transform the view. This is
     * where the camera parameters are reflected in the transform.
     * 
     * @param viewTransform
     *            A transform parameter to fill in an return
     * @return The transform used, which may be the same one passed in as the
     *         parameter
     */
    public HMatrix getViewTransform(final HMatrix viewTransform);

    /**
     * Retrieves the model-view transformation used to transform the model
     * coordinates into the view frustum.
     * 
     * @param modelViewTransform
     *            A transform parameter to fill in an return
     * @return The transform used, which may be the same object passed in
     */
    public HMatrix getModelViewTransform(final HMatrix modelViewTransform);

    /**
     * Sets the clip volume against which rendering takes place.
     * 
     * @param volume
     *            the bounding box to set the clip planes to
     */
    public void setClipVolume(final PAN_CtlRange volume);

    /**
     * Sets the near and far clip planes.
     * 
     * @param nearClip
     *            the near distance
     * @param farClip
     *            the far distance
     */
    public void setClipPlanes(final double nearClip, final double farClip);

    /**
     * Returns the clip volume currently set for the rendering engine.
     */
    public PAN_CtlRange getClipVolume(final PAN_CtlRange volume);

    /**
     * Sets the current camera mode to be a perspective or orthographic view
     * 
     * @param bPerspective
     *            if true the camera mode will be changed to perspective, if
     *            false the camera mode will be changed to orthographic.
     */
    public void setPerspectiveView(final boolean bPerspective);

    /**
     * Returns if the camera mode is a perspective view
     * 
     * @return if the camera mode is a perspective view, if the camera mode is
     *         orthographic this method returns false
     */
    public boolean isPerspectiveView();

    /**
     * Sets the walkthrough view mode
     * 
     * @param walk
     *            if true walkthrough mode will be activated, if false
     *            walkthrough mode will be disabled
     */
    public void setWalkthrough(final boolean walk);

    /**
     * Determines whether walkthrough mode is turned on
     * 
     * @return whether walkthrough mode is on
     */
    public boolean isWalkthrough();

    /**
     * Positions the camera so that the given range is fully displayed in the
     * current view.
     * 
     * @param refRange
     *            the range to fit into the view
     */
    public void lookAt(final PAN_CtlRange refRange);

    /**
     * returns the plane used as the clip plane for the camera.
     */
    public PAN_CtlPlane getClipPlane();
}
