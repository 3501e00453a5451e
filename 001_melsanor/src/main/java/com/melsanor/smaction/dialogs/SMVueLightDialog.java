/*
 * A non-modal dialog for choosing the lighting mode (default, two lights or custom), setting
 * ambient light with a slider, and managing single lights through context menus over an OpenGL
 * preview. The constructor creates the controls, binds the action, reads the stored LightProfile,
 * and resets to default mode if that profile has no ambient light. Mode changes and slider edits
 * rewrite the shared profile, save it, and push it to the action through applyLight, which also
 * refreshes the slider and preview. Package-level static accessors give the helper listener
 * classes access to private state for drawing the preview, showing popups and handling menu
 * choices.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.smaction.SMActionLight;
import com.melsanor.smaction.profiles.LightProfile;
import com.melsanor.smaction.profiles.SMProfile;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLJPanel;
import javax.media.opengl.glu.GLU;
import javax.swing.WindowConstants;

public final class SMVueLightDialog extends SMVueProfileDialog implements CChangeListener, ComponentListener,
        MouseListener {
    /**
     * Two label sets: index 0 builds the menu shown when no light is selected, index 1 the menu
     * for a selected light. Null entries become separators and get no menu item.
     */
    private static final String[][] popupMenuLabels = { { "CREATE_LIGHT" }, { "REMOVE_LIGHT", null,
            "LIGHT_PROPERTIES", null, "LIGHT_FRONT", "LIGHT_LEFT", "LIGHT_RIGHT", "LIGHT_TOP", "LIGHT_BOTTOM" } };

    /**
     * The order here fixes the button indices that buttonAction switches on: 0 is Close, 1 is
     * Help.
     */
    private static final String[] buttonLabels = { "CLOSE", "HELP" };

    /** Default mode of lighting */
    private static final int defaultLightingMode = 0;

    /** Two-lights mode of lighting */
    private static final int twoLightsMode = 1;

    /** Custom mode of lighting */
    private static final int customLightingMode = 2;

    /** Menu index for light properties */
    private static final int lightPropertiesIndex = 3;

    /** Menu index for front light */
    private static final int frontLightIndex = 4;

    /** Menu index for left light */
    private static final int leftLightIndex = 5;

    /** Menu index for right light */
    private static final int rightLightIndex = 6;

    /** Menu index for top light */
    private static final int topLightIndex = 7;

    private static final int createMenuIndex = 0;

    private static final int removeMenuIndex = 1;

    /** Internal constant for context menu used when no light is selected */
    private static final Object noLightMenuKey = new Object();

    /** Internal constant for context menu used when a light is selected */
    private static final Object lightMenuKey = new Object();

    /**
     * Starts empty and is filled on the first popup request with the two menus, keyed by
     * noLightMenuKey and lightMenuKey. After that the same menus are reused.
     */
    private final Hashtable popupMenuCache = new Hashtable(3);

    /**
     * Every item created for both popups, in creation order, no-light menu first. Helper classes
     * read it through getMenuItems.
     */
    private final Vector menuItems = new Vector();

    /**
     * Point in preview-canvas coordinates where the last popup was opened, read by helpers through
     * getPopupPosition.
     */
    private Point popupLocation = null;

    private SMActionLight action;

    /**
     * -1 means no light is selected; selectLight only stores values from 0 to getMaxLights()-1.
     */
    private int selectedLight = -1;

    private CRadioButton defaultRadio;

    private CRadioButton twoLightsRadio;

    private CRadioButton customRadio;

    private CSlider ambientSlider;

    private CLabel minLabel;

    private CLabel maxLabel;

    private CLabel ambientLabel;

    /**
     * Either a heavyweight GLCanvas or a lightweight GLJPanel, chosen in createDrawable, and cast
     * to Component wherever it is added to a layout.
     */
    private GLAutoDrawable lightCanvas = null;

    private LightPreviewListener previewListener = new LightPreviewListener(this, null);

    private GLU glu = new GLU();

    /**
     * The menu last returned by getLightPopupMenu, which hidePopup hides.
     */
    private CPopupMenu currentPopup;

    public SMVueLightDialog(VueFrame frame, SMActionLight action) {
        super(frame, "LIGHTING", buttonLabels, null, true);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Controls must exist before the profile is applied, because applyLight, reached here
        // through updateLightMode, writes to ambientSlider and repaints lightCanvas.
        initControls();

        // The action must be set first: updateLightMode builds a fresh profile through
        // createProfile, which calls getAction().
        setAction(action);
        readConfiguration();
        LightProfile config = getLightConfiguration();
        // A stored profile without ambient light is replaced by a fresh default-mode profile,
        // which is saved and applied.
        if (!config.hasAmbientLight()) {
            updateLightMode(false);
        }

        setModal(false);

        // Places the dialog at the screen position of the active view's client area; center() is
        // overridden as a no-op for this dialog.
        setLocation(frame.getActiveView().getVueBean().getClientArea().getLocationOnScreen());

        // The dialog listens to its own moves and mouse presses so it can hide an open light
        // popup.
        addComponentListener(this);
        addMouseListener(this);
    }

    @Override
    public void center() {
        // override empty for this dialog
    }

    /**
     * Matches the preview to the client area: a heavyweight GLCanvas sized with setSize when the
     * client area is heavyweight, otherwise a GLJPanel given a preferred size. Both are 150 by
     * 150.
     */
    private GLAutoDrawable createDrawable() {
        if (getBean().isClientAreaHeavyWeight()) {
            GLCanvas canvas = new GLCanvas();
            canvas.setSize(new Dimension(150, 150));
            return canvas;
        }
        GLJPanel panel = new GLJPanel();
        panel.setPreferredSize(new Dimension(150, 150));
        return panel;
    }

    protected void initControls() {
        CButtonGroup buttonGroup = GUIFactory.createButtonGroup();

        // create the radio buttons
        defaultRadio = addRadioButton("LIGHTING_DEFAULT", buttonGroup, null);
        twoLightsRadio = addRadioButton("LIGHTING_TWO_LIGHTS", buttonGroup, null);
        customRadio = addRadioButton("LIGHTING_CUSTOM", buttonGroup, null);
        // Only the default and two-lights radios get listeners; the custom radio is enabled and
        // selected only through selectCustomMode.
        defaultRadio.addActionListener(new LightDialogOffListener(this));
        twoLightsRadio.addActionListener(new LightDialogOnListener(this));

        // create a slider for the ambient light
        ambientSlider = GUIFactory.createSlider();
        // The 0.0 to 1.0 range is the range of the profile's ambient light, which transferProfile
        // copies into the slider.
        ambientSlider.setRealRange(0.0, 1.0);

        // create a lighting preview for the controls
        lightCanvas = createDrawable();
        // One listener object handles rendering as well as mouse clicks and drags on the preview.
        lightCanvas.addGLEventListener(previewListener);

        ((Component) lightCanvas).addMouseListener(previewListener);
        ((Component) lightCanvas).addMouseMotionListener(previewListener);

        minLabel = createLabel("MIN_LABEL");
        maxLabel = createLabel("MAX_LABEL");
        ambientLabel = createLabel("AMBIENT_LIGHT");
    }

    @Override
    protected void buildDialog() {
        super.buildDialog();

        // build the preview panel with the ambient slider
        CPanel container = GUIFactory.createPanel(new StackLayout(1));
        container.setBorder(GUIFactory.createEtchedBorder());
        container.add((Component) lightCanvas);

        CPanel ambientContainer = GUIFactory.createPanel(new StackLayout(1));
        ambientContainer.setBorder(null);
        ambientContainer.add((Component) container);

        // Slider changes go to stateChanged, and mouse presses on the slider go to mousePressed,
        // which closes any open popup.
        ambientSlider.addChangeListener(this);
        ((Component) ambientSlider).addMouseListener(this);

        CPanel sliderPanel = GUIFactory.createPanel(new BorderLayout());
        sliderPanel.setBorder(null);
        sliderPanel.add((Component) minLabel, BorderLayout.WEST);
        sliderPanel.add((Component) maxLabel, BorderLayout.EAST);
        sliderPanel.add((Component) ambientSlider, BorderLayout.SOUTH);

        CPanel ambientLabelContainer = GUIFactory.createPanel(new StackLayout(1));
        ambientLabelContainer.setBorder(null);
        ambientLabelContainer.add((Component) ambientLabel);

        CPanel ambientLightPanel = GUIFactory.createPanel(new StackLayout(1, 5, 5, 5));
        ambientLightPanel.add((Component) ambientContainer);
        ambientLightPanel.add((Component) sliderPanel);
        ambientLightPanel.add((Component) ambientLabelContainer);

        // build a panel with the radio buttons
        CPanel radioPanel = GUIFactory.createPanel(new StackLayout(1, 0, 0, 0));
        radioPanel.add((Component) defaultRadio);
        radioPanel.add((Component) twoLightsRadio);
        radioPanel.add((Component) customRadio);

        // make the current mode active
        switch (getLightConfiguration().getDefaultLight()) {
        case defaultLightingMode:
            defaultRadio.setSelected(true);
            customRadio.setEnabled(false);
            break;

        case twoLightsMode:
            twoLightsRadio.setSelected(true);
            customRadio.setEnabled(false);
            break;

        case customLightingMode:
            selectCustomMode();
            break;

        default:
            break;
        }

        CPanel tempPanel = GUIFactory.createPanel(new BorderLayout());
        tempPanel.add((Component) radioPanel, BorderLayout.WEST);
        tempPanel.add((Component) ambientLightPanel, BorderLayout.EAST);
        addCenterComponent(tempPanel);
    }

    /**
     * Any user edit of the lighting switches to custom mode: the radio is selected and enabled,
     * mode 2 is stored, and the profile is saved at once.
     */
    private void selectCustomMode() {
        customRadio.setSelected(true);
        customRadio.setEnabled(true);
        getLightConfiguration().setDefaultLight(customLightingMode);
        saveConfiguration();
    }

    @Override
    protected SMProfile createProfile() {
        return getAction().initConfiguration();
    }

    @Override
    protected boolean transferProfile(SMProfile profile, boolean save) {
        if (profile instanceof LightProfile) {
            final LightProfile lights = (LightProfile) profile;

            if (save) {
                return profile.copy(getConfiguration());
            }

            if (lights.hasAmbientLight()) {
                ambientSlider.setRealValue(lights.getAmbientLight());
                lightCanvas.repaint();
            }

            // success
            return true;
        }

        // wrong profile for this SMProfile.
        return false;
    }

    private LightProfile getLightConfiguration() {
        return (LightProfile) getConfiguration();
    }

    /**
     * Pushes the current profile to the action, then refreshes the dialog controls from that same
     * profile.
     */
    final void applyLight() {
        getAction().setLight(getLightConfiguration());
        transferProfile(getLightConfiguration(), false);
    }

    /**
     * Replaces the current profile with a fresh one from the action. Ambient and custom light
     * edits are discarded, and mode 1 is stored when multiLights is true, otherwise mode 0. The
     * profile is then saved and applied.
     */
    private final void updateLightMode(boolean multiLights) {
        setConfiguration(createProfile());

        getLightConfiguration().setDefaultLight(multiLights ? twoLightsMode : defaultLightingMode);
        saveConfiguration();
        applyLight();
    }

    public SMActionLight getAction() {
        return action;
    }

    public void setAction(SMActionLight action) {
        this.action = action;
    }

    @Override
    public void close() {
        // Saves first so that edits made in the dialog are kept after it closes.
        saveConfiguration();
        hidePopup();
        super.close();
    }

    /**
     * A negative index, meaning no selected light, opens nothing and returns false. Otherwise the
     * properties dialog edits the shared profile, and true is returned only when the user
     * confirms.
     */
    private final boolean showLightDialog(int lightIndex) {
        if (lightIndex < 0) {
            return false;
        }

        LightPropertiesDialog dialog = new LightPropertiesDialog(this, getLightConfiguration(), lightIndex);
        dialog.show();

        if (dialog.isConfirmed()) {
            // light were modified
            return true;
        }

        return false;
    }

    private Point getPopupLocation() {
        return popupLocation;
    }

    private void setPopupLocation(Point location) {
        popupLocation = location;
    }

    private int getSelectedLight() {
        return selectedLight;
    }

    private boolean selectLight(int index) {
        // Out-of-range indices clear the selection. With getMaxLights() at 8, index 8 or -2 gives
        // -1 and false, and index 3 gives 3 and true.
        selectedLight = index < 0 || index >= getLightConfiguration().getMaxLights() ? -1 : index;

        return selectedLight != -1;
    }

    /**
     * Returns null when there is no preview. On the first call it builds both menus, then returns
     * the selected-light menu if a light is selected, otherwise the no-light menu.
     */
    private CPopupMenu getLightPopupMenu(Point location) {

        if (lightCanvas == null) {
            return null;
        }

        if (popupMenuCache.size() == 0) {
            createPopupMenus();
        }

        currentPopup = (getSelectedLight() >= 0) ? (CPopupMenu) popupMenuCache.get(lightMenuKey) : (CPopupMenu) popupMenuCache
                .get(noLightMenuKey);

        return currentPopup;
    }

    private void createPopupMenus() {
        popupMenuCache.put(noLightMenuKey, createPopupMenu(popupMenuLabels[0]));
        popupMenuCache.put(lightMenuKey, createPopupMenu(popupMenuLabels[1]));
    }

    /**
     * A first pass counts non-null labels to size the item array. A second pass adds a separator
     * for each null and a listening item for each label.
     */
    private CPopupMenu createPopupMenu(String[] labels) {
        if (labels == null) {
            return null;
        }

        // First count non-null labels
        int size = labels.length;
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == null) {
                size--;
            }
        }

        CPopupMenu popupMenu = GUIFactory.createPopupMenu();
        CMenuItem[] items = new CMenuItem[size];
        int j = 0;

        LightMenuListener menuListener = new LightMenuListener(this, null);

        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == null) {
                popupMenu.add((Component) GUIFactory.createPopupMenuSeparator());
            } else {
                items[j++] = GUIFactory.createMenuItem();
                menuItems.addElement(items[j - 1]);

                // Text and mnemonic come from the resource bundle. A missing text leaves the item
                // blank but still wired to the listener, and a space mnemonic means none is set.
                String text = Resources.getText(getBundleString(labels[i]));
                if (text != null) {
                    char mnemonic = Resources.getMnemonic(getBundleString(labels[i]));

                    items[j - 1].setText(text);
                    if (mnemonic != ' ') {
                        items[j - 1].setMnemonic(mnemonic);
                    }
                }
                items[j - 1].addActionListener(menuListener);
                popupMenu.add(items[j - 1]);
            }
        }

        // disable 'create light' if max number of lights is reached
        if (getSelectedLight() < 0 && getLightConfiguration().getLightCount() == getLightConfiguration().getMaxLights()) {
            items[0].setEnabled(false);
        }

        return popupMenu;
    }

    public void showPopup(CPopupMenu popup, Point p) {
        setPopupLocation(p);
        // Stores the point before showing so that menu handlers can read where the user clicked.
        popup.show((Component) lightCanvas, p.x, p.y);
    }

    private void hidePopup() {
        if (currentPopup != null && currentPopup.getInvoker() == null) {
            currentPopup.setVisible(false);
        }
    }

    @Override
    protected void buttonAction(int button) {
        // Indices follow buttonLabels: 0 closes, 1 opens the frame's help.
        switch (button) {
        case 0: // close
            close();
            break;

        case 1: // help
            getFrame().showHelp();
            break;

        default:
            break;
        }
    }

    // ChangeListener interface
    public void stateChanged(EventObject e) {
        ambientSlider.getValueIsAdjusting();
        double value = ambientSlider.getRealValue();
        // Only a real slider change counts. With a stored ambient of 0.5, a slider value of
        // 0.50005 differs by less than 0.0001 and is ignored, while 0.6 is stored and switches to
        // custom mode. applyLight runs for every event either way.
        double diff = getLightConfiguration().getAmbientLight() - value;

        if (e.getSource() == ambientSlider && Math.abs(diff) > 0.0001) {
            getLightConfiguration().setAmbientLight(ambientSlider.getRealValue());
            selectCustomMode();
        }

        applyLight();
    }

    // ComponentListener interface
    public void componentResized(ComponentEvent e) {
        // empty
    }

    public void componentMoved(ComponentEvent e) {
        // Only moves of the dialog itself close the popup.
        if (e.getSource() == this) {
            hidePopup();
        }
    }

    public void componentShown(ComponentEvent e) {
        // empty
    }

    public void componentHidden(ComponentEvent e) {
        // empty
    }

    // MouseListener interface
    public void mousePressed(MouseEvent e) {
        hidePopup();
    }

    public void mouseReleased(MouseEvent e) {
        // empty
    }

    public void mouseClicked(MouseEvent e) {
        // empty
    }

    public void mouseEntered(MouseEvent e) {
        // empty
    }

    public void mouseExited(MouseEvent e) {
        // empty
    }

    // *****************************************************************
    // Accessors for the helper classes of this dialog
    // *****************************************************************

    static void applyLightMode(SMVueLightDialog instance, boolean multiLights) {
        instance.updateLightMode(multiLights);
    }

    static CRadioButton getCustomRadio(SMVueLightDialog instance) {
        return instance.customRadio;
    }

    static Vector getMenuItems(SMVueLightDialog instance) {
        return instance.menuItems;
    }

    static int getSelectedLightIndex(SMVueLightDialog instance) {
        return instance.getSelectedLight();
    }

    static LightProfile getLightConfig(SMVueLightDialog instance) {
        return instance.getLightConfiguration();
    }

    static Point getPopupPosition(SMVueLightDialog instance) {
        return instance.getPopupLocation();
    }

    static LightPreviewListener getPreviewListener(SMVueLightDialog instance) {
        return instance.previewListener;
    }

    static void updateCustomLight(SMVueLightDialog instance) {
        instance.selectCustomMode();
    }

    static void hideLightPopup(SMVueLightDialog instance) {
        instance.hidePopup();
    }

    static GLU getGlu(SMVueLightDialog instance) {
        return instance.glu;
    }

    static GLAutoDrawable getLightCanvas(SMVueLightDialog instance) {
        return instance.lightCanvas;
    }

    static boolean selectLightAt(SMVueLightDialog instance, int index) {
        return instance.selectLight(index);
    }

    /**
     * Returns true only when the properties dialog was opened and confirmed.
     */
    static boolean showLightDialogAt(SMVueLightDialog instance, int lightIndex) {
        return instance.showLightDialog(lightIndex);
    }

    /**
     * The point is passed through, but menu choice depends only on whether a light is selected.
     */
    static CPopupMenu getLightPopupMenuAt(SMVueLightDialog instance, Point p) {
        return instance.getLightPopupMenu(p);
    }
}
