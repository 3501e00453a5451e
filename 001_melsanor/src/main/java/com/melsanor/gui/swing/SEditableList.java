package com.melsanor.gui.swing;

/**
 * The list GUIFactory hands out when multiple selection is asked for.
 */
class SEditableList extends SList
{
    SEditableList()
    {
        super();
        // Lets any set of rows, gaps included, be selected at once.
        setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }
}
