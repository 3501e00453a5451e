/*
 * Drives a combo box from the binding's default unit list, where list entry i is shown as combo
 * item i. When the user picks an item, the matching unit is broadcast as a UnitChangeEvent through
 * the UnitBroadcaster. Units coming back through onUnitChange are stored and then shown by
 * refresh, which selects the matching item. The super constructor fills the combo through the
 * overridden setList before the listener is attached.
 */
package com.melsanor.smaction.dialogs.units;

import com.melsanor.gui.CComboBox;
import com.melsanor.smaction.dialogs.units.event.UnitBroadcaster;
import com.melsanor.smaction.dialogs.units.event.UnitChangeEvent;
import com.melsanor.util.Units;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class UnitComboController
  extends UnitBinding
  implements ItemListener
{
  private static final boolean debugEnabled = false;
  private UnitBroadcaster listener = null;
  
  /**
   * By the time super returns, the combo is already filled. The constructor then registers with
   * the broadcaster and announces the currently selected unit. An empty combo or no selection
   * (index -1) announces 65535.
   */
  public UnitComboController(CComboBox combo, int type, int[] list, 
    UnitBroadcaster listener, int defaultUnit)
  {
    super(combo, type, list, defaultUnit);
    setListener(listener);
    combo.addItemListener(this);
    if (getListener() != null)
    {
      int unitValue = getValueAt(
        getComboBox().getSelectedIndex());
      getListener().setUnit(getType(), 
        unitValue);
    }
  }
  
  public UnitComboController(CComboBox combo, int type, int[] list, 
    UnitBroadcaster listener)
  {
    super(combo, type, list);
    setListener(listener);
    combo.addItemListener(this);
    if (getListener() != null)
    {
      int unitValue = getValueAt(
        getComboBox().getSelectedIndex());
      getListener().setUnit(getType(), 
        unitValue);
    }
  }
  
  public UnitComboController(CComboBox combo, int type, int[] list)
  {
    this(combo, type, list, null);
  }
  
  public UnitComboController(CComboBox combo, int type, 
    UnitBroadcaster listener)
  {
    this(combo, type, null, listener);
  }
  
  public UnitComboController(CComboBox combo, int type)
  {
    this(combo, type, null, null);
  }
  
  public int getItemCount()
  {
    return getDefaultList() != null ? getDefaultList().length : 0;
  }
  
  /**
   * Any index outside the list, including the -1 reported when nothing is selected, maps to 65535.
   */
  public int getValueAt(int i)
  {
    return (i < 0) || (i >= getItemCount()) ? 
      65535 : 
      getDefaultList()[i];
  }
  
  /**
   * Stops at the first match or after scanning one past the end. For the list {1, 9}, searching
   * for 9 returns 1 and searching for 5 returns -1. Searching for 65535 also returns -1, because
   * the match found at index 2 fails the final bound check.
   */
  public int findIndex(int value)
  {
    int i;
    for (i = 0; (i <= getItemCount()) && (getValueAt(i) != value); i++) {}
    return i + 1 <= getItemCount() ? i : -1;
  }
  
  /**
   * Old items are removed only if the previous list had entries. Then one item is added per listed
   * unit, with "???" when Units has no label for it.
   */
  public boolean setList(int[] list)
  {
    if (getItemCount() > 0) {
      getComboBox().removeAllItems();
    }
    boolean ok = super.setList(list);
    if (getItemCount() > 0) {
      for (int i = 0; i < getDefaultList().length; i++) {
        // Unit 16 is only listed when a default unit is set
        if ((getDefaultUnit() != 65535) || 
          (getDefaultList()[i] != 16)) {
          String find = Units.getUnitString(getType(), 
            getDefaultList()[i], getDefaultUnit());
          getComboBox().addItem(find != null ? find : "???");
        }
      }
    }
    return ok;
  }
  
  /**
   * If the selected unit is not in the list, the combo's current selection is left as it is.
   */
  protected void refresh()
  {
    int index = findIndex(getSelectedUnit());
    if (index >= 0) {
      getComboBox().setSelectedIndex(index);
    }
  }
  
  public CComboBox getComboBox()
  {
    return (CComboBox)getComponent();
  }
  
  public UnitBroadcaster getListener()
  {
    return this.listener;
  }
  
  /**
   * Unregistering from the previous broadcaster first keeps this controller from receiving events
   * from two broadcasters.
   */
  public void setListener(UnitBroadcaster b)
  {
    if (getListener() != null) {
      getListener().removeListener(this);
    }
    this.listener = b;
    if (b != null) {
      b.addListener(this);
    }
  }
  
  /**
   * Does not filter by state-change kind, so every item event from this combo sends the current
   * selection again.
   */
  public void itemStateChanged(ItemEvent e)
  {
    if ((e.getSource() == getComboBox()) && 
      (getListener() != null))
    {
      int unitValue = getValueAt(
        getComboBox().getSelectedIndex());
      getListener().fireUnitChange(
        new UnitChangeEvent(this, getType(), unitValue, getComboBox()));
    }
  }
  
  public void setEditable(boolean b)
  {
    getComboBox().setEditable(b);
  }
  
  public void setEnabled(boolean b)
  {
    getComboBox().setEnabled(b);
  }
}
