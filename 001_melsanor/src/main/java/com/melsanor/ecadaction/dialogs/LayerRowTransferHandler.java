/*
 * Handles drag-and-drop of rows within the layers table. createTransferable records the selected
 * rows and hands over a placeholder string. importData then moves those rows by the distance
 * between the dragged and dropped rows, and exportDone clears the record and refreshes the dialog
 * buttons. Because the moved rows come from that record rather than from the transferred data,
 * importData relies on createTransferable having run first.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTransferHandler;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.TransferHandler;

class LayerRowTransferHandler implements CTransferHandler {

    int[] selectedRows;
    private final EcadLayersDialog dialog;

    LayerRowTransferHandler(EcadLayersDialog dialog) {
        this.dialog = dialog;
        selectedRows = null;
    }

    public Transferable createTransferable(CComponent source) {
        // The string content is never read back; only the saved row indices drive the move.
        selectedRows = ((CTable) source).getSelectedRows();
        return new StringSelection("Layers");
    }

    public int getSourceActions(CComponent source) {
        return TransferHandler.COPY_OR_MOVE;
    }

    public boolean importData(CComponent source, Transferable data) {
        boolean accepted = false;
        if (canImport(source, data.getTransferDataFlavors())) {
            try {
                CTable table = (CTable) source;
                int fromRow = table.getDraggedRow();
                int toRow = table.getDroppedRow();

                // The offset is drop row minus drag row, for example dragging from row 2 to row 5
                // moves the selection by 3. If either row is -1, nothing moves but the drop still
                // counts as accepted.
                if (fromRow != -1 && toRow != -1) {
                    dialog.moveRows((CTable) source, selectedRows, toRow - fromRow);
                }
                accepted = true;
            } catch (Exception ex) {
                // Any failure while moving rejects the drop.
                accepted = false;
            }
        }
        return accepted;
    }

    public void exportDone(CComponent source, Transferable data, int action) {
        selectedRows = null;
        EcadLayersDialog.updateButtons(dialog);
    }

    public boolean canImport(CComponent source, DataFlavor[] flavors) {
        // Any string flavour is accepted, whatever the text.
        for (int i = 0; i < flavors.length; i++) {
            if (DataFlavor.stringFlavor.equals(flavors[i])) {
                return true;
            }
        }
        return false;
    }
}
