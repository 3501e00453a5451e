package com.melsanor.smaction.dialogs.units.event;

import com.melsanor.util.Units;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Keeps the current unit of each base dimension (0 angle, 1 length, 2 mass) and passes unit
 * changes on to its listeners.
 */
public class UnitBroadcaster
{
  private Vector<UnitChangeListener> listeners = new Vector<UnitChangeListener>();
  private Map<Integer, Integer> units = new HashMap<Integer, Integer>();

  public void addListener(UnitChangeListener l)
  {
    // Null and duplicate listeners are ignored, so each listener gets an event only once.
    if (l != null && !listeners.contains(l)) {
      listeners.add(l);
    }
  }

  public void removeListener(UnitChangeListener l)
  {
    listeners.remove(l);
  }

  /**
   * The unit of the first sub type of the dimension, or 65535 when none was set.
   */
  public int getUnit(int type)
  {
    // Only sub type 1 of the dimension is read.
    Integer unit = units.get(Integer.valueOf(Units.getSubType(type, 1)));
    return unit != null ? unit.intValue() : 65535;
  }

  /**
   * Sets the unit of a dimension and tells every listener.
   */
  public void setUnit(int type, int unit)
  {
    fireUnitChange(new UnitChangeEvent(this, type, unit));
  }

  public void fireUnitChange(UnitChangeEvent e)
  {
    int[] subTypes = Units.getSubTypes(e.getType());
    if (subTypes != null) {
      for (int i = 0; i < subTypes.length; i++) {
        // Sub type i gets event unit i + 1, so an event with a single unit gives 65535 to every
        // later sub type. Units are stored before listeners run, so getUnit inside onUnitChange
        // already returns the new unit.
        units.put(Integer.valueOf(subTypes[i]), Integer.valueOf(e.getUnit(i + 1)));
      }
    }
    // Working on a copy lets a listener add or remove listeners without affecting this round.
    UnitChangeListener[] targets = listeners.toArray(new UnitChangeListener[0]);
    for (int i = 0; i < targets.length; i++) {
      targets[i].onUnitChange(e);
    }
  }
}
