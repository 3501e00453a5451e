package com.melsanor.vueaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.dialogs.PageNode;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.text.MessageFormat;

/**
 * Property page for 2D settings, such as the ECAD snap radius.
 *
 */
public class SnapSettingsPage extends AbstractConfigPage {

    /** Holds the resulting panel. */
    private Component page = null;
    
    /** snap radius text box */
    private CTextField snapRadiusField;
    
    /**
     * Child pages of this page.
     */
    private PageNode[] children = null;

    private Configuration configuration;

    /**
     * Constructs the SnapSettingsPage.
     *
     */
    public SnapSettingsPage(VueBasicDialog dlg) {
        super(dlg);
        initControls();
    }

    /**
     * Initializes the control objects for the page.  It is
     * expected that this function will create the objects for the controls
     * but not initialize the data in them.
     */
    protected void initControls() {
        snapRadiusField = GUIFactory.createTextField();
        // Replaced by the stored radius once setConfiguration runs.
        snapRadiusField.setText("0");
        // Fixed preferred size in pixels, 160 wide and 21 high.
        snapRadiusField.setPreferredSize(new Dimension(160, 21));
    }

    /**
     * Gets the panel containing the property page controls.
     * @return a panel containing the contents of this property page
     */
    public Component getPage() {
        // The panel is built once, on the first call.
        if (page != null) {
            return page;
        }
    
        FormLayout layout = new FormLayout(
                "6dlu, default:grow, 10dlu, default:grow");
            DefaultFormBuilder builder = new DefaultFormBuilder(layout);
            builder.setLeadingColumnOffset(1);
            builder.setDefaultDialogBorder();
        
            builder.appendSeparator(getString("ECAD_SNAP_SETTINGS"));
            builder.nextLine();
            builder.append((Component) getDialog().createLabel("ECAD_SNAP_RADIUS"), (Component) snapRadiusField);
        
            page = builder.getPanel();
    
        return (Component) getPageContainer();
    }

    /**
     * Sets whether the page can be modified.
     * @param b <code>true</code> iff page is read-only
     */
    public void setReadOnly(boolean b) {
        // Only this page's field is handled here; the base class handles the rest.
        snapRadiusField.setEnabled(!b);
        super.setReadOnly(b);
    }

    /**
     * This method is used to apply a new Snap Radius entered by the user.
     */
    private void applySnapRadius() {
        // Expects text that validateProperties has accepted. Other text, such as "" or "2.5",
        // makes the Integer constructor throw NumberFormatException.
        configuration.getEcadConfiguration().setSnapRadius(
            new Integer(snapRadiusField.getText()));
    }

    /**
     * Sets the <code>Configuration</code> for this dialog. 
     * @param cfg the <code>Configuration</code> that provides this
     * dialog with its settings.
     */
    public void setConfiguration(Configuration cfg) {

        configuration = cfg;
        final EcadConfiguration ecadCfg = configuration.getEcadConfiguration();

        // Shows the stored radius as decimal text, so 5 becomes "5".
        snapRadiusField.setText(Integer.toString(ecadCfg.getSnapRadius()));

        super.setConfiguration(configuration);
    }

    /**
     * Returns the title for this page to be displayed in the navigation
     * panel.
     * @return the title of this page.
     */
    public String getTitle() {
        return getString("2D");
    }

    /**
     * Get the child pages.
     * @return an array of pages that are displayed as children of this page
     * in the navigation panel.
     */
    public PageNode[] getChildren() {
        // Created on the first call and kept, so every call returns the same child page.
        if (children == null) {
            children = new PageNode[1];
            children[0] = new SnapGridPage(getDialog());
            ((AbstractConfigPage) children[0]).setConfiguration(configuration);
            ((AbstractConfigPage) children[0]).setReadOnly(isReadOnly());
        }
        
        return children;
    }

    /**
     * Updates all changes that may have occured on the page.
     * This should be called only from the containing dialog after
     * the user clicks the Apply or OK button.
     */
    public void updateProperties() {
        applySnapRadius();
    }

    /**
     * Checks that the snap radius is an integer between 1 and 20 and
     * shows a message if it is not.
     * @return boolean, true if the input is valid, false otherwise.
     */
    public boolean validateProperties() {
        boolean b =  true;

        {
            boolean isInvalid = false;
            try {
                // Non-numeric text and out-of-range values take the same error path. "0", "21" and
                // "abc" are rejected, while "1" and "20" are accepted.
                int i = Integer.valueOf(snapRadiusField.getText()).intValue();
                if ((i < 1) || (i > 20)) {
                    isInvalid = true;
                }
            } catch (NumberFormatException ex) {
                isInvalid = true;
            }
            if (isInvalid) {
                // The pattern's {0} and {1} take "1" and "20", the bounds checked above.
                showValidationError("ENTERRANGEINT", new String[]{"1", "20"},
                    snapRadiusField);
                return  false;
            }
        }
        return  b;
    }
    
    /**
     * Display a Validation Error message.
     * If a component is passed, it requests focus and selects contents.
     *
     * @param errMessage message to display
     * @param replaceStr String to replace in error message {0}
     * @param obj component to focus on
     */
    private void showValidationError(String errMessage, Object[] replaceStr,
                                     CTextComponent obj) {

        // A null message key shows nothing and leaves focus where it is.
        if (errMessage != null) {
            String msg = getString(errMessage);
            if (replaceStr != null) {
                msg = new MessageFormat(msg).format(replaceStr);
            }
            GUIFactory.createOptionPane().showMessageDialog(
                getDialog().getOwnerComponent(), msg,
                Resources.loadFrameString("JVUE_SHORTNAME"),
                2);

            // Focus and selection let the user retype the rejected value at once.
            if (obj != null) {
                obj.requestFocus();
                obj.selectAll();
            }
        }
    }

}
