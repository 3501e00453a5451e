/*
 * Builds the Swing implementation of each widget, border, icon, timer and chooser that
 * GUIObjectCreator asks for, each by direct construction with the caller's arguments. It also
 * chooses and adjusts the look and feel: setLookAndFeel registers replacement UI delegates in the
 * UIManager defaults first, then tries the caller's class, then the swing.defaultlaf property,
 * then the system look and feel. initDefaultFont checks which look and feel is installed at the
 * time it is called.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CButtonMenu;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CCheckBoxMenuItem;
import com.melsanor.gui.CColorChooser;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CDateChooser;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CImageIcon;
import com.melsanor.gui.CKeyStroke;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuBar;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.COptionPane;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPasswordField;
import com.melsanor.gui.CPopup;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CPopupMenuSeparator;
import com.melsanor.gui.CProgressBar;
import com.melsanor.gui.CRTFEditorPane;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CResizer;
import com.melsanor.gui.CRootPane;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSeparator;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.CSplitPane;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableTree;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.CTextPane;
import com.melsanor.gui.CTextScrollPane;
import com.melsanor.gui.CTimer;
import com.melsanor.gui.CTitledPanel;
import com.melsanor.gui.CToggleButton;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.CToolBarSeparator;
import com.melsanor.gui.CTree;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.CUtilities;
import com.melsanor.gui.GUIObjectCreator;
import com.melsanor.gui.border.CBevelBorder;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.border.CEtchedBorder;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.gui.filechooser.FileChooserFilter;
import com.melsanor.gui.swing.border.SBevelBorder;
import com.melsanor.gui.swing.border.SEmptyBorder;
import com.melsanor.gui.swing.border.SEtchedBorder;
import com.melsanor.gui.swing.border.STitledBorder;
import com.melsanor.gui.swing.tree.ExpandableTreeNode;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.util.Messages;

import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.Locale;

import javax.swing.JScrollBar;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class SwingObjectCreator implements GUIObjectCreator {

    private static final boolean DEBUG = false;
    /**
     * Constant handed out by getDefaultTextFieldWidth.
     */
    private static final int DEFAULT_TEXT_FIELD_WIDTH = 10;
    /**
     * UIManager defaults keys that initDefaultFont sets to one shared font; UIManager.put adds any
     * key the current look and feel does not already define.
     */
    private String[] FONT_KEYS = {"Button.font", "CheckBox.font", "CheckBoxMenuItem.font", "ColorChooser.font",
            "ComboBox.font", "EditorPane.font", "Label.font", "List.font", "Menu.font", "MenuBar.font", "MenuItem.font",
            "OptionPane.font", "Panel.font", "PasswordField.font", "PopupMenu.font", "ProgressBar.font", "RadioButton.font",
            "ScrollPane.font", "TabbedPane.font", "Table.font", "TableHeader.font", "Text.font", "TextArea.font",
            "TextField.font", "TextPane.font", "TitledBorder.font", "ToggleButton.font", "ToolBar.font", "ToolTip.font",
            "Tree.font"};

    /**
     * Stops at the first choice that succeeds. The lafClass argument wins only if it installs and
     * is then reported as the active class. Otherwise, a set swing.defaultlaf property makes the
     * method return without changing anything. Otherwise the platform system look and feel is
     * installed.
     */
    public void setLookAndFeel(String lafClass) {
        String osName = System.getProperty("os.name");
        // The button menu delegate is registered on every platform; the Windows delegates are
        // registered only on the systems the test below accepts.
        installButtonMenuUI();
        // The OS name must contain Windows and not contain Vista: "Windows 10" installs the
        // replacements, while "Windows Vista" and a null os.name do not.
        if (osName != null && osName.indexOf("Windows") >= 0 && osName.indexOf("Vista") <= -1) {
            installWindowsUIs();
        }
        try {
            if (lafClass != null && lafClass.length() > 0) {
                UIManager.setLookAndFeel(lafClass);
                // setLookAndFeel can return normally, so the active class name is compared before
                // this choice counts as done.
                if (lafClass.equals((UIManager.getLookAndFeel().getClass().getName()))) {
                    Messages.debugMsg(50, "Using user param defined Look & Feel : " + lafClass);
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure to load or install the requested class ends up here, and the next choice
            // is tried.
            Messages.debugMsg(50, "Couldn't set user param Look & Feel " + lafClass);
        }
        try {
            String userLookAndFeel = System.getProperty("swing.defaultlaf");
            if (userLookAndFeel != null) {
                Messages.debugMsg(50, "Using user property defined Look & Feel : " + userLookAndFeel);
                return;
            }
        } catch (SecurityException se) {
            // Under a security manager, reading a system property can throw; that case is logged
            // and control moves on to the system look and feel.
            Messages.debugMsg(50, "Couldn't read user defined Look & Feel", se);
        }
        try {
            Messages.debugMsg(50, "Using System Default Look & Feel : " + UIManager.getSystemLookAndFeelClassName());
            // This is the last choice; a failure here is ignored and leaves whatever look and feel
            // was active.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }
    }

    private void installButtonMenuUI() {
        // Maps SButtonMenu's UI class key to its nested SEmptyToolBarUI class so that UIManager
        // builds that delegate for button menus.
        UIManager.getDefaults().put(SButtonMenu.getSButtonMenuUiClassKey(), "com.melsanor.gui.swing.SButtonMenu$SEmptyToolBarUI");
    }

    private void installWindowsUIs() {
        // Points five UI class keys, for check-box menu items, menus, menu items, popup separators
        // and tool bars, at delegates in the windows plaf package.
        UIManager.getDefaults().put(WindowsCheckBoxMenuItem.defaultUIClassId(), "com.melsanor.gui.swing.plaf.windows.CheckBoxMenuItemPainter");
        UIManager.getDefaults().put(SMenu.getWindowsMenuUIClassName(), "com.melsanor.gui.swing.plaf.windows.SWindowsMenuUI");
        UIManager.getDefaults().put(WindowsMenuItem.defaultUIClassId(), "com.melsanor.gui.swing.plaf.windows.ComboAwareMenuItemUI");
        UIManager.getDefaults().put(WindowsPopupSeparator.getClassUiId(), "com.melsanor.gui.swing.plaf.windows.SWindowsPopupMenuSeparatorUI");
        UIManager.getDefaults().put(SwingToolBar.getWindowsUIClassId(), "com.melsanor.gui.swing.plaf.windows.SWindowsToolBarUI");
    }

    /**
     * True only when the active look and feel ID contains Windows and os.name is present and lacks
     * Vista. This applies the same Vista exclusion as setLookAndFeel, but it tests the installed
     * look and feel rather than the OS name alone.
     */
    static boolean isWindowsLookAndFeel() {
        boolean isWindowsLookAndFeel = false;
        String id = UIManager.getLookAndFeel().getID();
        if (id != null && id.indexOf("Windows") >= 0) {
            String osName = System.getProperty("os.name");
            if (osName != null && osName.indexOf("Vista") <= -1) {
                isWindowsLookAndFeel = true;
            }
        }
        return isWindowsLookAndFeel;
    }

    public Color getActiveCaptionColor() {
        // UIManager.getColor returns null when the current look and feel has no Color under the
        // key; the other two color getters behave the same way.
        return UIManager.getColor("activeCaption");
    }

    public Color getButtonHighlightColor() {
        return UIManager.getColor("Button.highlight");
    }

    public Color getButtonDarkShadowColor() {
        return UIManager.getColor("Button.darkShadow");
    }

    public CButton createButton() {
        // Each create method builds a new instance on every call; nothing is cached or shared
        // between callers.
        return new SButton();
    }

    public CButton createButton(String name) {
        return new SButton(name);
    }

    public CButtonMenu createButtonMenu(int aStyle) {
        return new SButtonMenu(aStyle);
    }

    public CButtonMenu createButtonMenu(boolean flat, int layoutMode, boolean wrapInPanel) {
        return new SButtonMenu(flat, layoutMode, wrapInPanel);
    }

    public CCheckBoxMenuItem createCheckBoxMenuItem() {
        // The Windows-named menu item, check-box menu item and popup separator classes are
        // returned on every platform; only their Windows delegates depend on installWindowsUIs.
        return (new WindowsCheckBoxMenuItem());
    }

    public CComboBox createComboBox() {
        return new SComboBox();
    }

    public CComboBox createComboBox(Object[] aItemArray) {
        return new SComboBox(aItemArray);
    }

    public CLabel createLabel() {
        return new SLabel();
    }

    public CLabel createLabel(String text) {
        return new SLabel(text);
    }

    public CLabel createLabel(String text, int alignment) {
        return new SLabel(text, alignment);
    }

    public CList createList() {
        return new SList();
    }

    public CList createList(boolean aEditable) {
        // Editable lists get SEditableList, and createList(false) returns the same type as
        // createList().
        if (aEditable) {
            return new SEditableList();
        } else {
            return new SList();
        }
    }

    public CMenu createMenu() {
        return new SMenu();
    }

    public CPopupMenu createPopupMenu() {
        return new WrappingPopupMenu();
    }

    public CPopupMenuSeparator createPopupMenuSeparator() {
        return new WindowsPopupSeparator();
    }

    public CPopup createPopup(Component aOwner, Component aContents, int aWidth, int aHeight) {
        return new SPopup(aOwner, aContents, aWidth, aHeight);
    }

    public CMenuBar createMenuBar() {
        return new MenuBarImpl();
    }

    public CMenuItem createMenuItem() {
        return (new WindowsMenuItem());
    }

    public CCheckBox createCheckBox() {
        return new SCheckBox();
    }

    public CTriStateCheckBox createTriStateCheckBox() {
        return new STriStateCheckBox();
    }

    public CColorChooser createColorChooser() {
        return new ColorChooserImpl();
    }

    public CPanel createPanel() {
        return new SPanel();
    }

    public CPanel createPanel(LayoutManager alm) {
        return new SPanel(alm);
    }

    public CTitledPanel createTitledPanel(String title) {
        return new STitledPanel(title);
    }

    public CTimer createTimer(int delay, ActionListener listener) {
        return new CTimerImpl(delay, listener);
    }

    public CTextField createTextField() {
        return new STextField();
    }

    public CTextField createTextField(String text) {
        return new STextField(text);
    }

    public CToggleButton createToggleButton() {
        return new SToggleButton();
    }

    public CToggleButton createToggleButton(String name) {
        return new SToggleButton(name);
    }

    public CButtonGroup createButtonGroup() {
        return new SButtonGroup();
    }

    public CScrollPane createScrollPane() {
        return new ViewportColoredScrollPane();
    }

    public CScrollPane createScrollPane(CComponent com) {
        return new ViewportColoredScrollPane(com);
    }

    public CTextArea createTextArea() {
        return new STextArea();
    }

    public CTitledBorder createTitledBorder(String title) {
        return new STitledBorder(title);
    }

    public CRadioButton createRadioButton() {
        return new SRadioButton();
    }

    public CTabbedPane createTabbedPane() {
        return new SwingTabbedPane();
    }

    public CTable createTable() {
        return new STable();
    }

    public CTextPane createTextPane() {
        return new ScaledTextPane();
    }

    public CSplitPane createSplitPane(int direction, CComponent top, CComponent bottom) {
        return new SwingSplitPane(direction, top, bottom);
    }

    public CTextScrollPane createTextScrollPane() {
        return new TextAreaScrollPane();
    }

    public CProgressBar createProgressBar() {
        return new BorderableProgressBar();
    }

    public CPasswordField createPasswordField(String text) {
        return new SPasswordField(text);
    }

    public COptionPane createOptionPane() {
        return new SOptionPane();
    }

    public CMutableTreeNode createMutableTreeNode() {
        return new ExpandableTreeNode();
    }

    public CEtchedBorder createEtchedBorder() {
        return new SEtchedBorder();
    }

    public CBorder createEmptyBorder(Insets anInsets) {
        return new SEmptyBorder(anInsets);
    }

    public CBevelBorder createBevelBorder(int aBevelType) {
        return new SBevelBorder(aBevelType);
    }

    public CBevelBorder createBevelBorder(int aBevelType, Color aOuterColor, Color anInnerColor) {
        return new SBevelBorder(aBevelType, aOuterColor, anInnerColor);
    }

    public CBevelBorder createBevelBorder(int aBevelType, Color aOuterHighlightColor, Color anInnerHighlightColor,
                                          Color aOuterShadowColor, Color anInnerShadowColor) {
        return new SBevelBorder(aBevelType, aOuterHighlightColor, anInnerHighlightColor, aOuterShadowColor,
                anInnerShadowColor);
    }

    public CToolBar createToolBar(java.awt.Frame aFrame) {
        return new SwingToolBar(aFrame);
    }

    public CToolBar createTabbedPaneToolBar(java.awt.Frame aFrame) {
        return new TabbedToolBar(aFrame);
    }

    public CToolBarSeparator createToolBarSeparator() {
        return new FixedToolBarSeparator();
    }

    public CStatusBar createStatusBar() {
        return new SStatusBar();
    }

    public CTree createTree(CMutableTreeNode aNode) {
        return new ExpandingTree(aNode);
    }

    public CTableTree createTableTree(CMutableTreeNode aNode) {
        return new TreeTable(aNode);
    }

    public CMutableTreeNode createMutableTreeNode(Object aInfo) {
        return new ExpandableTreeNode(aInfo);
    }

    public CRootPane createRootPane() {
        return new SRootPane();
    }

    public CImageIcon createImageIcon(URL anUrl) {
        return new NamedImageIcon(anUrl);
    }

    public CImageIcon createImageIcon(byte[] anImage) {
        return new NamedImageIcon(anImage);
    }

    public CImageIcon createImageIcon(Image anImage) {
        return new NamedImageIcon(anImage);
    }

    public CKeyStroke createKeyStroke() {
        return new KeyStrokeAdapter();
    }

    public CUtilities createUtilities() {
        return new SUtilities();
    }

    public CRTFEditorPane createRTFEditorPane() {
        return new SRTFEditorPane();
    }

    public CSlider createSlider() {
        return new SwingSlider();
    }

    public CResizer createResizer() {
        return new ResizerSeparator();
    }

    public CResizer createResizer(int orientation) {
        return new ResizerSeparator(orientation);
    }

    public Adjustable createScrollBar(int orientation) {
        // Returns a stock JScrollBar typed as the AWT Adjustable interface; JScrollBar shares
        // Adjustable's HORIZONTAL and VERTICAL orientation constants.
        return new JScrollBar(orientation);
    }

    public int getDefaultTextFieldWidth() {
        return DEFAULT_TEXT_FIELD_WIDTH;
    }

    public com.melsanor.gui.CFileChooser createFileChooser() {
        return new FileChooserImpl();
    }

    public com.melsanor.gui.CFileChooser createFileChooser(File aDirectory) {
        return new FileChooserImpl(aDirectory);
    }

    public com.melsanor.gui.CFileChooser createFileChooser(File aDirectory, FileChooserFilter aFilter) {
        return new FileChooserImpl(aDirectory, aFilter);
    }

    public com.melsanor.gui.CFileChooser createFileChooser(File aDirectory, FileChooserFilter[] aFilterArray) {
        // An array of filters switches to a different chooser class, backed by a
        // FileSystemViewAdapter built from the same directory and filters; the no-filter and
        // single-filter overloads use FileChooserImpl.
        return new FileChooserWithDirectoryBox(aDirectory,
                new com.melsanor.gui.swing.filechooser.FileSystemViewAdapter(aDirectory, aFilterArray));
    }

    public CDateChooser createDateChooser(Component aOwner) {
        return new DatePicker(aOwner);
    }

    public CSeparator createSeparator() {
        return new CenteredSeparator();
    }

    public void initDefaultFont(Locale loc) {
        // Fonts change only when Metal is active and the locale's language is Japanese; any other
        // combination leaves the defaults untouched. Because of the short-circuit test, a null
        // locale throws only when Metal is active.
        String lnfName = UIManager.getLookAndFeel().getClass().getName();
        if (lnfName.equals("javax.swing.plaf.metal.MetalLookAndFeel") && loc.getLanguage().equals(java.util.Locale.JAPANESE.getLanguage())) {
            // JA - default font for Metal LNF
            java.awt.Font font = new javax.swing.plaf.FontUIResource("Dialog", java.awt.Font.PLAIN, 12);
            // FontUIResource marks the font as supplied by the look and feel, so Swing components
            // treat it as a UI default rather than a font set explicitly on them.
            for (int i = 0; i < FONT_KEYS.length; ++i) {
                UIManager.put(FONT_KEYS[i], font);
            }
        }
    }
}
