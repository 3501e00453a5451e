/*
 * Holds a library item's labels, and list views display only the first label through toString.
 */
package com.melsanor.mrkaction.dialogs;

class SymbolLibraryItem {
	String labels [];
	private final SymbolLibraryDialog owner;

SymbolLibraryItem(SymbolLibraryDialog c, String [ ] libItems) {
	owner = c;
	labels = libItems;
}

public String toString() {

	return labels [ 0 ];
}
};
