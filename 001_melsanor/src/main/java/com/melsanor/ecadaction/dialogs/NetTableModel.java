package com.melsanor.ecadaction.dialogs;

import com.melsanor.ecadaction.EntityTableModel;
import com.melsanor.jvue2d.Vue2DEntity;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Table model of the nets in the entity browser: the net attributes plus a last column with the
 * number of pins on each net (pins whose "Net" attribute is the net's name).
 */
class NetTableModel extends EntityTableModel
{
  /** Net name -> Integer count of its pins. */
  private final Hashtable pinCounts = new Hashtable();

  private final EntityBrowserDialog owner;

  /**
   * Pins are counted once, by net name; pins without a Net attribute are skipped, and a null pins
   * vector leaves every count at 0.
   */
  NetTableModel(EntityBrowserDialog owner, Vector attributes, Vector nets, Vector pins)
  {
    super(attributes, nets);
    this.owner = owner;
    for (int i = 0; pins != null && i < pins.size(); i++)
    {
      Object net = ((Vue2DEntity) pins.elementAt(i)).getAttribute("Net");
      if (net != null)
      {
        Integer count = (Integer) pinCounts.get(net);
        // Example: three pins whose Net is "GND" leave GND -> 3.
        pinCounts.put(net, new Integer(count == null ? 1 : count.intValue() + 1));
      }
    }
  }

  /**
   * @param net a net entity
   * @return the number of pins on the net
   */
  int getPinCount(Vue2DEntity net)
  {
    // A null net, or a net with no pins, counts 0.
    Integer count = net == null ? null : (Integer) pinCounts.get(net.getName());
    return count == null ? 0 : count.intValue();
  }

  private boolean isPinColumn(int columnIndex)
  {
    // The pin column comes right after the inherited ones; with 4 base columns it has index 4.
    return columnIndex == super.getColumnCount();
  }

  public int getColumnCount()
  {
    return super.getColumnCount() + 1;
  }

  public String getColumnName(int columnIndex)
  {
    return isPinColumn(columnIndex) ? "Pins" : super.getColumnName(columnIndex);
  }

  public Class getColumnClass(int columnIndex)
  {
    return isPinColumn(columnIndex) ? Integer.class : super.getColumnClass(columnIndex);
  }

  public Object getValueAt(int rowIndex, int columnIndex)
  {
    if (isPinColumn(columnIndex))
    {
      return new Integer(getPinCount(getEntity(rowIndex)));
    }
    return super.getValueAt(rowIndex, columnIndex);
  }

  public Object getComparableValueAt(int rowIndex, int columnIndex)
  {
    if (isPinColumn(columnIndex))
    {
      // The Integer count also serves as the sort key, so rows sort by number of pins.
      return getValueAt(rowIndex, columnIndex);
    }
    return super.getComparableValueAt(rowIndex, columnIndex);
  }

  public boolean isCellEditable(int rowIndex, int columnIndex)
  {
    // Pin counts are derived from the pins, so they are never editable.
    return isPinColumn(columnIndex) ? false : super.isCellEditable(rowIndex, columnIndex);
  }
}
