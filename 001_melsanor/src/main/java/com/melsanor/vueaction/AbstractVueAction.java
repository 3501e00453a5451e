package com.melsanor.vueaction;

import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CKeyStroke;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuBar;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.Messages;
import com.melsanor.util.Product;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.StringUtil;
import com.melsanor.util.SyncInteger;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.CompareInternalFrame;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vueframe.VueInternalFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.border.BevelBorder;

/**
 *  An abstract class which defines necessary methods
 *  shared by most vue action subclasses.
 *
 */
public abstract class AbstractVueAction {
    /**
     * Denotes which of the path elements are separators in a string
     * representing a path.
     */
    protected static final String PATH_SEPARATOR = "/";
    /**
     * Denotes which of the permission elements are separators in a string
     * representing a permission group.
     */
    protected static final String PERMISSION_SEPARATOR = "|";
    /**
     * Represents an object with no known context type.
     */
    public static final byte CONTEXT_NONE = -5;
    /**
     * Context type code -2.
     */
    public static final byte CONTEXT_TYPE_MINUS_TWO = -2;
    /**
     * Context type code -1.
     */
    public static final byte CONTEXT_TYPE_MINUS_ONE = -1;
    /**
     * Represents the context parent of type CMenuBar.
     */
    public static final byte CONTEXT_MENU_BAR = 0;
    /**
     * Context type code 1.
     */
    public static final byte CONTEXT_TYPE_ONE = 1;
    /**
     * Context type code 2.
     */
    public static final byte CONTEXT_TYPE_TWO = 2;
    /**
     * Represents the context parent of type CComboBox.
     */
    public static final byte CONTEXT_COMBO_BOX = 3;
    /**
     * Context type code 4.
     */
    public static final byte CONTEXT_TYPE_FOUR = 4;
    /**
     * Maps component classes to their registered context types.
     */
    private static Hashtable contextTypes = new Hashtable();
    /** If not null, contains name string denoting directory containing associated icons. */
    private String pathPrefix = null;
    /** Reference to the VueFrame that owns this action. */
    private VueFrame frame;

    /** The components that have added to their container a component that this action owns.
     */
    private final Vector contexts;
    /** A list of short path names, each one entry denotes
     * an icon derived from IconCache.loadIcon(). These are released
     * upon the invocation of releaseIconResources.
     */
    private final Vector iconPaths;
    /** Permissions that this action requires.
     */
    private String permissions = "";
    /** A lock for use by the asyncAction method */
    private SyncInteger actionLock = new SyncInteger(0);

    /**
     * Default constructor initializes action.
     */
    public AbstractVueAction() {
        contexts = new Vector();
        iconPaths = new Vector();
    }

    /**
     * If path contains a '/' then extracts the prefix of the path up to and including
     * the last occurance of the '/' character and sets the pathPrefix member
     * variable accordingly. Otherwise sets it to null.
     *
     * @param path reference to specified file path
     */
    public void setupPath(String path) {
        // For "icons/tools/zoom.gif" the prefix becomes "icons/tools/". A path with no '/' clears
        // any previous prefix.
        int index;
        if ((index = path.lastIndexOf('/')) != -1)
            pathPrefix = new StringBuffer().append(path.substring(0, index)).append("/").toString();
        else
            pathPrefix = null;
    }

    /**
     * Sets frame associated with this VueAction.
     * @param vueframe the frame to set
     */
    public void setFrame(VueFrame vueframe) {
        frame = vueframe;
    }

    /**
     * Returns a reference to the frame
     * @return a reference to the frame
     */
    public VueFrame getFrame() {
        return frame;
    }

    /**
     * Returns the vuebean contained within the active view of the frame
     * @return the vuebean contained within the active view of the frame
     */
    public VueBean getPerformer() {
        // Returns null when there is no frame or no active view. Callers such as
        // sendStateMessage use the result directly.
        if (getFrame() != null && getFrame().getActiveView() != null) {
            return getFrame().getActiveView().getVueBean();
        }
        return null;
    }

    public Profile getProfile() {
        return getFrame().getProfile();
    }

    /**
     * Returns the mouse tool manager for the vue bean
     * @return Returns the mouse tool manager or null if the vuebean is null
     */
    public VueMouseToolManager getMouseToolManager() {
        VueBean vuebean = getPerformer();
        return vuebean != null ? vuebean.getMouseToolManager() : null;
    }

    /**
     * Returns the client area of the vue bean
     * @return the client area of the vue bean
     */
    protected Component getPerformersGraphicSource() {
        VueBean vuebean = getPerformer();
        return vuebean != null ? vuebean.getClientArea() : null;
    }

    /**
     * Returns the main VueBean.  The main vue bean is the compare vue bean
     * when the active view is a compare frame.
     * @return the main vue bean
     */
    protected VueBean getMainPerformer() {
        // Any failure, including a missing frame or active view, falls back to the active view's
        // bean.
        try {
            if (getFrame().getActiveView() instanceof CompareInternalFrame)
                return ((CompareInternalFrame) getFrame().getActiveView()).getCompareVueBean();
        } catch (Exception e) {
        }
        return getPerformer();
    }

    /**
     * Returns the current instance of the MarkupBean for the active VueBean.
     * The markup mode needs to be true
     * @return MarkupBean for markup mode else null
     */
    public MarkupBean getMarkupBean() {

        // Only a VueInternalFrame in markup mode yields a bean. Compare or other views give null.
        if (!(getFrame().getActiveView() instanceof VueInternalFrame)) {
            return null;
        }
        VueInternalFrame vueiframe = (VueInternalFrame) getFrame().getActiveView();
        if (!vueiframe.isMarkupMode())
            return null;
        return vueiframe.getMarkupBean();
    }

    /**
     * Returns an integer value specifying the type of component object
     * we are checking against and thus whether to perform and operation before
     * adding a component to the object.
     * If null, or not supported by context list, returns
     * {@link #CONTEXT_NONE}. Retrieves the data from contextTypes Table.
     * The object's class is the key and CONTEXT_* is the value.
     *
     * @param obj reference to specified object
     * @return one of 'CONTEXT_*' types
     */
    public static byte getContextType(Object obj) {
        byte result = CONTEXT_NONE;
        if (obj != null) {
            // The table is keyed by exact runtime class, so subclasses of a registered class are
            // not matched here. They reach only the instanceof fallbacks below.
            Byte obj1 = (Byte) contextTypes.get(obj.getClass());
            if (obj1 != null) {
                result = obj1.byteValue();
            } else if (obj instanceof CMenuBar) {
                result = CONTEXT_MENU_BAR;
            } else if (obj instanceof CComboBox) {
                result = CONTEXT_COMBO_BOX;
            }
        }
        return result;
    }

    /**
     * Update the contextType for a specified class.
     * If this context type is not the same as the new type
     * remove this record from the HashTable
     * Add to the HashTable if the object has no context type
     * and the new type is not CONTEXT_NONE
     *
     * @param obj reference to object whose class is being set
     * @param newType one of the CONTEXT_ fields
     */
    public static void setContextType(Object obj, byte newType) {
        byte oldType;
        // Any existing mapping for this exact class is dropped first, so the put below sees
        // CONTEXT_NONE and can store the new type. Passing CONTEXT_NONE therefore only clears the
        // mapping.
        if ((oldType = getContextType(obj)) != newType &&
                oldType != CONTEXT_NONE)
            contextTypes.remove(obj.getClass());
        // This lookup repeats after the removal, because it may now fall back to the
        // CMenuBar/CComboBox instanceof checks. In that case no entry is stored.
        if (getContextType(obj) == CONTEXT_NONE &&
                newType != CONTEXT_NONE)
            contextTypes.put(obj.getClass(), new Byte(newType));
    }

    /**
     * Invoked when a vue frame is activated.
     * This method must be overriden in each class.
     */
    public abstract void register();

    /**
     * Invoked when a Vueframe is becoming inactive.
     */
    public abstract void unregister();

    /**
     * Attatches a view to this action.
     * This method has to be written in each class.
     *
     * @param comp reference to specified component to use as view
     * @param perms specifies permissions required to display/perform action
     */
    public abstract void addViewToContext(Object comp, String perms);

    /**
     * Same as {@link #addViewToContext(Object, String) addViewToContext}
     * except uses <code>null</code> permissions for argument.
     * @param comp reference to specified component to use as view
     */
    public final void addViewToContext(Object comp) {
        addViewToContext(comp, null);
    }

    /**
     * Checks to see if the given view passes the test (contained within
     * the allowed permission list) for admission.
     * @param viewName name of view to be included
     * @param viewPrivs permissions list required to add view
     * @return true if view meets permission requirements
     */
    public final boolean shouldAddView(String viewName, String viewPrivs) {
        // A view is admitted when no name or no permission list is given, or when the list has no
        // "/"-separated tokens. Otherwise the view name must be one of the tokens.
        return viewName == null || viewPrivs == null ||
                     !StringUtil.hasAnyTokens(viewPrivs, "/") || 
                     StringUtil.hasToken(viewPrivs, "/", viewName);
    }

    /** Returns an enumeration of the contained contexts.
     * @return AbstractVueAction contexts
     */
    protected Enumeration getContexts() {
        return contexts.elements();
    }

    /** Adds a context to the contained list.
     * @param context reference to specified context
     */
    protected void registerContext(Object context) {
        // Duplicates are ignored, so each context is removed from at most once.
        if (contexts.indexOf(context) < 0)
            contexts.addElement(context);
    }

    /**
     * For each registered context, removes the view of this
     * action and then clears all context entries.<p>
     */
    public void removeViewFromAllContexts() {
        // Contexts are cleared only after the loop, so the Vector is not modified while it is
        // being enumerated.
        Enumeration enumeration = getContexts();
        while (enumeration.hasMoreElements())
            removeViewFromContext(enumeration.nextElement());
        contexts.removeAllElements();
    }

    /**
     * Removes view from context specified by argument
     * Specify the method here so subclasses can override
     * it without letting client code do an instanceof check
     *
     * @param context reference to specified context.
     */
    public void removeViewFromContext(Object context) {

    }

    /**
     * Removes the component from the context, if the context is a container.
     *
     * @param context reference to specified context
     * @param vueMenu reference to component to remove from context
     */
    protected void removeComponentFromContext(Object context, CComponent vueMenu) {
        // Non-container contexts and a null component are ignored.
        if (context instanceof Container && (vueMenu != null))
            ((Container) context).remove((Component) vueMenu);
    }

    /**
     * Gets permissions for the VueAction.
     * @return the permission string of this action
     */
    public String getPermissions() {
        return permissions;
    }

    /**
     * Sets permissions for the VueAction.
     * @param perms the permission group to set
     */
    public void setPermissions(String perms) {
        permissions = perms;
    }

    /**
     * Append permission to list.
     * @param perm permission to append
     */
    public void addPermissions(String perm) {
        // Appending to the initial "" gives "|A". The leading separator is harmless because
        // StringTokenizer skips empty tokens in hasPermission.
        permissions = new StringBuffer().append(permissions).append("|").append(perm).toString();
    }

    /**
     * Parses a string of permissions using sepearator "|".
     * If it finds a negative denoted by "~", then revokes
     * the permission.
     * @param perm reference to specified permission
     * @return True if perm is contained in a granted permission group
     */
    public boolean hasPermission(String perm) {
        // The result is decided by the last token that names this permission, so the order of
        // tokens matters. "PERM_NONE" grants everything unless a later "~perm" revokes it. For
        // example, "A|~A" gives false for "A", while "~A|A" gives true. An empty or all-separator
        // string gives false.
        StringTokenizer tokenizer = new StringTokenizer(getPermissions(), "|");
        boolean flag = false;
        String negToken = "";
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // Granting and revoking are separate ifs, so a later matching token can always
            // overturn an earlier one.
            if (token.equals("PERM_NONE"))
                flag = true;
            if (token.equals(perm))
                flag = true;
            if (token.equals(new StringBuffer().append("~").append(perm).toString()))
                flag = false;
        }
        return flag;
    }

    /**
     * Layout that a text pane needs.
     * @param textField the textField we are adding the borders to
     * @param numCols number of columns to set as default size
     */
    protected void setupPane(CTextField textField, int numCols) {
        // The field is read-only and bevelled, and numCols sets its preferred width.
        textField.setBorder(GUIFactory.createBevelBorder(BevelBorder.LOWERED, Color.lightGray, Color.gray));
        textField.setEditable(false);
        textField.setColumns(numCols);
    }

    /**
     * Creates (or obtains from cache) CIcon instance of icon path.
     * If pathPrefix is not null, attempts to load IconCache.loadIcon(pathPrefix + path).
     * If that fails, then loads from path only.
     * If not null when returned then adds to iconPaths.
     * @param path name of the icon path
     * @return icon associated with given filename
     */
    protected CIcon getIconFromPath(String path) {
        CIcon icon = null;

        if ((path != null) && (path.length() != 0)) {
            if (pathPrefix != null) {
                try {
                    // The prefixed lookup is tried first with the "URL:" form. Any failure is
                    // swallowed so that the plain path can be tried next.
                    icon = IconCache.loadIcon(new StringBuffer().append("URL:").append(pathPrefix).append(path).toString());
                } catch (Exception exception) { }
            }
            if (icon == null)
                icon = IconCache.loadIcon(path);

            // Only the short path is recorded, not the prefixed one, and only when an icon was
            // obtained. releaseIconResources releases by these recorded names.
            if (icon != null)
                iconPaths.addElement(path);
        }
        return icon;
    }

    /**
     * For every string in iconPaths attempts to release the icon
     * resource from the IconCache, then empties this list.
     */
    protected void releaseIconResources() {
        // Every successful getIconFromPath adds one entry, duplicates included, so each load is
        // matched by one release.
        for (Enumeration enumeration = iconPaths.elements(); enumeration.hasMoreElements(); )
            IconCache.releaseIcon((String) enumeration.nextElement());
        iconPaths.removeAllElements();
    }

    /**
     * Layout that an abstract button needs.
     * Menu items get text, mnemonic and accelerator from the action command;
     * other buttons get the tooltip and, for CButtons, a flat look.
     * @param button button we are adding borders to
     * @param actionCommand actionCommand for the button
     * @param iconName name of icon associated with button
     * @param tip tooltip for button
     */
    protected void setupAbstractButton(CAbstractButton button, String actionCommand, String iconName, String tip) {
        String menuName = null;
        CKeyStroke accelerator = null;
        char mnemonic = '\0';

        if ((actionCommand != null) && (actionCommand.length() != 0)) {
            String actionCmd = actionCommand.trim();
            // The action command has the form "NAME\+Mod+key". The part before the backslash is
            // the resource key for the text and mnemonic, and the optional part after it is the
            // accelerator.
            StringTokenizer tokenizer = new StringTokenizer(actionCmd, "\\");
            String token = tokenizer.nextToken();
            menuName = Resources.getText(token);
            mnemonic = Resources.getMnemonic(token);
            if (tokenizer.hasMoreTokens()) {
                // Slot 0 holds the modifier (possibly null) and slot 1 holds the key, as filled by
                // parseKeyStroke.
                String[] keyboard = new String[2];
                parseKeyStroke(tokenizer.nextToken(), keyboard);
                // An unknown key name only logs debug messages. The button is still built, just
                // without an accelerator.
                try {
                    accelerator = GUIFactory.createKeyStroke().getCKeyStroke(Resources.getKeyboardKey(keyboard[1].toUpperCase()),
                            getModifierMask(keyboard[0]));
                } catch (Exception exception) {
                    Messages.debugMsg(exception.toString());
                    Messages.debugMsg("undefined key for accessing the KeyMap");
                    Messages.debugMsg(new StringBuffer().append("for string :  \"").append(keyboard[1]).append("\" there is no entry in KeyMap").toString());
                }
            }
        }
        CIcon icon = getIconFromPath(iconName);

        if (icon != null)
            button.setIcon(icon);

        // Menu items take text, mnemonic and accelerator. Other buttons take only the tooltip, and
        // get text only when they have no icon.
        if (button instanceof CMenuItem) {
            if (accelerator != null)
                ((CMenuItem) button).setAccelerator(accelerator);
            if (menuName != null)
                button.setText(menuName);
            if (mnemonic != 0)
                button.setMnemonic(mnemonic);
        }
        else {
            if ((tip != null) && (!tip.equals("")))
                button.setToolTipText(tip);
            if (button instanceof CButton) {
                button.setMargin(new Insets(1, 1, 1, 1));
                button.setBorderPainted(false);
                button.setFocusPainted(false);
                button.setOpaque(false);
                // An icon-less CButton gets a placeholder icon, if one can be loaded, plus the
                // resource text with a trailing space. This keeps it visible and labelled.
                if (icon == null) {
                    CIcon emptyIcon = getIconFromPath("empty.gif");
                    if (emptyIcon != null) {
                        button.setIcon(emptyIcon);
                    }
                    String text = new StringBuffer().append(menuName).append(" ").toString();
                    button.setText(text);
                    if (mnemonic != 0)
                        button.setMnemonic(mnemonic);
                }
            }
        }
    }

    /**
     * From the supplied String object, determines whether the String
     * is a modifier key or not by matching with Ctrl, Alt, Shift and Meta.
     * @param mod a modifier key, one of Ctrl, Alt, Shift or Meta
     * @return true if mod is a keyboard modifier key
     */
    private boolean isModifierKey(String mod) {
        boolean isModifier = false;
        String tmpString = mod.toUpperCase().trim();
        if (tmpString.equals("CTRL") || tmpString.equals("ALT") || tmpString.equals("SHIFT") || tmpString.equals("META"))
            isModifier = true;
        return isModifier;
    }

    /**
     * Used to parse the KeyboardShortcut keywords.
     * The string to parsed should be of the form "+Ctrl" or "+Ctrl+s" or "+s" or "+".
     * If the string is only "+" : this is for key like "+"
     *
     * @param keyStroke key stroke to be parsed
     * @param modOrKey array holding parsed values keyStroke.
     * @return number of tokens, i.e., the length of modOrKey. This has
     * 				values between 1 and 2.  1 represents CKEY; 2 represents CTRL-KEY or ALT-KEY
     */
    private int parseKeyStroke(String keyStroke, String[] modOrKey) {
        // The first character is always dropped, since the accelerator part of the command starts
        // with "+". Examples: "+Ctrl+s" gives ["CTRL","s"], "+s" gives [null,"s"], and "+" gives
        // [null,"+"]. "+Ctrl" gives ["Ctrl","+"], meaning the key is the plus sign itself.
        int numTokens = 0;
        String mod = keyStroke.substring(1);
        StringTokenizer tokenizer = new StringTokenizer(mod, "+");
        // Only "+" remains empty after the split, so the key is the plus character.
        if (!tokenizer.hasMoreTokens()) {
            modOrKey[1] = "+";
            numTokens = 1;
        }
        else {
            String token = tokenizer.nextToken();
            if (!tokenizer.hasMoreTokens()) {
                if (isModifierKey(token)) {
                    modOrKey[0] = token;
                    modOrKey[1] = "+";
                    numTokens = 2;
                }
                else {
                    modOrKey[1] = token;
                    numTokens = 1;
                }
            }
            else {
                // With two or more tokens, only the first two are used. The modifier is
                // upper-cased to match getModifierMask.
                modOrKey[0] = token.toUpperCase();
                modOrKey[1] = tokenizer.nextToken();
                numTokens = 2;
            }
        }
        return numTokens;
    }

    /**
     * Used to Translate the Modifer String to a Respective Key Event, for comparison later on.
     *
     * @param mod the modifier string
     * @return the respective keyevent
     */
    private int getModifierMask(String mod) {
        // A null modifier (a plain key) and any unrecognised name both yield mask 0, meaning no
        // modifier. Comparison is case-sensitive against upper-case names.
        if (mod == null)
            return 0;
        if (mod.equals("CTRL"))
            return KeyEvent.CTRL_MASK;
        else if (mod.equals("SHIFT"))
            return KeyEvent.SHIFT_MASK;
        else if (mod.equals("ALT"))
            return KeyEvent.ALT_MASK;
        else if (mod.equals("META"))
            return KeyEvent.META_MASK;
        return 0;
    }

    /**
     * Sends a message to the VueEventBroadcaster to post the
     * state of the vue action
     * @param action action to send
     * @param state message on the panels of the vueframe
     */
    protected void sendStateMessage(AbstractVueAction action, String state) {
        VueEvent event = new VueEvent(VueEvent.STATEEVENT, VueEvent.ONMESSAGE, (Object) action, state);
        getPerformer().getVueEventBroadcaster().notifyListeners(event);
    }

    /**
     *
     * sets the enabled state of the component, if it is not null
     *
     * @param component component to disable and enable
     * @param flag true if the vue action is to be enabled
     */
    protected void setEnabled(CComponent component, boolean flag) {
        if (component != null) {
            component.setEnabled(flag);
        }
    }
    protected void setEnabled(Component component, boolean flag) {
        if (component != null) {
            component.setEnabled(flag);
        }
    }
    /**
     * Sets selected true or false for the button sent
     *
     * @param b the abstract button we are changing the border and the set selected
     * @param flag true if we are selecting the Abstract Button
     */
    public void setSelected(CAbstractButton b, boolean flag) {
        if (b == null) {
            return;
        }
        b.setSelected(flag);
        // Menus keep their look. Only CButtons show a border, and only while selected.
        if (b instanceof CButton) { //handle the border for Buttons but not menus

            if (flag) {
                b.setBorderPainted(true);
            } else {
                b.setBorderPainted(false);
            }
        }
    }

    /**
     *
     * a null-safe way to get the selected property of a button
     *
     * @param b button to query
     * @return true is the button is both non nul and selected
     */
    public boolean isSelected(CAbstractButton b) {
        if (b != null) {
            return b.isSelected();
        } else {
            return false;
        }
    }
    /**
     *
     * converts the mouse event location from component coordinates to screen coordinates
     *
     * @param e the mouse event
     * @return Point where x and y are the absolute position of the mouse on the screen
     */
    private Point toScreenPoint(MouseEvent e) {
        Point location = e.getComponent().getLocationOnScreen();

        Point mousePoint = new Point(e.getX(), e.getY());
        // Adding the component's screen origin turns the event's component-relative position into
        // a screen position.
        mousePoint.translate(location.x, location.y);
        return mousePoint;
    }

    /**
     *
     * does the mouse event location fall strictly within the performers client area?
     * @param e the mouse event
     * @return true is the mouse event does fall within the area
     */
    protected boolean isOnPerformer(MouseEvent e) {
        // The test is strict, so points exactly on the client area's edges count as outside.
        Point location = getPerformer().getClientArea().getLocationOnScreen();
        Dimension size = getPerformer().getClientArea().getSize();
        Point mousePoint = toScreenPoint(e);
        if (mousePoint.x < location.x + size.width &&
                mousePoint.x > location.x &&
                mousePoint.y < location.y + size.height &&
                mousePoint.y > location.y) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * converts the mouse event location to coordinates relative to the client area
     * @param e the mouse event
     * @return relative location of the mouse relative to the client area
     */
    protected Point getRelativeToPerformer(MouseEvent e) {
        Point mousePoint = toScreenPoint(e);
        Point location = getPerformer().getClientArea().getLocationOnScreen();
        // Shifting by the negated client-area origin converts screen coordinates to client
        // coordinates. For example, a screen point (150,120) with origin (100,100) becomes
        // (50,20).
        mousePoint.translate(-location.x, -location.y);
        return mousePoint;

    }

    /**
     *
     * check to see if a file exists and show a warning if it does not
     *
     * @param pathName path to query if the file exists
     * @return if the file exists
     */
    protected boolean fileExist(String pathName) {
        // A missing file shows a warning before returning false, so callers need not report it
        // again.
        if (getFrame().getServerControl().fileExist(pathName)) {
            return true;
        } else {
            showWarningMessage(loadResourceString("FILE_NOTFOUND"));
            return false;
        }
    }

    /**
     * Show a warning message
     * use the name of the app as the title
     *
     * @param msg string representing error message
     */
    protected void showWarningMessage(String msg) {
        showWarningMessage(msg, loadResourceString("JVUE_SHORTNAME"));
    }

    /**
     * warning message with the title
     * @param msg the error string to display
     * @param title the title for the error message
     */
    protected void showWarningMessage(String msg, String title) {
        GUIFactory.createOptionPane().showMessageDialog(getPerformersGraphicSource(),
                msg, title, JOptionPane.WARNING_MESSAGE);
    }

    /**
     *  Put up a severe error message dialog
     * @param msg the error string to display
     * @param title the title for the error message
     */
    protected void showErrorMessage(String msg, String title) {
        GUIFactory.createOptionPane().showMessageDialog(getPerformersGraphicSource(),
                msg, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Put up a plain message dialog
     * @param msg the error string to display
     * @param title the title for the error message
     */
    protected void showPlainMessage(String msg, String title) {
        GUIFactory.createOptionPane().showMessageDialog(getPerformersGraphicSource(),
                msg, title, JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Plain error message
     * use the name of the app as the title
     *
     * @param msg string representing error message
     */
    protected void showPlainMessage(String msg) {
        showPlainMessage(msg, loadResourceString("JVUE_SHORTNAME"));
    }

    /**
     * Creates, initializes and returns a CTextField instance.
     */
    protected CTextField createTextField(String text) {
        CTextField f = GUIFactory.createTextField();
        f.setText(text);
        return f;
    }

    /**
     * Creates, initializes and returns a CMenu instance.
     */
    protected CMenu createMenu(String text) {
        CMenu m = GUIFactory.createMenu();
        m.setText(text);
        return m;
    }

    /**This method loads the string corresponding to
     * 'key' from the specified 'fileName'.
     */
    protected String loadResourceString(String key, String path) {
        return Resources.loadString(key, path);
    }

    /**This method loads the string corresponding to 'key' from the 'VueFrame' resources.
     */
    protected String loadResourceString(String key) {
        return Resources.loadString(key, "VueFrame");
    }
    /**
     * Same as loadResourceString except returns StringBuffer
     * @param key reference name for resource required
     * @return StringBuffer list of loaded resource
     */
    protected StringBuffer loadResourceStringBuffer(String key) {
        return Resources.loadStringBuffer(key, "VueFrame");
    }

    /**
     * Same as loadResourceString except returns StringBuffer
     * @param key reference name for resource required
     * @param path reference name for path to file containing required resource
     * @return StringBuffer list of loaded resource
     */
    protected StringBuffer loadResourceStringBuffer(String key, String path) {
        return Resources.loadStringBuffer(key, path);
    }
    /**
     * Blocks the calling thread until the action lock is released.
     */
    private void waitForActionLock() {
        synchronized (actionLock) {
            // The wait loops on the value rather than on notification, which covers spurious
            // wakeups and a release that happened before the wait. Interrupts are ignored, so only
            // releaseActionLock ends the wait.
            while (actionLock.getValue() == 1) {
                try {
                    actionLock.wait();
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    /**
     * Releases any thread that called asyncAction().
     */
    protected void releaseActionLock() {
        synchronized (actionLock) {
            // Clearing the value under the same monitor lets the waiting loop observe it. notify
            // wakes a single waiter, matching one asyncAction per performer.
            actionLock.setValue(0);
            actionLock.notify();
        }
    }

    /**
     * Causes this to use an asynchronous execution.
     * Each invocation of this method adds an AsyncActionJob to the performer's
     * root job group and then waits until releaseActionLock() is called.
     * The same performer should not be involved in multiple calls to asyncAction.
     */
    protected void asyncAction() {
        // The lock is raised before the job is queued, so a job that finishes and calls
        // releaseActionLock early cannot be missed by the wait below.
        actionLock.setValue(1);
        getPerformer().getRootJobGroup().add(new AsyncActionJob(this, getClass().getName()));
        waitForActionLock();
    }

    /**
     * You should override this as the asynchronous actionPerformed method for the VueAction.
     * This should, of course, always call (at some point) "releaseActionLock".
     */
    protected void doAsyncAction() {
    }

    protected final Product getProduct() {
        return getFrame().getProduct();
    }

}
