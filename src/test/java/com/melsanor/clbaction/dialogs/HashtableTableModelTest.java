package com.melsanor.clbaction.dialogs;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

/** The session properties table model of the join and session info dialogs. */
public class HashtableTableModelTest {

    @Test
    public void columnsOfAnEmptyTableHoldStrings() {
        HashtableTableModel model = new HashtableTableModel(new String[] {"Name", "Value"});
        // There are no rows to look at, yet both columns must still report String.
        model.loadRows(new Hashtable());
        assertEquals(String.class, model.getColumnClass(0));
        assertEquals(String.class, model.getColumnClass(1));
    }
}
