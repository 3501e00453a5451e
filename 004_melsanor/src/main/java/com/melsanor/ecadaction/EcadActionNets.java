/*
 * Lists the pins attached to the nets picked in a navigation table. For each selected net row,
 * refreshNetPins enumerates the "Pin" entities of the 2D controller and keeps those whose "Net"
 * attribute equals the net's name. It then loads them into the inherited table model, restoring
 * earlier column widths when the model is rebuilt. When an enumeration reports it could not finish
 * and no pin was found, a loading message replaces the table.
 */
package com.melsanor.ecadaction;

import com.melsanor.gui.CLabel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.Vue2DController;

import java.util.HashMap;
import java.util.Vector;

public class EcadActionNets extends EcadActionBasicNavigationPanel {

    /** Resource keys of the action. */
    private static final String[] resourceKeys = {
            "ECAD_NETS"
    };

    /**
     * Creates the action.
     */
    public EcadActionNets() {
        super(resourceKeys);
    }

    @Override
    protected String getNetTypeName() {
        return "Net"; //$NON-NLS-1$
    }

    @Override
    protected String getResourceKey() {
        return resourceKeys[0];
    }

    /**
     * Gets the nets pane name.
     * @return pane name
     */
    public static final String getNetsPaneName() {
        // Static so the pane title can be looked up without an instance; it uses the same resource
        // key as getResourceKey, read from the "VueFrame" bundle.
        return Resources.loadStringBuffer(resourceKeys[0], "VueFrame").toString(); //$NON-NLS-1$
    }

    @Override
    protected String getChildTypeName() {
        return "ECAD_NODES_ON_NET"; //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see com.melsanor.ecadaction.EcadActionBasicNavigationPanel#refreshNetPins()
     */
    @Override
    protected void refreshNetPins() {
        Vue2DController controller = getPerformer().getController().get2DController();
        Vector pinDefs = getAttributeDefinitions("Pin"); //$NON-NLS-1$

        final Vector pins = new Vector();
        // Pins from all selected nets accumulate in one vector, so selecting two nets lists both
        // nets' pins together.
        int[] rows = selectionTable.getSelectedRows();
        boolean complete = true;
        for (int i = 0; i < rows.length; i++) {
            final Vue2DEntity netEntity = entityRows.entityAt(rows[i]);
            boolean ok = controller.enumEntities(new Vue2DEntityEnumerator() {
                public int getNumTypes() {
                    return 1;
                }

                public String getType(int i) {
                    return "Pin"; //$NON-NLS-1$
                }

                public int getNumEntities(String type) {
                    return -1;
                }

                public String getEntityName(String type, int i) {
                    return null;
                }

                // Called once per enumerated pin; the test calls equals on the attribute value, so
                // a pin with no "Net" attribute is skipped.
                public void nextEntity(Vue2DEntity entity) {
                    Object value = entity.getAttribute("Net"); //$NON-NLS-1$
                    if ((value != null) && (value.equals(netEntity.getName()))) {
                        pins.addElement(entity);
                    }
                }
            });
            // One unfinished enumeration marks the whole result incomplete, even if later nets
            // finish.
            if (!ok) {
                complete = ok;
            }
        }

        final Vector colNames = new Vector();
        for (int i = 0; i < pinDefs.size(); i++) {
            colNames.addElement(((Vue2DEntityDefinitionAttribute) pinDefs.elementAt(i)).getName());
        }
        boolean filtered = false;
        // With a row filter active only the rows are replaced; otherwise the columns are rebuilt
        // from the pin definitions, and restoreComponentColumn decides whether the width restore
        // below is still needed.
        if (model.hasRowFilter() != null) {
            model.setRows(pins);
        } else {
            model.setRows(pinDefs, pins);
            filtered = restoreComponentColumn(table, model);
        }

        if (!filtered) {
            // Widths are read before setModel so the widths, keyed by column name, survive the
            // model swap; a column not seen before gets 50.
            HashMap widthsMap = getColumnWidths(table, model);
            table.setModel(model);
            String[] keys = model.getColumnNames();
            if (keys != null) {
                for (int i = 0; i < keys.length; i++) {
                    Integer width = (Integer) widthsMap.get(keys[i]);
                    int w = (width != null) ? width.intValue() : 50;
                    table.setPreferredColumnWidth(i, w);
                }
            }
        }

        // For example, two selected nets where one enumeration returns false and no pin matched
        // show the loading label; if any pin matched, the partial table is shown instead.
        if (complete || (pins.size() > 0)) {
            scrollPane.setViewportView(table);
            table.updateLayout();
        } else {
            CLabel label = GUIFactory.createLabel(Resources.loadFrameString("ECAD_LOADING_WAIT")); //$NON-NLS-1$

            scrollPane.setViewportView(label);
            scrollPane.invalidate();
            scrollPane.validate();
        }
    }
}
