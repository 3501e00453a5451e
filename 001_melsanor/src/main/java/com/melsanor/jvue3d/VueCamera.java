package com.melsanor.jvue3d;

import com.melsanor.core.PAN_CtlRange;

/**
 * This interface defines a common API for cameras for all the Vue cores.
 */
public interface VueCamera
{

  //
  // Camera methods
  //
  /**
   * Moves the camera to a new position (and thus alters the 'view') but does not alter the direction in which the camera is pointing.
   * @param camPos the new position to set the camera to; must be not null
   * @param invalidate if true, the view is redrawn, otherwise there is no effect.
   */
  public void setCameraPosition(com.melsanor.core.PAN_CtlPoint camPos, boolean invalidate);

  /**
   * Retrieves the camera position and returns it as a point.
   * @param result optional parameter supplies a point to store the result in
   * @return a point representing position of the camera
   */
  public com.melsanor.core.PAN_CtlPoint getCameraPosition(com.melsanor.core.PAN_CtlPoint result);

  /**
   * Sets the position that the camera is targetting, but does not alter the position of the camera itself 
   * @param camTargetPos the position to set the target of the camera to; must not be null
   * @param invalidate if true, the view is redrawn, otherwise there is no effect.
   */
  public void setCameraTargetPosition(com.melsanor.core.PAN_CtlPoint camTargetPos, boolean invalidate);

  /**
   * Retrieves the target position of the Camera
   * @param result optional parameter supplies a point to store the result in
   * @return a point representing the camera's target
   */
  public com.melsanor.core.PAN_CtlPoint getCameraTargetPosition(com.melsanor.core.PAN_CtlPoint result);

  /**
   * Sets the camera up direction.
   * @param camUpDirection The direction to set the camera up vector to; must be not null
   * @param invalidate if true, the view is redrawn, otherwise no effect
   */
  public void setCameraUpDirection(com.melsanor.core.PAN_CtlPoint camUpDirection, boolean invalidate);

  /**
   * Returns the camera's up direction vector.
   * @param result optional parameter supplies a point to store the result in
   * @return a point representing the camera's up direction
   */
  public com.melsanor.core.PAN_CtlPoint getCameraUpDirection(com.melsanor.core.PAN_CtlPoint result);

  /**
   * Translates the camera by a given amount relative to its current position.
   * {@link #setCameraPosition(com.melsanor.core.PAN_CtlPoint, boolean)}
   * @param amount the amount to translate; must not be null
   * @param invalidate if true, the view is updated, otherwise no effect
   */
  public void translate(com.melsanor.core.PAN_CtlPoint amount, boolean invalidate);

  /**
   * Rotates the camera around an axis.
   * @param location A point on the axis to rotate around.
   * @param axis The axis to rotate around.
   * @param theta The angle of rotation in radians.
   * @param invalidate if true the viwe is updated, otherwise no effect.
   */
  public void rotate(com.melsanor.core.PAN_CtlPoint location, com.melsanor.core.PAN_CtlPoint axis, double theta, boolean invalidate);

  /**
   * This method sets an affine tranformation on the model, which essential defines the position and scale of the model viewed by the camera.
   * @param transform must not be null
   * @param invalidate if true, the view is redrawn, otherwise no effect
   */
  public void setModelTransform(com.melsanor.core.HMatrix transform, boolean invalidate);

  /**
   * Returns the model transformation.
   * @param result optional parameter supplies a matrix to store the result in.
   * @return a matrix representing the affine transformation of the model.
   */
  public com.melsanor.core.HMatrix getModelTransform(com.melsanor.core.HMatrix result);
  
  /**
   * Returns the view transformation.
   * @param result optional parameter supplies a matrix to store the result in.
   * @return a matrix representing the transformation of the view relative to the model.
   */
  public com.melsanor.core.HMatrix getViewTransform(com.melsanor.core.HMatrix result);

  /**
   * Returns the model-view transformation.
   * The model-view transformation is a concatenation of the model and view transformations, such that both model and view transformations are in effect.
   * @param result optional parameter supplies a matrix to store the result in.
   * @return the combined model-view transformation
   */
  public com.melsanor.core.HMatrix getModelViewTransform(com.melsanor.core.HMatrix result);

  /**
   * Legacy API to set the clip volume should be avoided.
   * @param volume minX=-1 minY=-1 minZ=nearplane maxX=1 maxY=1 maxZ=farplane
   */
  public void setClipVolume(com.melsanor.core.PAN_CtlRange volume);

  /**
   * Sets the near and far clip planes.
   * Depending on the projection setting, this modifies the frustum or viewing box of the view.
   * Frustums should have the nearplane value greater than zero.
   * @param nearPlane the distance of the near clip plane from the camera; must be greater than zero
   * @param farPlane the distance of the far clip plane from the camera; must be greater than nearPlane
   */
  public void setClipPlanes(double nearPlane, double farPlane);

  /**
   * Legacy API to get the clip volume should be avoided
   */
  public PAN_CtlRange getClipVolume(PAN_CtlRange result);

  /**
   * Sets the type of projection to use; if true then the scene is viewed in perspective, if false then the scene is viewed in orthographic mode<br/>
   * Normally the camera will be positioned anywhere but behind the scene (there is no need to explicitly zoom to fit).
   * In perspective projections objects behind the camera cause inverted results and are therefore to be avoided.
   * Orthographic views have to fit the model in their viewing volume to be effective, this require zoom to fit or translation to control what is displayed.
   * Objects behind the viewer are acceptable but should not be outside the clip volume or they will not be drawn.
   * @param p the type of projection - true for perspective, false for orthographic
   */
  public void setPerspectiveView(boolean p);

  /**
   * Indicates whether perspective projection is in effect.
   * @return true if perspective position is in effect, false if not
   * @see #setPerspectiveView(boolean)
   */
  public boolean isPerspectiveView();


}
