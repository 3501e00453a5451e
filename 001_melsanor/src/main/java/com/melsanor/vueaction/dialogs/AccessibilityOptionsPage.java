package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.GUIFactory;

import java.awt.Component;

/**
 * The "accessibility" entry of the options page tree; VueActionOptionsConfiguration builds it.
 * It holds nothing: an empty panel under its title. No accessibility setting exists in the
 * Configuration it is given, so updateProperties writes nothing.
 */
public class AccessibilityOptionsPage extends AbstractConfigPage {

    /** Holds the resulting panel. */
    private Component page = null;

    public AccessibilityOptionsPage(VueBasicDialog dlg) {
        super(dlg);
    }

    public String getTitle() {
        return getString("ACCESSIBILITY");
    }

    public Component getPage() {
        // Made on the first call and reused, so the page tree always gets the same component.
        if (page == null) {
            page = (Component) GUIFactory.createPanel();
        }
        return page;
    }

    /**
     * Nothing to write back; see the class comment.
     */
    public void updateProperties() {
    }
}
