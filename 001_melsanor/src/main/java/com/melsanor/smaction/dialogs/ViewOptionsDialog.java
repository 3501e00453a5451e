package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.util.Hashtable;

/**
 * 
 * This class creates a dialog box that allows the user to control
 * certain options related to the Interference Checking query feature.
 * When the dialog is created, it has a template typically passed to
 * its constructor that defines the default values of the various 
 * options.  Once these values are changed, it stores the user data
 * in the profile.
 *
 */
class ViewOptionsDialog extends VueBasicDialog {
    /**
     * These Integer keys index the settings table that readSettings builds and applySettings
     * reads; a caller-supplied table must use the same four keys with the same value types.
     */
    private static final Integer ZOOM_TO_KEY = new Integer(0), 
        SHOW_INTERSECTION_KEY = new Integer(1), 
        SELECTED_PAIR_KEY = new Integer(2), 
        OTHER_PARTS_KEY = new Integer(3);
    /**
     * Stored in the profile as plain ints, so changing a value changes how previously saved
     * profiles are read back.
     */
    private static final int OPAQUE_PAIR = 1, 
        TRANSPARENT_PAIR = 2, 
        HIDDEN_PAIR = 3;

    private CCheckBox zoomToCheck = null,
                      showIntersectionCheck = null;
    private CRadioButton opaqueRadio = null,
                      transparentRadio = null,
                      hiddenRadio = null,
                      otherTransparentRadio = null,
                      otherHiddenRadio = null;
    /**
     * Null until getSettings fills it from the profile, unless the constructor was given a table.
     */
    private Hashtable settings = null;

    /**
     * Standard constructor.
     * @param frame the parent frame
     * @param key for the dialog title
     * @param settings a set of default values for the dialog box options
     */
    public ViewOptionsDialog(VueFrame frame, String key, Hashtable settings) {
        super(frame, key);
        this.settings = settings;
        // Components must exist before applySettings selects them.
        initComponents();
        applySettings();
    }

    /**
     * Builds content pane elements of the dialog box.
     */	
    protected void buildDialog() {
        super.buildDialog();

        CPanel mainPanel = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
        CPanel miniPanel = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
        // This first panel is replaced on the next line and never added.
        miniPanel.setBorder(null);

        miniPanel = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
        miniPanel.setBorder(GUIFactory.createTitledBorder(getString("ACTIONS")));
        miniPanel.add((Component) zoomToCheck);
        miniPanel.add((Component) showIntersectionCheck);
        mainPanel.add((Component) miniPanel);
        miniPanel = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
        miniPanel.setBorder(GUIFactory.createTitledBorder(getString("SELECTED_PAIR")));
        miniPanel.add((Component) opaqueRadio);
        miniPanel.add((Component) transparentRadio);
        miniPanel.add((Component) hiddenRadio);
        mainPanel.add((Component) miniPanel);
        miniPanel = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
        miniPanel.setBorder(GUIFactory.createTitledBorder(getString("OTHER_PARTS")));
        miniPanel.add((Component) otherTransparentRadio);
        miniPanel.add((Component) otherHiddenRadio);
        mainPanel.add((Component) miniPanel);

        addCenterComponent(mainPanel);
        // A locked view shows the options read-only; buttonAction also skips saving in that case.
        setComponentsEditable(!isViewLocked());
    }

    /**
     * Here the various options are defined, including the
     * groups of radio buttons used to keep options in a
     * consistent state.
     */	
    protected void initComponents() {
        zoomToCheck = createCheckBox("ZOOM_TO");
        showIntersectionCheck = createCheckBox("SHOW_INTERSECTION");
        // Each group keeps exactly one of its radio buttons selected, so storeSettings can infer
        // the choice from which one is on.
        CButtonGroup pairGroup = GUIFactory.createButtonGroup();
        opaqueRadio = addRadioButton("OPAQUE", pairGroup, null);
        transparentRadio = addRadioButton("TRANSPARENT", pairGroup, null);
        hiddenRadio = addRadioButton("HIDE", pairGroup, null);
        CButtonGroup theRestGroup = GUIFactory.createButtonGroup();
        otherTransparentRadio = addRadioButton("TRANSPARENT", theRestGroup, null);
        otherHiddenRadio = addRadioButton("HIDE", theRestGroup, null);
    }

    /**
     * Handles the button the user has clicked.
     */	
    protected void buttonAction(int buttonIdx) {
        switch (buttonIdx) {
        case 0: //OK button
            // Settings are written only on OK and only when the view is unlocked; any other button
            // leaves the profile untouched.
            if (!isViewLocked()) {
                storeSettings(); //store user modifications
            }
            break;
        }
        // Called for every button, after any save.
        super.buttonAction(buttonIdx);
    }

    /**
     * Provides the components of the dialog box, ending with the OK button.
     */	
    protected CComponent[] getStateComponents() {
        return new CComponent[] {
            zoomToCheck,
            showIntersectionCheck,
            opaqueRadio,
            transparentRadio,
            hiddenRadio,
            otherTransparentRadio,
            otherHiddenRadio,
            getButtons()[0], //OK button
        };
    }

    /**
     * Sets the initial state of the various dialog box settings.
     */
    private void applySettings() {
        // Each entry is cast without a null check, so a table missing a key or holding another
        // type throws here.
        Hashtable markupSettings = getSettings();
        boolean zoomToBool = ((Boolean)markupSettings.get(ZOOM_TO_KEY)).booleanValue();
        zoomToCheck.setSelected(zoomToBool);
        boolean showIntersectionBool = ((Boolean)markupSettings.get(SHOW_INTERSECTION_KEY)).booleanValue();
        showIntersectionCheck.setSelected(showIntersectionBool);

        switch (((Integer)markupSettings.get(SELECTED_PAIR_KEY)).intValue()) {
        case OPAQUE_PAIR:
            opaqueRadio.setSelected(true);
            break;
        case TRANSPARENT_PAIR:
        // Any unknown selected-pair value falls back to transparent, matching the readSettings
        // default.
        default:
            transparentRadio.setSelected(true);
            break;
        case HIDDEN_PAIR:
            hiddenRadio.setSelected(true);
            break;
        }

        switch (((Integer)markupSettings.get(OTHER_PARTS_KEY)).intValue()) {
        case ViewOptionsDialog.TRANSPARENT_PAIR:
            otherTransparentRadio.setSelected(true);
            break;
        case ViewOptionsDialog.HIDDEN_PAIR:
        // Any unknown other-parts value falls back to hidden, matching the readSettings default.
        default:
            otherHiddenRadio.setSelected(true);
            break;
        }
    }

    /**
     * When the dialog box closes, its settings are stored in the
     * profile for further use.
     */
    private void storeSettings() {
        getBean().getProfile().addBoolean("SMView", "IC_OPTS_ZOOM_TO", zoomToCheck.isSelected());
        getBean().getProfile().addBoolean("SMView", "IC_OPTS_SHOW_INTER", showIntersectionCheck.isSelected());
        // Opaque is the fallback when neither of the other pair buttons is on.
        int selectedPair = OPAQUE_PAIR;
        if (transparentRadio.isSelected()) {
            selectedPair = TRANSPARENT_PAIR;
        } else if (hiddenRadio.isSelected()) {
            selectedPair = HIDDEN_PAIR;
        }
        getBean().getProfile().addInteger("SMView", "IC_OPTS_SEL_PAIR", selectedPair);
        // Only two choices exist for other parts, so anything not hidden is saved as transparent.
        int otherParts = TRANSPARENT_PAIR;
        if (otherHiddenRadio.isSelected()) {
            otherParts = HIDDEN_PAIR;
        }
        getBean().getProfile().addInteger("SMView", "IC_OPTS_THE_REST", otherParts);
    }

    private Hashtable getSettings() {
        if (settings == null) {
            settings = readSettings(getBean());
        }
        return(settings);
    }

    /**
     * This is the method that reads these options into the program.
     * @param bean provides access to the profile
     * @return a Hashtable of settings read from the profile
     */
    public static Hashtable readSettings(VueBean bean) {
        // Defaults when the profile has no entry: zoom and intersection on, selected pair
        // transparent, other parts hidden.
        boolean zoomTo = bean.getProfile().getBoolean("SMView", "IC_OPTS_ZOOM_TO", true);
        boolean showIntersection = bean.getProfile().getBoolean("SMView", "IC_OPTS_SHOW_INTER", true);
        int selectedPair = bean.getProfile().getInteger("SMView", "IC_OPTS_SEL_PAIR", TRANSPARENT_PAIR);
        int otherParts = bean.getProfile().getInteger("SMView", "IC_OPTS_THE_REST", HIDDEN_PAIR);
        // Keys here must match those read by applySettings.
        Hashtable markupSettings = new Hashtable(4);
        markupSettings.put(ZOOM_TO_KEY, new Boolean(zoomTo));
        markupSettings.put(SHOW_INTERSECTION_KEY, new Boolean(showIntersection));
        markupSettings.put(SELECTED_PAIR_KEY, new Integer(selectedPair));
        markupSettings.put(OTHER_PARTS_KEY, new Integer(otherParts));
        return (markupSettings);
    }
}
