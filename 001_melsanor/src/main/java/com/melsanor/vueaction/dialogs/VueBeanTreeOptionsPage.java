package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.GUIFactory;

import java.awt.Component;

/**
 * The "model tree" entry of the options page tree; VueActionOptionsConfiguration builds it.
 * It holds nothing: an empty panel under its title. No model tree setting exists in the
 * Configuration it is given, so updateProperties writes nothing.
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
