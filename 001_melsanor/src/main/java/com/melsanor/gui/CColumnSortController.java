package com.melsanor.gui;

/**
 * Keeps the column and order a table is sorted by.
 */
public interface CColumnSortController
{
	/**
	 * Read together with getSortOrder to learn how the rows are ordered now.
	 */
	int getSortColumn();

	int getSortOrder();
}
