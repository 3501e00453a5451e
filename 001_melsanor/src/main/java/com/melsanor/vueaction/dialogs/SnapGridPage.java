package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.GUIFactory;

import java.awt.Component;

/**
 * The "snap grid" child entry of SnapSettingsPage in the options page tree.
 * It holds nothing: an empty panel under its title. No snap grid setting exists in the
 * Configuration it is given (the snap radius is SnapSettingsPage's), so updateProperties writes
 * nothing.
 */
public class SnapGridPage extends AbstractConfigPage {

    /** Holds the resulting panel. */
    private Component page = null;

    public SnapGridPage(VueBasicDialog dlg) {
        super(dlg);
    }

    public String getTitle() {
        return getString("SNAP_GRID");
    }

    /**
     * Created lazily on the first call; later calls return the same panel.
     */
    public Component getPage() {
        if (page == null) {
            page = (Component) GUIFactory.createPanel();
        }
        return page;
    }

    /**
     * Writes nothing because the page has no controls.
     */
    public void updateProperties() {
    }
}
