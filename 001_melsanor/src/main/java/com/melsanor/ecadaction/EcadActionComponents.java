/*
 * Navigation panel action for component instances whose doUpdate fills the pin table from the rows
 * selected in the entity table. Pins are gathered from each selected instance's descendants with a
 * PinCollector, and columns come from the displayable "Pin" attributes. On the first fill the
 * panel tries to restore a saved column layout, otherwise it applies stored widths. A loading
 * label replaces the table while pin enumeration is incomplete and nothing has been found yet.
 */
package com.melsanor.ecadaction;

import com.melsanor.gui.CLabel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.util.Resources;

import java.awt.Component;
import java.util.HashMap;
import java.util.Vector;

/**
 * Displays  component instance tables.
 */
public class EcadActionComponents extends EcadActionBasicNavigationPanel {
    /**
     * Menu id, also used as the panel title key.
     */
    final private static String[] componentMenuIds = {
        "ECAD_COMPONENTS" //$NON-NLS-1$
    };

    public EcadActionComponents() {
        super(componentMenuIds);
    }

    protected String getEntityType() {
        return "Component Instance"; //$NON-NLS-1$
    }

    protected String getTitleKey() {
        return "ECAD_COMPONENTS"; //$NON-NLS-1$
    }

    protected String getPinTitleKey() {
        return "ECAD_COMPONENT_PADS"; //$NON-NLS-1$
    }

    protected void doUpdate() {
        Vue2DEntityDefinitionAttribute attr;
        Vector attrs = getDisplayableAttributes("Pin"); //$NON-NLS-1$
        Vector entities = new Vector();
        // Each selected row's descendants are enumerated into one shared vector; done turns false
        // if any enumeration reports it did not finish.
        int[] selectedRows = entityTable.getSelectedRows();
        boolean done=true;
        for (int i=0; i<selectedRows.length; i++) {
            Vue2DEntity inst = entityModel.getEntity(selectedRows[i]);
            boolean pinsDone = inst.enumDescendants(new PinCollector(this, entities));
            if (!pinsDone) {
                done = pinsDone;
            }
        }

        Vector attrNames = new Vector();
        for (int i=0; i<attrs.size(); i++) {
            attr = (Vue2DEntityDefinitionAttribute)attrs.elementAt(i);
            attrNames.addElement(attr.getName());
        }

        boolean restoredColumns=false;
        // Later updates only swap the entities; the first one sets up columns and tries to restore
        // the saved column layout.
        if (pinModel.getEntities()!=null) {
            pinModel.setEntities(entities);
        }
        else {
            pinModel.initColumns(attrs, entities);
            restoredColumns = restoreComponentColumn(pinTable, pinModel);
        }
        // Without a restored layout, widths are applied by column name from the stored map,
        // defaulting to 50 for unknown columns.
        if (!restoredColumns) {
            HashMap widthMap = loadColumnWidths(pinTable, pinModel);
            pinTable.setModel(pinModel);
            String[] columnNames = pinModel.getColumnNames();
            if (columnNames!=null) {
                for (int i=0; i<columnNames.length; i++) {
                    Integer nextWidth = (Integer)widthMap.get(columnNames[i]);
	            int width = (nextWidth!=null ? nextWidth.intValue() : 50);
	            pinTable.setPreferredColumnWidth(i, width);
                }
            }
        }

        // The table is shown when every enumeration finished or some pins were found; two selected
        // instances with one unfinished and no pins yet show the loading label instead.
        if (done || entities.size()>0) {
            pinScrollPane.setViewportView((Component) pinTable);
            pinTable.updateLayout();
        }
        else {
            CLabel loadingLabel = GUIFactory.createLabel(Resources.loadFrameString("ECAD_LOADING_WAIT")); //$NON-NLS-1$
            pinScrollPane.setViewportView((Component) loadingLabel);
            pinScrollPane.invalidate();
            pinScrollPane.validate();
        }

    }

}
