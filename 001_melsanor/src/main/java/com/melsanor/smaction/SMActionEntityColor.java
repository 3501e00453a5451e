package com.melsanor.smaction;

import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.smaction.dialogs.SMVueColorDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.Color;

/**
 * This action class sets the color property of entity and
 * raises the color dialog for setting the entity color .
 *
 */
public final class SMActionEntityColor extends VueActionMultiMenu {
    // Name of menu item
    private static final String colorName = "SMVIEW_COLOR";

    /**
     * Creates an action attached to a menu item whose name is passed in.
     */
    public SMActionEntityColor() {
        super(colorName);
        setCollaborationEventListener(true);
    }

    /**
     * Return common color or null if different.
     * @param entitys entitys to obtain common color from.
     * @return proper color or null.
     */
    Color getCommonColor(VueEntity[] entitys) {
        // Returns null on the first mismatch or when no entity has a colour; with one entity its
        // colour is returned.
        Color commonColor = null;

        for (int i = 0; i < entitys.length; i++) {
            Object entityColor = getPerformer().getController()
                                               .get3DController()
                                               .getEntityAttributes(entitys[i]).getEffectiveAttribute(VueEntityAttributes.ATTRIB_COLOR);

            // A null colour on a later entity also leaves commonColor null, so the next entity's
            // colour can take over.
            if (commonColor == null)
                commonColor = (Color) entityColor;
            else if (!commonColor.equals(entityColor))
                return null;
        }

        return commonColor;
    }

    /**
     * Process user choice.
     * @param index a zero-based index of the menu item.
     */
    public void choiceAction(int index) {
        VueEntity[] entitys = getPerformer().getController()
                                            .get3DController()
                                            .getSelector()
                                            .get();

        // With no selection a single null entity is used, so the colour goes to whatever the
        // controller maps null to.
        if (entitys == null)
            entitys = new VueEntity[] { null };

        // raise the color dialog
        SMVueColorDialog dialog = new SMVueColorDialog(getFrame());
        dialog.setColor(getCommonColor(entitys));
        // show() is expected to block until the dialog closes, since isConfirmed is read right
        // after.
        dialog.show();

        // if color dialog returns saying OK Pressed
        if (dialog.isConfirmed()) {
            // Set the selected color for each entity
            for (int i = 0; i < entitys.length; i++)
                getPerformer().getController().get3DController()
                              .getEntityAttributes(entitys[i]).setUserAttribute(VueEntityAttributes.ATTRIB_COLOR,
                                                                                dialog.getColor());
        }
    }

    /**
     * Override this function to process file events.
     * @param vuee VueFileEvent.
     */
    public void onFileEvent(VueEvent vuee) {
        switch (vuee.getEvent()) {
          case VueEvent.ONACTIVEVIEW:
                setEnabledByCurrentState();
                break;
          case VueEvent.ONSETTINGFILE:
                setEnabled(false);
                break;
        }
    }
}
