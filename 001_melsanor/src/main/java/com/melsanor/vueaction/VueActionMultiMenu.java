/*
 * Builds and keeps in step the GUI items for one action across several kinds of context: menus,
 * toolbar buttons, submenus and combo boxes. Resource keys are parsed into rows of up to three
 * text parts plus the key, kept per context type for the main item and for each child choice. When
 * a view is added to a context, buildMenu creates a main item and child items, records them in the
 * mainItems and menuChildren tables keyed by that context, and adds them to the container. Action
 * events come back through actionPerformed, which maps the source to a child index or a main item,
 * updates the choice state in every context and calls the choiceAction hooks. Toolbar button menus
 * are kept apart in buttonMenus and get the same enable calls.
 */
package com.melsanor.vueaction;

import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CButtonMenu;
import com.melsanor.gui.CCheckBoxMenuItem;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CContainer;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public abstract class VueActionMultiMenu extends VueActionAbstractMenu {
  /**
   * One row per context type, indexed 0 to 3 like the CONTEXT_ constants. Each row comes from
   * parseResource: first, second and third part, then the key.
   */
  private String[][] mainResources = (String[][])null;
  /**
   * Indexed as [context type][child index][part]. Every non-null type holds the same number of
   * child rows.
   */
  private String[][][] childResources = (String[][][])null;
  private String[] itemTitles = (String[])null;
  /**
   * View bitmask per context type, read by setupItem: bit 1 keeps the first part and bit 2 keeps
   * the second.
   */
  private int[] itemViews = new int[4];
  private boolean exclusion = false;
  /**
   * Per-child flag saying whether that child is a checkable item; null means no child is
   * checkable.
   */
  private boolean[] checkboxes = (boolean[])null;
  /**
   * Maps each context to the one component standing for the whole action in it.
   */
  private Hashtable mainItems = new Hashtable();
  /**
   * Maps each context to its array of child buttons, in the same index order as the child resource
   * rows.
   */
  private Hashtable menuChildren = new Hashtable();
  /**
   * A single popup shared by all button contexts; each buildMenu for a button context with
   * children replaces it.
   */
  private CPopupMenu popupMenu = null;
  private boolean toolBarIsButtonMenu = false;
  /**
   * Maps a toolbar container to the CButtonMenu created for it when the toolbar shows the action
   * as a button menu.
   */
  private final Map buttonMenus = new Hashtable();
  /**
   * The toolbar context last added; setChildChoice applies exclusive toolbar selection only to
   * this context.
   */
  private Object toolBarContext = null;
  /**
   * In exclusive toolbar mode, the child button that is currently selected, or null.
   */
  CAbstractButton lastExclusiveButton = null;
  public static final byte ITEM_TYPE_NONE = -1;
  public static final byte CONTEXT_MENU = 0;
  public static final byte CONTEXT_BUTTON = 1;
  public static final byte CONTEXT_SUBMENU = 2;
  public static final byte CONTEXT_COMBO = 3;
  protected static final byte ITEM_TYPE_MENU = 0;
  protected static final byte ITEM_TYPE_BUTTON = 1;
  protected static final byte ITEM_TYPE_SUBMENU = 2;
  protected static final byte ITEM_TYPE_COMBO = 3;
  protected static final int VIEW_TEXT = 0;
  protected static final int VIEW_ICON = 1;
  protected static final int VIEW_TEXT_ICON = 2;

  /**
   * Every constructor chain ends in the seven-argument constructor.
   */
  public VueActionMultiMenu() {
    this((String)null);
  }

  public VueActionMultiMenu(String mainResource) {
    this(new String[] { mainResource });
  }

  public VueActionMultiMenu(String[] childKeys) {
    this(childKeys, (String[])null);
  }

  public VueActionMultiMenu(String mainResource, String[] childKeys) {
    this(mainResource, childKeys, (String[])null);
  }

  public VueActionMultiMenu(String mainResource, String submenuResource, String[] childKeys) {
    this(mainResource, submenuResource, childKeys, (String[])null);
  }

  public VueActionMultiMenu(String menuResource, String buttonResource, String submenuResource, String[] childKeys) {
    this(menuResource, buttonResource, submenuResource, childKeys, (String[])null);
  }

  public VueActionMultiMenu(String[] childKeys, String[] titles) {
    this((String)null, childKeys, titles);
  }

  /**
   * The same resource serves both the menu and the button main item.
   */
  public VueActionMultiMenu(String mainResource, String[] childKeys, String[] titles) {
    this(mainResource, mainResource, childKeys, titles);
  }

  public VueActionMultiMenu(String mainResource, String submenuResource, String[] childKeys, String[] titles) {
    this(mainResource, mainResource, submenuResource, childKeys, titles);
  }

  /**
   * The same child keys are used for the menu, button and submenu contexts.
   */
  public VueActionMultiMenu(String menuResource, String buttonResource, String submenuResource, String[] childKeys, String[] titles) {
    this(menuResource, buttonResource, submenuResource, childKeys, childKeys, childKeys, titles);
  }

  /**
   * The combo type gets no main resource, and its child keys are the menu child keys. After the
   * view calls below, menu, submenu and combo use view 3 (both parts) and button uses view 2
   * (second part only).
   */
  public VueActionMultiMenu(String menuResource, String buttonResource, String submenuResource, String[] menuChildKeys, String[] buttonChildKeys, String[] submenuChildKeys, String[] titles) {
    parseMainResource(new String[] { menuResource, buttonResource, submenuResource, null });
    parseChildResource(new String[][] { menuChildKeys, buttonChildKeys, submenuChildKeys, menuChildKeys });
    this.itemTitles = titles;
    setItemView((byte)4, 1);
    setItemView((byte)0, 3);
    setItemView((byte)1, 2);
    setItemView((byte)3, 3);
    setItemView((byte)2, 3);
  }

  /**
   * Reads up to three parts from the key's resource through successive Resources.nextPart calls.
   * If neither the first nor the second part is found, the row holds only the key at index 3, or
   * the result is null when the key is null. Example: a resource with two parts gives {p1, p2,
   * null, key}.
   */
  private final String[] parseResource(String key) {
    StringBuffer buffer = loadResourceStringBuffer(key);
    String firstPart = (buffer != null) ? Resources.nextPart(buffer) : null;
    String secondPart = (buffer != null) ? Resources.nextPart(buffer) : null;
    String thirdPart = (buffer != null) ? Resources.nextPart(buffer) : null;
    return ((firstPart == null) && (secondPart == null)) ? ((key != null) ? new String[] { null, null, null, key } : null) : new String[] { firstPart, secondPart, thirdPart, key };
  }

  private final String[][] getMainResources() {
    return this.mainResources;
  }

  /**
   * A type outside 0..3, or a missing table, yields null instead of an exception.
   */
  private final String[] getMainResource(byte type) {
    return (type >= 0) && (type < 4) && (getMainResources() != null) ? getMainResources()[type] : null;
  }

  private final String[] getMainResource(Object context) {
    return getMainResource(contextType(context));
  }

  /**
   * The part index is bounds-checked against the row, so a short row yields null.
   */
  private final String getMainResource(byte type, byte part) {
    return (getMainResource(type) != null) && (part < getMainResource(type).length) && (part >= 0) ? getMainResource(type)[part] : null;
  }

  private final String getMainResource(Object context, byte part) {
    return getMainResource(contextType(context), part);
  }

  private final boolean setMainResources(String[][] resources)
  {
    boolean valid = (resources == null) || (resources.length == 4);
    if (valid) {
      String[][] rows = new String[4][];
      for (byte type = 0; type < 4; type = (byte)(type + 1)) {
        int length = rows[type] != null ? rows[type].length : 0;
        getMainResources()[type] = (length != 0 ? new String[length] : null);

        for (int j = 0; j < length; j++) {
          getMainResource(type)[j] = rows[type][j];
        }
        valid = (valid) && (length == 3);
      }
    }
    return valid;
  }

  /**
   * Uses the same row for all four context types.
   */
  private final boolean setMainResources(String[] resource) {
    String[][] resources = new String[4][];
    for (byte type = 0; type < 4; type = (byte)(type + 1)) {
      resources[type] = resource;
    }
    return setMainResources(resources);
  }

  /**
   * Creates the table on first use. Exactly four keys are needed, one per context type. Because
   * valid is the second operand of &&, every type is parsed even after an earlier failure.
   */
  protected final boolean parseMainResource(String[] keys)
  {
    if (getMainResources() == null)
      this.mainResources = new String[4][];
    boolean valid;
    if ((valid = keys.length == 4)) {
      for (byte type = 0; type < 4; type = (byte)(type + 1)) {
        valid = (parseMainResource(type, keys[type])) && (valid);
      }
    }
    return valid;
  }

  /**
   * If resource loading throws a RuntimeException, the assignment does not happen, the earlier row
   * stays and the result is false.
   */
  protected final boolean parseMainResource(byte type, String key) {
    try {
      getMainResources()[type] = parseResource(key);
    }
    catch (RuntimeException e) {
      return false;
    }
    return (getMainResources()[type] == null) || (getMainResources()[type].length == 3);
  }

  private final String[][][] getChildResources() {
    return this.childResources;
  }

  private final String[][] getChildResources(byte type) {
    return (getChildResources() != null) && (type >= 0) && (type < 4) ? getChildResources()[type] : (String[][])null;
  }

  private final String[][] getChildResources(Object context) {
    return getChildResources(contextType(context));
  }

  /**
   * The index is checked against getChildCount, which takes its length from the first non-null
   * type.
   */
  private final String[] getChildRow(byte type, int index) {
    return (getChildResources(type) != null) && (index < getChildCount()) && (index >= 0) ? getChildResources(type)[index] : null;
  }

  private final String[] getChildRow(Object context, int index) {
    return getChildRow(contextType(context), index);
  }

  protected final String getChildResource(byte type, int index, byte part) {
    return (getChildRow(type, index) != null) && (part < getChildRow(type, index).length) && (part >= 0) ? getChildRow(type, index)[part] : null;
  }

  private final String getChildResource(Object context, int index, byte part) {
    return getChildResource(contextType(context), index, part);
  }

  /**
   * Takes the count from the first context type that has children. The setters keep all non-null
   * types at the same length, so any of them would give the same number.
   */
  protected final int getChildCount()
  {
    for (byte type = 0; type < 4; type = (byte)(type + 1)) {
      if (getChildResources(type) != null) {
        return getChildResources(type).length;
      }
    }
    return 0;
  }

  /**
   * Null clears all children. Otherwise every non-null per-type array must have the same length,
   * or nothing is stored and the result is false. Rows are copied part by part, and the result
   * stays true only when every row has exactly three parts.
   */
  private final boolean setChildResources(String[][][] resources)
  {
    if (resources == null) {
      this.childResources = ((String[][][])null);
      return true;
    }
    int count = 0;
    boolean valid = resources.length == 4;
    for (byte type = 0; (valid) && (type < 4); type = (byte)(type + 1)) {
      if (resources[type] != null) {
        if (count == 0)
          count = resources[type].length;
        else
          valid = count == resources[type].length;
      }
    }
    if (valid) {
      // A count of zero leaves the table null, which makes getChildCount return 0.
      this.childResources = (count != 0 ? new String[4][][] : (String[][][])null);
      for (byte type = 0; type < 4; type = (byte)(type + 1))
        if (resources[type] != null) {
          getChildResources()[type] = new String[count][];
          for (int j = 0; j < count; j++) {
            int length = resources[type][j] != null ? resources[type][j].length : 0;
            getChildResources(type)[j] = (length != 0 ? new String[length] : null);

            for (int m = 0; m < length; m++) {
              getChildRow(type, j)[m] = resources[type][j][m];
            }
            valid = (valid) && (length == 3);
          }
        } else {
          getChildResources()[type] = ((String[][])null);
        }
    }
    return valid;
  }

  /**
   * Uses the same rows for all four context types.
   */
  private final boolean setChildResources(String[][] resources) {
    String[][][] allResources = new String[4][][];
    for (byte type = 0; type < 4; type = (byte)(type + 1)) {
      allResources[type] = resources;
    }
    return setChildResources(allResources);
  }

  /**
   * Works like setChildResources but parses each key through parseResource. Example: four arrays
   * {a, b} give count 2 and four tables of two parsed rows each. Arrays {a, b} and {c} differ in
   * length, so valid is false and the stored table is left as it was.
   */
  protected final boolean parseChildResource(String[][] keys)
  {
    int count = 0;
    boolean valid = (keys != null) && (keys.length == 4);
    for (int j = 0; (valid) && (j < 4); j++) {
      if (keys[j] != null)
        if (count == 0)
          count = keys[j].length;
        else
          valid = count == keys[j].length;
    }
    if (valid) {
      this.childResources = (count != 0 ? new String[4][][] : (String[][][])null);
      for (byte type = 0; type < 4; type = (byte)(type + 1))
        if (keys[type] != null) {
          getChildResources()[type] = new String[count][];
          for (int k = 0; k < count; k++) {
            getChildResources(type)[k] = parseResource(keys[type][k]);

            valid = (valid) && (getChildRow(type, k) != null) && (getChildRow(type, k).length == 3);
          }
        }
        else if (getChildResources() != null) {
          getChildResources()[type] = ((String[][])null);
        }
    }
    return valid;
  }

  protected final boolean parseChildResource(String[] keys) {
    String[][] allKeys = new String[4][];
    for (byte type = 0; type < 4; type = (byte)(type + 1)) {
      allKeys[type] = keys;
    }
    return parseChildResource(allKeys);
  }

  private final String[] getItemTitles() {
    return this.itemTitles;
  }

  /**
   * Out-of-range indexes and a missing title array give null.
   */
  private final String getItemTitle(int index) {
    return (getItemTitles() != null) && (index < getItemTitles().length) && (index >= 0) ? getItemTitles()[index] : null;
  }

  /**
   * Passes the child's title, or null when it has none, to the inherited two-argument
   * shouldAddView.
   */
  protected boolean shouldAddView(int index, String view) {
    return shouldAddView(getItemTitle(index), view);
  }

  private final int[] getItemViews() {
    return this.itemViews;
  }

  /**
   * An out-of-range type yields view 0, with no bits set.
   */
  protected final int getItemView(byte type) {
    return (type >= 0) && (type < 4) ? getItemViews()[type] : 0;
  }

  protected final int getItemView(Object context) {
    return getItemView(contextType(context));
  }

  /**
   * Stores the caller's array itself, so later setItemView calls write into that same array.
   */
  protected final boolean setItemView(int[] views) {
    if (views.length != 4) {
      return false;
    }
    this.itemViews = views;
    return true;
  }

  // A type of 4 applies the view to all four context types.
  protected final boolean setItemView(byte type, int view) {
    if ((type >= 0) && (type < 4)) {
      getItemViews()[type] = view;
    } else {
      if (type != 4) {
        return false;
      }
      for (byte other = 0; other < type; other = (byte)(other + 1))
        setItemView(other, view);
    }
    return true;
  }

  protected void setToolBarButtonMenuView()
  {
    this.toolBarIsButtonMenu = true;
  }

  protected boolean isToolBarViewAButtonMenu() {
    return this.toolBarIsButtonMenu;
  }

  /**
   * Used by setupItem when no text part survives the view mask. It hands the bare key to
   * setupAbstractButton and reports success only for a non-null key.
   */
  protected boolean setItemFromResource(CAbstractButton button, int index, String key)
  {
    setupAbstractButton(button, key, null, null);

    return key != null;
  }

  // Bit 1 of the view keeps the first part, bit 2 the second; a missing part turns on the other one.
  protected boolean setupItem(CAbstractButton button, int index, String[] parts, int view)
  {
    String firstPart = null;
    String secondPart = null;
    String thirdPart = null;
    if ((parts != null) && (parts.length > 0))
      firstPart = parts[0];
    if ((parts != null) && (parts.length > 1))
      secondPart = parts[1];
    if ((parts != null) && (parts.length > 2))
      thirdPart = parts[2];
    if (((view & 0x1) != 0) && (firstPart == null)) {
      view |= 2;
    }
    if (((view & 0x2) != 0) && (secondPart == null)) {
      view |= 1;
    }
    if ((view & 0x1) == 0) {
      firstPart = null;
    }
    if ((view & 0x2) == 0) {
      secondPart = null;
    }
    // Neither part remains, so the item is built from the key at index 3 instead.
    if ((firstPart == null) && (secondPart == null) && (parts != null)) {
      return setItemFromResource(button, index, parts[3]);
    }
    setupAbstractButton(button, firstPart, secondPart, thirdPart);

    // True only when every part the final mask asks for was present.
    return (((view & 0x1) == 0) || (firstPart != null)) && (((view & 0x2) == 0) || (secondPart != null));
  }

  private final CAbstractButton createMainItem(Object context)
  {
    // With no main resource for the context type, no main item is made. A button context gets a
    // CButton. Other types get a CMenu when children exist and a CMenuItem otherwise, which are
    // the classes setMainItem accepts.
    CAbstractButton button = getMainResource(context) == null ? null : contextType(context) == 1 ? GUIFactory.createButton() : getChildCount() != 0 ? GUIFactory.createMenu() : GUIFactory.createMenuItem();

    if (button != null) {
      setupItem(button, 0, getMainResource(context), getItemView(context));

      // Main items report to this action, so actionPerformed can tell them apart from children
      // through findContext.
      button.addActionListener(this);
    }

    return button;
  }

  private final boolean[] getCheckboxes()
  {
    return this.checkboxes;
  }

  protected final boolean isCheckbox(int index) {
    // Any index outside the flag array, including -1 from a failed lookup, counts as not
    // checkable.
    return (index >= 0) && (getCheckboxes() != null) && (index < getCheckboxes().length) && (getCheckboxes()[index]);
  }

  protected final boolean isExclusion() {
    return this.exclusion;
  }

  /**
   * The array is sized to the current child count and is not resized when children change later.
   * Turning every flag off also turns exclusion off.
   */
  protected final void setCheckboxes(boolean checkbox)
  {
    this.checkboxes = new boolean[getChildCount()];
    for (int i = 0; i < getChildCount(); i++) {
      getCheckboxes()[i] = checkbox;
    }
    if (!checkbox)
      setExclusion(false);
  }

  /**
   * Creates an all-false array first if none exists. An index beyond it returns false and changes
   * nothing.
   */
  protected final boolean setCheckbox(int index, boolean checkbox)
  {
    if (getCheckboxes() == null) {
      setCheckboxes(false);
    }
    try {
      getCheckboxes()[index] = checkbox;
    }
    catch (ArrayIndexOutOfBoundsException e) {
      return false;
    }
    return true;
  }

  /**
   * Turning exclusion on makes every child checkable. The two setters cannot recurse into each
   * other, because setCheckboxes(false) only ever calls setExclusion(false).
   */
  protected final void setExclusion(boolean exclusion)
  {
    this.exclusion = exclusion;
    if (exclusion)
      setCheckboxes(true);
  }

  /**
   * Chooses the item class from the container: a toolbar gets a button, a combo on Mac gets a
   * button with horizontal alignment 0, other combos and non-checkable children get menu items,
   * and checkable children in menus get checkbox menu items.
   */
  private final CAbstractButton createChildItem(Object context, int index, CContainer container)
  {
    String[] parts = getChildRow(context, index);
    if (parts == null) {
      return null;
    }
    CAbstractButton button;
    if ((container instanceof CToolBar))
      button = GUIFactory.createButton();
    else if (((container instanceof CComboBox)) && (JavaVendor.isMac())) {
      CButton comboButton = GUIFactory.createButton();
      comboButton.setCHorizontalAlignment(0);

      button = comboButton;
    }
    else if (((container instanceof CComboBox)) || (!isCheckbox(index)))
    {
      button = GUIFactory.createMenuItem();
    }
    else
    {
      button = GUIFactory.createCheckBoxMenuItem();
    }

    if (button != null) {
      setupItem(button, index, parts, getItemView(context));

      button.addActionListener(this);
    }
    return button;
  }

  /**
   * Returns null when there is no container or no child. Every child is created and returned, but
   * it is added to the container here only when the context already has a main item. Contexts with
   * no main item get their children added later by addChildViews.
   */
  private final CAbstractButton[] createChildItems(Object context, CContainer container, String view)
  {
    if ((container == null) || (getChildCount() == 0)) {
      return null;
    }
    CAbstractButton[] buttons = new CAbstractButton[getChildCount()];
    for (int i = 0; i < getChildCount(); i++) {
      buttons[i] = createChildItem(context, i, container);

      if ((buttons[i] != null) && (getMainItem(context) != null) && (shouldAddView(i, view)))
      {
        buttons[i].setEnabled(true);
        addComponent(container, buttons[i]);
      }
    }
    // In exclusion mode all created children join one button group, so selecting one clears the
    // others.
    if (isExclusion()) {
      CButtonGroup group = GUIFactory.createButtonGroup();
      for (int j = 0; j < getChildCount(); j++)
      {
        group.add(buttons[j]);
      }
    }

    return buttons;
  }

  private final Hashtable getMainItems() {
    return this.mainItems;
  }

  protected final CComponent getMainItem(Object context) {
    return context == null ? null : (CComponent)getMainItems().get(context);
  }

  /**
   * A null context is ignored, and a null component removes the entry. A component whose class
   * does not fit the context type is rejected with null and the table is not changed: button needs
   * CButton, combo needs CComboBox, menu and submenu need CMenuItem without children or CMenu with
   * children.
   */
  private final CComponent setMainItem(Object context, CComponent component)
  {
    if (context == null)
      return null;
    if (component == null) {
      getMainItems().remove(context);
      return null;
    }
    byte type = contextType(context);
    if (((type == 1) && (!(component instanceof CButton))) || ((type == 3) && (!(component instanceof CComboBox))) || (((type == 0) || (type == 2)) && (((getChildCount() == 0) && (!(component instanceof CMenuItem))) || ((getChildCount() != 0) && (!(component instanceof CMenu))))))
    {
      return null;
    }
    getMainItems().put(context, component);

    return component;
  }

  private final Hashtable getMenuChildren() {
    return this.menuChildren;
  }

  protected final CAbstractButton[] getMenuChild(Object context) {
    return context == null ? null : (CAbstractButton[])getMenuChildren().get(context);
  }

  protected final CAbstractButton getChildItem(Object context, int index) {
    return (getMenuChild(context) != null) && (index >= 0) && (index < getMenuChild(context).length) ? getMenuChild(context)[index] : null;
  }

  /**
   * Returns false only for a null context. A null array removes the entry.
   */
  private final boolean setMenuChildren(Object context, CAbstractButton[] buttons)
  {
    if (context == null) {
      return false;
    }
    if (buttons == null)
      getMenuChildren().remove(context);
    else {
      getMenuChildren().put(context, buttons);
    }
    return true;
  }

  protected final boolean isMenuBuild(Object context) {
    return (getMainItem(context) != null) || (getMenuChild(context) != null);
  }

  /**
   * An already built context is not rebuilt and reports true. A context type with neither main nor
   * child resources reports false. Otherwise the context is registered and its main item is
   * created first, because createChildItems adds children only when a main item exists.
   */
  private final boolean buildMenu(CContainer container, String view)
  {
    if ((isMenuBuild(container)) || ((getMainResource(container) == null) && (getChildResources(container) == null)))
    {
      return isMenuBuild(container);
    }
    registerContext(container);
    CComponent mainItem = setMainItem(container, createMainItem(container));
    // A button with children opens them in a fresh popup, which becomes the container for the
    // child items.
    if ((contextType(container) == 1) && (getMainItem(container) != null) && (getChildResources(container) != null))
    {
      this.popupMenu = GUIFactory.createPopupMenu();

      mainItem = this.popupMenu;
    }
    // Child container: null when there are no children (so none are made), the context itself when
    // there is no main resource, otherwise the main item if it is a container. Since
    // setMenuChildren returns true for any non-null context, this result is true whenever the
    // build proceeds.
    return (setMenuChildren(container, createChildItems(container, getChildCount() == 0 ? null : getMainResource(container) == null ? container : (mainItem instanceof CContainer) ? (CContainer)mainItem : null, view))) || (mainItem != null);
  }

  /**
   * Combos take items through addItem. Menus and popups need a CMenuItem, so a ClassCastException,
   * for example when adding a CButton to a CMenu, returns false. The component has already been
   * enabled by then.
   */
  private final boolean addComponent(CContainer container, CComponent component)
  {
    try {
      component.setEnabled(true);

      if ((container instanceof CComboBox))
        ((CComboBox)container).addItem(component);
      else if ((container instanceof CMenu))
        ((CMenu)container).add((CMenuItem)component);
      else if ((container instanceof CPopupMenu))
        ((CPopupMenu)container).add((CMenuItem)component);
      else
        container.add((Component)component);
    }
    catch (ClassCastException e) {
      return false;
    }
    return true;
  }

  /**
   * Adds the stored children of a container directly to it, skipping those that shouldAddView
   * filters out for this view.
   */
  private final void addChildViews(CContainer container, String view) {
    CAbstractButton[] buttons = getMenuChild(container);
    if (buttons == null) {
      return;
    }
    for (int i = 0; i < buttons.length; i++)
      if ((buttons[i] != null) && (shouldAddView(i, view)))
        addComponent(container, buttons[i]);
  }

  /**
   * Replaces the child table, then builds new children only for contexts whose main item is a
   * container. Contexts that hold children directly get none here. The inherited viewActivated
   * runs afterwards.
   */
  protected final void addChildren(String[][][] resources)
  {
    setChildResources(resources);
    Enumeration contexts = getContexts();
    while (contexts.hasMoreElements()) {
      Object context = contexts.nextElement();
      if ((getMainItem(context) instanceof CContainer)) {
        setMenuChildren(context, createChildItems(context, (CContainer)getMainItem(context), ""));
      }
    }

    viewActivated();
  }

  private final boolean removeComponent(CContainer container, CComponent component) {
    try {
      component.setEnabled(true);

      // As in addComponent, any container other than a combo or menu removes the component
      // directly.
      if ((container instanceof CComboBox))
        ((CComboBox)container).removeItem(component);
      else if ((container instanceof CMenu))
        ((CMenu)container).remove((CMenuItem)component);
      else
        container.remove((Component)component);
    }
    catch (ClassCastException e) {
      return false;
    }
    return true;
  }

  private final void removeChildViews(CContainer container) {
    CAbstractButton[] buttons = getMenuChild(container);
    if (buttons == null) {
      return;
    }
    for (int i = 0; i < buttons.length; i++)
      if (buttons[i] != null)
        removeComponent(container, buttons[i]);
  }

  /**
   * For each context, removes the children from the main item when that is a container, or from
   * the context itself when it has no main item. Then it drops the mapping, and finally clears the
   * child table.
   */
  protected void removeChildren()
  {
    Enumeration contexts = getContexts();
    while (contexts.hasMoreElements()) {
      Object context = contexts.nextElement();
      if ((getMainItem(context) instanceof CContainer)) {
        removeChildViews((CContainer)getMainItem(context));
      } else if ((getMainItem(context) == null) && ((context instanceof CContainer))) {
        removeChildViews((CContainer)context);
      }
      setMenuChildren(context, (CAbstractButton[])null);
    }

    setChildResources((String[][][])null);

    viewActivated();
  }

  // Falls back to the type of the context whose main item is the given object.
  protected final byte contextType(Object context) {
    byte type = VueActionAbstractMenu.getContextType(context);
    Enumeration contexts = getContexts();
    while ((type == -5) && (contexts.hasMoreElements())) {
      Object other = contexts.nextElement();
      if (context == getMainItem(other))
        type = contextType(other);
    }
    return type;
  }

  /**
   * Toolbars in button-menu mode get one CButtonMenu each, created on the first call and reused
   * after. Other containers are built through buildMenu and then receive either their children
   * directly or their single main item.
   */
  public void addViewToContext(Object context, String view)
  {
    if ((context instanceof CContainer)) {
      if ((isToolBarViewAButtonMenu()) && ((context instanceof CToolBar)))
      {
        CToolBar toolBar = (CToolBar)context;

        CButtonMenu buttonMenu = getButtonMenu(toolBar);
        if (buttonMenu == null) {
          buttonMenu = createButtonMenu(context, toolBar.getPermanentOrientation());
          if (buttonMenu != null) {
            setButtonMenu(toolBar, buttonMenu);
          }
        }
        addComponent(toolBar, (CComponent)buttonMenu);
        this.toolBarContext = context;
      } else if (buildMenu((CContainer)context, view))
      {
        if (((context instanceof CButtonMenu)) || (getMainItem(context) == null))
          addChildViews((CContainer)context, view);
        else {
          addComponent((CContainer)context, getMainItem(context));
        }

        // A combo without a main item becomes its own main item and listens for selections, so
        // actionPerformed sees the combo as the source.
        if (((context instanceof CComboBox)) && (getMainItem(context) == null)) {
          setMainItem(context, (CComboBox)context);
          ((CComboBox)context).addActionListener(this);
        }

        if ((context instanceof CToolBar)) {
          this.toolBarContext = context;
        }
      }
    }
    // The action starts disabled when there is no performer or the performer has no file info.
    VueBean performer = getPerformer();
    if ((performer == null) || (performer.getFileInfo() == null))
      setEnabled(false);
  }

  /**
   * Takes out whatever addViewToContext put in: the main item if present, otherwise the children.
   * Both table entries are then dropped, so a later add rebuilds them.
   */
  public void removeViewFromContext(Object context)
  {
    if ((context instanceof CContainer)) {
      if (getMainItem(context) != null)
        removeComponent((CContainer)context, getMainItem(context));
      else {
        removeChildViews((CContainer)context);
      }

      setMainItem(context, (CComponent)null);

      setMenuChildren(context, (CAbstractButton[])null);

      if ((context instanceof CComboBox)) {
        ((CComboBox)context).removeActionListener(this);
      }

    }

  }

  /**
   * Contexts with children enable each child. Contexts without children enable their main item
   * through the inherited two-argument setEnabled. Toolbar button menus follow as well.
   */
  protected void setEnabled(boolean enabled)
  {
    Enumeration contexts = getContexts();
    while (contexts.hasMoreElements()) {
      Object context = contexts.nextElement();
      CAbstractButton[] buttons = getMenuChild(context);
      Object item;
      if (buttons != null) {
        for (int i = 0; i < buttons.length; i++) {
          item = buttons[i];
          if (item != null)
            ((CAbstractButton)item).setEnabled(enabled);
        }
      }
      else {
        item = getMainItem(context);
        if (item != null) {
          setEnabled((CComponent)item, enabled);
        }
      }
    }
    for (CButtonMenu buttonMenu : (Collection<CButtonMenu>)this.buttonMenus.values())
      buttonMenu.setEnabled(enabled);
  }

  protected final void setEnabledAllChoices(boolean enabled)
  {
    for (int i = 0; i < getChildCount(); i++)
      setEnabledChoice(i, enabled);
  }

  /**
   * Applies to the child at this index in every context, and to the item at the same index in each
   * toolbar button menu.
   */
  protected final void setEnabledChoice(int index, boolean enabled)
  {
    Enumeration contexts = getContexts();
    while (contexts.hasMoreElements()) {
      Object context = contexts.nextElement();
      if ((getMenuChild(context) != null) && (getChildItem(context, index) != null)) {
        getChildItem(context, index).setEnabled(enabled);
      }
    }

    for (CButtonMenu buttonMenu : (Collection<CButtonMenu>)this.buttonMenus.values())
      buttonMenu.setEnabledMenuItem(index, enabled);
  }

  /**
   * A context's main item takes the change when present; otherwise each of its children does.
   */
  protected void setVisible(boolean visible)
  {
    Enumeration contexts = getContexts();
    while (contexts.hasMoreElements()) {
      Object context = contexts.nextElement();
      if (getMainItem(context) != null)
        getMainItem(context).setVisible(visible);
      else if (getMenuChild(context) != null) {
        for (int i = 0; i < getMenuChild(context).length; i++)
          if (getChildItem(context, i) != null)
            getChildItem(context, i).setVisible(visible);
      }
    }
  }

  /**
   * Checks in this order. Button-menu items go straight to choiceAction(index). A combo gives its
   * selected index. A main item shows the popup under itself for a button context and calls
   * buttonPressed, or calls choiceAction() for other types. A child item gives its index. Anything
   * else goes to unrecognizedAction.
   */
  public void actionPerformed(ActionEvent event)
  {
    Object source = event.getSource();
    CAbstractButton button = null;
    Object context = null;

    int index = -1;
    int choice = getButtonMenuItemIndex(source);

    if (choice >= 0) {
      choiceAction(choice);
    } else {
      if ((source instanceof CComboBox))
        choice = ((CComboBox)source).getSelectedIndex();
      else if ((source instanceof CAbstractButton)) {
        button = (CAbstractButton)source;

        context = findContext(button);

        choice = context == null ? getChildIndex(button) : -1;
      }
      if (choice < 0)
        if (context != null) {
          if (contextType(context) == 1) {
            CComponent mainItem = getMainItem(context);
            if (this.popupMenu != null) {
              this.popupMenu.show((Component)mainItem, 0, mainItem.getSize().height);
            }

            buttonPressed();
          }
          else {
            choiceAction();
          }
        }
        else {
          unrecognizedAction(event);
        }
      else {
        // A CButton child flips its current checked state. Other items pass the state they already
        // show. Every context is then updated before the hook runs.
        setChoice(choice, button instanceof CButton ? !isChecked(button) : isChecked(button));

        choiceAction(choice);
      }
    }
  }

  /**
   * Returns the first context whose main item is this button, or null.
   */
  private final Object findContext(CAbstractButton button) {
    Object context = null;
    Enumeration contexts = getContexts();
    while ((context == null) && (contexts.hasMoreElements())) {
      context = contexts.nextElement();

      if (getMainItem(context) != button)
        context = null;
    }
    return context;
  }

  /**
   * Scans each context's children from last to first and returns the index in the first context
   * that holds the button, or -1. Example: three children with the button at index 1 checks 2,
   * then finds 1.
   */
  private final int getChildIndex(CAbstractButton button) {
    int index = -1;
    Enumeration contexts = getContexts();
    while ((index < 0) && (contexts.hasMoreElements())) {
      Object context = contexts.nextElement();

      index = getMenuChild(context) != null ? getMenuChild(context).length : 0;

      do index--; while ((index >= 0) && (getChildItem(context, index) != button));
    }

    return index;
  }

  /**
   * Highest child index whose choice is set, or -1. Example: count 4 with choices at 0 and 2 gives
   * 2.
   */
  private final int findLastChoiceIndex() {
    int index = getChildCount();
    do index--; while ((index >= 0) && (!getChoice(index)));
    return index;
  }

  private final boolean isChecked(CAbstractButton button) {
    // Non-checkable children always read as unchecked. Checkbox menu items report their state and
    // CButtons their selected flag.
    return !isCheckbox(getChildIndex(button)) ? false : (button instanceof CCheckBoxMenuItem) ? ((CCheckBoxMenuItem)button).getState() : (button instanceof CButton) ? button.isSelected() : false;
  }

  /**
   * The first context that has a child at this index decides. A combo context without that child
   * decides by whether its selected index matches.
   */
  protected final boolean getChoice(int index)
  {
    Enumeration contexts = getContexts();
    while (contexts.hasMoreElements()) {
      Object context = contexts.nextElement();
      CAbstractButton childItem = getChildItem(context, index);
      if (childItem != null)
        return isChecked(childItem);
      if ((context instanceof CComboBox)) {
        return ((CComboBox)context).getSelectedIndex() == index;
      }
    }
    return false;
  }

  protected final void setChoice() {
    setChoice(true);
  }

  /**
   * Touches only main items: checkbox menu items and buttons, in every context.
   */
  protected final void setChoice(boolean selected) {
    Enumeration contexts = getContexts();
    while (contexts.hasMoreElements())
      setMainItemChoice(contexts.nextElement(), selected);
  }

  private final void setMainItemChoice(Object context, boolean selected)
  {
    CComponent mainItem = getMainItem(context);
    if ((mainItem instanceof CCheckBoxMenuItem))
      ((CCheckBoxMenuItem)mainItem).setState(selected);
    else if ((mainItem instanceof CButton))
      setSelected((CButton)mainItem, selected);
  }

  protected final void setChoice(int index)
  {
    setChoice(index, true);
  }

  /**
   * Example: count 3 and index 1 set the choices to false, true, false.
   */
  protected final void setExclusiveChoice(int index)
  {
    for (int i = 0; i < getChildCount(); i++)
      setChoice(i, i == index);
  }

  protected final void deselectChoices()
  {
    for (int i = 0; i < getChildCount(); i++)
      setChoice(i, false);
  }

  /**
   * An index past the end is clamped to the last child; for example, count 3 and index 7 act on
   * index 2. Negative indexes are not clamped.
   */
  protected final void setChoice(int index, boolean selected)
  {
    Enumeration contexts = getContexts();
    while (contexts.hasMoreElements())
      setChildChoice(contexts.nextElement(), index < getChildCount() ? index : getChildCount() - 1, selected);
  }

  private final void setChildChoice(Object context, int index, boolean selected)
  {
    byte type = contextType(context);

    // Exclusive toolbar path: a button-type context without a main item that is the remembered
    // toolbar, with a checkable child at this index.
    if ((type == 1) && (isCheckbox(index)) && (getMainItem(context) == null) && (getMenuChild(context) != null) && (getMenuChild(context).length > index) && (this.toolBarContext != null) && (context == this.toolBarContext))
    {
      CAbstractButton toolBarItem = getChildItem(context, index);
      // Clears the previous exclusive button first. Pressing that same button again keeps it
      // selected, so the toolbar group always keeps one selection.
      if ((isExclusion()) && (this.lastExclusiveButton != null))
      {
        if (toolBarItem == this.lastExclusiveButton) {
          selected = true;
        }
        setSelected(this.lastExclusiveButton, false);
      }
      setSelected(toolBarItem, selected);

      this.lastExclusiveButton = (selected ? toolBarItem : null);
    } else {
      // The popup is the menu's own popup, or the shared popup for button contexts. It is told
      // which child is selected.
      CPopupMenu menu = (getMainItem(context) instanceof CMenu) ? ((CMenu)getMainItem(context)).getCPopupMenu() : type == 1 ? this.popupMenu : null;

      if ((getMenuChild(context) != null) && (index >= 0) && (index < getMenuChild(context).length))
      {
        CAbstractButton childItem = getChildItem(context, index);
        if (menu != null) {
          menu.setSelected((Component)childItem);
        } else if ((type == 3) && (isMenuBuild(context)) && (selected)) {
          ((CComboBox)getMainItem(context)).setSelectedItem(childItem);
        }

        if (childItem != null) {
          // A plain CButton that is not checkable is always left unselected, so it does not stay
          // pressed.
          childItem.setSelected((childItem instanceof CButton) && (!isCheckbox(index)) ? false : selected);

          if ((childItem instanceof CCheckBoxMenuItem))
            ((CCheckBoxMenuItem)childItem).setState(selected);
        }
      }
    }
  }

  /**
   * Default reaction to a press of a button-type main item; subclasses may override it.
   */
  public void buttonPressed()
  {
    choiceAction();
  }

  /**
   * Empty hook for presses of a main item in a non-button context.
   */
  public void choiceAction() {
  }

  /**
   * Empty hook, called with the child index after the choice state has been updated.
   */
  public void choiceAction(int index) {
  }

  /**
   * Empty hook for action events whose source is not recognized.
   */
  public void unrecognizedAction(ActionEvent event)
  {
  }

  /**
   * Gives a setupItem view mask: 0 or 1 give 2 (second part only), 2 or 3 give 3 (both parts), -1
   * gives 1 (first part only), and anything else gives 0.
   */
  private int mapImagePriority(byte priority) {
    switch (priority) { case 0:
    case 1:
      return 2;
    case 2:
    case 3:
      return 3;
    case -1: return 1; }
    return 0;
  }

  protected void setMenuImagePriority(byte priority)
  {
    // Changes only the menu context type; the other types keep their views.
    setItemView((byte)0, mapImagePriority(priority));
  }

  /**
   * Reparses the child keys, then reapplies text to existing buttons using each context type's
   * view. The loop runs over the existing buttons, so the new table is read at those same indexes.
   */
  protected void setupChildItems(String[][] keys)
  {
    parseChildResource(keys);
    // Walks only contexts that already have child items.
    Enumeration contexts = getMenuChildren().keys();
    while (contexts.hasMoreElements()) {
      Object context = contexts.nextElement();
      byte type = contextType(context);

      int view = getItemView(type);
      keys = getChildResources(type);
      CAbstractButton[] buttons = getMenuChild(context);
      for (int j = 0; (buttons != null) && (j < buttons.length); j++)
        setupItem(buttons[j], j, keys[j], view);
    }
  }

  private void setButtonMenu(CContainer container, CButtonMenu buttonMenu) {
    this.buttonMenus.put(container, buttonMenu);
  }

  private CButtonMenu getButtonMenu(CContainer container)
  {
    return (CButtonMenu)this.buttonMenus.get(container);
  }

  /**
   * Index of the item in the first button menu that contains it, or -1 when none does.
   */
  private int getButtonMenuItemIndex(Object item) {
    int index = -1;
    Iterator iterator = this.buttonMenus.entrySet().iterator();
    while ((index < 0) && (iterator.hasNext()))
    {
      Map.Entry entry = (Map.Entry)iterator.next();
      CButtonMenu buttonMenu = (CButtonMenu)entry.getValue();
      index = buttonMenu.getItemIndex(item);
    }
    return index;
  }

  /**
   * Fills the menu with one CMenuItem per child, each showing both parts and reporting to this
   * action. The starting selection is read from the profile, defaulting to 0.
   */
  private CButtonMenu createButtonMenu(Object context, int orientation)
  {
    CButtonMenu buttonMenu = GUIFactory.createButtonMenu(orientation);
    if (buttonMenu != null) {
      for (int i = 0; i < getChildCount(); i++) {
        String[] parts = getChildRow(context, i);
        CMenuItem menuItem = GUIFactory.createMenuItem();
        if (menuItem != null) {
          setupItem(menuItem, i, parts, 3);

          menuItem.addActionListener(this);
          buttonMenu.add(menuItem);
        }
      }
      // The saved selection is stored under the option name BUTTONPOPUP_ plus the main item's
      // text. Without a main resource for this context, the text is null.
      String text = Resources.getText(getMainResource(context, (byte)0));
      int selectedIndex = getPerformer().getProfile().getInteger("Options", "BUTTONPOPUP_" + text, 0);

      buttonMenu.setName(text);
      buttonMenu.setSelectedIndex(selectedIndex);

      buttonMenu.addListSelectionListener(new ButtonPopupSelectionListener(this, text));
    }
    return buttonMenu;
  }

  /**
   * Does nothing when the profile already holds a non-negative selection for this menu's name.
   * Otherwise it selects the first item whose text equals the text of the key's first part. With
   * no match the selection is left as it is.
   */
  protected void setButtonPopupDefaultItem(CButtonMenu buttonMenu, String key)
  {
    int index;
    if ((index = getPerformer().getProfile().getInteger("Options", "BUTTONPOPUP_" + buttonMenu.getName(), -1)) >= 0)
      return;
    index = -1;
    String text = Resources.getText(Resources.nextPart(loadResourceStringBuffer(key)));
    if (text != null) {
      Component[] components = buttonMenu.getMenuComponents();
      for (int i = 0; (components != null) && (i < components.length); i++)
        if (text.equals(((CMenuItem)components[i]).getText())) {
          index = i;
          break;
        }
    }
    if (index != -1)
      buttonMenu.setSelectedIndex(index);
  }
}
