package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.GUIFactory;

import java.awt.Component;

/**
 * Options page for the model tree (VueActionOptionsConfiguration).
 * The page has no settings of its own: the Configuration it is given (setConfiguration) holds none
 * for it, so updateProperties writes nothing.
 */
public class VueBeanTreeOptionsPage extends AbstractConfigPage {

    /** Holds the resulting panel. */
    private Component page = null;

    public VueBeanTreeOptionsPage(VueBasicDialog dlg) {
        super(dlg);
    }

    public String getTitle() {
        return getString("MODELTREE");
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
