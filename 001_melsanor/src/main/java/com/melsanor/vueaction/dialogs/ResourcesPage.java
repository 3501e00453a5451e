package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.GUIFactory;

import java.awt.Component;

/**
 * The "resources" child entry of GeneralPage in the options page tree.
 * It holds nothing: an empty panel under its title. No resource setting exists in the
 * Configuration it is given, so updateProperties writes nothing.
 */
public class ResourcesPage extends AbstractConfigPage {

    /** Holds the resulting panel. */
    private Component page = null;

    public ResourcesPage(VueBasicDialog dlg) {
        super(dlg);
    }

    public String getTitle() {
        return getString("RESOURCES");
    }

    /**
     * Built on the first call; later calls return the same panel, so every caller gets one
     * instance.
     */
    public Component getPage() {
        if (page == null) {
            page = (Component) GUIFactory.createPanel();
        }
        return page;
    }

    /**
     * The page has no controls, so there is no value to write.
     */
    public void updateProperties() {
    }
}
