/*
 * Supplies a read-only, four-column table of hyperlinks. setHyperlinks wraps each given link in a
 * row and replaces any earlier rows, and getValueAt reads a cell's text from the link of that row.
 * Author and page are read only from links that are also a MarkupEntity; other links show an empty
 * cell there.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.gui.CTableModel;
import com.melsanor.markupbean.Hyperlink;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.util.Resources;

/**
 * Table of the hyperlinks of the markups: link name, link target (the document, or the attachment
 * of an embedded link), author and page.
 */
class HyperlinkTableModel implements CTableModel {

	/** One table row: a hyperlink. */
	static class HyperlinkRow {
		private final Hyperlink hyperlink;

		HyperlinkRow(Hyperlink hyperlink) {
			this.hyperlink = hyperlink;
		}

		Hyperlink getHyperlink() {
			return hyperlink;
		}
	}

	private final String[] columnNames = {
			Resources.loadMrkDialogString("LINK_NAME"), Resources.loadMrkDialogString("LINK_TO"),
			Resources.loadDialogString("AUTHOR"), Resources.loadFrameString("PAGE") };

	private HyperlinkRow[] rows = new HyperlinkRow[0];

	void setHyperlinks(Hyperlink[] hyperlinks) {
		// A null array throws a NullPointerException here, and an empty one leaves zero rows.
		rows = new HyperlinkRow[hyperlinks.length];
		for (int i = 0; i < hyperlinks.length; i++)
			rows[i] = new HyperlinkRow(hyperlinks[i]);
	}

	HyperlinkRow getRow(int row) {
		return rows[row];
	}

	public Object getValueAt(int row, int column) {
		Hyperlink link = rows[row].getHyperlink();
		Object value = null;
		switch (column) {
			case 0:
				value = link.getLinkName();
				break;
			case 1:
				// An embedded link shows its attachment, and any other link shows its document id.
				value = link.isEmbeded() ? link.getAttachement() : link.getDocID();
				break;
			case 2:
				if (link instanceof MarkupEntity)
					value = ((MarkupEntity) link).getAuthorName();
				break;
			// The default case handles column 3 (the page) and also any higher index.
			default:
				if (link instanceof MarkupEntity)
					value = String.valueOf(((MarkupEntity) link).getPage());
				break;
		}
		// A null value becomes "", so every cell is a String, as getColumnClass reports.
		return (value == null) ? "" : value.toString();
	}

	/**
	 * Values are ignored because isCellEditable returns false for every cell.
	 */
	public void setValueAt(Object value, int row, int column) {
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		return rows.length;
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public Class getColumnClass(int column) {
		return String.class;
	}

	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
