/*
 * Links one GUI component to a unit type and holds its unit state. That state is up to three lists
 * of supported unit codes and two selected unit values, with 65535 meaning "none". Lookups,
 * validation and type ranges are all delegated to Units, keyed by this binding's type and a
 * 1-based unit slot. Selected units arrive through setValue or through onUnitChange events, and
 * each stored change calls refresh. Subclasses implement refresh to push the state into their
 * component.
 */
package com.melsanor.smaction.dialogs.units;

import com.melsanor.gui.CComponent;
import com.melsanor.smaction.dialogs.units.event.UnitChangeEvent;
import com.melsanor.smaction.dialogs.units.event.UnitChangeListener;
import com.melsanor.util.Units;

public abstract class UnitBinding implements UnitChangeListener
{
  private CComponent component = null;
  
  /**
   * 65535 is the "unset" marker here and for the values and default unit fields.
   */
  private int type = 65535;
  
  /**
   * Slots are read and written only through Units helpers, using this binding's type and a unit
   * slot.
   */
  private int[][] lists = {null, null, null };
  
  /**
   * Indexed by unit slot minus one, so slot 1 (the selected unit) is values[0].
   */
  private int[] values = { 65535, 65535 };
  
  private int defaultUnit = 65535;
  
  /**
   * The default unit is set before setList, so a subclass whose setList depends on it already sees
   * it.
   */
  public UnitBinding(CComponent c, int t, int[] l, int defaultUnit)
  {
    type = t;
    component = c;
    setDefaultUnit(defaultUnit);
    setList(l);
  }
  
  public UnitBinding(CComponent c, int t, int[] l)
  {
    type = t;
    component = c;
    setList(l);
  }
  
  public UnitBinding(CComponent c, int t, int[][] l)
  {
    type = t;
    component = c;
    setSupportedUnits(l);
  }
  
  protected CComponent getComponent()
  {
    return component;
  }
  
  public int getType()
  {
    return type;
  }
  
  public int[][] getLists()
  {
    return lists;
  }
  
  public int[] getDefaultList()
  {
    return getList(1);
  }
  
  public int[] getList(int unitType)
  {
    return Units.getList(getLists(), 
      getType(), unitType);
  }
  
  public int[] getListForType(int type)
  {
    if (Units.range(getType(), type) != 0) {
      return Units.getList(getLists(), type);
    }
    return null;
  }
  
  public int[][] getAllLists()
  {
    return Units.getBothLists(getLists(), getType());
  }
  
  /**
   * A null argument clears every slot in place and reports false. An array of a different length
   * is rejected and the lists are left unchanged. An array of the same length replaces the
   * reference.
   */
  public boolean setLists(int[][] l)
  {
    boolean ok = true;
    if (l == null)
    {
      for (int i = 0; i < getLists().length; i++) {
        getLists()[i] = null;
      }
      ok = false;
    }
    else if (getLists().length == l.length)
    {
      lists = l;
    }
    else
    {
      ok = false;
    }
    return ok;
  }
  
  public boolean setList(int[] l)
  {
    return setListAt(l, 1);
  }
  
  public boolean setListAt(int[] l, int unitType)
  {
    return Units.setList(getLists(), getType(), 
      unitType, l);
  }
  
  public boolean setListForType(int[] l, int type)
  {
    if (Units.range(getType(), type) != 0) {
      return Units.setList(getLists(), type, l);
    }
    return false;
  }
  
  public boolean setSupportedUnits(int[][] l)
  {
    return Units.setList(getLists(), getType(), l);
  }
  
  public int[] getValues()
  {
    return values;
  }
  
  /**
   * The unit slot is 1-based, so getValue(2) reads values[1]. A slot of 0 or less, such as a zero
   * range for an unrelated type, yields 65535.
   */
  public int getValue(int unitType)
  {
    if (unitType <= 0) {
      return 65535;
    }
    unitType--;
    if (unitType < getValues().length) {
      return getValues()[unitType];
    }
    return 65535;
  }
  
  public int getSelectedUnit()
  {
    return getValue(1);
  }
  
  public int getValueForType(int type)
  {
    return getValue(Units.range(getType(), type));
  }
  
  /**
   * Positions are checked one by one as slots i+1. Unsupported entries are stored as 65535 and
   * make the result false, but the other entries are still stored. Unlike setValue, this does not
   * call refresh.
   */
  public boolean setValues(int[] vals)
  {
    boolean ok = true;
    if (vals == null)
    {
      for (int i = 0; i < getValues().length; i++) {
        getValues()[i] = 65535;
      }
      return false;
    }
    if (getValues().length != vals.length) {
      return false;
    }
    for (int i = 0; i < vals.length; i++)
    {
      int r = vals[i];
      if (!Units.isSupported(getLists(), 
        getType(), i + 1, r))
      {
        r = 65535;
        ok = false;
      }
      getValues()[i] = r;
    }
    return ok;
  }
  
  /**
   * An unsupported unit is stored as 65535 rather than rejected. A slot outside the array is
   * caught and returns false without a refresh. The result is true only when a real unit was
   * stored.
   */
  public boolean setValue(int rep, int unitType)
  {
    int r = rep;
    if (!Units.isSupported(getLists(), 
      getType(), unitType, r)) {
      r = 65535;
    }
    try
    {
      getValues()[(unitType - 1)] = r;
    }
    catch (ArrayIndexOutOfBoundsException aioobe)
    {
      return false;
    }
    refresh();
    return r != 65535;
  }
  
  public boolean setSelectedUnit(int val)
  {
    return setValue(val, 1);
  }
  
  public boolean setValueForType(int type, int value)
  {
    return setValue(value, Units.range(getType(), type));
  }
  
  public void setDefaultUnit(int defaultUnit)
  {
    this.defaultUnit = defaultUnit;
  }
  
  public int getDefaultUnit()
  {
    return defaultUnit;
  }
  
  /**
   * Each subtype of the event's type gets the event's unit at position i+1. If a subtype is
   * outside this binding's type, its range is 0 and setValue returns false, so only covered
   * subtypes change.
   */
  public void onUnitChange(UnitChangeEvent e)
  {
    int[] subTypes = Units.getSubTypes(e.getType());
    for (int i = 0; i < subTypes.length; i++) {
      setValueForType(subTypes[i], e.getUnit(i + 1));
    }
  }
  
  public boolean hasType(int type)
  {
    return Units.range(getType(), type) != 0;
  }
  
  /**
   * Called after each stored setValue, and by subclasses whenever their display state changes.
   */
  protected abstract void refresh();
}
