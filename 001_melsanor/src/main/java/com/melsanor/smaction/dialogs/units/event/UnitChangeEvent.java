package com.melsanor.smaction.dialogs.units.event;

import java.util.EventObject;

/**
 * A new unit for a dimension (see util.Units): one unit for each sub type of the dimension,
 * read 1-based with getUnit. 65535 means "no unit".
 */
public class UnitChangeEvent extends EventObject
{
  private int type;
  private int[] units;
  /**
   * Optional; it is null when the three-argument constructor is used.
   */
  private Object component;

  public UnitChangeEvent(Object source, int type, int unit, Object component)
  {
    super(source);
    this.type = type;
    this.units = new int[] { unit };
    this.component = component;
  }

  public UnitChangeEvent(Object source, int type, int unit)
  {
    this(source, type, unit, null);
  }

  public int getType()
  {
    return type;
  }

  /**
   * whichOne starts at 1; a position without a unit gives 65535.
   */
  public int getUnit(int whichOne)
  {
    // Example: getUnit(1) returns the unit. getUnit(0) and getUnit(2) return 65535, because only
    // one unit is ever stored.
    return (whichOne > 0 && whichOne <= units.length) ? units[whichOne - 1] : 65535;
  }

  public Object getComponent()
  {
    return component;
  }
}
