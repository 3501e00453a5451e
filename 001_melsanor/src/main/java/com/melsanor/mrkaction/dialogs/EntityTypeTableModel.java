package com.melsanor.mrkaction.dialogs;

import com.melsanor.vueaction.dialogs.PropertyPage;

import java.util.Iterator;
import java.util.Set;

/**
 * Filter types (MrkFilterProperties) of the markup entities, all shown at first; column 1 is the
 * text of the resource key FILTER_TYPE_&lt;type&gt;.
 */
class EntityTypeTableModel extends CheckListTableModel {

	EntityTypeTableModel(PropertyPage page, Set types) {
		super(new String[] { page.getString("TYPE") });
		for (Iterator it = types.iterator(); it.hasNext();) {
			Integer type = (Integer) it.next();
			// The text comes from the resource key for the type, e.g. type 3 reads FILTER_TYPE_3.
			addRow(type, new String[] { page.getString("FILTER_TYPE_" + type) });
		}
	}

	/**
	 * Row items of this model are the Integer types.
	 */
	int getTypeAt(int row) {
		return ((Integer) getItemAt(row)).intValue();
	}
}
