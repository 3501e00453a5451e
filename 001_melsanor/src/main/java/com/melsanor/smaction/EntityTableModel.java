/*
 * Wraps a row array built by SMActionLargeModelHandling.getRowsForEntities as a read-only table
 * model, with column names taken from the same class. setEntities replaces the whole array, and
 * nothing in this class tells a view about the change. Null cells read as empty strings, which is
 * also what getColumnClass relies on.
 */
package com.melsanor.smaction;

import com.melsanor.gui.CTableModel;
import com.melsanor.jvue3d.VueEntity;

/**
 * Read-only table of the large model report: one row per entity, the columns and values of
 * SMActionLargeModelHandling.
 */
class EntityTableModel implements CTableModel
{
  private final SMActionLargeModelHandling owner;
  private Object [][] rows;

  EntityTableModel(SMActionLargeModelHandling owner, VueEntity [] entities)
  {
    this.owner = owner;
    setEntities(entities);
  }

  void setEntities(VueEntity [] entities)
  {
    // The owner is passed in so the static builder can fill each row from this report's settings.
    rows = SMActionLargeModelHandling.getRowsForEntities(owner, entities);
  }

  public Object getValueAt(int row, int column)
  {
    Object value = rows[row][column];
    // A null cell comes back as "", so a null in row 0 makes its column report String.class.
    return value == null ? "" : value;
  }

  public void setValueAt(Object value, int row, int column)
  {
  }

  public int getColumnCount()
  {
    return SMActionLargeModelHandling.getColumnNames().length;
  }

  public int getRowCount()
  {
    return rows.length;
  }

  public String getColumnName(int column)
  {
    return SMActionLargeModelHandling.getColumnNames()[column];
  }

  public Class getColumnClass(int column)
  {
    // The class comes from row 0, and an empty report falls back to String.class so that getValue
    // is never called on a missing row.
    return rows.length > 0 ? getValueAt(0, column).getClass() : String.class;
  }

  public boolean isCellEditable(int row, int column)
  {
    return false;
  }
}
