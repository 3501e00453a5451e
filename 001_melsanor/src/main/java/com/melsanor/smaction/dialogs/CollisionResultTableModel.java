/*
 * Read-only sortable table model listing collision pairs: each row holds one collision result, and
 * the two columns show the names of the first and second entity of its minimum-distance record,
 * looked up through the dialog by entity ID. Rows are reordered by setOrder or replaced one at a
 * time by setResult, and the collision listeners also write the results array directly.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlMinimumDistance;
import com.melsanor.core.Vec3DCollision;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.util.Resources;

import java.util.Vector;

class CollisionResultTableModel implements CSortableTableModel {
    String[] columnNames;    // names of columns
    Object[] results;        // collision results
    private final SMVueCollisionDetection dialog;

    public CollisionResultTableModel(SMVueCollisionDetection dialog, Object[] results) {
        this.dialog = dialog;
        columnNames = new String[] { Resources.loadDialogString("FIRST_ENTITY"), Resources.loadDialogString("SECOND_ENTITY"), };
        this.results = results;
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return (results == null) ? 0 : results.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public Class getColumnClass(int column) {
        return getValueAt(0, column).getClass();
    }

    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public Object getResult(int row) {
        return (results == null) ? null : results[row];
    }

    public void setResult(Object result, int row) {
        // A null result or an out-of-range row is ignored without error.
        if ((result != null) && (row < getRowCount()) && (row >= 0)) {
            results[row] = result;
        }
    }

    public Object getValueAt(int row, int column) {
        // Any failure, such as a null array, a bad row index or a result with no minimum-distance
        // record, is caught and yields an empty string.
        try {
            Vec3DCollision c = (Vec3DCollision) results[row];
            PAN_CtlMinimumDistance m = c.getMinimumDistance();
            // An unknown column leaves id at -1, which is still passed to the name lookup.
            int id = -1;

            switch (column) {
            case 0:
                id = m.getFirstEntityHeader().getID();
                break;

            case 1:
                id = m.getSecondEntityHeader().getID();
                break;
            }

            return (SMVueCollisionDetection.getEntityName(dialog, id));
        }
        catch (Exception e) {
        }

        return ("");
    }

    public Object getComparableValueAt(int row, int column) {
        return (getValueAt(row, column));
    }

    public void setValueAt(Object value, int row, int column) {
    }

    public boolean sortable(int column) {
        return true;
    }

    public boolean compare(Object obj1, Object obj2) {
        if (obj1 == null) {
            return(true);
        }
        if (obj2 == null) {
            return(false); 
        }

        // Values are ordered by their case-sensitive string form; for example "Bolt" sorts before
        // "bolt" because 'B' is 66 and 'b' is 98.
        return(obj1.toString().compareTo(obj2.toString()) <= 0);
    }

    public void setOrder(int[] order) {
        Vector tempRows = new Vector(order.length);

        for (int i = 0; i < order.length; i++) {
            tempRows.addElement(results[order[i]]);
        }

        // Row i of the new array holds old row order[i]; order {2,0,1} on rows A,B,C gives C,A,B.
        results = new Vec3DCollision[order.length]; 

	tempRows.copyInto(results);
    }
}
