package com.melsanor.mrkaction.dialogs;

import com.melsanor.vueaction.dialogs.PropertyPage;

import java.util.Iterator;
import java.util.Set;

/**
 * Authors of the markup entities (column 1: the name), all shown at first.
 */
class AuthorTableModel extends CheckListTableModel {

	/**
	 * One row per name, in the set's iteration order. The row item is the name string itself.
	 */
	AuthorTableModel(PropertyPage page, Set authorNames) {
		super(new String[] { page.getString("AUTHOR") });
		for (Iterator it = authorNames.iterator(); it.hasNext();) {
			String name = (String) it.next();
			addRow(name, new String[] { name });
		}
	}
}
