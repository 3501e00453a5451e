package com.melsanor.dialogs;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.DialogState;
import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Hashtable;

/**
 * VueBasicDialog is the super class for application dialogs whose content is
 * laid out in center, east, south, north and west panels.
 */
public abstract class VueBasicDialog extends VuePlainDialog {

    private CPanel m_centerPanel = null;
    private CPanel m_eastPanel = null;
    private CPanel m_westPanel = null;
    private CPanel m_southPanel = null;
    private CPanel m_northPanel = null;
    private boolean m_borderVisible = true;

    static final long serialVersionUID = -4756687060069199381L;

    /**
     * Creates a dialog with the specified frame and title.
     */
    public VueBasicDialog(VueFrame frame, String title) {
        this(frame, title, null, true);
    }

    /**
     * Creates a dialog with the specified frame, title and alignment.
     */
    public VueBasicDialog(VueFrame frame, String title, boolean isHorizontal) {
        this(frame, title, null, isHorizontal);
    }

    /**
     * Creates a dialog with the specified frame, title, additional button
     * names, and alignment.
     */
    public VueBasicDialog(VueFrame frame, String title, String[] primary,
        boolean isHorizontal) {

        super(frame, title, primary, isHorizontal);
    }

    /**
     * Creates a dialog with the specified frame, title, additional button
     * names, and alignment.
     */
    public VueBasicDialog(VueFrame frame, String title, String[] primary,
        String[] secondary, boolean isHorizontal) {

        super(frame, title, primary, secondary, isHorizontal);
    }

    /**
     * Creates the center panel and places the primary and secondary button
     * panels on the south and east sides according to the alignment.
     */
    protected void buildDialog() {
        // The center panel gets a 7-pixel empty border and 7-pixel gaps between its regions.
        m_centerPanel = GUIFactory.createPanel();
        m_centerPanel.setLayout(new java.awt.BorderLayout(7, 7));
        if (m_borderVisible) {
            m_centerPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(7, 7, 7,
                    7)));
        }

        getContentPane().setLayout(new java.awt.BorderLayout());
        getContentPane().add((Component) m_centerPanel, BorderLayout.CENTER);

        applyLayout();

        // Horizontal layout puts primary buttons south and secondary ones east; vertical layout
        // swaps them. Right alignment places the south buttons in the EAST slot of the south panel
        // instead of CENTER.
        if (isHorizontal()) {
            // primary buttons on the south panel
            String placement = (isButtonsRightAligned() ? BorderLayout.EAST
                                                        : BorderLayout.CENTER);

            addSouthComponentAt(getPrimaryPanel(), placement);

            // secondary buttons on the east panel
            addEastComponentAt(getSecondaryPanel(), BorderLayout.NORTH);
        }
        else {
            // primary buttons on the east panel
            addEastComponentAt(getPrimaryPanel(), BorderLayout.NORTH);

            // secondary buttons on the south panel
            String placement = (isButtonsRightAligned() ? BorderLayout.EAST
                                                        : BorderLayout.CENTER);

            addSouthComponentAt(getSecondaryPanel(), placement);
        }
    }

    /** Whether the center panel gets its empty border; set before the dialog is built. */
    public void setBorderVisible(boolean flag) {
        m_borderVisible = flag;
    }

    protected CPanel getCenterPanel() {
        return m_centerPanel;
    }

    /**
     * The east, south, north and west panels are created lazily and added to the content pane on
     * first use, so a side that is never used takes no space.
     */
    protected CPanel getEastPanel() {
        if (m_eastPanel == null) {
            m_eastPanel = GUIFactory.createPanel();
            m_eastPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(7, 0,
                        7, 7)));
            m_eastPanel.setLayout(new java.awt.BorderLayout());

            getContentPane().add((Component) m_eastPanel, java.awt.BorderLayout.EAST);
        }

        return m_eastPanel;
    }

    protected CPanel getSouthPanel() {
        if (m_southPanel == null) {
            m_southPanel = GUIFactory.createPanel();
            m_southPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 7,
                        7, 7)));

            m_southPanel.setLayout(new java.awt.BorderLayout());

            getContentPane().add((Component) m_southPanel, java.awt.BorderLayout.SOUTH);
        }

        return m_southPanel;
    }

    protected CPanel getNorthPanel() {
        if (m_northPanel == null) {
            m_northPanel = GUIFactory.createPanel();

            getContentPane().add((Component) m_northPanel, java.awt.BorderLayout.NORTH);
        }

        return m_northPanel;
    }

    protected CPanel getWestPanel() {
        if (m_westPanel == null) {
            m_westPanel = GUIFactory.createPanel();

            getContentPane().add((Component) m_westPanel, java.awt.BorderLayout.WEST);
        }

        return m_westPanel;
    }

    /** Adds the specified component to the center panel. */
    protected void addCenterComponent(CComponent comp) {
        // The border is changed even if comp is then not added, but comp cannot be a CTabbedPane
        // and null at once.
        if (comp instanceof CTabbedPane) {
            // the tabbed pane already has an empty border so the one on
            // the panel has to be modified...
            m_centerPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(7, 7,
                        5, 5)));
        }

        if (comp != null) {
            getCenterPanel().add((Component) comp);
        }
    }

    /**
     * Adds the specified component to the specified coordinates in the center
     * panel.
     */
    protected void addCenterComponentAt(CComponent comp, Object coord) {
        if (comp != null) {
            getCenterPanel().add((Component) comp, coord);
        }
    }

    /** Adds the specified component to the east panel. */
    protected void addEastComponent(CComponent comp) {
        addEastComponentAt(comp, BorderLayout.CENTER);
    }

    /** Adds the specified component to the specified coordinates. */
    protected void addEastComponentAt(CComponent comp, Object coord) {
        if (comp != null) {
            getEastPanel().add((Component) comp, coord);
        }
    }

    /** Adds the specified component to the specified coordinates of the west panel. */
    protected void addWestComponentAt(CComponent comp, Object coord) {
        if (comp != null) {
            getWestPanel().add((Component) comp, coord);
        }
    }

    /** Adds the specified component to the south panel. */
    protected void addSouthComponent(CComponent comp) {
        if (comp != null) {
            getSouthPanel().add((Component) comp);
        }
    }

    /** Adds the specified component to the specified coordinates. */
    protected void addSouthComponentAt(CComponent comp, Object coord) {
        if (comp != null) {
            getSouthPanel().add((Component) comp, coord);
        }
    }

    /** Adds the specified component to the north panel. */
    protected void addNorthComponent(CComponent comp) {
        if (comp != null) {
            getNorthPanel().add((Component) comp);
        }
    }

    /**
     * Shows a message box with the message looked up from the resources and,
     * if arguments are given, formatted with them.
     *
     * @param message String representing the message to display.
     * @param args Arguments of the message's format.
     */
    public void showFormattedMessage(String message, Object[] args) {
        if (message != null) {
            message = getBundleString(message);
            
            // Without arguments the looked-up string is shown as-is, so it is not run through
            // MessageFormat and quotes or braces in it are kept.
            if (args != null) {
                MessageFormat mf = new MessageFormat(message);
                message = mf.format(args);
            }

            GUIFactory.createOptionPane().showMessageDialog(getClientArea(), message,
                Resources.loadFrameString("JVUE_SHORTNAME"),
                2);
        }
    }

    /**
     * Shows a message box with the message looked up from the resources.
     *
     * @param message String representing the message to display.
     */
    public void showMessage(String message) {
        showFormattedMessage(message, null);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Utility methods
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * Formats the value with the configured integral and fraction digit counts.
     */
    public final String formatNumber(double value) {
        return Util.formatDouble(value, getIntegralDigitsNumber(),
            getDigitsNumber(), true);
    }

    public final String formatNumberWithDigits(double value, int digits) {
        return Util.formatDouble(value, getIntegralDigitsNumber(), digits, true);
    }

    public final static String formatNumberWithDigitsAndScale(double value,
        int integralDigits, int digits) {
        return Util.formatDouble(value, integralDigits, digits, true);
    }

    public final String formatNumberExact(double value, int integralDigits,
        int digits, boolean grouping) {
        return Util.formatDouble(value, integralDigits, digits, grouping);
    }

    public int getDigitsNumber() {
        return readDigitsNumber(m_frame.getProfile());
    }

    public static int readDigitsNumber(Profile profile) {
        // Reads the "Options" section of the frame's profile, defaulting to 6 fraction digits.
        return profile.getInteger("Options", "DigitsNumber", 6);
    }

    public int getIntegralDigitsNumber() {
        return readIntegralDigitsNumber(m_frame.getProfile());
    }

    public static int readIntegralDigitsNumber(Profile profile) {
        // Defaults to 5 integral digits.
        return profile.getInteger("Options", "IntegralDigitsNumber", 5);
    }

    /**
     * Subclasses return the components whose values make up the dialog state; the array index is
     * the key in the saved table, so its order must match between sender and receiver.
     */
    protected CComponent[] getStateComponents() {
        return null;
    }

    public void setComponentsEditable(boolean flag) {
        CComponent[] comps = getStateComponents();

        if ((comps == null) || (comps.length == 0)) {
            return;
        }

        for (int i = 0; i < comps.length; i++) {
            if (comps[i] instanceof CTextComponent) {
                ((CTextComponent) comps[i]).setEditable(flag);
            }
            else {
                comps[i].setEnabled(flag);
            }
        }
    }

    protected int getDialogType() {
        return -1;
    }

    public DialogState getDialogState(int activeButtonTag) {
        Hashtable values = null;

        // Values are captured only for button tag 0; for any other tag the state carries null.
        if (activeButtonTag == 0) {
            values = new Hashtable();

            CComponent[] comps = getStateComponents();

            if (comps != null) {
                for (int i = 0; i < comps.length; i++) {
                    if (comps[i] instanceof CTextComponent) {
                        String text = ((CTextComponent) comps[i]).getText();

                        // Null text is stored as an empty string so the key is always present.
                        values.put(new Integer(i), (text != null) ? text : (""));
                    }
                    else if (comps[i] instanceof CAbstractButton) {
                        boolean selected = ((CAbstractButton) comps[i])
                            .isSelected();
                        values.put(new Integer(i), new Boolean(selected));
                    }
                    else if (comps[i] instanceof CList) {
                        Object[] objects = ((CList) comps[i]).getValues();
                        String[] items = null;

                        if (objects != null) {
                            items = new String[objects.length];

                            for (int j = 0; j < objects.length; j++) {
                                items[j] = objects[j].toString();
                            }

                            values.put(new Integer(i), items);
                        }
                    }
                    else if (comps[i] instanceof CComboBox) {
                        CComboBox combo = (CComboBox) comps[i];
                        int n = combo.getItemCount();

                        // For n items the array has n + 1 entries: the items, then the selected
                        // item. With items "a", "b" and "b" selected it is {"a", "b", "b"}.
                        if (n != 0) {
                            // all items followed by the selected item
                            String[] items = new String[n + 1];

                            for (int j = 0; j < n; j++) {
                                items[j] = combo.getItemAt(j).toString();
                            }

                            // getItemAt with no selection passes index -1; combo boxes with no
                            // items are left out of the table.
                            int index = combo.getSelectedIndex();
                            items[items.length - 1] = combo.getItemAt(index)
                                .toString();

                            values.put(new Integer(i), items);
                        }
                    }
                }
            }
        }

        return new DialogState(getDialogType(), activeButtonTag, values);
    }

    public void setDialogState(DialogState state) {
        Object object = state.getState();

        // The null check is covered by instanceof; any non-table state is ignored.
        if ((object == null) || !(object instanceof Hashtable)) {
            return;
        }

        Hashtable values = (Hashtable) object;
        CComponent[] comps = getStateComponents();

        if (comps != null) {
            for (int i = 0; i < comps.length; i++) {
                Object v = values.get(new Integer(i));

                if (comps[i] instanceof CTextComponent) {
                    CTextComponent tc = (CTextComponent) comps[i];
                    String s = (String) v;
                    // Editability is switched on only to set the text and is always left off
                    // afterwards, whatever it was before.
                    tc.setEditable(true);
                    tc.setText((s != null) ? s : "");
                    tc.setEditable(false);
                }
                else if (comps[i] instanceof CAbstractButton) {
                    Boolean b = (Boolean) v;

                    if (b != null) {
                        ((CAbstractButton) comps[i]).setSelected(b);
                    }
                }
                else if (comps[i] instanceof CList) {
                    if ((v != null) && v instanceof String[]) {
                        ((CList) comps[i]).setListData((String[]) v);
                    }
                }
                else if (comps[i] instanceof CComboBox) {
                    CComboBox combo = (CComboBox) comps[i];
                    // The combo is cleared even when no stored value exists for its index.
                    combo.removeAllItems();

                    if ((v != null) && v instanceof String[]) {
                        String[] items = (String[]) v;

                        // The last entry is the selection, not an item, matching the layout
                        // written by getDialogState.
                        for (int j = 0; j < items.length - 1; j++) {
                            combo.addItem(items[j]);
                        }

                        combo.setSelectedItem(items[items.length - 1]);
                    }
                }
            }
        }
    }

    protected void broadcastDialogState(int activeButtonTag) {
        // Only the controller of a collaboration session sends its dialog state to listeners.
        if (isSessionController()) {
            DialogState object = getDialogState(activeButtonTag);
            VueModelEvent event = new VueModelEvent(25,
                null, null, object);
            getBean().getVueEventBroadcaster().notifyListeners(event);
        }
    }

    protected boolean isSessionController() {
        CollaborationBean cb = getBean().getCollaborationBean();

        if ((cb != null) && cb.isInSession() && cb.isController()) {
            return true;
        }

        return false;
    }

    protected boolean isViewLocked() {
        CollaborationBean cb = getBean().getCollaborationBean();

        if ((cb == null) || !cb.isInSession()) {
            return false;
        }

        boolean controller = cb.isController();
        boolean locked = cb.isViewLocked();

        // The view counts as locked only for a participant who is in a session, is not the
        // controller and has the lock set.
        if ((controller == false) && (locked == true)) {
            return true;
        }

        return false;
    }
}
