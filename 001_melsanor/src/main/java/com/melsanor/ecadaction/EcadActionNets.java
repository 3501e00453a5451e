package com.melsanor.ecadaction;

import com.melsanor.gui.CLabel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.Vue2DController;

import java.util.HashMap;
import java.util.Vector;

/**
 * Navigation panel that lists Nets and, for the selected rows, the pins connected to them.
 */
public class EcadActionNets extends EcadActionBasicNavigationPanel {

    private static final String netMenuKeys[] = {"ECAD_NETS"};

    public EcadActionNets() {
        super(netMenuKeys);
    }

    /**
     * Return the entity type for which this action is displaying.
     * In this implementation we are looking at Nets.
     *
     * @return the name of the entity type
     */
    protected String getEntityType() {
        return "Net";
    }

    /**
     * Return the title key for the menu action.
     * In this implementation we use the ECAD_NETS key.
     *
     * @return the title key of the menu
     */
    protected String getTitleKey() {
        return "ECAD_NETS";
    }

    /**
     * Return the title key for the pin table.
     * In this implementation we use the ECAD_NODES_ON_NET key.
     *
     * @return the title key of the pin table
     */
    protected String getPinTitleKey() {
        return "ECAD_NODES_ON_NET";
    }

    /**
     * Update the menu action.
     * Update the pin panel to show new pins that reside on the selected net
     */
    protected void doUpdate() {
        Vue2DController ctrl2D = getPerformer().getController().get2DController();

        Vector pas = getDisplayableAttributes("Pin");
        Vector pins = new Vector();
        int selRows[] = entityTable.getSelectedRows();
        boolean complete = true;
        for (int ii = 0; ii < selRows.length; ii++) {
            Vue2DEntity netEnt = entityModel.getEntity(selRows[ii]);
            // Pins of every selected net are collected into the same Vector, so several selected
            // rows give one combined list.
            boolean enumerated = ctrl2D.enumEntities(new NetPinCollector(this, netEnt, pins));
            if (!enumerated) {
                // Once any enumeration fails, complete stays false even if later ones succeed.
                complete = enumerated; // there was a problem enumerating the custom entities
            }
        }

        Vector pinKeys = new Vector();
        for (int rr = 0; rr < pas.size(); rr++) {
            Vue2DEntityDefinitionAttribute def = (Vue2DEntityDefinitionAttribute) pas.elementAt(rr);
            pinKeys.addElement(def.getName());
        }

        boolean restored = false;
        // Column attributes already present means the pin columns were built before, so only the
        // rows are replaced.
        if (pinModel.getColumnAttributes() != null) {
            // we can reuse existing based on type and attrs
            pinModel.setEntities(pins);
        } else {
            pinModel.initColumns(pas, pins);
            // restore the saved column layout
            restored = restoreComponentColumn(pinTable, pinModel);
        }

        // Without a restored saved layout, widths come from stored values by column id, defaulting
        // to 50 for unknown columns.
        if (restored == false) {
            HashMap columnWidthsByResID = loadColumnWidths(pinTable, pinModel);
            pinTable.setModel(pinModel);

            String aliases[] = pinModel.getColumnKeys();
            if (aliases != null) {
                for (int ii = 0; ii < aliases.length; ii++) {
                    Integer width = (Integer) columnWidthsByResID.get(aliases[ii]);
                    int pref = 50;
                    if (width != null) {
                        pref = width.intValue();
                    }
                    pinTable.setPreferredColumnWidth(ii, pref);
                }
            }

        }

        // An empty pin list is shown as a table only when enumeration finished; otherwise the page
        // is assumed to be still loading.
        if ((complete == true || pins.size() > 0)) {
            //if enumeration passed or pins were found
            pinScrollPane.setViewportView(pinTable);
            pinTable.updateLayout();
        } else {
            //otherwise the page load is not complete, so show a waiting message
            CLabel wait = GUIFactory.createLabel(Resources.loadFrameString("ECAD_LOADING_WAIT"));
            pinScrollPane.setViewportView(wait);
            pinScrollPane.invalidate();
            // The scroll pane is revalidated so the swapped-in label is laid out and shown.
            pinScrollPane.validate();
        }
    }
}
