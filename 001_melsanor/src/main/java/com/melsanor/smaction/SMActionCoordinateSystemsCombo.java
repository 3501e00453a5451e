package com.melsanor.smaction;

import com.melsanor.core.CoordinateSystem;
import com.melsanor.jvue3d.VueCoordinateSystem;
import com.melsanor.util.Resources;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Action class for coordinates systems combo box.
 *
 */
public class SMActionCoordinateSystemsCombo extends SMActionCombo {

    /**
     * Creates the global Coordinate systems combo.
     */
    public SMActionCoordinateSystemsCombo() {
        // Empty label; the entries come from setValues.
        super("");
    }

    /**
     * Puts this many views into my list of contexts.
     * @param context which Vue to get the model from.
     * @param name unique name to assign to the context.
     */
    public void addViewToContext(Object context, String name) {
        super.addViewToContext(context, name);

        String gcsName = Resources.loadString("GLOBAL_COORDINATE_SYSTEM",
                                              "VueDialog");
        // Seeds the list with a placeholder global system (ID 0) until update() loads the real
        // list.
        setValues(new Object[] {
                      new CoordinateSystem(0, gcsName)
                  });
    }

    /**
     * Process user choice of a coordinate system.
     * @param index a zero-based index of combo box item.
     */
    public void choiceAction(int index) {
        CoordinateSystem system = (CoordinateSystem) comboBox.getCSelectedItem();

        // Systems are compared by ID, not identity, because the placeholder differs from the
        // stored object.
        if (getVueCoordinateSystem().getActiveSystem().getID() !=
                system.getID()) {
            // Switching system while in markup mode marks the active markup as modified.
            if (getPerformer().isMarkupModeEnabled() &&
                    (getPerformer().getMarkupBean() != null)) {
                getPerformer().getMarkupBean().getActiveMarkup().setModified(true);
            }

            getVueCoordinateSystem().setActiveSystem(system.getID());
        }
    }

    /**
     * This view activated listener.
     * This function is called when the associated view gets activated.
     */
    public void viewActivated() {
        super.viewActivated();
        update();
    }

    /**
     * This method updates the Coordinate system list.
     */
    public void update() {
        // The list is copied into a Vector before setValues, so the combo holds its own snapshot.
        Enumeration oldSystems = getVueCoordinateSystem().get();

        // collect the current systems into a new list
        Vector currSystems = new Vector();

        while (oldSystems.hasMoreElements()) {
            currSystems.addElement(oldSystems.nextElement());
        }

        setValues(currSystems);
        updateActive();
    }

    /**
     * Updates this combo box with active coordinate system.
     */
    public void updateActive() {
        CoordinateSystem activeSystem = getVueCoordinateSystem()
                                            .getActiveSystem();
        Enumeration enameActive = getVueCoordinateSystem().get();
        int index = 0;

        while (enameActive.hasMoreElements()) {
            // Identity comparison: the combo index equals the position in the enumeration, e.g.
            // active third entry gives choice 2. If no entry matches, the choice is left
            // unchanged.
            if (activeSystem == enameActive.nextElement()) {
                setChoice(index);

                break;
            }

            index++;
        }
    }

    /**
     * Gets the vue coordinate system.
     *
     * @return the vue coordinate system
     */
    private VueCoordinateSystem getVueCoordinateSystem() {
        return getPerformer().getController().get3DController().getCoordinateSystem();
    }

}
