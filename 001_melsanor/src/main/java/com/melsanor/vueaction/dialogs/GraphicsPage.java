package com.melsanor.vueaction.dialogs;

import com.melsanor.common.BackgroundColorConfiguration;
import com.melsanor.common.Configuration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;

/**
 * The Graphics page for the <code>VueBasicDialog</code> property
 * dialog.
 *
 */
public class GraphicsPage extends AbstractColorPage {

    /**
     * Monochrome Rasters button
     */
    private CButton monoRasterButton = null;

    /**
     * Color Rasters button
     */
    private CButton colorRasterButton = null;

    /**
     * boolean to indicate whether the page is read-only
     */
    boolean readOnly = false;

    /**
     * Holds configuration data.
     */
    private Configuration configuration = null;

    /**
     * Holds the resulting panel.
     */
    private Component page = null;

    /**
     * Create the page.
     * @param d the owning dialog
     */
    public GraphicsPage(VueBasicDialog d) {
        super(d);
    }

    /**
     * Creates the color buttons and applies the read-only state to them.
     */
    protected void initControls() {
        // Color indices 2 and 3 must match the ones written back in updateProperties. The
        // configuration must already be set, because lookupColor reads it.
        monoRasterButton = createColorButton(lookupColor(2));
        colorRasterButton = createColorButton(lookupColor(3));

        // Copies the flag stored by setReadOnly, so a read-only state set before the page is built
        // still reaches the new buttons.
        boolean readOnly = this.readOnly;
        colorRasterButton.setEnabled(!readOnly);
        monoRasterButton.setEnabled(!readOnly);
    }

    /**
     * Helper function to return the color from the configuration data.
     * @param type color
     * @return the color
     */
    private Color lookupColor(int type) {
        return configuration.getBackColorConfiguration().getColor(type);
    }

    /**
     * Gets the page information.
     * @return a panel containing the contents of this property page
     */
    public Component getPage() {
        // Built once; the buttons are created here, so colors are read from the configuration only
        // on the first call.
        if (page != null) {
            return page;
        }

        initControls();
        FormLayout layout = new FormLayout(
            "6dlu, pref, 10dlu, pref, 10dlu, default:grow"
        );
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.setLeadingColumnOffset(1);
        builder.setDefaultDialogBorder();

        builder.appendSeparator(getString("MONORASTER"));
        builder.nextLine();
        builder.append(getString("BACKGROUND_NOACCKEY"), (Component) monoRasterButton);
        builder.nextLine();

        builder.appendSeparator(getString("COLORRASTER"));
        builder.nextLine();
        builder.append(getString("BACKGROUND_NOACCKEY"), (Component) colorRasterButton);

        page = builder.getPanel();
        return page;
    }

    /**
     * Sets the configuration data for the property page.
     * @param cfg the data configuration
     */
    public void setConfiguration(Configuration cfg) {
        configuration = cfg;
    }

    /**
     * Updates properties in the configuration object.
     */
    public void updateProperties() {
        BackgroundColorConfiguration bc =
            configuration.getBackColorConfiguration();
        Color c = null;

        // A null color leaves the stored color for that index unchanged.
        c = getButtonColor(monoRasterButton);
        if (c != null) bc.setColor(2, c);

        c = getButtonColor(colorRasterButton);
        if (c != null) bc.setColor(3, c);
    }

    /**
     * Sets whether the page can be modified.
     * @param b <code>true</code> iff page is read-only
     */
    public void setReadOnly(boolean b) {
        readOnly = b;
        // The buttons exist only after getPage has run. Before that only the flag is kept for
        // initControls.
        if (colorRasterButton != null) {
            colorRasterButton.setEnabled(!b);
            monoRasterButton.setEnabled(!b);
        }
    }

    /**
     * Returns the title for this page to be displayed in the navigation panel.
     * @return the title of this page.
     */
    public String getTitle() {
        return getString("GRAPHICS");
    }
}
