package com.melsanor.gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * Drag and drop of data out of and into a component.
 */
public interface CTransferHandler
{
	Transferable createTransferable(CComponent source);

	/**
	 * Returns the TransferHandler action bits COPY, MOVE or both, or NONE when no drag is allowed.
	 */
	int getSourceActions(CComponent source);

	boolean importData(CComponent target, Transferable data);

	/**
	 * action is the action carried out, NONE when the drop failed or was cancelled.
	 */
	void exportDone(CComponent source, Transferable data, int action);

	boolean canImport(CComponent target, DataFlavor[] flavors);
}
