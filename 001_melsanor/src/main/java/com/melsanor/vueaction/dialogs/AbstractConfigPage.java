package com.melsanor.vueaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.dialogs.PageNode;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;

import java.awt.BorderLayout;
import java.awt.Component;

/**
 * Base of the pages of the options dialog (PageTreeDialog): holds the owning dialog, the
 * configuration the page edits and its read-only state. A page builds its controls in getPage and
 * writes them back into the configuration in updateProperties.
 */
public abstract class AbstractConfigPage implements PageNode {

    /** The dialog that shows the page. */
    private final VueBasicDialog dialog;

    /** The configuration edited by the page. */
    private Configuration configuration = null;

    /**
     * Only stored and returned here; this class does not act on it.
     */
    private boolean readOnly = false;

    /** The container that holds the page component. */
    private CPanel pageContainer = null;

    public AbstractConfigPage(VueBasicDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * @return the dialog that shows the page
     */
    public VueBasicDialog getDialog() {
        return dialog;
    }

    /**
     * @return the text of the key from the dialog's resources
     */
    public String getString(String key) {
        return dialog.getString(key);
    }

    /**
     * Null until set, so getConfiguration returns null before this call.
     */
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Gets the container, made on the first call, that holds the page component (getPage).
     */
    protected CPanel getPageContainer() {
        // getPage is added only on the first call. Later calls return the same container and do
        // not call getPage again.
        if (pageContainer == null) {
            pageContainer = GUIFactory.createPanel(new BorderLayout());
            pageContainer.add(getPage(), BorderLayout.CENTER);
        }
        return pageContainer;
    }

    /**
     * The name shown in the navigation tree: the title unless a page names itself.
     */
    public String getName() {
        return getTitle();
    }

    /**
     * @return no child pages unless a page has them
     */
    public PageNode[] getChildren() {
        // Returns a new empty array on each call and never null.
        return new PageNode[0];
    }

    /**
     * Defaults: report no change and accept every value unless a page overrides these.
     */
    public boolean isModified() {
        return false;
    }

    public boolean validateProperties() {
        return true;
    }
}
