/*
 * Checkbox menu action that toggles dimming of unselected entities in the 2D view. The mode is
 * read from the profile's ECAD selection highlight setting, inverted, applied to the menu as
 * exclusion and checked state, and written back. The highlight colour is then switched and the
 * current selection re-highlighted so it shows at once. Each enablement check also resyncs the
 * checkbox with the profile.
 */
package com.melsanor.ecadaction;

import com.melsanor.common.EcadConfiguration;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DHighlight;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.Color;

/**
 * Enables/disables unselected dimming.
 */
public class EcadActionDimUnselected extends VueActionMultiMenu {
    final private static String[] menuIds = { "DIM_UNSELECTED" //$NON-NLS-1$
    };

    public EcadActionDimUnselected() {
        super(null, null, menuIds, null);
        setItemView((byte) 1, 2);
        setViewListener(true);
        setCheckboxes(true);
    }

    /**
     * Toggles dimming of unselected entities and refreshes the highlight.
     */
    public void choiceAction(int choice) {
        // The current state comes from the profile, where 1 means on, not from the checkbox, so
        // the toggle always inverts the stored setting.
        boolean dimMode = isSelectionHighlightOn();
        boolean newMode = !dimMode;
        setDimMode(newMode);
        saveHighlightSetting(newMode);
        Vue2DController controller = getPerformer().getController().get2DController();

        Vue2DHighlight highlight = controller.getHighlight();
        // Dimming on uses the highlight's default colour; off uses the profile's selection colour.
        if (newMode) {
        	// the default highlight color is used
        	highlight.setColor(null);
        }
        else {
        	// the view must set to the selected color
            highlight.setColor(getSelectionColor());
        }
        Vue2DEntity sel[] = controller.getSelector().get();
        // Clearing and re-setting the current selection re-applies the highlight in the new
        // colour; with no selection nothing is redrawn.
        if (sel!=null) {
            // currently selected
            controller.getHighlight().set(null);
            controller.getHighlight().set(sel);
        }
    }
    
    private void setDimMode(boolean mode) {
        setExclusion(mode);
        // set the choice state LAST, after exclusion is already set 
        setChoice(0, mode);
    }

    public void onFileEvent(VueEvent e) {
        switch (e.getEvent()) {
        case VueEvent.ONACTIVEVIEW:
            setEnabledByCurrentState();
            break;
        case VueEvent.ONSETTINGFILE:
			setEnabled(false);
			break;
        }
    }

    public void onViewEvent(VueEvent e) {
        switch (e.getEvent()) {
        // An ECAD options change may alter the stored setting, so enablement and checkbox are
        // refreshed.
        case VueEvent.ONECADOPTIONSCHANGED:
            setEnabledByCurrentState();
            break;
        }
    }

    private void saveHighlightSetting(boolean on) {
        // Stored as 1 or 0, the values isSelectionHighlightOn compares against.
        getProfile().addInteger("ECAD", "ECAD_SELECTIONHIGHLIGHT", on ? 1 : 0); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private boolean isSelectionHighlightOn() {
        EcadConfiguration config = new EcadConfiguration();
        config.setProfile(getProfile());
        return (config.getSelectionHighlight()==1);
    }

    private Color getSelectionColor() {
        EcadConfiguration config = new EcadConfiguration();
        config.setProfile(getProfile());
        return new Color(config.getSelectionColor());
    }

    /**
     * Enabled unless the view is locked in collaboration mode, and the checkbox is always resynced
     * with the profile.
     */
    protected void setEnabledByCurrentState() {
        setEnabled(!isInClbModeAndViewLocked());
        setDimMode(isSelectionHighlightOn());
    }


}
