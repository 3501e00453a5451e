package com.melsanor.ecadaction;

import com.melsanor.core.LayerSet;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CPopupMenuSeparator;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.vueaction.VueActionCombo;
import com.melsanor.vueaction.VueActionMultiMenuWithCombo;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Vector;

/**
 * PCB layer set menu.
 */

public class EcadActionViewPCBViews extends VueActionMultiMenuWithCombo {

  ///////////////////////////////////////////////////////////////////////
  // private members
  ///////////////////////////////////////////////////////////////////////
  /**
   * If menu items is larger than 15, we only need add a menu item named
   * ALL_LAYER_SETS_.
   */
  private static final String ALL_LAYER_SETS_ITEM = "ALL_LAYER_SETS_";

  /**
   * maximum number of menu items
   */
  private static final int MAX_MENU_ITEMS = 15;

  /**
   * default views which group should add default action
   */
  private static final String[] DEFAULT_VIEW_ACTIONS = {
      "ECAD_VIEW_PCB_DEFAULT",
      "ECAD_VIEW_PCB_TOP",
      "ECAD_VIEW_PCB_BOTTOM",
  };

  /**
   * an action name for the ecad views menu
   */
  private static final String LAYER_SETS_ACTION_NAME =
      "ECAD_VIEW_LAYER_SETS";

  /**
   * "User Defined"
   */
  private static final String USER_DEFINED = "User Defined";

  /**
   * selected layer set name
   */
  private String selectedLayerSet = null;

  /**
   * no layersets flag.
   */
  private boolean noLayerSets = false;

  /**
   * layer set name array.
   */
  private String[] layerSetNames = null;

  /**
   * all the view context
   */
  private Vector contextViews = new Vector();

  /**
   * action combo;
   */
  private LayerSetsCombo layerSetsCombo = null;

  ///////////////////////////////////////////////////////////////////////
  // constructors
  ///////////////////////////////////////////////////////////////////////
  /**
   * Constructor
   */
  public EcadActionViewPCBViews() {
    super(LAYER_SETS_ACTION_NAME, LAYER_SETS_ACTION_NAME,
          DEFAULT_VIEW_ACTIONS);
    setItemView((byte) 0, 1);
    setItemView((byte) 1, 1);
    layerSetsCombo =
        new LayerSetsCombo();
    setCombo(layerSetsCombo);
    setModelListener(true);
    setCollaborationEventListener(true);
    setViewListener(true);
    setMarkupListener(true);
  }

  ///////////////////////////////////////////////////////////////////////
  //  methods from superclass
  ///////////////////////////////////////////////////////////////////////
  /**
   * Add the group to the viewContext and initialize the menus.
   *
   * @param context      Unit of interface to add menus to.
   * @param view         Menu or menu bar to add the menus to.
   */
  public void addViewToContext(Object context, String view) {
    // Each context is recorded only once, so rebuildMenus does not process the same menu twice.
    if (!contextViews.contains(context)) {
      contextViews.addElement(context);
    }
    super.addViewToContext(context, view, true);
  }


  //////////////////////////////////////////////////////////////
  //  methods
  //////////////////////////////////////////////////////////////
  /**
   * Refresh the menu items.
   *
   * @param buildDefault flag to rebuild the default items, e.g. if true then
   *   create menu items with engDefault etc.
   */
  private void refreshMenus(boolean buildDefault) {

    // Menus are rebuilt only on ECAD pages; selectedLayerSet also keeps its old value elsewhere.
    if (!getPerformer().isEcadPage()) {
      return;
    }

    rebuildMenus(buildDefault);

    if (layerSetsCombo != null) {
      layerSetsCombo.update();
    }
    // The selection is re-read after the rebuild, so actionPerformed compares against the
    // controller's real current set.
    selectedLayerSet = getController2D().getCurrentLayerSet();
  }

  /**
   * update menu items
   *
   * @param buildDefault flag to rebuild the default items, e.g. if true then
   *   create menu items with engDefault etc.
   */
  private void rebuildMenus(boolean buildDefault) {
    Object context = null;
    Object menu = null;
    CMenu menu0 = null;
    String[] names = null;
    String[] customNames = null;

    // iterate view context and update menu items.
    for (int i = 0; i < contextViews.size(); ++i) {
      //	get context object, can be menu, menu bar or popup menu
      context = contextViews.elementAt(i);
      if (!(context instanceof CMenu || context instanceof CPopupMenu)) {
        // only menu and popup menu is supported.
        continue;
      }
      // get sub menu
      menu = getMenuFor(context);
      if (menu instanceof CMenu) {
        // remove the items
        menu0 = (CMenu) menu;
        // Old separators and the "all layer sets" entry are removed first, so repeated rebuilds do
        // not stack them.
        removeManagedItems(menu0);
        names = getLayerSetNames();
        // create default if necessary
        if (buildDefault) {
          populateDefaultMenu(menu0);
          if (names != null && names.length > 0) {
            // File layer sets are inserted from position 3, right after the three default entries
            // added by populateDefaultMenu.
            int index = 3;
            for (int j = 0; j < names.length; ++j) {
              if (!hasItem(menu, names[j])) {
                addItemAt(menu, names[j], index++);
              }
            }
          }
        }
        // modify menu
        customNames = getCustomLayerSetNames();
        // Stale custom entries are removed, but file layer set names are kept by removeItemsNotIn.
        removeItemsNotIn(menu, customNames);
        if (customNames != null) {
          for (int j = 0; j < customNames.length; ++j) {
            // "User Defined" is never listed as a menu entry; it only appears in the combo when it
            // is current.
            if (!hasItem(menu, customNames[j]) && !isUserDefined(customNames[j])) {
              addItem(menu, customNames[j]);
            }
          }
        }
        // if there are too many items, we need only one item.
        int itemCount = (names != null ? names.length : 0) +
            (customNames != null ? customNames.length : 0);
        // Example: 10 file sets plus 7 custom sets gives 17, which is over 15, so one entry
        // opening the full layers dialog is appended.
        if (itemCount > MAX_MENU_ITEMS) {
          appendAllLayerSetsItem(menu0);
        }
      }
    }
  }

  /**
   * Delete menu items that were created by this action. Our managed items
   * includes separator and "ALL_LAYER_SETS_".
   *
   * @param menu CMenu
   */
  private void removeManagedItems(CMenu menu) {
    String name = null;
    Component[] items = null;

    items = menu.getMenuComponents();
    // An empty menu needs no cleanup.
    if (items == null || items.length == 0) {
      return;
    }

    // Considering all components deleted are our own, so just remove them.
    for (int i = 0; i < items.length; ++i) {
      if (items[i] instanceof CPopupMenuSeparator) {
        menu.remove(items[i]);
      }
      else if (items[i] instanceof CMenuItem) {
        name = ((CMenuItem) items[i]).getName();
        if (name != null && name.equals(ALL_LAYER_SETS_ITEM)) {
          menu.remove(items[i]);
        }
      }
    }
  }

  /**
   * append the dialog item into the menu
   *
   * @param menu the menu to append
   */
  private void appendAllLayerSetsItem(CMenu menu) {
    CMenuItem item = null;

    menu.add((Component) GUIFactory.createPopupMenuSeparator());

    item = createItem(loadResourceString(ALL_LAYER_SETS_ITEM));
    item.setName(ALL_LAYER_SETS_ITEM);
    menu.add(item);
  }

  /**
   * populate all the default items into the menu
   *
   * @param menu the CMenu
   */
  private void populateDefaultMenu(CMenu menu) {
    // Everything is cleared, including inserted layer set names, so buildDefault=true starts the
    // menu from scratch.
    menu.removeAll();

    // Setup default layer sets.
    if (isLayerSetEditable()) {
      menu.setEnabled(true);
      menu.add(createItem("(Default)"));
      menu.add(createItem("Top (Default)"));
      menu.add(createItem("Bottom (Default)"));
    }
    else {
      // When layer sets cannot be edited, the menu is left empty and disabled.
      menu.setEnabled(false);
    }
  }

  /**
   * Get names of layer sets in the current lay file.
   *
   * @return A String array that contains the names.
   */
  private String[] getLayerSetNames() {
    Vue2DEntity entity = null;
    Enumeration en = null;
    Vector vector = null;

    // The name list is cached; onFileEvent clears it when the file content changes.
    if (layerSetNames == null || layerSetNames.length == 0) {
      en = getController2D().getEntities("LAYERSET");
      if (en != null) {
        vector = new Vector();
        while (en.hasMoreElements()) {
          vector.addElement(en.nextElement());
        }

        layerSetNames = new String[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
          entity = (Vue2DEntity) vector.elementAt(i);
          layerSetNames[i] = entity.getName();
        }
      }
    }

    if (layerSetNames == null || layerSetNames.length == 0) {
      // noLayerSets lets a later model event of type 3 retry the rebuild once layer sets become
      // available.
      noLayerSets = true;
    }
    else {
      noLayerSets = false;
    }

    return layerSetNames;
  }

  /**
   * Get names of custom layer sets.
   *
   * @return A String array that contains the names.
   */
  private String[] getCustomLayerSetNames() {
    Vue2DEntity entity = null;
    Enumeration en = null;
    Vector vector = null;
    String[] names = null;

    en = getController2D().getCustomEntities().getEntities("LAYERSET");
    if (en == null) {
      return null;
    }

    vector = new Vector();
    while (en.hasMoreElements()) {
      entity = (Vue2DEntity) en.nextElement();
      // Entities with no matching custom layer set in the controller are left out.
      if (getController2D().getCustomLayerSet(entity.getName()) != null) {
        vector.addElement(entity.getName());
      }
    }

    if (vector.size() > 0) {
      names = new String[vector.size()];
      vector.copyInto(names);
    }

    return names;
  }

  /**
   * get the menu from frame.
   *
   * @param context The unit where menu is located.
   *
   * @return The menu or menu bar.
   */
  private CMenu getMenuFor(Object context) {
    return (CMenu) getMainItem(context);
  }

  /**
   * add menu item to the menu.
   *
   * @param context The unit where menu is located.
   * @param name    Name of the new menu item.
   */
  private void addItem(Object context, String name) {
    addItemAt(context, name, -1);
  }

  /**
   * add new menu item.
   *
   * @param context The menu object.
   * @param name    The name of the new item.
   * @param index   The insert position.
   */
  private void addItemAt(Object context, String name, int index) {
    CMenuItem item = null;
    int number = 0;

    item = createItem(name);

    if (context instanceof CMenu) {
      // if there are too many items already, we don't need add new one
      number = countMenuItems((CMenu) context);
      // Once 15 items exist, further names are silently dropped; the "all layer sets" entry still
      // gives access to them.
      if (number >= MAX_MENU_ITEMS) {
        return;
      }
      // insert to menu.
      if (index == -1) {
        ( (CMenu) context).add(item);
      }
      else {
        ( (CMenu) context).insert(item, index);
      }
    }
    else if (context instanceof CPopupMenu) {
      // insert to menu.
      if (index == -1) {
        ( (CPopupMenu) context).add(item);
      }
      else {
        ( (CPopupMenu) context).insert(item, index);
      }
    }
  }

  /**
   * count number of menu items
   *
   * @param menu  the CMenu
   * @return an int value.
   */
  private int countMenuItems(CMenu menu) {
    Component[] components = null;
    int counter = 0;

    components = menu.getMenuComponents();

    // Separators are not counted; only real menu items count toward the limit.
    for (int i = 0; i < components.length; ++i) {
      if (components[i] instanceof CMenuItem) {
        ++counter;
      }
    }

    return counter;
  }

  /**
   * create a CMenuItem and initialize it
   *
   * @param name String
   * @return CMenuItem
   */
  private CMenuItem createItem(String name) {
    CMenuItem item = GUIFactory.createMenuItem();

    item.setEnabled(true);
    item.setName(name);
    item.setText(name);
    item.addActionListener(this);

    return item;
  }

  /**
   * Remove the menu items from current object who isn't in the layer set
   * name list.
   *
  * @param context The unit where the menu is located.
   * @param names   The layer set names.
   */
  private void removeItemsNotIn(Object context, String[] names) 
  {
    CMenu menu = null;
    CMenuItem item = null;
    Component[] items = null;
    String name = null;
    boolean canDelete = false;

    if (!(context instanceof CMenu)) {
      return;
    }

    menu = (CMenu) context;
    items = menu.getMenuComponents();
    if (items == null) {
      return;
    }

    for (int i = 0; i < items.length; ++i) {
      if (items[i] == null || !(items[i] instanceof CMenuItem)) {
        continue;
      }
      item = (CMenuItem) items[i];
      name = item.getName();
      if (name == null) {
        name = item.getText();
      }
      // Names of file layer sets are never removed here. If the file has no layer sets,
      // containsLayerSetName returns true, so nothing is removed at all.
      if (name == null || containsLayerSetName(name)) {
        continue;
      }
      canDelete = true;
      if (names != null) {
        for (int j = 0; j < names.length; ++j) {
          if (names[j].equals(name)) {
            canDelete = false;
            break;
          }
        }
      }
      if (canDelete) {
        menu.remove(item);
      }
    }
  }

  /**
   * Check wether name is in the layer set name list.
   *
   * @param name String
   * @return true if name is in the list.
   */
  private boolean containsLayerSetName(String name) {
    boolean found = false;
    String[] names = null;

    names = getLayerSetNames();
    if (names == null || names.length == 0) {
      return true;
    }

    for (int i = 0; i < names.length; ++i) {
      if (name.equals(names[i])) {
        found = true;
        break;
      }
    }

    return found;
  }

  /**
   * Check whether the menu item name is "User Defined".
   *
   * @param name String
   * @return true if name is "User Defined".
   */
  private boolean isUserDefined(String name) {
    return name.equals(USER_DEFINED);
  }


  /**
   * Check if the object has a menu item of the same name.
   *
   * @param context    the unit at which the menu is being searched.
   * @param itemName   the name of the menu item
   * @return  true if an item of the given name exists, false otherwise.
   */
  private boolean hasItem(Object context, String itemName) {
    boolean exist = false;
    CMenu menu = null;
    Component[] menuComponents = null;
    String name = null;
    CMenuItem item = null;

    if (!(context instanceof CMenu)) {
      return false;
    }

    menu = (CMenu) context;
    menuComponents = menu.getMenuComponents();
    if (menuComponents == null) {
      return false;
    }
    // Names are compared after trimming both sides, so " Top" and "Top" count as the same item.
    itemName = itemName.trim();

    for (int i = 0; i < menuComponents.length; ++i) {
      if (menuComponents[i] == null ||
          !(menuComponents[i] instanceof CMenuItem)) {
        continue;
      }
      item = (CMenuItem) menuComponents[i];
      name = item.getName();
      if (name == null) {
        name = item.getText();
      }

      if (name != null) {
        exist = name.trim().equals(itemName);
        if (exist) {
          break;
        }
      }
    }

    return exist;
  }

  /**
   * Apply the selected layer set
   *
   * @param  event the action event which needs to be handled.
   */
  public void actionPerformed(ActionEvent event) {
    Object source = null;
    String name = null;


    source = event.getSource();
    if (source instanceof CMenuItem) {
      name = ( (CMenuItem) source).getName();

      // Menu item names come from setName in createItem, so a null name would throw here.
      if (name.equals(ALL_LAYER_SETS_ITEM)) {
        // popup all layers dialog;
        EcadActionViewLayers.showLayersDialog(getFrame());
      }
      else if (name.equals(selectedLayerSet)) {
        // do nothing if user select what it is.
        return;
      }
      else {
        selectedLayerSet = name;
        applyCurrentLayerSet();
        if (layerSetsCombo != null) {
          layerSetsCombo.update();
        }
      }
    }
  }

  /**
   * return the Vue2DController.
   *
   * @return Vue2DController
   */
  private Vue2DController getController2D() {
    return getPerformer().getController().get2DController();
  }

  /**
   * Find the layer set by the name
   *
   * @param name String
   * @return LayerSet or null if can't find.
   */
  private LayerSet findLayerSet(String name) {
    LayerSet layerSet = null;

    // Layer sets from the file take priority over custom sets with the same name.
    layerSet = getController2D().getLayerSet(name);
    if (layerSet == null) {
      layerSet = getController2D().getCustomLayerSet(name);
    }

    return layerSet;
  }

  /**
   * set current layer set name.
   */
  private void applyCurrentLayerSet() {
    LayerSet layerSet = null;
    LayerSetApplyJob job = null;

    layerSet = findLayerSet(selectedLayerSet);

    if (layerSet == null) {
      // set this flag to refresh this menu
      noLayerSets = true;
    }
    else {
      if (layerSet.isPartial()) {
        // A partial set is shown as "User Defined", because the resulting layer state does not
        // match a named set.
        selectedLayerSet = USER_DEFINED;
      }

      // The layer set is applied through a job on the root job group rather than directly on this
      // thread.
      job = new LayerSetApplyJob(this, "Apply Layer Set", layerSet);
      getPerformer().getRootJobGroup().add(job);
    }
  }


  /**
   * This routine is dispatched by the view bean when it
   * receives information about a data event.
   *
   * @param  event the fileEvent which needs to be handled
   */
  public void onFileEvent(VueEvent event) {
    switch (event.getEvent()) {
    case VueEvent.ONACTIVEVIEW:
      setEnabledByCurrentState();
      refreshMenus(true);
      break;

    case VueEvent.ONSETTINGFILE:
      setEnabled(false);
      break;

    case VueEvent.ONSETFILE:
    case VueEvent.ONREGENERATE:
    case VueEvent.ONSETPAGE:
      // forget the cached layer set names and rebuild all menu items.
      layerSetNames = null;
      noLayerSets = false;
      refreshMenus(true);
      break;

    }
  }

  /**
   * Menu refresh method
   *
   * @param vueEvent VueEvent
   */
  public void onMarkupEvent(VueEvent vueEvent) {
    refreshMenus(false);
  }

  /**
   * This method is called by the vue bean when new
   * information is added to the file
   *
   * @param  vueModelEvent the Model Event that is triggered by the server
   */
  public void onModelEvent(VueModelEvent vueModelEvent) {
    if (!getPerformer().isEcadPage()) {
      return;
    }

    switch (vueModelEvent.getType()) {
    case VueModelEvent.ONENTITYCHANGED:
      // Model events of type 3 rebuild only after an earlier lookup found no layer sets.
      if (noLayerSets) {
        refreshMenus(true);
      }
      break;
    case VueModelEvent.ONCUSTOMENTITIESCHANGED:
      refreshMenus(false);
      break;
    }
  }

  /**
   * onViewEvent
   *
   * @param vueEvent VueEvent
   */
  public void onViewEvent(VueEvent vueEvent) {
    switch (vueEvent.getEvent()) {
    case VueEvent.ONVIEWCHANGED:
      setEnabledByCurrentState();
      break;
    }
  }

  /**
   * This routine is called internally by the VueActionMultiMenu
   * class to set the enabling flags for itself and all of its
   * sublevel menus/buttons.
   */
  protected void enableAll() {
    boolean enabled = false;

    enabled = isLayerSetEditable();
    setEnabled(enabled);
  }

  /**
   * check if in editing mode for layer set.
   *
   * @return a boolean value.
   */
  private boolean isLayerSetEditable() {
    boolean enabled = false;
    VueBean vueBean = null;
    PAN_CtlFileInfo fileInfo = null;

    vueBean = getPerformer();

    if (vueBean.isEcadPage() && vueBean.getBlock() == 0) {
      fileInfo = vueBean.getFileInfo();
      // Editing requires an ECAD page, block 0, and hint bit 0x100000 set in the file info.
      if (fileInfo != null && (fileInfo.getHints() &
                               0x100000) != 0) {
        enabled = true;
      }
    }
    return enabled;
  }

  ///////////////////////////////////////////////////////////////////////
  // class LayerSetsCombo
  ///////////////////////////////////////////////////////////////////////
  /**
   * The layer set combo.
   */
  public class LayerSetsCombo extends VueActionCombo  {

    private boolean suppressChoice = false;
    /**
     * constructor
     */
    public LayerSetsCombo() {
      super(null);
    }

    /**
     * addViewToContext
     *
     * @param context Object
     * @param view String
     */
    public void addViewToContext(Object context, String view) {
      super.addViewToContext(context, view);

      setDefaultValues();
    }

    /**
     * set values
     */
    public void setDefaultValues() {
      String[] list = {
          "(Default)",
          "Top (Default)",
          "Bottom (Default)",
      };
      setValues(list);
    }
    /**
     * When operate choic in comb, this method will be call back to set the
     * selected layer set.
     *
     * @param selectedIndex int
     */
    public void choiceAction(int selectedIndex) {
      String layerSetName = null;

      // Set while update() changes the selection in code, so that change is not treated as a user
      // choice and applied again.
      if (suppressChoice) {
        return;
      }

      layerSetName = (String) getCombo().getItemAt(selectedIndex);

      // "User Defined" has no stored set to apply, so choosing it does nothing.
      if (layerSetName.equals(USER_DEFINED)) {
        // do nothing to "User Defined"
        return;
      }

      if (layerSetName.equals(selectedLayerSet)) {
        // do nothing if select what it is.
        return;
      }

      selectedLayerSet = layerSetName;

      applyCurrentLayerSet();
      // refresh layer sets
      update();
    }

    /**
     * Changes the contents of the combo box.
     */
    public void update() {
      String[] layerSetList = null;
      String[] customLayerList = null;
      Vector valueList = null;
      String currentLayerSet = null;
      String[] values = null;

      // The order is file sets, then custom sets, then "User Defined" only when it is current.
      layerSetList = getLayerSetNames();
      customLayerList = getCustomLayerSetNames();

      valueList = new Vector();

      // engineering layerset
      if (layerSetList != null) {
        for (int i = 0; i < layerSetList.length; ++i) {
          valueList.addElement(layerSetList[i]);
        }
      }

      // custom layerset
      if (customLayerList != null) {
        for (int i = 0; i < customLayerList.length; ++i) {
          valueList.addElement(customLayerList[i]);
        }
      }

      // current layerset
      currentLayerSet = getController2D().getCurrentLayerSet();
      if (currentLayerSet != null &&
    	  currentLayerSet.equals(USER_DEFINED) ) {
        valueList.addElement(USER_DEFINED);
      }

      values = new String[valueList.size()];
      valueList.copyInto(values);
      setValues(values);
      // The finally block resets the flag even if setSelectedItem throws; otherwise the combo
      // would ignore every later user choice.
      try {
        suppressChoice = true;
        if (getCombo() != null) {
          if (currentLayerSet != null) {
            getCombo().setSelectedItem(currentLayerSet);
          }
          else {
            getCombo().setSelectedItem("(Default)");
          }
        }
      }
      finally {
        suppressChoice = false;
      }
    }
  }

  /** Accessor for LayerSetApplyJob. */
  static String getSelectedLayerSet(EcadActionViewPCBViews views) {
    return views.selectedLayerSet;
  }
}// end of class EcadActionViewPCBViews
