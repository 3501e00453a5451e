/*
 * Lets the user build two sets of layout entities by clicking in the 2D view, then asks the 2D
 * controller for the minimum distance between the sets and shows the total, X, Y and Manhattan
 * distances in a chosen unit. The active set decides which set a snapped click goes into, which
 * highlight color is used and which entity-type flags the type buttons show. Each set's flags and
 * the zoom option are saved to the profile by the Close button and read back when the dialog is
 * built. Hits whose entity cannot be found yet are queued and retried on entity-changed model
 * events. On each view refresh, the two closest points are drawn as a line in XOR mode.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.collaboration.event.CollaborationEventListener;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.common.MeasureProfile;
import com.melsanor.core.Constants;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.graphics2d.CBasicStroke;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.border.CBevelBorder;
import com.melsanor.gui.border.CEtchedBorder;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DHighlight;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueaction.MeasureAction;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Dialog for measuring the minimum distance between two sets of ECAD entities.
 */

public class MeasureDialog3 extends VueBasicDialog implements ItemListener, ActionListener, VueViewListener, CollaborationEventListener, VueModelListener {
    /**
     * Values of activeSet; currentSet and currentFlags map SET_ONE to the first set and any other
     * value to the second.
     */
    private static final int SET_ONE = 1;
    private static final int SET_TWO = 2;
    /**
     * Names of icons that loadButtonIcon actually loaded, kept so that releaseIcons can return
     * each of them to IconCache.
     */
    private Vector iconNames = new Vector();
    /**
     * Unit codes in the same order as the items of unitBox, so a selected index maps straight back
     * to a code; 65535 marks unknown units.
     */
    private static final int[] unitCodes = MeasureAction.lengthUnits;
    /**
     * The order matters: buttonAction treats index 0 as Compute, 1 as Close and 2 as Help, and
     * getButton(0) is the Compute button.
     */
    private static final String[] buttonNames = { "COMPUTE", "CLOSE", "HELP" };
    private static final String PROFILE_SECTION = "EcadMeasure";
    private static final String NET_SET1_KEY = "NetSet1";
    private static final String PIN_SET1_KEY = "PinSet1";
    private static final String VIA_SET1_KEY = "ViaSet1";
    private static final String TRACE_SET1_KEY = "TraceSet1";
    private static final String NET_SET2_KEY = "NetSet2";
    private static final String PIN_SET2_KEY = "PinSet2";
    private static final String VIA_SET2_KEY = "ViaSet2";
    private static final String TRACE_SET2_KEY = "TraceSet2";
    private static final String ZOOM_TO_RESULT_KEY = "ZOOMTORESULT";
    /**
     * Filled in the constructor as Net, Pin, Via and the trace type, matching indices 0 to 3 of
     * firstSetFlags and secondSetFlags.
     */
    private String[] entityTypes = null;
    /**
     * Width in columns of the text fields in this dialog.
     */
    static final int TEXT_COLUMNS = 8;
    /**
     * Stored in the currently selected unit but without calibration; updateFields applies the
     * calibration only when it displays the value.
     */
    private double measuredDistance;
    private CTextField totalField;
    private CTextField deltaXField;
    private CTextField deltaYField;
    private CTextField manhattanField;
    private CComboBox unitBox;
    private CButton netButton;
    private CButton traceButton;
    private CButton viaButton;
    private CButton pinButton;
    private CButton clearButton;
    private CButton fromButton;
    private CButton toButton;
    /**
     * fromIcon is the "on" arrow and toIcon the "off" arrow; dialogAction swaps them between the
     * two buttons so the active set's button always shows the "on" arrow.
     */
    private CIcon toIcon = null;
    private CIcon fromIcon = null;
    /**
     * Check box signifying whether to zoom to result after measurement.
     */
    private CCheckBox zoomToResultBox;
    /**
     * Selected Border.
     */
    private CBevelBorder selectedBorder =
        GUIFactory.createBevelBorder(
            1,
            Color.white,
            Color.lightGray,
            Color.black,
            Color.darkGray);
    private CEtchedBorder unselectedBorder = GUIFactory.createEtchedBorder();
    /**
     * Absolute per-axis distances, in the same unit as measuredDistance; their sum is shown as the
     * Manhattan distance.
     */
    private double deltaX;
    private double deltaY;
    /**
     * The two sets hold Vue2DEntity objects and never contain duplicates, because selectHit checks
     * contains before it adds an entity.
     */
    private Vector firstSet = new Vector();
    private Vector secondSet = new Vector();
    /**
     * Index 0 is Net, 1 Pin, 2 Via and 3 Trace; only Net is on by default, and
     * createSelectionPanel overwrites these values from the profile.
     */
    private boolean[] firstSetFlags = { true, false, false, false };
    private boolean[] secondSetFlags = { true, false, false, false };
    private int activeSet = SET_ONE;
    /**
     * Created in the constructor with this dialog and replaceable through setHitHandler.
     */
    private DialogHitHandler hitHandler = null;
    /**
     * Closest points of the last result, in world coordinates; onViewEvent draws the line only
     * while both are non-null, and any change to a set clears them.
     */
    private PAN_CtlPoint firstPoint = null;
    private PAN_CtlPoint secondPoint = null;
    private VueFrame frame = null;
    private Color firstColor;
    private Color secondColor;
    /**
     * Highlight color captured at construction so that close can restore it after the dialog has
     * recolored the highlight per set.
     */
    private Color originalColor;
    private MeasureAction action = null;
    private VueBean vueBean = null;
    /**
     * Snap hits whose entity lookup returned null; onModelEvent retries them, and every
     * dialogAction call discards them.
     */
    private Vector pendingHits = new Vector();
    private CBasicStroke measureStroke = Graphics2DFactory.createBasicStroke(4.0f);
    /**
     * Code of the unit the stored measurements are currently expressed in; itemStateChanged
     * converts from this code to the newly selected one.
     */
    private int units = 1;
    /**
     * True from the first show until close; it ensures the view listener is registered once and
     * removed only if it was added.
     */
    private boolean shown = false;
    /**
     * Creates a non-modal dialog with Compute, Close and Help buttons. The set colors and the
     * original highlight color must be read before any set is highlighted. Listeners for model
     * events, and for collaboration events when a session is running, are added here.
     */
    public MeasureDialog3(VueFrame fr, MeasureAction action, String title) {
        super(fr, title, null, buttonNames, false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setModal(false);
        
        frame = fr;
        this.action = action;
        vueBean = getBean();
        
        hitHandler = new DialogHitHandler(this);
        loadColors();
        
        originalColor = getController2D().getHighlight().getColor();
        // The collaboration listener is added only if a session exists at construction time; close
        // removes it under the same test, while the Close button removes it unconditionally.
        if (isInCollaborationSession()) {
            getFrame().getCollaborationBroadcaster().addCollaborationEventListener(this);
        }
        getFrame().getVueBroadcaster().addModelListener(this);

        // newer files define "Trace Segment", older ones only "Trace"
        String traceType = getController2D().getEntityDefinition("Trace Segment") != null ?
                "Trace Segment" : "Trace";
        // The order must match the flag indices, because selectedEntityTypes picks entries by flag
        // position.
        entityTypes = new String[] { "Net", "Pin",
                "Via", traceType
        };
    }

    /**
     * Reads both set colors from an EcadConfiguration bound to the bean's profile; called at
     * construction and again when the ECAD options change.
     */
    private void loadColors() {
        EcadConfiguration config = new EcadConfiguration();
        config.setProfile(getBean().getProfile());
        firstColor = new Color(config.getFirstSetColor());
        secondColor = new Color(config.getSecondSetColor());
    }
    /**
     * Gets the frame.
     * @return VueFrame the frame with which this dialog is associated
     */
    public VueFrame getFrame() {
        return frame;
    }
    
    public void setHitHandler(DialogHitHandler handler) {
        hitHandler = handler;
    }

    private MeasureAction getAction() {
        return action;
    }

    /**
     * Builds the dialog and initializes the fields.
     */

    protected void buildDialog() {
        // The selection panel is built first, because it also loads the saved flags and shows set
        // one's flags on the type buttons.
        super.buildDialog();
        
        CPanel distFields = createDistancePanel();
        CPanel setPanel = createSelectionPanel();
        CPanel zoomPanel = createZoomPanel();
        // lay them out
        CPanel top = GUIFactory.createPanel(new BorderLayout());
        top.add(setPanel, BorderLayout.NORTH);
        top.add(distFields, BorderLayout.CENTER);
        top.add(zoomPanel, BorderLayout.SOUTH);
        addCenterComponent(top);
        
        // Set one is made active to match createSetPanel, which gives the first-set button the
        // selected border.
        activeSet = SET_ONE;
        getController2D().getHighlight().setColor(firstColor);
        
        // Compute stays disabled until selectHit sees both sets non-empty.
        getButton(0).setEnabled(false);
    }
    
    /**
     * Creates panel for showing &quot;Zoom to result&quot; check box.
     * 
     * @return CPanel the panel
     */
    protected CPanel createZoomPanel() {
        CPanel zoomPanel = GUIFactory.createPanel(new BorderLayout());
        zoomPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 0, 5)));
        
        // Disabled while another participant controls a locked view; onCollaborationEvent updates
        // this state later.
        zoomToResultBox = createCheckBox("ECAD_ZOOMTORESULT");
        zoomToResultBox.setEnabled(!isZoomLocked());
        boolean zoomSelected = getBean().getProfile().getBoolean(PROFILE_SECTION, ZOOM_TO_RESULT_KEY, false);
        zoomToResultBox.setSelected(zoomSelected);
        zoomPanel.add(zoomToResultBox, BorderLayout.EAST);

        return zoomPanel;
    }
    /**
     * Returns true only in a collaboration session where this participant is not the controller
     * and the view is locked; outside a session it always returns false.
     */
    private boolean isZoomLocked() {
        CollaborationBean cb = getBean().getCollaborationBean();
        if (cb != null && cb.isInSession()) {
            boolean isController = cb.isController();
            boolean viewLocked = cb.isViewLocked();
            if (!isController && viewLocked) {
                return true;
            }
        }
        return false;
    }
    private boolean isInCollaborationSession() {
        CollaborationBean cb = getBean().getCollaborationBean();
        return cb != null && cb.isInSession();
    }
    /**
     * The type buttons must exist before the flags are applied, so createButtonPanel runs first
     * and updateSelectionButtons runs last.
     */
    private CPanel createSelectionPanel() {
        CPanel selectPanel = GUIFactory.createPanel(new BorderLayout());
        selectPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 0, 5, 0)));
        selectPanel.add(createSetPanel(), BorderLayout.NORTH);
        selectPanel.add(createButtonPanel(), BorderLayout.SOUTH);

        // initialize flags
        Profile profile = getBean().getProfile();
        // Each lookup falls back to the array's current value, so a missing key keeps the default
        // in which only Net is on.
        firstSetFlags[0] = profile.getBoolean(PROFILE_SECTION, NET_SET1_KEY,
                firstSetFlags[0]);
        firstSetFlags[1] = profile.getBoolean(PROFILE_SECTION, PIN_SET1_KEY,
                firstSetFlags[1]);
        firstSetFlags[2] = profile.getBoolean(PROFILE_SECTION, VIA_SET1_KEY,
                firstSetFlags[2]);
        firstSetFlags[3] = profile.getBoolean(PROFILE_SECTION, TRACE_SET1_KEY,
                firstSetFlags[3]);
        secondSetFlags[0] = profile.getBoolean(PROFILE_SECTION, NET_SET2_KEY,
                secondSetFlags[0]);
        secondSetFlags[1] = profile.getBoolean(PROFILE_SECTION, PIN_SET2_KEY,
                secondSetFlags[1]);
        secondSetFlags[2] = profile.getBoolean(PROFILE_SECTION, VIA_SET2_KEY,
                secondSetFlags[2]);
        secondSetFlags[3] = profile.getBoolean(PROFILE_SECTION, TRACE_SET2_KEY,
                secondSetFlags[3]);
        updateSelectionButtons(SET_ONE);
        
        return selectPanel;
    }
    /**
     * Places Net, Pin, Via and Trace left to right in one grid row, then puts that row and the
     * Clear button into a titled panel.
     */
    private CPanel createButtonPanel() {
        netButton = createMinimumDistanceButton("ECAD_MINIMUM_DISTANCE_NET");
        traceButton = createMinimumDistanceButton("ECAD_MINIMUM_DISTANCE_TRACE");
        viaButton = createMinimumDistanceButton("ECAD_MINIMUM_DISTANCE_VIA");
        pinButton = createMinimumDistanceButton("ECAD_MINIMUM_DISTANCE_PIN");
        
        CPanel lowPane = GUIFactory.createPanel(new GridBagLayout());
        lowPane.setBorder(null);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.insets.left = 5;
        c.insets.right = 10;
        c.insets.bottom = 3;
        lowPane.add(netButton, c);

        c.gridx = 1;
        c.insets.right = 3;
        c.insets.left = 5;
        lowPane.add(pinButton, c);
        c.gridx = 2;
        c.insets.right = 3;
        c.insets.left = 5;
        lowPane.add(viaButton, c);
        // RELATIVE places the trace button in the cell after the via button.
        c.gridx = GridBagConstraints.RELATIVE;
        c.insets.right = 3;
        c.insets.left = 5;
        lowPane.add(traceButton, c);
        
        // clear button
        clearButton = GUIFactory.createButton(Resources.loadDialogString("CLEAR"));
        clearButton.addActionListener(this);
        
        
        CPanel buttonPane = GUIFactory.createPanel(new GridBagLayout());
        buttonPane.setBorder(GUIFactory.createTitledBorder(getBundleString("ECAD_MINIMUM_DISTANCE_SELECTIONS")));
        // The constraints object is reused, so the insets from the last type button carry over to
        // lowPane; the Clear button then gets weight 1 and an east anchor so it sits at the right
        // edge.
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.0;
        buttonPane.add(lowPane, c);
        c.gridx = 1;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.EAST;
        c.weightx = 1.0;
        buttonPane.add(clearButton, c);
        return buttonPane;
    }
    /**
     * Creates a button for indicating which entity types to snap on.
     * 
     * @param key used to retrieve the properties associated with the button:
     *            label, icon filename, and tooltip
     * @return CButton the button
     */
    private CButton createMinimumDistanceButton(String key) {
        // The icon may be null when it cannot be found, and the tooltip is set only when the
        // resource supplies one. Every button starts unselected until updateSelectionButtons
        // applies the flags.
        CButton button = GUIFactory.createButton();
        Object[] objects = loadButtonIcon(key);
        button.setIcon((CIcon) objects[0]);
        if (objects[1] != null) {
            button.setToolTipText((String) objects[1]);
        }
        button.addActionListener(this);
        button.setPreferredSize(new Dimension(25, 25));
        setButtonState(button, false);
        return button;
    }
    /**
     * Creates the panel for indicating to which set selections will be added.
     * 
     * @return CPanel the panel
     */
    private CPanel createSetPanel() {
        // from/to sets
        CPanel fromPane = GUIFactory.createPanel(new BorderLayout(5, 5));
        // The first-set button starts selected, with the bevel border and the "on" arrow, while
        // the second-set button starts with the etched border and the "off" arrow. Each button
        // falls back to a text label when its icon cannot be loaded.
        fromPane.setBorder(null);
        fromButton = GUIFactory.createButton();
        
        fromButton.setBorder(selectedBorder);
        fromButton.setPreferredSize(new Dimension(25, 25));
        
        CLabel fromLabel = GUIFactory.createLabel(getBundleString("ECAD_MINIMUM_DISTANCE_FIRSTSET"));
        fromIcon = IconCache.loadIcon(getBundleString("DIST_ARROW_ICON"));
        if (fromIcon != null) {
            fromButton.setIcon(fromIcon);
        } else {
            fromButton.setText(Resources.loadDialogString("FROM"));
        }
        fromButton.addActionListener(this);
        fromPane.add(fromButton, BorderLayout.WEST);
        fromPane.add(fromLabel, BorderLayout.EAST);

        CPanel toPane = GUIFactory.createPanel(new BorderLayout(5, 5));
        toPane.setBorder(null);
        toButton = GUIFactory.createButton();
        
        toButton.setBorder(unselectedBorder);
        toButton.setPreferredSize(new Dimension(25, 25));
        
        CLabel toLabel = GUIFactory.createLabel(getBundleString("ECAD_MINIMUM_DISTANCE_SECONDSET"));
        toIcon = IconCache.loadIcon(getBundleString("DIST_ARROW_ICON_OFF"));
        if (toIcon != null) {
            toButton.setIcon(toIcon);
        } else {
            toButton.setText(Resources.loadDialogString("TO"));
        }
        
        toButton.addActionListener(this);
        toPane.add(toButton, BorderLayout.WEST);
        toPane.add(toLabel, BorderLayout.EAST);
        
        CPanel setPanel = GUIFactory.createPanel(new GridBagLayout());
        setPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 5, 0)));
        GridBagConstraints sc = new GridBagConstraints();
        sc.gridx = 0;
        sc.gridy = 0;
        sc.weightx = 1.0;
        setPanel.add(fromPane, sc);
        sc.gridx = 1;
        setPanel.add(toPane, sc);
        
        return setPanel;
    }
    /**
     * Saves the current state of the measure-related selection buttons.
     */
    private void saveSettings() {
        // Called only by the Close button action; close by itself does not save, so closing the
        // window another way keeps the previous profile values.
        Profile profile = getBean().getProfile();
        profile.addBoolean(PROFILE_SECTION, NET_SET1_KEY, firstSetFlags[0]);
        profile.addBoolean(PROFILE_SECTION, PIN_SET1_KEY, firstSetFlags[1]);
        profile.addBoolean(PROFILE_SECTION, VIA_SET1_KEY, firstSetFlags[2]);
        profile.addBoolean(PROFILE_SECTION, TRACE_SET1_KEY, firstSetFlags[3]);
        profile.addBoolean(PROFILE_SECTION, NET_SET2_KEY, secondSetFlags[0]);
        profile.addBoolean(PROFILE_SECTION, PIN_SET2_KEY, secondSetFlags[1]);
        profile.addBoolean(PROFILE_SECTION, VIA_SET2_KEY, secondSetFlags[2]);
        profile.addBoolean(PROFILE_SECTION, TRACE_SET2_KEY, secondSetFlags[3]);
        
        profile.addBoolean(PROFILE_SECTION, ZOOM_TO_RESULT_KEY, zoomToResultBox.isSelected());
    }
    /**
     * Updates the buttons for selecting entity types based on the passed in
     * state.
     * 
     * @param set indicates which set to use
     */
    private void updateSelectionButtons(int set) {
        // Any value other than SET_ONE selects the second set's flags.
        boolean[] b = set == SET_ONE ? firstSetFlags : secondSetFlags;
        setButtonState(netButton, b[0]);
        setButtonState(pinButton, b[1]);
        setButtonState(viaButton, b[2]);
        setButtonState(traceButton, b[3]);
    }
    /**
     * Sets the selected state of a button.
     * 
     * @param button the button; its border is only changed if it is a CButton
     * @param b the selected state
     */
    private void setButtonState(CAbstractButton button, boolean b) {
        // A selected button is marked with a bevel border and an unselected one with an etched
        // border; a new border object is created on each call.
        button.setSelected(b);
        
        if (button instanceof CButton) {
            if (b) {
                button.setBorder(GUIFactory.createBevelBorder(1,
                        Color.white, Color.lightGray, Color.black, Color.darkGray));
            } else {
                button.setBorder(GUIFactory.createEtchedBorder());   
            }
        }
        button.setBorderPainted(true);
    }

    /**
     * Loads the icon for the button indicating the entity type for which to
     * search. If the icon is found it is added to a list so it can be released
     * later.
     * 
     * @param key used to retrieve the icon and the tooltip for one of the
     * buttons
     * @return Object[] first element is the icon, the second element is the
     * tooltip for the button
     */
    private final Object[] loadButtonIcon(String key) {
        // The resource string is read in parts with nextPart in a fixed order: a name, which is
        // skipped, then the icon file name, then the tooltip.
        StringBuffer buff = Resources.loadDialogStringBuffer(key);
        
        // name
        Resources.nextPart(buff);
        
        // icon
        String iconName = Resources.nextPart(buff);
        CIcon icon = IconCache.loadIcon(iconName);
        if (icon != null) {
            // Only icons that actually loaded are recorded, so releaseIcons never releases a name
            // that was not loaded.
            iconNames.addElement(iconName);
        }
        // tooltip
        String tip = Resources.nextPart(buff);
        
        return new Object[] { icon, tip };
    }
    /**
     * Releases the icons loaded for the entity type selection buttons.
     */
    private void releaseIcons() {
        // Releases each recorded icon and then empties the list, so a second call releases
        // nothing.
        for (Enumeration e = iconNames.elements(); e.hasMoreElements();) {
            IconCache.releaseIcon((String) e.nextElement());
        }
        iconNames.removeAllElements();
    }
    /**
     * Stores the state of the entity type buttons in the flags of the active set.
     */
    private void saveButtonStates() {
        // Called after each type-button toggle, so each set keeps its own choices when the user
        // switches between the set buttons.
        boolean[] flags = activeSet == SET_ONE ? firstSetFlags : secondSetFlags;
        flags[0] = netButton.isSelected();
        flags[1] = pinButton.isSelected();
        flags[2] = viaButton.isSelected();
        flags[3] = traceButton.isSelected();
    }

    /**
     * Builds three rows of read-only fields: the total distance with the unit box, delta X and
     * delta Y, and the Manhattan distance. All are wrapped in one titled panel.
     */
    private CPanel createDistancePanel() {
        Insets margins = new Insets(5, 5, 5, 5);

        // total distance row
        totalField = GUIFactory.createTextField();
        totalField.setColumns(TEXT_COLUMNS);
        totalField.setEditable(false);
        unitBox = createUnitBox();
        CPanel unitBoxPanel = GUIFactory.createPanel(new BorderLayout());
        unitBoxPanel.setBorder(null);
        unitBoxPanel.add(unitBox, BorderLayout.EAST);
        
        CPanel totalFieldPanel = GUIFactory.createPanel(new BorderLayout());
        totalFieldPanel.setBorder(GUIFactory.createEmptyBorder(margins));
        totalFieldPanel.add(totalField, BorderLayout.WEST);
        totalFieldPanel.add(unitBoxPanel, BorderLayout.EAST);
        // dX, dY row
        CPanel deltaXPanel = GUIFactory.createPanel(new BorderLayout());
        deltaXPanel.setBorder(null);
        CLabel dXLabel = GUIFactory.createLabel(getBundleString("ECAD_DELTA_X"));
        deltaXField = GUIFactory.createTextField();
        deltaXField.setColumns(TEXT_COLUMNS);
        deltaXField.setEditable(false);
        deltaXPanel.add(dXLabel, BorderLayout.NORTH);
        deltaXPanel.add(deltaXField, BorderLayout.SOUTH);
        CPanel deltaYPanel = GUIFactory.createPanel(new BorderLayout());
        deltaYPanel.setBorder(null);
        CLabel dYLabel = GUIFactory.createLabel(getBundleString("ECAD_DELTA_Y"));
        deltaYField = GUIFactory.createTextField();
        deltaYField.setColumns(TEXT_COLUMNS);
        deltaYField.setEditable(false);
        deltaYPanel.add(dYLabel, BorderLayout.NORTH);
        deltaYPanel.add(deltaYField, BorderLayout.SOUTH);
        // combine into second row
        CPanel deltasPanel = GUIFactory.createPanel(new BorderLayout());
        deltasPanel.setBorder(GUIFactory.createEmptyBorder(margins));
        deltasPanel.add(deltaXPanel, BorderLayout.WEST);
        deltasPanel.add(deltaYPanel, BorderLayout.EAST);
        // manhattan distance row
        CPanel manhattanPanel = GUIFactory.createPanel(new BorderLayout());
        manhattanPanel.setBorder(GUIFactory.createEmptyBorder(margins));
        CLabel mdLabel = GUIFactory.createLabel(getBundleString("ECAD_MANHATTAN_DISTANCE"));
        manhattanField = GUIFactory.createTextField();
        manhattanField.setColumns(TEXT_COLUMNS);
        manhattanField.setEditable(false);
        manhattanPanel.add(mdLabel, BorderLayout.WEST);
        manhattanPanel.add(manhattanField, BorderLayout.EAST);
        // assemble into rows
        CPanel panel1 = GUIFactory.createPanel(new BorderLayout());
        panel1.setBorder(null);
        panel1.add(totalFieldPanel, BorderLayout.NORTH);
        panel1.add(deltasPanel, BorderLayout.CENTER);
        panel1.add(manhattanPanel, BorderLayout.SOUTH);

        CPanel panel3 = GUIFactory.createPanel(new BorderLayout());
        panel3.setBorder(null);
        CPanel panel2 = GUIFactory.createPanel(new BorderLayout());
        panel2.setBorder(GUIFactory.createTitledBorder(getBundleString("MEASURED_MINDISTANCE")));
        panel2.add(panel1, BorderLayout.NORTH);
        panel2.add(panel3, BorderLayout.SOUTH);
        return panel2;
    }

    /**
     * Clears the measured points and the text fields.
     */

    private void clearPoints() {
        // Forgetting the points stops onViewEvent from drawing a stale line, and the fields are
        // reset to "0"; the view is not refreshed here.
        firstPoint = null;
        secondPoint = null;
        clearFields();
    }

    /**
     * Clears all of the text fields.
     */

    private void clearFields() {
        totalField.setText("0");
        deltaXField.setText("0");
        deltaYField.setText("0");
        manhattanField.setText("0");
    }

    /**
     * Updates all of the text fields.
     */

    private void updateFields() {
        // Each value is multiplied by the calibration and then formatted. For example, deltaX 3
        // and deltaY 4 with calibration 1 give a total of 5 (computed earlier by computeDeltas)
        // and a Manhattan distance of 7. Setting the caret to 0 shows the start of long numbers.
        String s = formatNumber(applyCalibration(measuredDistance));
        totalField.setText(s);
        totalField.setCaretPosition(0);
        s = formatNumber(applyCalibration(deltaX));
        deltaXField.setText(s);
        deltaXField.setCaretPosition(0);
        s = formatNumber(applyCalibration(deltaY));
        deltaYField.setText(s);
        deltaYField.setCaretPosition(0);
        s = formatNumber(applyCalibration(deltaX + deltaY));
        manhattanField.setText(s);
        manhattanField.setCaretPosition(0);
    }

    /**
     * Scales the measurements by the indicated factor (multiply).
     * 
     * @param factor the scale factor
     */

    public void scaleMeasurements(double factor) {
        // Changes the stored values in place, so each unit change converts from whatever unit they
        // are in now; computeDeltas also uses this to convert from file units.
        measuredDistance *= factor;
        deltaX *= factor;
        deltaY *= factor;

        updateFields();
    }

    /**
     * Creates the units combo box. Assume units supported are the same as in
     * MeasureAction i.e. UNITS.
     * 
     * @return the combo box
     */

    protected CComboBox createUnitBox() {
        // Adds one item per unitCodes entry in the same order. The label is "UNKNOWN" for code
        // 65535, otherwise the name from Constants.UNITS[1], replaced by the localized MEASURE_
        // string when one exists.
        CComboBox combo = GUIFactory.createComboBox();
        combo.setMaximumRowCount(3);
        String s = null;
        for (int i = 0; i < unitCodes.length; i++) {
            // 65535 marks unknown units
            s = unitCodes[i] == 65535 ? "UNKNOWN" : Constants.UNITS[1][unitCodes[i]];
            String unitString = getBundleString("MEASURE_" + s);
            if (unitString != null) {
                s = unitString;
            }
            if (s != null) {
                combo.addItem(s);
            } else {
                combo.addItem(s);
            }
        }
        combo.setEditable(false);
        combo.setFont(new Font("SansSerif", Font.PLAIN, 12));
        combo.addItemListener(this);
        return combo;
    }

    /**
     * Gets the display units.
     * 
     * @return the units
     */

    public int getUnits() {
        return units;
    }

    /**
     * Sets the display units.
     * 
     * @param unit the units
     */

    public void setUnits(int unit) {
        // If the new index differs, setSelectedIndex fires itemStateChanged, which converts the
        // values and updates units. The explicit call then returns early because the codes already
        // match, so values are never scaled twice. A code that is not in unitCodes changes
        // nothing.
        for (int i = 0; i < unitCodes.length; i++) {
            if (unitCodes[i] == unit) {
                unitBox.setSelectedIndex(i);
                itemStateChanged(null);
                units = unit;
                
                return;
            }
        }
    }


    /**
     * Converts the measurements in response to the user selecting new units.
     * 
     * @param e the event
     */

    public void itemStateChanged(ItemEvent e) {
    	// Returns early when the selection still matches the current unit, so a repeated event
    	// never rescales the values.
    	int unitsCode = unitCodes[unitBox.getSelectedIndex()];
        if (unitsCode == this.units) {
        	return;
        }
        
        // The factor is the new unit's conversion factor divided by the old one, both relative to
        // the file units at the file's DPI. For example, factors of 10 and 2 multiply every stored
        // value by 5.
        int dpi = (int)getBean().getFileInfo().getInsertion().dpi.x;
        int fileUnits = getDisplayUnits();
        
        scaleMeasurements(Util.getConversionFactor(unitsCode, dpi, fileUnits)
                / Util.getConversionFactor(this.units, dpi, fileUnits));
        
        this.units = unitsCode;
    }

    private boolean[] currentFlags() {
        return activeSet == SET_ONE ? firstSetFlags : secondSetFlags;
    }
    /**
     * In net mode every entity type can be snapped to, and selectHit replaces the entity with the
     * net named by its Net attribute.
     */
    private boolean isNetMode() {
        return netButton.isSelected();
    }
    /**
     * Gathers the name of every entity definition through EntityTypeCollector, for use as the snap
     * filter in net mode.
     */
    private String[] collectEntityTypes() {
        Vector types = new Vector();
        getController2D().enumEntityDefinitions(new EntityTypeCollector(this, types));
        String[] names = new String[types.size()];
        types.copyInto(names);
        return names;
    }
    /**
     * Returns the entityTypes entries whose flags are on in the active set; an empty result makes
     * handleMouseSnap do nothing.
     */
    private String[] selectedEntityTypes() {
        boolean[] flags = currentFlags();
        Vector types = new Vector();
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                types.addElement(entityTypes[i]);
            }
        }
        String[] names = new String[types.size()];
        types.copyInto(names);
        return names;
    }
    /**
     * Pans/zooms to show the two measurement points.
     * 
     * @param mmd the minimum distance result, which includes two points
     */
    private void zoomToDistance(Vec2DMinimumDistance mmd) {
        // include both points in the range, with some extent around them
        PAN_CtlRange range = new PAN_CtlRange(mmd.getSecondPoint(), mmd.getFirstPoint());
        if (!range.isEmpty()) {
            PAN_CtlRange vr = getBean().getViewExtents();
            PAN_CtlPoint center = new PAN_CtlPoint(
                (range.getMinX()+range.getMaxX())/2,
                (range.getMinY()+range.getMaxY())/2);
            // A zero width or height is replaced by the other dimension so both ratios stay
            // finite; for example, a horizontal result 10 wide gets a height of 10.
            double w = range.getWidth();
            double h = range.getHeight();
            if (Math.abs(w) < 0.000001) {
                w = h;
            } else if (Math.abs(h) < 0.000001) {
                h = w;
            }
        
            double vw = vr.getWidth();
            double vh = vr.getHeight();
        
            double ratioW = vw/w;
            double ratioH = vh/h;
        
            // If the current view is between 1 and 4 times the result size in either dimension,
            // the view size is kept and only recentred. Otherwise the view becomes 4 times the
            // result size; for example, a 10 by 10 result in a 100 by 100 view becomes a 40 by 40
            // view around its centre.
            if (ratioW >= 1 && ratioW <= 4 || ratioH >= 1 && ratioH <= 4) {
                // keep the current view size, centered on the result
                range.setRange(new PAN_CtlRange(center.getX()-vw/2,center.getY()+vh/2,
                                                center.getX()+vw/2,center.getY()-vh/2));
            } else {
                range.setRange(new PAN_CtlRange(center.getX()-w/2*4,center.getY()+h/2*4,
                                                center.getX()+w/2*4,center.getY()-h/2*4));
            }
            PAN_CtlRange pageSize = getBean().getPageSize();
            // A product below zero means the range runs in the opposite direction to the page on
            // that axis, so that axis is swapped to match the page orientation.
            if (pageSize.width()*range.width() < 0) {
                range.swapX();
            }
            if (pageSize.height()*range.height() < 0) {
                range.swapY();
            }
            getBean().setViewExtents(range);
        }
    }
    /**
     * Keeps the result points, converts them to distances, which also updates the fields, and
     * refreshes the viewer so the ONREFRESHED handler draws the line.
     */
    protected void showDistance(Vec2DMinimumDistance mmd) {
        firstPoint = mmd.getFirstPoint();
        secondPoint = mmd.getSecondPoint();
        computeDeltas(firstPoint, secondPoint);
        getBean().getViewer().refresh();
    }
    /**
     * Executes a button command.
     * 
     * @param button the index of the button to execute
     */

    protected void buttonAction(int button) {
        // Compute sends the type and name of every entity in both sets to the controller. A null
        // result or a distance of -1 leaves the display unchanged. Zooming happens before
        // showDistance, so the refresh draws the line in the new view.
        switch (button) {
            case 0:
                {
                    Vec2DMinimumDistance mmd = new Vec2DMinimumDistance();
                    Vue2DEntity e;
                    for (int i = 0; i < firstSet.size(); i++) {
                        e = (Vue2DEntity) firstSet.elementAt(i);
                        mmd.addEntityToFirstSet(e.getType(), e.getName());
                    }
                    for (int i = 0; i < secondSet.size(); i++) {
                        e = (Vue2DEntity) secondSet.elementAt(i);
                        mmd.addEntityToSecondSet(e.getType(), e.getName());
                    }
                    mmd = getController2D().getMinimumDistance(mmd);
                    
                    if (mmd != null) {
                        if (mmd.getMinimumDistance() != -1) {
                            if (zoomToResultBox.isSelected()) {
                                zoomToDistance(mmd);
                            }
                            showDistance(mmd);
                        }
                    }
                }
                break;
            case 1: // Close
                // Close saves the flags, drops the collaboration listener and icons, then calls
                // close for the rest of the teardown.
                saveSettings();
                getFrame().getCollaborationBroadcaster().removeCollaborationEventListener(this);
                
                releaseIcons();
                close();
                break;
            case 2: // Help
                getFrame().showHelp();
                break;
            default:
                break;
         }
    }


    public void onCollaborationEvent(CollaborationEvent e) {
        // Event types not listed below are ignored.
        switch (e.getEvent()) {
            case CollaborationEvent.ONJOINSESSION:
            case CollaborationEvent.ONGRANTCONTROL:
            case CollaborationEvent.ONLOCKUNLOCKVIEW:
                // Join-session, grant-control and lock/unlock-view events re-evaluate the lock,
                // while a leave-session event always re-enables the check box.
                zoomToResultBox.setEnabled(!isZoomLocked());
                break;
            case CollaborationEvent.ONLEAVESESSION:
                zoomToResultBox.setEnabled(true);
                break;
        }
    }
    /**
     * The color is an int in the order produced by Util.jToWinRGB; entities that have no highlight
     * entry are skipped.
     */
    private void setHighlightColor(Vue2DHighlight h, Vector set, int color) {
        Vec2DShowEntity e;
        for (int i = 0; i < set.size(); i++) {
            e = h.getHighlight((Vue2DEntity) set.elementAt(i));
            if (e != null) {
                e.setColor(color);
            }
        }
    }
    /**
     * The set buttons switch the active set, swap the arrow icons, set the highlight color for new
     * picks and show that set's type flags. Net is exclusive: turning Net on or off turns the
     * other three off. Pin, Via and Trace can be combined but each turns Net off.
     */
    public void dialogAction(ActionEvent evt) {
        Object src = evt.getSource();
        if (src == fromButton) {
            activeSet = SET_ONE;
            fromButton.setIcon(fromIcon);
            toButton.setIcon(toIcon);
            fromButton.setBorder(selectedBorder);
            toButton.setBorder(unselectedBorder);
            
            getController2D().getHighlight().setColor(firstColor);
            updateSelectionButtons(SET_ONE);
        } else if (src == toButton) {
            activeSet = SET_TWO;
            // The second-set button now carries the "on" arrow and the first-set button the "off"
            // arrow.
            fromButton.setIcon(toIcon);  //interchange the icons
            toButton.setIcon(fromIcon);
            fromButton.setBorder(unselectedBorder);
            toButton.setBorder(selectedBorder);
           
            getController2D().getHighlight().setColor(secondColor);
            
            updateSelectionButtons(SET_TWO);
        } else if (src == clearButton) {
            // Only the active set is cleared; the other set keeps its entities and highlights.
            clearSet(currentSet());
            clearFields();
        } else if (src == netButton) {
            setButtonState(netButton, !netButton.isSelected());
            setButtonState(traceButton, false);
      
            setButtonState(viaButton, false);
            setButtonState(pinButton, false);
            saveButtonStates();
        } else if (src == traceButton) {
            setButtonState(traceButton, !traceButton.isSelected());
            setButtonState(netButton, false);
            saveButtonStates();
        } else if (src == viaButton) {
            setButtonState(viaButton, !viaButton.isSelected());
            setButtonState(netButton, false);
            saveButtonStates();
        } else if (src == pinButton) {
            setButtonState(pinButton, !pinButton.isSelected());
            setButtonState(netButton, false);
            saveButtonStates();
        }
        // Queued hits are dropped so that hits collected under an earlier set or mode are not
        // added later.
        pendingHits.removeAllElements();
    }
    /**
     * Any unexpected activeSet value falls back to the first set.
     */
    public Vector currentSet() {
        switch (activeSet) {
            case SET_ONE:
                return firstSet;
            case SET_TWO:
                return secondSet;
            default:
                return firstSet;
        }
    }

    /**
     * Clears all entities from the given set.
     * 
     * @param set the set
     */

    private void clearSet(Vector set) {
        
        // Removes the highlights of the set's entities before emptying it. Compute is always
        // disabled afterwards because one set is now empty, and the result points are forgotten so
        // no line is drawn.
        if (set.size() > 0) {
            Vue2DEntity[] names = new Vue2DEntity[set.size()];
            set.copyInto(names);
            
            getController2D().getHighlight().remove(names);
            
            set.removeAllElements();
        }
        
        getButton(0).setEnabled(false);
        
        firstPoint = null;
        secondPoint = null;
    }
    /**
     * Divides the world differences by the insertion scale, which getScale keeps non-zero, and
     * takes absolute values. For example, p1 (0,0), p2 (6,8) and scale (2,2) give x 3, y 4 and
     * distance 5. All three values are then converted from file units to the selected unit, and
     * the fields are updated.
     */
    protected void computeDeltas(PAN_CtlPoint p1, PAN_CtlPoint p2) {
        PAN_CtlPoint scale = getScale();
        
        double x = Math.abs((p1.x - p2.x) / scale.x);
        double y = Math.abs((p1.y - p2.y) / scale.y);
        
        deltaX = x;
        deltaY = y;
        
        measuredDistance = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        
        // convert from file units to the selected units
        int displayUnits = getDisplayUnits();
        // The file's horizontal DPI, truncated to an int, is passed to both conversion factors.
        int data = (int)getBean().getFileInfo().getInsertion().dpi.x;
        scaleMeasurements(Util.getConversionFactor(units, data, displayUnits)
                / Util.getConversionFactor(displayUnits, data));
    }
    /**
     * Adds the dialog as a listener for view events.
     */

    protected void registerViewListener() {
        getFrame().getVueBroadcaster().addViewListener(this);
    }
    /**
     * Removes the dialog as a view listener and registers it again.
     */
    protected void refreshViewListener() {
        // Removes the dialog as a view listener and then adds it again.
        getFrame().getVueBroadcaster().removeViewListener(this);
        getFrame().getVueBroadcaster().addViewListener(this);
    }
    /**
     * Shows the dialog; on first showing registers the view listener and
     * clears the selection and highlights.
     */
    public void show() {
        // Only the first show registers the view listener and clears the selection and highlight,
        // so that only the dialog's own sets are highlighted.
        super.show();
        if (!shown) {
            shown = true;
            registerViewListener();
            
            getController2D().getSelector().set(null, null);
            getController2D().getHighlight().set(null);
        }
    }
    /**
     * Removes the listeners, clears the selection and highlights, restores the
     * highlight color, clears both sets and points, notifies the action and
     * closes the dialog.
     */
    public void close() {
        // Listeners are removed first so that no event reaches the dialog during teardown. View
        // state is reset only if show ran. Both sets are then cleared and the action is told that
        // the dialog has closed.
        if (isInCollaborationSession()) {
            getFrame().getCollaborationBroadcaster().removeCollaborationEventListener(this);
        }
        getFrame().getVueBroadcaster().removeModelListener(this);
        if (shown) {
            shown = false;
            getFrame().getVueBroadcaster().removeViewListener(this);

            getController2D().getSelector().set(null, null);
            getController2D().getHighlight().set(null);
            getController2D().getHighlight().setColor(originalColor);
        }
        clearSet(firstSet);
        clearSet(secondSet);
        firstPoint = null;
        secondPoint = null;
        if (getAction() != null) {
            getAction().closeDialog();
        }
        super.close();
    }
    /**
     * Drawing in XOR mode against the background means drawing the same line again erases it. The
     * points are copied because worldToClient converts its argument in place, which keeps
     * firstPoint and secondPoint in world coordinates.
     */
    public void onViewEvent(VueEvent evt) {
        // 3012: paint event carrying the Graphics to draw the measure line on
        if (evt.getEvent() == VueEvent.ONREFRESHED && evt.getParameter() instanceof Graphics && firstPoint != null && secondPoint != null) {
            CGraphics2D g2 = Graphics2DFactory.createGraphics2D((Graphics) evt.getParameter());
            
            g2.setXORMode(getBean().getBackground());
            g2.setStroke(measureStroke);
            EcadConfiguration config = new EcadConfiguration();
            config.setProfile(getBean().getProfile());
            
            g2.setColor(new Color(config.getMeasureColor()));
            PAN_CtlPoint p1 = new PAN_CtlPoint(firstPoint);
            PAN_CtlPoint p2 = new PAN_CtlPoint(secondPoint);
            
            getBean().worldToClient(p1);
            getBean().worldToClient(p2);
            g2.drawLine(p1, p2);
        }
        // 3042: configuration changed, reload the set colors
        if (evt.getEvent() == VueEvent.ONECADOPTIONSCHANGED) {
            // Reloads the colors, resets the color used for new highlights to the active set's
            // color, and recolors the entities already highlighted in both sets.
            loadColors();
            Vue2DHighlight h = getController2D().getHighlight();
            // reset highlight color
            h.setColor(activeSet == SET_ONE ? firstColor : secondColor);
            // reset set colors
            setHighlightColor(h, firstSet, Util.jToWinRGB(firstColor.getRGB()));
            setHighlightColor(h, secondSet, Util.jToWinRGB(secondColor.getRGB()));
            
            getBean().getViewer().refresh();
        }
    }
    /**
     * Entity-changed events retry the queued hits without flip, so a retried hit never removes an
     * entity that is already in a set.
     */
    public void onModelEvent(VueModelEvent evt) {
        switch (evt.getType()) {
            case VueModelEvent.ONENTITYCHANGED:
                // retry the hits whose entities were not available yet
                int size = pendingHits.size();
                if (size > 0) {
                    Pan2DHitInfo hit = null;
                    // Iterating from the end lets removeElementAt drop a handled hit without
                    // shifting the hits not yet visited.
                    for (int i = size-1; i >= 0; i--) {
                        hit = (Pan2DHitInfo)pendingHits.elementAt(i);
                        if (selectHit(hit,false)) {
                            pendingHits.removeElementAt(i);
                        }
                    }
                }
                break;
        }
    }
    protected void handleMouseSnap(MouseEvent e) {
        // Net mode snaps on every entity type; otherwise only the active set's flagged types are
        // used, and none at all means the click is ignored.
        String[] entities = isNetMode() ? collectEntityTypes() : selectedEntityTypes();
        if (entities == null || entities.length == 0) {
            return;
        }
        Pan2DHitInfo hit = null;
        // convert the snap radius and limit from pixels to world distances
        int radius = getController2D().getSelector().getSnapRadius();
        PAN_CtlPoint p = new PAN_CtlPoint(e.getPoint());
        double minCtr2Ctr = 0;
        getBean().clientToWorld(p);
        // The pixel radius is turned into a world distance by converting a point offset by
        // (radius, radius), so it measures the diagonal. For example, 5 pixels at 0.1 world units
        // per pixel gives about 0.707. A radius of 0 or less leaves the distance at 0.
        if (radius > 0) {
            PAN_CtlPoint temp = new PAN_CtlPoint(e.getPoint());
            temp.translate(radius,radius);
            getBean().clientToWorld(temp);
            minCtr2Ctr = temp.distanceFrom(p);
        }
        int gap = getController2D().getSelector().getSnapLimit();
        // When the snap limit is 0 or less it is used unconverted; otherwise it is turned into a
        // world distance in the same diagonal way as the radius.
        double minCtr2Edge = gap;
        if (gap > 0) {
            PAN_CtlPoint temp = new PAN_CtlPoint(e.getPoint());
            temp.translate(gap,gap);
            getBean().clientToWorld(temp);
            minCtr2Edge = temp.distanceFrom(p);
        }
            
        PAN_Snap snap = new PAN_Snap(p,minCtr2Ctr,minCtr2Edge,0,0,127,entities,false);
        Pan2DHitInfo selHits[] = getController2D().getSnap().getHits(snap);
        
        if (selHits != null && selHits.length > 0) {
            // Only the first hit is used; holding Ctrl lets a click remove an entity already in
            // the active set, and a hit whose entity is not found yet is queued.
            hit = selHits[0];
            if (!selectHit(hit,e.isControlDown())) {
                pendingHits.addElement(hit);
            }
        }
    }
    /**
     * Returns false only when the hit is null or its entity is not found, and the caller queues
     * the hit. In net mode a missing Net attribute or an unknown net still returns true, so the
     * hit is not retried. Adding an entity clears the old result, because the sets have changed.
     */
    private boolean selectHit(Pan2DHitInfo hit, boolean flip) {
        boolean handled = false;
        if (hit != null) {
            Vue2DEntity e = getController2D().getEntity(hit.getEntityType(), hit.getEntityName());
            
            if (e != null) {
                if (isNetMode()) {
                    Object net = e.getAttribute("Net");
                    
                    if (!(net instanceof String)) {
                        return true; // nothing to select
                    }
                    
                    e = getController2D().getEntity("Net", (String)net);
                }
                // the net lookup may have returned null
                if (e != null) {
                    clearPoints();
                    if (!currentSet().contains(e)) {
                        currentSet().addElement(e);
                        // The new highlight uses the current highlight color, which dialogAction
                        // sets to the active set's color.
                        getController2D().getHighlight().add(e);
                    } else if (flip) {
                         currentSet().removeElement(e);
                         getController2D().getHighlight().remove(e);
                    }
                    // Compute is enabled only while both sets hold at least one entity.
                    getButton(0).setEnabled(firstSet.size() > 0 && secondSet.size() > 0);
                }
                handled = true;
            }
        }
        return handled;
    }
    private Vue2DController getController2D() {
        return getBean().getController().get2DController();
    }

    /**
     * Gets the scale factor.
     * 
     * @return PAN_CtlPoint the scale factor in x and y components
     */

    private PAN_CtlPoint getScale() {
        // A missing scale becomes (1,1) and any zero component becomes 1, so computeDeltas never
        // divides by zero.
        PAN_CtlPoint scale = getBean().getFileInfo().getInsertion().scale;

        if (scale == null) {
            scale = new PAN_CtlPoint(1,1);
        } else {
            if (scale.x == 0) {
                scale.x = 1;
            }

            if (scale.y == 0) {
                scale.y = 1;
            }
        }

        return scale;
    }
    /**
     * Gets the calibration factor from the measure profile.
     * 
     * @return double the calibration factor, 1 if none is set
     */
    protected double getCalibration() {
        // Read from the frame's measure profile on every call, so updateFields picks up a changed
        // calibration; a value of 0 is treated as 1.
        MeasureProfile mp = new MeasureProfile();
        mp.setProfile(getFrame().getProfile());
        
        double cal = mp.getCalibration();
        if (cal == 0) cal = 1;
        
        return cal;
    }
    /**
     * Apply the calibration scale factor to the scaled number.
     * 
     * @return double the calibrated scale number
     */
    protected double applyCalibration(double val) {
        return val * getCalibration();
    }

    /**
     * Gets the units of the current file for measurement.
     * 
     * @return the file units, or the default units if the file units are unknown
     */

    public int getDisplayUnits() {
        // Returns the insertion's units unless they are unknown, in which case it uses the profile
        // default.
        int fileUnits = getBean().getFileInfo().getInsertion().units;
                
        // 65535 marks unknown units
        if (fileUnits == 65535) {
            fileUnits = getDefaultUnits();
        }

        return fileUnits;
    }
    
    /**
     * Get the default units from the profile.
     * 
     * @return int default units
     */
    public int getDefaultUnits() {
        // Falls back to unit code 1 when Options has no DEFAULTFILEUNITS entry.
        return getBean().getProfile().getInteger("Options", "DEFAULTFILEUNITS", 1);
    }
}
