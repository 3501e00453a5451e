package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlMinimumDistance;

/**
 * Told by a MinDistancePage each time it has computed the minimum distance of its two sets.
 */
public interface MinDistanceListener {

  /**
   * @param minDistance the computed minimum distance, or null when there is none
   */
  public void onMinDistanceComputed(PAN_CtlMinimumDistance minDistance);
}
