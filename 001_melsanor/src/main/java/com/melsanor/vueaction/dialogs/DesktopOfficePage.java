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
 * Desktop Office page dialog.
 *
 */
public class DesktopOfficePage extends AbstractColorPage {

    /**
     * DOCUMENT FILE COLOR button
     */
    private CButton documentButton = null;

    /**
     * SPREADSHEET FILE COLOR button
     */
    private CButton spreadsheetButton = null;

    /**
     * DATABASE FILE COLOR button
     */
    private CButton databaseButton = null;

    /**
     * ARCHIVE FILE COLOR button
     */
    private CButton archiveButton = null;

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
     * Create the page
     * @param d the <code>VueBasicDialog</code> property page is created in
     */
    public DesktopOfficePage(VueBasicDialog d) {
        super(d);
    }

    /**
     * Creates the color buttons and applies the read-only state to them.
     */
    protected void initControls() {
        // Color indices 4, 5, 7 and 8 must match the ones written back in updateProperties. The
        // configuration must already be set, because lookupColor reads it.
        documentButton = createColorButton(lookupColor(4));
        spreadsheetButton = createColorButton(lookupColor(5));
        databaseButton = createColorButton(lookupColor(7));
        archiveButton = createColorButton(lookupColor(8));

        // Copies the flag stored by setReadOnly, so a read-only state set before the page is built
        // still applies to the new buttons.
        boolean readOnly = this.readOnly;
        documentButton.setEnabled(!readOnly);
        spreadsheetButton.setEnabled(!readOnly);
        databaseButton.setEnabled(!readOnly);
        archiveButton.setEnabled(!readOnly);
    }

    /**
     * Helper function to return the color from the configuration data.
     * @param type color
     * @return the color from the dialog
     */
    private Color lookupColor(int type) {
        return configuration.getBackColorConfiguration().getColor(type);
    }

    /**
     * Sets whether the page can be modified.
     * @param b <code>true</code> iff page is read-only
     */
    public void setReadOnly(boolean b) {
        readOnly = b;
        // The buttons exist only after getPage has run. Before that only the flag is stored, and
        // initControls applies it later.
        if (documentButton != null) {
            documentButton.setEnabled(!b);
            spreadsheetButton.setEnabled(!b);
            databaseButton.setEnabled(!b);
            archiveButton.setEnabled(!b);
        }
    }

    /**
     * Gets the page information.
     * @return a panel containing the contents of this property page
     */
    public Component getPage() {
        // The panel and its buttons are built once and the same panel is returned afterwards. A
        // later setConfiguration does not reload the button colors.
        if (page != null) {
            return page;
        }
        initControls();

        FormLayout layout = new FormLayout(
            "6dlu, pref, 10dlu, pref, 10dlu, default:grow"
        );
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        // With offset 1 each appended row starts in column 2, so the 6dlu first column indents the
        // rows under their separators.
        builder.setLeadingColumnOffset(1);
        builder.setDefaultDialogBorder();

        builder.appendSeparator(getString("DOCUMENT"));
        builder.nextLine();
        builder.append(getString("BACKGROUND_NOACCKEY"), (Component) documentButton);
        builder.nextLine();

        builder.appendSeparator(getString("SPREADSHEET"));
        builder.nextLine();
        builder.append(getString("BACKGROUND_NOACCKEY"), (Component) spreadsheetButton);
        builder.nextLine();

        builder.appendSeparator(getString("DATABASE"));
        builder.nextLine();
        builder.append(getString("BACKGROUND_NOACCKEY"), (Component) databaseButton);
        builder.nextLine();

        builder.appendSeparator(getString("ARCHIVE"));
        builder.nextLine();
        builder.append(getString("BACKGROUND_NOACCKEY"), (Component) archiveButton);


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
        BackgroundColorConfiguration bc = configuration.getBackColorConfiguration();
        Color c = null;

        // A null color leaves the stored color for that index unchanged.
        c = getButtonColor(documentButton);
        if (c != null) bc.setColor(4, c);

        c = getButtonColor(spreadsheetButton);
        if (c != null) bc.setColor(5, c);

        c = getButtonColor(databaseButton);
        if (c != null) bc.setColor(7, c);

        c = getButtonColor(archiveButton);
        if (c != null) bc.setColor(8, c);
    }

    /**
     * Returns the title for this page to be displayed in the navigation panel.
     * @return the title of this page.
     */
    public String getTitle() {
        return getString("DESKTOP_OFFICE");
    }
}
