/*
 * Hosts measurement panels as tabs in a non-modal dialog with Reset, Close and Help buttons.
 * addPanel puts each panel into both the panels vector and the tabbed pane, so a tab index is also
 * a panel index, and one panel at a time is the active one. Geometry, point and reset calls are
 * forwarded to whichever panel is active. Tab changes, whether from the user or from selectTab,
 * move the active state. close deactivates and releases every panel and drops the selection
 * callback.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.Pan2DGeometry;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Graphics;
import java.util.EventObject;
import java.util.Vector;

public class MeasureDialog2 extends VueBasicDialog
        implements CChangeListener {

    private static final String[] BUTTON_LABELS = {"RESET", "CLOSE", "HELP"};

    private CTabbedPane tabPane;
    /**
     * Kept in the same order as the tabs, which stateChanged and setActivePanel rely on when they
     * turn a tab index into a panel.
     */
    private Vector panels = new Vector(10);
    private int activeIndex = 0;

    /**
     * Only stored and returned in this class; close clears it.
     */
    private MeasureCallback selectionCallback = null;

    public MeasureDialog2(final VueFrame frame) {
        this(frame, "MEASURE");
    }

    public MeasureDialog2(final VueFrame frame, final String titleKey) {
        super(frame, titleKey, null, BUTTON_LABELS, false);
        initTabs();
        setDefaultCloseOperation(2);
        setModal(false);

        // The dialog opens at the on-screen position of the viewer's client area.
        setLocation(getViewer().getClientArea().getLocationOnScreen());
    }

    protected void initTabs() {
        tabPane = GUIFactory.createTabbedPane();
        tabPane.setBorder(null);
        tabPane.addChangeListener(this);
    }

    public void addPanel(final BaseMeasurePanel panel) {
        // A null panel is ignored, so it never gets a tab and the vector and tab indexes stay
        // aligned.
        if (panel != null) {
            panels.addElement(panel);
            tabPane.add((Component) panel.getPanelComponent());
        }
    }

    public BaseMeasurePanel getPanel(final int index) {
        // Returns null for an out-of-range index instead of throwing.
        return (((index >= 0) && (index < getPanelCount())) ?
                (BaseMeasurePanel) panels.elementAt(index) : null);
    }

    public int getPanelCount() {
        return (panels.size());
    }

    public void addTabChangeListener(final CChangeListener listener) {
        tabPane.addChangeListener(listener);
    }

    protected void buildDialog() {
        super.buildDialog();

        addCenterComponent(tabPane);
    }

    public void showDialog(final boolean modify) {
        showPanel(0, modify);
    }

    public void showPanel(final int panelIndex, final boolean modify) {
        CButton button;

        show();

        // In modify mode, Reset (button 0) is disabled and every panel is switched to modify mode
        // before the requested tab is selected.
        if (modify) {
            button = getButton(0);
            if (button != null)
                button.setEnabled(false);

            for (int i = 0; i < getPanelCount(); i++) {
                getPanel(i).setModifyMode(true);
            }
        }

        selectTab(panelIndex);
    }

    public void close() {

        // Panels are deactivated and released only while a viewer is present; in either case the
        // callback is cleared and the base close runs.
        if (getViewer() != null) {
            for (int i = 0; i < getPanelCount(); i++) {
                getPanel(i).setActive(false);
                getPanel(i).release();
            }
        }

        selectionCallback = null;

        super.close();
    }

    protected void buttonAction(final int button) {
        switch (button) {
            case 0:
                resetActivePanel();
                break;
            case 1:
                close();
                break;
            case 2:
                getFrame().showHelp();
                break;
            default:
                super.buttonAction(button);
                break;
        }
    }

    /**
     * Change listener
     */
    public void stateChanged(final EventObject event) {
        final Component comp = tabPane.getSelectedComponent();
        final int count = tabPane.getTabCount();
        int i;

        // Finds the selected tab by component identity, then activates that tab and notifies its
        // panel; the loop stops at the first match.
        for (i = 0; i < count; i++) {
            if (comp == tabPane.getComponentAt(i)) {
                selectTab(i);
                getPanel(i).onSelected();
                break;
            }
        }
    }

    public void selectTab(final int tab) {
        setActivePanel(tab, getActivePanel().isActive());
    }

    /**
     * Deactivates the old panel first, then clamps a bad index to 0 before activating the new
     * panel; with three panels, index 5 or -1 selects the first tab.
     */
    public void setActivePanel(int index, final boolean active) {
        if (getActivePanel() != null)
            getActivePanel().setActive(false);

        if ((index < 0) || (index >= getPanelCount()))
            index = 0;

        activeIndex = index;
        tabPane.setSelectedIndex(activeIndex);
        getActivePanel().setActive(true);
    }

    public int getActiveIndex() {
        return (activeIndex);
    }

    public BaseMeasurePanel getActivePanel() {
        return (getPanel(getActiveIndex()));
    }

    public void paintDialog(final Graphics g) {
    }

    public void resetActivePanel() {
        getActivePanel().reset();
    }

    /**
     * Geometry is set on, and read from, whichever panel is active at the time of the call, so
     * switching tabs changes which panel these methods reach.
     */
    public void setGeometry(final Pan2DGeometry geom) {
        getActivePanel().setGeometry(geom);
    }

    public Pan2DGeometry getGeometry() {
        return (getActivePanel().getGeometry());
    }

    /**
     * A measured entity goes to the active panel as its geometry; null is ignored.
     */
    public void setMeasuredEntity(final Pan2DGeometry entity) {
        if (entity != null)
            setGeometry(entity);
    }

    /**
     * The append flag is passed through unchanged to the active panel's loadPoints.
     */
    public void loadPoints(final Vector points, final boolean append) {
        getActivePanel().loadPoints(points, append);
    }

    public void loadPoints(final Vector points) {
        getActivePanel().loadPoints(points);
    }

    public void setSelectionCallback(final MeasureCallback callback) {
        selectionCallback = callback;
    }

    public MeasureCallback getSelectionCallback() {
        return (selectionCallback);
    }
}
