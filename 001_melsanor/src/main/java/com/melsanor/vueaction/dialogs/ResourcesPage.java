package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.GUIFactory;

import java.awt.Component;

/**
 * Options page for resources, a child of GeneralPage.
 * The page has no settings of its own: the Configuration it is given (setConfiguration) holds none
 * for it, so updateProperties writes nothing.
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

    public Component getPage() {
        if (page == null) {
            page = (Component) GUIFactory.createPanel();
        }
        return page;
    }

    public void updateProperties() {
    }
}
