package com.melsanor.gui;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

import javax.swing.table.TableModel;

/**
 * This is a toolkit-independent version of JTable.
 */
public interface CTable extends CContainer {
    
    /**
     * Auto resize modes.
     */
    
    public static int AUTO_RESIZE_OFF = 0;

    /**
     * Values follow the JTable auto-resize constants, with 0 meaning off.
     */
    public static int AUTO_RESIZE_ALL_COLUMNS = 1;
    
    public static int AUTO_RESIZE_LAST_COLUMN = 2;
    
    /**
     * Alignment types
     */
    public static int ALIGN_LEFT = 0;

    /**
     * The alignment constants are arguments to setAlignment and apply to every cell of one class.
     */
    public static int ALIGN_CENTER = 1;

    public static int ALIGN_RIGHT = 2;

    /**
     * Returns the row number of the selected row.
     */
    public int getSelectedRow();
    
    /**
     * Sets the selected rows.
     */
    public void setSelectedRows(int[] rows);
    
    /**
     * Gets the indices of the rows which are currently selected.
     */
    public int[] getSelectedRows();
    
    /**
     * Selects all rows in the table.
     */
    public void selectAll();
    
    /**
     * Unselects all selected rows.
     */
    public void clearSelection();
    
    /**
     * Sets column width.
     * @param index - column index
     * @param width - new column width
     */
    public void setPreferredColumnWidth(int index, int width);
    
    /**
     * Returns width of a column.
     * @param index - column index
     */
    public int getColumnWidth(int index);
    
    /**
     * Sets table model for this table
     * @param tableModel - table model
     */
    public void setModel(CTableModel tableModel);

    /**
     * Sets a Swing table model for this table.
     */
    public void setModel(TableModel tableModel);
    
    
    /**
     * Sets the cell editor to be used for objects of the specified classType.
     * @param listObjectsClass - the type of object to use this editor for
     * @param stringCellEditor - editor
     */
    public void setDefaultEditor(Class listObjectsClass, CTableCellEditor stringCellEditor);
    
    /**
     *  Gets the table model for this table 
     */
    public CTableModel getTableModel();
    
    /**
     * Sets the selection mode of the table.
     */
    public void setSelectionMode(int i);

    /**
     * Sets auto resize mode of the table.
     */
    public void setAutoResizeMode(int i);
    
    /**
     * Returns auto resize mode of the table.
     */
    public int getAutoResizeMode();
    
    /**
     * Selects a row.
     */
    public void select(int i);
    
    /**
     * Retrieves row index by it position.
     * @param p - point
     * @see java.awt.Point
     * @return rowIndex
     */
    public int getRowIndexAtPosition(Point p);
    
    /**
     * Retrieves column index by it position.
     * @param p - point
     * @see java.awt.Point
     * @return columnIndex
     */
    public int getColumnIndexAtPosition(Point p);
    
    /**
     * Adds a listener for mouse events in the header.
     */
    public void addTableHeaderMouseListener(MouseListener l);
    
    /**
     * Adds a listener for key events in the header.
     */
    public void addTableHeaderKeyListener(KeyListener l);
    
    /**
     * Sets valueIsAdjusting flag on any ListSelectionListeners on this table.
     */
    public void setValueIsAdjusting(boolean b);

    /**
     * Adds action listener to this table.
     */
    public void addActionListener(ActionListener al);
    
    /**
     * Enables/disables deselection updates.
     */
    public void setDeselectionEnabled(boolean b);
    
    /**
     * Sets the background color of selected rows.
     */
    public void setSelectionBackground(Color c);
    
    /**
     * Returns the background color of selected rows.
     */
    public Color getSelectionBackground();

    /**
     * Force a re-layout of the table.
     */
    public void updateLayout();
    
    /**
     * sets column titles.
     */
    public void setColumnTitles(Object[] columnTitles);
    
    /**
     * enables and disables header auto check.
     */
    public void setHeaderAutoCheck(boolean enableAutoCheck);
    
    /**
     * return column count.
     */
    public int getColumnCount();
    
    /**
     * return column name at index.
     */
    public String getColumnName(int index);
    
    /**
     * Sets whether or not columns are moveable.
     */
    public void setColumnReorderingAllowed(boolean testMode);
    
    /**
     * Sets whether or not rows are selectable.
     */
    public void setRowSelectionAllowed(boolean testMode);
    
    /**
     * Sets whether or not grid lines are shown.
     */
    public void setShowGrid(boolean on);

    /**
     * Resets the sorting order for this table.
     */
    public void resetSortingOrder();
    
    /**
     * Sets the cell alignment for cells of the specified class type.
     */
    public void setAlignment(Class cls, int align);
    
    /**
     * Cleans up references.
     */
    public void destroy();
    
    /**
     * Sets whether or not drag and drop is enabled for this table.
     */
    public void setDragEnabled(boolean flag);
    
    /**
     * Gets whether or not drag and drop is enabled for this table.
     */
    public boolean getDragEnabled();
    
    /**
     * Sets the columns which support drag and drop for this table.
     */
    public void setDragEnabledColumns(int[] columnNumbers);
    
    /**
     * Gets the columns which support drag and drop for this table.
     */
    public int[] getDragEnabledColumns();
    
    /**
     * Used to set the default CTransferHandler.
     */
    public void setTransferHandler(CTransferHandler handler);
    
    /**
     * Set whether or not non editable cells are enabled.
     */
    public void setNonEditableCellEnabled(boolean flag);
    
    /**
     * test whether or not non editable cells are enabled.
     */
    public boolean isNonEditableCellEnabled();
    
    /**
     * Return the dragged row.
     */
    public int getDraggedRow();
    
    /**
     * Return the dropped row.
     */
    public int getDroppedRow();
    
    /**
     * Return the current editing column.
     */
    public int getEditingColumn();
    
    /**
     * Return the current editing row.
     */
    public int getEditingRow();
    
    /**
     * Stop editing on row and column.
     */
    public boolean stopCellEditing(int row, int column);
}
