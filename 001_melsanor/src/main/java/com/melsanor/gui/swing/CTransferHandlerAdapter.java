/*
 * Bridges Swing drag and drop to a toolkit-neutral CTransferHandler: every TransferHandler
 * callback casts the JComponent to CComponent and forwards the call unchanged. exportDone
 * additionally tells an STable source to reset its drag state once the handler has finished.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.CTransferHandler;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Swing TransferHandler that passes drag and drop to a CTransferHandler; when an STable's drag
 * ends, the table's drag state is cleared.
 */
public class CTransferHandlerAdapter extends TransferHandler {

    static final long serialVersionUID = 1L;

    private final CTransferHandler handler;

    public CTransferHandlerAdapter(CTransferHandler handler) {
        this.handler = handler;
    }

    protected Transferable createTransferable(JComponent c) {
        // The cast requires the component to implement CComponent; any other Swing component makes
        // it throw ClassCastException.
        return handler.createTransferable((CComponent) c);
    }

    public int getSourceActions(JComponent c) {
        return handler.getSourceActions((CComponent) c);
    }

    public boolean importData(JComponent c, Transferable t) {
        return handler.importData((CComponent) c, t);
    }

    protected void exportDone(JComponent source, Transferable data, int action) {
        handler.exportDone((CComponent) source, data, action);
        // The reset runs after the handler's exportDone, so the handler still sees the table
        // before its drag state is cleared.
        if (source instanceof STable) {
            ((STable) source).resetDragState();
        }
    }

    public boolean canImport(JComponent c, DataFlavor[] flavors) {
        return handler.canImport((CComponent) c, flavors);
    }
}
