/*
 * Rebuilds the properties page's entity table for one entity, as a Runnable. It asks the 3D
 * controller to ensure the entity's attributes, then removes any existing table panel. It then
 * builds a new panel through buildEntityPanel and adds it at the center of the main panel.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.jvue3d.VueEntity;

import java.awt.BorderLayout;
import java.awt.Component;

class FilePropertiesRefresher implements Runnable {
    private final VueEntity entity;
    private final FilePropertiesPage page;

    FilePropertiesRefresher(FilePropertiesPage parent, VueEntity entity) {
        page = parent;
        this.entity = entity;
    }

    public void run() {
        VueEntity[] tempEntities = new VueEntity[1];
        tempEntities[0] = entity;
        FilePropertiesPage.getBean(page)
            .getController()
            .get3DController()
            .ensureEntityAttributes(tempEntities);

        if (FilePropertiesPage.getTablePanel(page) != null) {
            if (FilePropertiesPage.getTable(page) != null) {
                // Saves the current name and value column widths through the page's static setters
                // before the old panel is dropped.
                FilePropertiesPage.setNameColumnWidth(FilePropertiesPage.getTable(page).getColumnWidth(0));
                FilePropertiesPage.setValueColumnWidth(FilePropertiesPage.getTable(page).getColumnWidth(1));
            }
            FilePropertiesPage.getMainPanel(page).remove((Component) FilePropertiesPage.getTablePanel(page));
        }

        FilePropertiesPage.setTablePanel(page, FilePropertiesPage.buildEntityPanel(page, entity));
        FilePropertiesPage.getMainPanel(page).add((Component) FilePropertiesPage.getTablePanel(page), BorderLayout.CENTER);
        // validate before repaint so the layout takes in the swapped panel before it is drawn.
        FilePropertiesPage.getMainPanel(page).validate();
        FilePropertiesPage.getMainPanel(page).repaint();
    }  
}
