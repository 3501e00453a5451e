package com.melsanor.vueaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.dialogs.PageNode;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;

/**
 * Property page for general settings.
 *
 */
public class GeneralPage extends AbstractConfigPage {

    /** checkbox for text property */
    private CCheckBox textCheckBox;

    /**
     * checkbox for external references property
     */
    private CCheckBox xRefsCheckBox;

    /**
     * checkbox for dimensions property
     */
    private CCheckBox dimensionsCheckBox;

    /**
     * checkbox for filling property
     */
    private CCheckBox fillingCheckBox;

    /**
     * checkbox for force to black property
     */
    private CCheckBox forceToBlackCheckBox;

    /**
     * checkbox for line weight property
     */
    private CCheckBox lineWeightCheckBox;

    /**
     * checkbox for line style property
     */
    private CCheckBox lineStyleCheckBox;

    /**
     * radio control for raster full resolution
     */
    private CRadioButton fullResolutionRadio;

    /**
     * radio control for raster fit to window
     */
    private CRadioButton fitToWindowRadio;

    /**
     * checkbox for look-ahead rendering
     */
    private CCheckBox lookAheadCheckBox;

    /**
     * checkbox for resource resolving
     */
    private CCheckBox resolveResourcesCheckBox;

    /**
     * set of pages that appear below this page in navigation
     */
    private PageNode[] children = null;

    /**
     * settings for this page
     */
    private Configuration configuration = null;

    /**
     * Holds the resulting panel.
     */
    private Component page = null;

    /**
     * boolean to indicate whether the page is read-only
     */
    private boolean readOnly = false;

    /**
     * Creates a <code>GeneralPage</code> instance.
     * @param dlg the owning dialog
     */
    public GeneralPage(VueBasicDialog dlg) {
        super(dlg);
        // Controls are created here rather than in getPage, so setConfiguration and setReadOnly
        // can be called before the panel is built.
        initControls();
    }

    protected void initControls() {
        VueBasicDialog dialog = getDialog();
        textCheckBox = dialog.createCheckBox("TEXT");
        getString("TEXT");
        lineStyleCheckBox = dialog.createCheckBox("LINESTYLE");
        dimensionsCheckBox = dialog.createCheckBox("DIMENSIONS");
        fillingCheckBox = dialog.createCheckBox("FILLING");
        xRefsCheckBox = dialog.createCheckBox("LOADXREFS");
        forceToBlackCheckBox = dialog.createCheckBox("FORCETOBLACK");
        lineWeightCheckBox = dialog.createCheckBox("LINEWEIGHT");

        // Raster buttons
        CButtonGroup bg = GUIFactory.createButtonGroup();

        fullResolutionRadio = GUIFactory.createRadioButton();
        fullResolutionRadio.setText(Resources.getText(getString("FULLRESOLUTION")));
        bg.add(fullResolutionRadio);

        fitToWindowRadio = GUIFactory.createRadioButton();
        fitToWindowRadio.setText(Resources.getText(getString("FITTOWINDOW")));
        bg.add(fitToWindowRadio);

        // Look-ahead rendering
        lookAheadCheckBox = dialog.createCheckBox("LOOKAHEAD_ENABLE");

        // Resource resolving
        resolveResourcesCheckBox = dialog.createCheckBox("RESOLVE_LOCAL_RESOURCES");
    }

    /**
     * Gets the panel containing the property page controls.
     * @return a panel containing the contents of this property page
     */
    public Component getPage() {
        // Built once. The controls already exist from the constructor, so later setConfiguration
        // calls still show in this panel.
        if (page != null) {
            return page;
        }

        FormLayout layout = new FormLayout(
            "6dlu, default:grow, 10dlu, default:grow");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        // With offset 1 rows start in column 2, and the 6dlu first column indents them under each
        // separator.
        builder.setLeadingColumnOffset(1);
        builder.setDefaultDialogBorder();

        builder.appendSeparator(getString("CAD"));
        builder.append((Component) textCheckBox, (Component) lineStyleCheckBox);
        builder.nextLine();
        builder.append((Component) dimensionsCheckBox, (Component) fillingCheckBox);
        builder.nextLine();
        builder.append((Component) lineWeightCheckBox, (Component) xRefsCheckBox);
        builder.nextLine();
        builder.append((Component) forceToBlackCheckBox);
        builder.nextLine();

        builder.appendSeparator(getString("RASTER"));
        builder.append((Component) fullResolutionRadio);
        builder.nextLine();
        builder.append((Component) fitToWindowRadio);
        builder.nextLine();

        builder.appendSeparator(getString("RENDERING"));
        builder.append((Component) lookAheadCheckBox);
        builder.nextLine();

        builder.appendSeparator(getString("RESOURCES"));
        builder.append((Component) resolveResourcesCheckBox);

        page = builder.getPanel();
        return page;
    }

    /**
     * Sets the <code>Configuration</code> for this dialog.
     * @param cfg the <code>Configuration</code> that provides this
     * dialog with its settings.
     */
    public void setConfiguration(Configuration cfg) {
        configuration = cfg;
        textCheckBox.setSelected(configuration.isTextEnabled());
        xRefsCheckBox.setSelected(configuration.isXRefsEnabled());
        lineStyleCheckBox.setSelected(
            configuration.isLinestyleEnabled());
        dimensionsCheckBox.setSelected(
            configuration.isDimensionsEnabled());
        fillingCheckBox.setSelected(configuration.isFillingEnabled());
        lineWeightCheckBox.setSelected(
            configuration.isLineWeightEnabled());
        forceToBlackCheckBox.setSelected(
            configuration.isForceToBlackEnabled());
        // Raster property 0 selects full resolution and 1 selects fit to window. Any other value
        // leaves both radios unselected, and a later updateProperties then stores 1.
        fullResolutionRadio.setSelected(
            configuration.getRasterProperty()==0);
        fitToWindowRadio.setSelected(
            configuration.getRasterProperty()==1);
        lookAheadCheckBox.setSelected(configuration.isLookAheadEnabled());
        resolveResourcesCheckBox.setSelected(configuration.isResourceResolvingEnabled());
        // The base class gets the configuration only after this page's controls are loaded.
        super.setConfiguration(configuration);
    }

    /**
     * Enables/disables the page's components
     * @param b <code>true</code> if all components in this page should be
     * read-only; <code>false</code> if they should be individually enabled.
     */
    public void setReadOnly(boolean b) {
        readOnly = b;
        textCheckBox.setEnabled(!b);
        xRefsCheckBox.setEnabled(!b);
        lineStyleCheckBox.setEnabled(!b);
        dimensionsCheckBox.setEnabled(!b);
        fillingCheckBox.setEnabled(!b);
        lineWeightCheckBox.setEnabled(!b);
        forceToBlackCheckBox.setEnabled(!b);
        fullResolutionRadio.setEnabled(!b);
        fitToWindowRadio.setEnabled(!b);
        lookAheadCheckBox.setEnabled(!b);
        resolveResourcesCheckBox.setEnabled(!b);
        super.setReadOnly(b);
    }

    /**
     * Returns the title for this page to be displayed in the navigation panel.
     * @return the title of this page.
     */
    public String getTitle() {
        return getString("GENERAL");
    }

    /**
     * Get the child pages.
     * @return an array of pages that are displayed as children of this page in
     * the navigation panel.
     */
    public PageNode[] getChildren() {
        // Created on the first call and kept, so every call returns the same four page objects in
        // the same order.
        if (children == null) {
            children = new PageNode[4];
            children[0] = new PathListDialog(getDialog());
            children[1] = new FontPathDialog(getDialog());
            children[2] = new MeasurementPage(getDialog());
            children[3] = new ResourcesPage(getDialog());
            for (int i = 0; i < children.length; i++) {
                ((AbstractConfigPage) children[i]).setConfiguration(configuration);
                ((AbstractConfigPage) children[i]).setReadOnly(readOnly);
            }
        }
        return children;
    }

    /**
     * Writes the state of the controls into the configuration.
     */
    public void updateProperties() {
        configuration.setDimensionsEnabled(dimensionsCheckBox.isSelected());
        configuration.setFillingEnabled(fillingCheckBox.isSelected());
        configuration.setLineWeightEnabled(lineWeightCheckBox.isSelected());
        configuration.setForceToBlack(forceToBlackCheckBox.isSelected());
        configuration.setLinestyleEnabled(lineStyleCheckBox.isSelected());
        // 0 for full resolution, otherwise 1, matching the values read in setConfiguration.
        configuration.setRasterProperty(
            fullResolutionRadio.isSelected()
                ? 0
                : 1);
        configuration.setTextEnabled(textCheckBox.isSelected());
        configuration.setXRefsEnabled(xRefsCheckBox.isSelected());
        configuration.setLookAheadEnabled(lookAheadCheckBox.isSelected());
        configuration.setResourceResolvingEnabled(resolveResourcesCheckBox.isSelected());
    }

}
