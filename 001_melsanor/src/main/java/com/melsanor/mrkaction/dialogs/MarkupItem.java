package com.melsanor.mrkaction.dialogs;

import com.melsanor.markupbean.Markup;

/**
 * A markup as a combo item; it shows the markup name.
 */
class MarkupItem {

	private final Markup markup;

	MarkupItem(Markup markup) {
		this.markup = markup;
	}

	Markup getMarkup() {
		return markup;
	}

	public String toString() {
		// A markup without a name shows as an empty combo entry.
		String name = markup.getName();
		return (name == null) ? "" : name;
	}
}
