package com.melsanor.jvue3d;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;

/**
 * Aligns parts by constraints between their faces and edges: 0 parallel, 1 perpendicular,
 * 2 concentric, 3 coincident.
 */
public interface VueConstraintSystem
{
  /**
   * Drops every constraint and every face geometry given by addUnknowFaceGeometry.
   */
  public void removeAllConstraints();

  /**
   * Gives the plane of a picked face whose shape is unknown (world coordinates).
   */
  public void addUnknowFaceGeometry(VueEntity face, PAN_CtlPoint point, PAN_CtlPoint normal);

  /**
   * Adds a constraint of the given type that moves the mobile face or edge onto the fixed one;
   * flipped asks for the opposite direction.
   */
  public void addConstraint(int type, VueEntity fixed, VueEntity mobile, boolean flipped);

  /**
   * @param anchor point kept in place by the rotation
   * @return the world transform of the mobile parts meeting all constraints, or null if none
   */
  public HMatrix solve(PAN_CtlPoint anchor);

  /**
   * @return pairs of shapes (mobile, fixed) the constraint type accepts, or null
   */
  public int[] getSupportedGeometry(int type);

  /**
   * @return the constraint types that accept the shape of the entity
   */
  public int[] getSupportedConstraintTypes(VueEntity entity);
}
