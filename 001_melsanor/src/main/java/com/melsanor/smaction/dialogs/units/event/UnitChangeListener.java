package com.melsanor.smaction.dialogs.units.event;

import java.util.EventListener;

/**
 * Told when the unit of a dimension changes.
 */
public interface UnitChangeListener extends EventListener
{
  /**
   * Called on the thread that fires the event, after the broadcaster has stored the new units.
   */
  public void onUnitChange(UnitChangeEvent e);
}
