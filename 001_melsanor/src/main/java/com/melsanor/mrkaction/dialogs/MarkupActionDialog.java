/*
 * Area dialog used for markup actions, with an empty bordered panel. On activation it resets the
 * tool, puts the markup bean in 'S' mode and registers itself as markup client. On dispose it
 * unregisters before the base cleanup.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.Countable;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.vueaction.dialogs.AreaDialog;

import java.awt.BorderLayout;
import java.awt.Insets;

public class MarkupActionDialog extends AreaDialog implements Countable {

public MarkupActionDialog(VueBasicDialog owner) {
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
public void dispose() {
	setMarkupClient((Object) null);
	super.dispose();
}
/**
 * The bean steps are skipped when there is no markup bean, but the tool is still made active.
 */
public void setActive(boolean active) {
	if (active) {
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
