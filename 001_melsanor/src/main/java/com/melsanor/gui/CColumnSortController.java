package com.melsanor.gui;

/**
 * Keeps the column and order a table is sorted by.
 */
public interface CColumnSortController
{
	void resetSortingOrder();

	int getSortColumn();

	int getSortOrder();
}
