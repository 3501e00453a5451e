package com.melsanor.jvue3d;

import com.melsanor.core.PAN_CtlRange;

/**
 * The bounding boxes of an entity.
 */
public interface VueEntityInfo
{
  /**
   * @param range receives the box, or null for a new range
   * @return the bounding box of the entity and its children
   */
  public PAN_CtlRange getBoundingBox(PAN_CtlRange range);

  /**
   * @param range receives the box, or null for a new range
   * @return the box the entity had when it was loaded, or null if it has none
   */
  public PAN_CtlRange getInitialBoundingBox(PAN_CtlRange range);
}
