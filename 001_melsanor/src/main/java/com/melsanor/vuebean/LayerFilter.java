package com.melsanor.vuebean;

import com.melsanor.core.CompareState;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;

/**
 * Filter to get the entity which belongs to one side of a compare result
 * (first side or second side).
 */
class LayerFilter implements EntityFilter
{
  private int compareSide;

  private final Vue3DController controller;

  /**
   * constructor.
   * @param controller the 3D controller.
   * @param compareSide the side to get (1 first, 2 second, any other value both).
   */
  LayerFilter(final Vue3DController controller
             ,final int compareSide
             )
  {
    this.controller = controller;
    this.compareSide = compareSide;
  }

  @Override
  public boolean ok(final VueEntity entity)
  {
    // An entity with ID 0 always passes, before the type, visibility and compare-state checks.
    if (entity.getID() == 0)
      return true;

    if (   (entity.getType() == VueEntity.TYPE_PMI)
        || (entity.getType() == VueEntity.TYPE_WIRE)
        || !Vue3DUtil.isVisible(entity)
       )
      return false;

    final CompareState state
      = (CompareState)entity.getEntityAttributes()
                            .getUserAttribute(VueEntityAttributes.ATTRIB_COMPARE_STATE
                                             );

    // Entities without a compare state fail even when both sides are requested.
    if (state == null)
      return false; // Only compared entities pass.

    // Side 1 keeps entities recorded as the first entity of their compare state, and side 2 the
    // second. Any other value keeps every compared entity.
    switch (this.compareSide)
    {
      case 1:
        return (state.getFirstEntityID() == entity.getID());

      case 2:
        return (state.getSecondEntityID() == entity.getID());

      default:
        return true;
    }
  }
}
