package com.melsanor.vueaction.dialogs;

import java.awt.event.ActionEvent;

/**
 * Action event a property table model sends when a cell was edited; it carries the cell's row and
 * column.
 */
public class TableChangeEvent extends ActionEvent {

    private final int row;
    private final int column;

    /**
     * model is not kept; the event holds the ActionEvent fields plus row and column.
     */
    public TableChangeEvent(PropertyTableModel model, Object source, int id, String command, int row, int column) {
        super(source, id, command);
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }
}
