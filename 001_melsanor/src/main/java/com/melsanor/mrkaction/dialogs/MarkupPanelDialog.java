/*
 * Distance-measurement dialog whose picks become markups through a MarkupCreationTool. Its
 * bordered panel is created lazily and reused. On activation it resets the tool, sets the markup
 * bean to 'S' mode and registers itself as markup client. On dispose it unregisters before the
 * base cleanup.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.Countable;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.vueaction.dialogs.DistancePanel;
import com.melsanor.vueaction.dialogs.MeasureCallback;

import java.awt.BorderLayout;
import java.awt.Insets;

public class MarkupPanelDialog extends DistancePanel implements Countable {
	
    private CPanel panel = null;
	
public MarkupPanelDialog(VueBasicDialog owner) {
	super(owner);
	// the overridden initialize() does nothing, so the base initialization runs here
	super.initialize();
}

protected void initialize() {}
		

/**
 * The first call builds the panel and later calls return the same instance.
 */
protected CPanel createPanel() {

	if (panel == null) {
		panel = GUIFactory.createPanel(new BorderLayout());
		panel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 0, 5)));
		
	}
	return panel;
}

/**
 * A missing markup bean counts as not read-only.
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
 * The client is cleared before the base dispose.
 */
public void dispose() {
	setMarkupClient((Object) null);
	super.dispose();
}
/**
 * The bean steps are skipped without a markup bean, but the tool is still reset and activated.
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
