package com.melsanor.jvue3d;

import com.melsanor.core.HMatrix;

/**
 * The transformations of an entity: the part transform read with the model, the user
 * transform set by the viewer, and the complete transform to world coordinates.
 */
public interface VueEntityTransform
{
  public void setUserTransform(HMatrix matrix);

  /** @param matrix receives the result, or null for a new matrix */
  public HMatrix getUserTransform(HMatrix matrix);

  /** @param matrix receives the result, or null for a new matrix */
  public HMatrix getPartTransform(HMatrix matrix);

  /** @param matrix receives the result, or null for a new matrix */
  public HMatrix getCompleteTransform(HMatrix matrix);
}
