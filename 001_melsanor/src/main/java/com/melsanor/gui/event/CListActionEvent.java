package com.melsanor.gui.event;

/**
 * Action event of a list or table that tells which cell was hit.
 */
public interface CListActionEvent
{
	int getRow();

	/**
	 * Column of the cell that was hit.
	 */
	int getColumn();
}
