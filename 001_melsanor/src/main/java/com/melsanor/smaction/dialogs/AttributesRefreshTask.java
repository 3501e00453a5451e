package com.melsanor.smaction.dialogs;

import com.melsanor.jvue3d.VueEntity;

import java.awt.BorderLayout;
import java.awt.Component;

/**
 * Rebuilds the attributes panel of the page for one entity, on the event thread. The column
 * widths of the old table are kept for the new one.
 */
class AttributesRefreshTask implements Runnable
{
    private final AttributesPage page;
    private final VueEntity entity;

    AttributesRefreshTask(AttributesPage page, VueEntity entity)
    {
        this.page = page;
        this.entity = entity;
    }

    public void run()
    {
        // The page panel does not exist until getPage is called; then there is nothing to refresh.
        if (AttributesPage.getPagePanel(page) == null)
            return;
        // Loads the attributes before the new panel is built from them.
        AttributesPage.getBeanOf(page).getController().get3DController()
            .ensureEntityAttributes(new VueEntity[] { entity });
        if (AttributesPage.getAttributesPanel(page) != null)
        {
            if (AttributesPage.getTable(page) != null)
            {
                // Saves the old table's name, type and value widths before its panel is removed,
                // so the new table opens with them.
                AttributesPage.setNameColumnWidth(AttributesPage.getTable(page).getColumnWidth(0));
                AttributesPage.setTypeColumnWidth(AttributesPage.getTable(page).getColumnWidth(1));
                AttributesPage.setValueColumnWidth(AttributesPage.getTable(page).getColumnWidth(2));
            }
            // The old panel is removed so the page panel does not keep it next to the new one.
            AttributesPage.getPagePanel(page).remove((Component) AttributesPage.getAttributesPanel(page));
        }
        AttributesPage.setAttributesPanel(page, AttributesPage.createEntityPanelOf(page, entity));
        AttributesPage.getPagePanel(page).add((Component) AttributesPage.getAttributesPanel(page), BorderLayout.CENTER);
        // Validate after the add so the layout includes the new panel.
        AttributesPage.getPagePanel(page).validate();
        AttributesPage.getPagePanel(page).repaint();
    }
}
