/*
 * Area-measurement dialog whose measurements are recorded as markups by a MarkupCreationTool. It
 * builds only an empty bordered panel. On activation it resets the tool, sets the markup bean to
 * 'S' mode and registers itself as markup client, and on dispose it clears that client.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.Countable;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.vueaction.dialogs.AngleDialog;
import com.melsanor.vueaction.dialogs.MeasureCallback;

import java.awt.BorderLayout;
import java.awt.Insets;

public class AreaMarkupDialog extends AngleDialog implements Countable {
	
public AreaMarkupDialog(VueBasicDialog owner) {
	super(owner);
	// the overridden initialize() does nothing, so the base initialization runs here
	super.initialize();
}

protected void initialize() {}


protected CPanel createPanel() {
	CPanel panel = GUIFactory.createPanel(new BorderLayout());
	panel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 0, 5)));
	return panel;
}

/**
 * A missing markup bean counts as not read-only rather than failing.
 */
private boolean isMarkupReadOnly() {

	MarkupBean markupBean = getVueBean().getMarkupBean();
	if (markupBean == null) {
        return false;
    }
	else {
        return markupBean.getActiveMarkup().isReadOnly();
    }
}
protected MeasureCallback createTool() {
	return new MarkupCreationTool(getVueBean());
}

/**
 * The client is cleared before the base dispose so the bean stops addressing this dialog.
 */
public void dispose() {
	setMarkupClient((Object) null);
	super.dispose();
}
/**
 * Nothing changes in the markup bean on deactivation; only the base setActive runs.
 */
public void setActive(boolean active) {
	if (active) {
		isMarkupReadOnly();
		getTool().resetState();
		MarkupBean markupBean = getVueBean().getMarkupBean();
		if (markupBean != null) {
			markupBean.setActionMode('S');
			setMarkupClient(this);
		}
		getTool().setActiveState(true);
	}
	super.setActive(active);
}
}
