/*
 * An ActionEvent that also carries the item, row and column of a list-like component and whether
 * the action came from a double click. All four are fixed at construction and read back through
 * the CListActionEvent getters.
 */
package com.melsanor.gui.swing.event;

import com.melsanor.gui.event.CListActionEvent;

import java.awt.event.ActionEvent;

/**
 * Action event of a table or tree table that carries the row and column that were hit.
 */
public class SActionEvent extends ActionEvent implements CListActionEvent
{
    private final Object item;
    private final int row;
    private final int column;
    private final boolean doubleClick;

    public SActionEvent(Object source, int id, String command, Object item, int row, int column,
            boolean doubleClick)
    {
        // Source, id and command go to ActionEvent unchanged; the four extra values are held only
        // in this class.
        super(source, id, command);
        this.item = item;
        this.row = row;
        this.column = column;
        this.doubleClick = doubleClick;
    }

    public Object getItem()
    {
        return item;
    }

    public int getRow()
    {
        return row;
    }

    public int getColumn()
    {
        return column;
    }

    public boolean isDoubleClick()
    {
        return doubleClick;
    }
}
