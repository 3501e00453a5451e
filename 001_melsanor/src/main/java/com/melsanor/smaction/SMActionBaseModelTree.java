/*
 * Shows the 3D model's entity hierarchy as a one-column tree table docked in a toolbar or tabbed
 * pane, and keeps the tree's row selection and the 3D controller's selection in step.
 * attachToToolBar builds the widgets once. updateTree then fills them through rebuildTree and
 * addEntityNodes whenever the page changes. itemsByEntity maps each entity to its row, so model
 * events can find the row to update. Clicks on the tree push entities into the selector, while
 * selection events from the model expand ancestors and select the matching rows; updatingSelection
 * stops that echo from going back. A currentPage of -1 means the next updateTree must rebuild.
 */
package com.melsanor.smaction;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTableTree;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.event.CListActionEvent;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.RMBTrigger;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.util.Hashtable;
import java.util.Vector;

public class SMActionBaseModelTree
  extends VueActionMultiMenu
  implements RMBTrigger
{
  private static final int DEFAULT_EXPAND_LEVEL = 3;
  private static final int MODE_NONE = 0;
  private static final int MODE_EXPAND = 1;
  /**
   * Menu choice indexes follow this order: index 0 expands and index 1 collapses in choiceAction.
   */
  private static final String[] menuLabels = { "ExpandAllChildren", "CollapseAllChildren" };
  private static final String[] menuKeys = { "EXPAND_ALL_CHILDREN", "COLLAPSE_ALL_CHILDREN" };
  protected static final int ROW_NONE = 0;
  protected static final int ROW_SINGLE = 1;
  protected static final int ROW_HEIGHT = 30;
  protected static final int ROW_SPACING = 25;
  protected static final int COLUMN_WIDTH = 140;
  protected static final int PANEL_SIZE = 220;
  /**
   * Null until attachToToolBar and again after removeViewFromContext; most methods dereference it
   * directly, so they need the tree to be attached.
   */
  private CTableTree treeTable = null;
  private CScrollPane scrollPane = null;
  private CMutableTreeNode rootNode = null;
  private CToolBar contextToolBar = null;
  private ComponentAdapter toolBarListener = null;
  /**
   * Page the tree was last built for; clearTree and the file events set it to -1 so the next
   * updateTree sees a different page and rebuilds.
   */
  private int currentPage = -1;
  /**
   * Deepest level opened while building; rebuildTree rereads it from the profile each time.
   */
  private int expandLevel = 3;
  /**
   * Selection background captured when the tree is created, used whenever the frame has no
   * selection color property.
   */
  private Color savedSelectionColor = null;
  /**
   * Entity to BaseTreeRow map, filled by addEntityNodes and emptied by clearTree; entities
   * filtered out of the tree have no entry and look up as null.
   */
  private Hashtable itemsByEntity = new Hashtable();
  /**
   * True while onSelectionChanged writes rows into the tree, so actionPerformed does not send that
   * selection back to the controller.
   */
  private boolean updatingSelection = false;
  
  /**
   * The expand/collapse keys and labels become the menu entries, in the order choiceAction relies
   * on.
   */
  public SMActionBaseModelTree()
  {
    super((String)null, null, (String)null, menuKeys, menuLabels);
    setExclusion(false);
    setItemView((byte)0, 1);
    setModelListener(true);
  }
  
  /**
   * Toolbar views receive the tree panel instead of the default handling; any other view goes to
   * the superclass.
   */
  public void addViewToContext(Object objView, String viewName)
  {
    if ((objView instanceof CToolBar)) {
      attachToToolBar((CToolBar)objView);
    } else {
      super.addViewToContext(objView, viewName);
    }
  }
  
  /**
   * Detaching a toolbar also throws the tree away: with treeTable and rootNode null, the next
   * attachToToolBar builds fresh widgets.
   */
  public void removeViewFromContext(Object objView)
  {
    super.removeViewFromContext(objView);
    if ((objView instanceof CToolBar))
    {
      ((CToolBar)objView).getName();
      if (this.scrollPane != null)
      {
        ((CToolBar)objView).remove(this.scrollPane);
        this.scrollPane = null;
        this.contextToolBar = null;
      }
      clearTree();
      this.treeTable = null;
      this.rootNode = null;
    }
  }
  
  public boolean isContextVisible()
  {
    return (this.contextToolBar != null) && (this.contextToolBar.isVisible());
  }
  
  public CMutableTreeNode getRoot()
  {
    return this.rootNode;
  }
  
  public CTableTree getModelTree()
  {
    return this.treeTable;
  }
  
  /**
   * Choice 0 expands and choice 1 collapses the whole subtree of every selected row; other indexes
   * do nothing.
   */
  public void choiceAction(int choice)
  {
    switch (choice)
    {
    case 0: 
      setRowsExpanded(getSelectedRows(), true);
      break;
    case 1: 
      setRowsExpanded(getSelectedRows(), false);
    }
  }
  
  /**
   * Returns whether any node changed. Expanding also opens each selected row node itself, while
   * collapsing only closes its descendants, so the selected row stays open with its direct
   * children folded. Example: collapsing row A with expanded child B and collapsed child C closes
   * B only and returns true.
   */
  private boolean setRowsExpanded(int[] rows, boolean expanded)
  {
    if ((rows == null) || (rows.length == 0)) {
      return false;
    }
    boolean changed = false;
    
    // The 3D selection is captured before the refresh and set again afterwards, so the same
    // entities stay selected once the rows are rebuilt.
    VueEntity[] tmpSelection = get3DController().getSelector().get();
    for (int i = 0; i < rows.length; i++)
    {
      CMutableTreeNode rowNode = getNodeAtRow(rows[i]);
      if ((expanded) && (!rowNode.isExpanded()))
      {
        rowNode.setExpanded(expanded);
        changed = true;
      }
      // The recursive call is written first so it runs even when changed is already true; with the
      // operands swapped, the || would skip it.
      changed = setChildrenExpanded(rowNode, expanded) || changed;
    }
    if (changed)
    {
      refreshTree();
      get3DController().getSelector().set(tmpSelection);
    }
    return changed;
  }
  
  /**
   * Depth-first walk that sets every descendant of parent, but not parent itself, to the given
   * state; returns true if at least one node actually flipped.
   */
  private boolean setChildrenExpanded(CMutableTreeNode parent, boolean expanded)
  {
    if (parent == null) {
      return false;
    }
    boolean changed = false;
    
    int childrenCount = parent.getChildCount();
    for (int i = 0; i < childrenCount; i++)
    {
      CMutableTreeNode child = parent.getChildNodeAt(i);
      if (child.isExpanded() != expanded)
      {
        child.setExpanded(expanded);
        changed = true;
      }
      changed = setChildrenExpanded(child, expanded) || changed;
    }
    return changed;
  }
  
  public void actionPerformed(ActionEvent evt)
  {
    try
    {
      // Frame properties can change between events, so the deselection mode and selection color
      // are reapplied before each event is handled.
      applyDeselectionSettings();
      
      Object source = evt.getSource();
      if (!(source instanceof CTableTree))
      {
        super.actionPerformed(evt);
        return;
      }
      else if ((this.contextToolBar == null) || (!this.contextToolBar.isVisible()) || (!(evt instanceof CListActionEvent))) {
        return;
      }
      if (!isTreeLocked(this))
      {
        int clickedCol = ((CListActionEvent)evt).getColumn();
        // While onSelectionChanged is selecting rows, the events it triggers must not be fed back
        // into the selector.
        if (!this.updatingSelection) {
          // A click in any column right of the tree column leaves the 3D selection alone and
          // resets the tree to match the model instead.
          if (clickedCol > 0)
          {
            syncSelectionFromModel();
            return;
          }
          // Clicks in column 0 make the selected rows' entities the 3D selection.
          setSelectedEntities(getSelectedEntities());
        }
      }
    }
    catch (Exception exception)
    {
      // Errors are logged and swallowed, so that event is simply dropped.
      Messages.debugMsg(100, "Exception while processing action event.", exception);
    }
  }
  
  public void onFileEvent(VueEvent objVueEvent)
  {
    // ONREGENERATE with a TRUE parameter leaves the tree alone. Otherwise it, ONSETFILE and
    // ONSETPAGE fall through to reset the page and entity map, then run the ONACTIVEVIEW steps.
    switch (objVueEvent.getEvent())
    {
    case VueEvent.ONREGENERATE: 
      if (Boolean.TRUE.equals(objVueEvent.getParameter())) {
        break;
      }
      // otherwise handled like a new model
    case VueEvent.ONSETFILE: 
    case VueEvent.ONSETPAGE: 
      this.currentPage = -1;
      this.itemsByEntity.clear();
      // rebuild the tree
    case VueEvent.ONACTIVEVIEW: 
      // For ONACTIVEVIEW alone currentPage is kept, so updateTree rebuilds only if the page
      // differs.
      updateTree();
      viewActivated();
      setEnabledByCurrentState();
      break;
    // A settings file disables the action and marks the tree stale without rebuilding it now.
    case VueEvent.ONSETTINGFILE: 
      setEnabled(false);
      this.currentPage = -1;
    }
  }
  
  /**
   * Keeps the tree read-only while isTreeLocked holds; without a tree nothing happens.
   */
  protected void setEnabledByCurrentState()
  {
    if (isTreeLocked(this))
    {
      if (this.treeTable != null) {
        this.treeTable.setEnabled(false);
      }
    }
    else if (this.treeTable != null) {
      this.treeTable.setEnabled(true);
    }
  }
  
  public void onModelEvent(VueModelEvent evt)
  {
    // Model events are ignored unless a 3D page is current and the tree panel is visible.
    if ((!getPerformer().is3dPage()) || (!isContextVisible())) {
      return;
    }
    switch (evt.getType())
    {
    case VueModelEvent.ONENTITYATTRIBUTE: 
      handleAttributeEvent(evt);
      break;
    case VueModelEvent.ONSELECTIONCHANGED: 
      onSelectionChanged(evt);
      break;
    case VueModelEvent.ONTREECHANGED: 
      onVisibilityChanged(evt);
    }
  }
  
  /**
   * Only the three visibility attributes matter. The target may be one entity or an array of them;
   * any other target is ignored.
   */
  protected void handleAttributeEvent(VueModelEvent evt)
  {
    Object argument = evt.getArgument();
    if (!isTreeAttribute(argument)) {
      return;
    }
    Object target = evt.getTarget();
    if ((target instanceof VueEntity)) {
      applyAttributeChange(evt, (VueEntity)target, argument);
    } else if ((target instanceof VueEntity[])) {
      VueEntity[] targets = (VueEntity[])target;
      for (int i = 0; i < targets.length; i++) {
        applyAttributeChange(evt, targets[i], argument);
      }
    }
  }
  
  private boolean isTreeAttribute(Object argument)
  {
    // Attribute keys are compared by identity, so only these exact constant objects match.
    return (argument == VueEntityAttributes.ATTRIB_VISIBILITY) || (argument == VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY) || (argument == VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY);
  }
  
  /**
   * A change to the PMI tree filter alters which entities addEntityNodes admits, so the tree is
   * cleared and built again; clearTree resets currentPage, which makes updateTree rebuild. Entity
   * visibility updates just that entity's row, and entities without a row are skipped.
   */
  private void applyAttributeChange(VueModelEvent evt, VueEntity entity, Object argument)
  {
    if (argument == VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY)
    {
      clearTree();
      updateTree();
    }
    else if (argument == VueEntityAttributes.ATTRIB_VISIBILITY)
    {
      BaseTreeRow item = getItemForEntity(entity);
      if (item == null) {
        return;
      }
      // The effective value is read from the entity rather than taken from the event.
      Boolean state = (Boolean)entity.getEntityAttributes().getEffectiveAttribute(VueEntityAttributes.ATTRIB_VISIBILITY);
      item.applyValueAndPropagate(state, 0, false);
    }
  }
  
  /**
   * Selected rows are saved before the refresh and restored after it; a null target array is
   * treated as empty. The tree is refreshed only if some row reported a change from
   * updateVisibility.
   */
  protected void onVisibilityChanged(VueModelEvent evt)
  {
    int[] selected = this.treeTable.getSelectedRows();
    
    VueEntity[] entities = (VueEntity[])evt.getTarget();
    boolean render = false;
    for (int i = 0; (entities != null) && (i < entities.length); i++)
    {
      BaseTreeRow item = getItemForEntity(entities[i]);
      if ((item != null) && (item.updateVisibility())) {
        render = true;
      }
    }
    if (render)
    {
      this.treeTable.refresh(true);
      
      this.treeTable.setSelectedRows(selected);
    }
  }
  
  /**
   * Mirrors the 3D selection into the tree. An empty selection clears the tree's selection;
   * otherwise the ancestors of every selected entity are opened so it has a visible row, and those
   * rows are selected.
   */
  protected void onSelectionChanged(VueModelEvent evt)
  {
    applyDeselectionSettings();
    VueEntity[] entities = get3DController().getSelector().get();
    if ((entities == null) || (entities.length == 0))
    {
      this.treeTable.clearSelection();
      return;
    }
    this.updatingSelection = true;
    boolean changed = false;
    try
    {
      for (int i = 0; i < entities.length; i++) {
        changed = (expandAncestors(getNodeForEntity(entities[i]))) || (changed);
      }
      // Row indexes depend on which nodes are open, so the tree must be refreshed before rows are
      // looked up.
      if (changed) {
        refreshTree();
      }
      int[] rows2 = new int[entities.length];
      for (int i = 0; i < entities.length; i++) {
        rows2[i] = getRowOfNode(getNodeForEntity(entities[i]));
      }
      this.treeTable.setSelectedRows(rows2);
    }
    finally
    {
      // Reset in finally so an exception cannot leave tree clicks ignored for good.
      this.updatingSelection = false;
    }
  }
  
  protected Vue3DController get3DController()
  {
    return getPerformer().getController().get3DController();
  }
  
  protected void refreshNode(CMutableTreeNode node)
  {
    if (node != null)
    {
      this.treeTable.nodeChanged(node);
      this.treeTable.repaint();
    }
  }
  
  /**
   * Splits a frame resource into its text, an icon loaded from the second part's path, and a raw
   * third part. The parts are read in turn from one buffer, so the order of these calls decides
   * which part lands where.
   */
  protected final Object[] loadResourceParts(String resourceKey)
  {
    Object[] parts = new Object[3];
    StringBuffer frameString = Resources.loadFrameStringBuffer(resourceKey);
    parts[0] = Resources.nextPart(frameString);
    parts[1] = getIconFromPath(Resources.nextPart(frameString));
    parts[2] = Resources.nextPart(frameString);
    return parts;
  }
  
  protected final String getStringResource(String resourceKey)
  {
    Object[] parts = loadResourceParts(resourceKey);
    return (String)parts[0];
  }
  
  protected final CIcon getIconResource(String resourceKey)
  {
    Object[] parts = loadResourceParts(resourceKey);
    return (CIcon)parts[1];
  }
  
  protected Object[] getColumnTitles()
  {
    Object[] titles = { getStringResource("SMVIEW_MODEL_TREE_TITLE") };
    return titles;
  }
  
  protected BaseTreeRow createItem(CMutableTreeNode node, VueEntity entity)
  {
    return new BaseTreeRow(this, node, entity, getIconForEntity(entity));
  }
  
  /**
   * Builds the widgets only when they are missing, then moves the tree panel from any previous
   * toolbar to this one. The tree's root is hidden, so the model appears under the single child
   * node that rebuildTree adds. Whether the panel starts shown comes from the profile entry
   * Options/ShowTree, default true.
   */
  protected void attachToToolBar(CToolBar toolBar)
  {
    if ((this.treeTable == null) || (this.scrollPane == null))
    {
      registerContext(toolBar);
      
      this.rootNode = GUIFactory.createMutableTreeNode();
      this.rootNode.setUserObject(createItem(this.rootNode, null));
      this.rootNode.setExpanded(true);
      this.treeTable = GUIFactory.createTableTree(this.rootNode);
      this.treeTable.setNoFolders();
      this.treeTable.setRootVisible(false);
      this.treeTable.setAutoResizeMode(0);
      this.treeTable.setColumnTitles(getColumnTitles());
      // Column 0 starts at the PANEL_SIZE width, matching the 220 by 220 preferred size given to
      // the scroll pane.
      this.treeTable.setPreferredColumnWidth(0, 220);
      // The default selection color is captured before any frame property overrides it, so
      // applyDeselectionSettings has a value to fall back to.
      this.savedSelectionColor = this.treeTable.getSelectionBackground();
      this.scrollPane = GUIFactory.createScrollPane(this.treeTable);
      this.scrollPane.setPreferredSize(new Dimension(220, 220));
      this.treeTable.addMouseListener(new TreeMouseListener(this, null));
    }
    try
    {
      // Detaches from the previous toolbar first so the panel and the resize listener are not left
      // on it; failures here are logged and attaching goes on.
      if (this.contextToolBar != null)
      {
        if (this.contextToolBar.getComponentCount() > 0) {
          this.contextToolBar.remove((Component)this.scrollPane);
        }
        if (this.toolBarListener != null) {
          ((Component)this.contextToolBar).removeComponentListener(this.toolBarListener);
        }
      }
    }
    catch (Exception e)
    {
      Messages.debugMsg(100, "Exception while removing tree from old context!", e);
    }
    this.toolBarListener = new ToolBarResizeListener(this);
    this.contextToolBar = toolBar;
    ((Component)this.contextToolBar).addComponentListener(this.toolBarListener);
    ((Component)this.scrollPane).setName(getStringResource("SMVIEW_MODEL_TREE_TITLE"));
    
    boolean defShow = getProfile().getBoolean("Options", "ShowTree", true);
    this.contextToolBar.add(this.scrollPane, defShow);
    // In a tabbed container the tree tab is brought to the front.
    if ((this.contextToolBar instanceof CTabbedPane)) {
      ((CTabbedPane)this.contextToolBar).setSelectedComponent((Component)this.scrollPane);
    }
    Component contextComponent = (Component)this.contextToolBar;
    // The toolbar takes its parent's background, while the tree and its viewport are painted
    // white.
    if (contextComponent.getParent() != null) {
      contextComponent.setBackground(contextComponent.getParent().getBackground());
    }
    this.treeTable.setBackground(Color.white);
    ((Component)this.treeTable).getParent().setBackground(Color.white);
  }
  
  /**
   * Rebuilds only when a 3D page is current, the panel is attached and visible, and the page
   * differs from currentPage; off a 3D page or while hidden, it empties the tree. Example: two
   * calls on page 2 rebuild once, because the first sets currentPage to 2.
   */
  protected void updateTree()
  {
    if (getPerformer() == null) {
      return;
    }
    if ((getPerformer().is3dPage()) && (this.contextToolBar != null) && (this.contextToolBar.isVisible()))
    {
      int page = getPerformer().getPage();
      if (this.currentPage != page)
      {
        clearTree();
        rebuildTree(this.treeTable.isRootVisible());
        this.currentPage = page;
        refreshTree();
        syncSelectionFromModel();
        // clearTree removes this listener, and it is added back only here after a rebuild.
        this.treeTable.addActionListener(this);
      }
    }
    else
    {
      clearTree();
    }
  }
  
  /**
   * Empties the tree but keeps the root node. Children are removed from the last index down so the
   * remaining indexes stay valid, and currentPage goes to -1 so the next updateTree rebuilds.
   */
  protected void clearTree()
  {
    this.currentPage = -1;
    getItemMap().clear();
    if (this.rootNode != null) {
      for (int i = this.rootNode.getChildCount() - 1; i >= 0; i--) {
        this.rootNode.remove(i);
      }
    }
    if (this.treeTable != null) {
      this.treeTable.removeActionListener(this);
    }
  }
  
  protected void rebuildTree(boolean showRoot)
  {
    // The expand depth is reread from the profile entry Options/ExpandTreeLevel, default 3, on
    // each rebuild.
    this.expandLevel = getProfile().getInteger("Options", "ExpandTreeLevel", 3);
    VueEntity entity = get3DController().getVueEntity();
    // With a visible root, the model entity becomes the root row itself. With a hidden root, as
    // attachToToolBar sets, it goes into one new child so its row shows at the top level.
    if (showRoot)
    {
      addEntityNodes(this.rootNode, entity, 0);
    }
    else
    {
      CMutableTreeNode child = GUIFactory.createMutableTreeNode();
      this.rootNode.add(child);
      child.setParentNode(this.rootNode);
      addEntityNodes(child, entity, 0);
    }
  }
  
  /**
   * Creates and maps the row for entity, then recurses into its filtered children. Entities
   * without children return before any expansion is set. A part keeps its expansion state and does
   * not count as a level, so its children get the same depth. Example with expandLevel 3: non-part
   * nodes at depths 0, 1 and 2 open, and a non-part at depth 3 stays closed.
   */
  protected void addEntityNodes(CMutableTreeNode treeNode, VueEntity entity, int depth)
  {
    if ((treeNode == null) || (entity == null)) {
      return;
    }
    BaseTreeRow item = createItem(treeNode, entity);
    treeNode.setUserObject(item);
    this.itemsByEntity.put(entity, item);
    
    VueEntity[] children = entity.getChildren();
    if (children == null) {
      return;
    }
    if (entity.getType() != VueEntity.TYPE_PART) {
      treeNode.setExpanded(depth++ < this.expandLevel);
    }
    for (int i = 0; i < children.length; i++)
    {
      // Non-PMI children always pass this test. A PMI child needs its subtype shown by the tree
      // filter; a subtype 6 node, which gets the PMI group icon, also needs some descendant that
      // would be shown.
      if ((children[i].getType() != VueEntity.TYPE_PMI) || (((children[i].getSubType() != 6) || (hasVisibleDescendant(children[i]))) && (isTreeVisible(children[i].getSubType()))))
      {
        // Wire entities appear only when the filter shows subtype 16, the subtype that gets the
        // PMI wire icon.
        if ((children[i].getType() != VueEntity.TYPE_WIRE) || (isTreeVisible(16)))
        {
          CMutableTreeNode childNode = GUIFactory.createMutableTreeNode();
          treeNode.add(childNode);
          childNode.setParentNode(treeNode);
          addEntityNodes(childNode, children[i], depth);
        }
      }
    }
  }
  
  /**
   * Depth-first search that stops at the first hit. Subtype 6 nodes do not count themselves, but
   * their children are searched. An entity without children returns false.
   */
  private boolean hasVisibleDescendant(VueEntity entity)
  {
    VueEntity[] children = entity.getChildren();
    if ((children == null) || (children.length == 0)) {
      return false;
    }
    boolean isVisible = false;
    for (int i = 0; (!isVisible) && (i < children.length); i++)
    {
      int subtype = children[i].getSubType();
      if (subtype != 6) {
        isVisible = isTreeVisible(subtype);
      }
      if (!isVisible) {
        isVisible = hasVisibleDescendant(children[i]);
      }
    }
    return isVisible;
  }
  
  /**
   * Reads a boolean array indexed by profile type from the model root's attributes; a missing
   * array, or a type outside its range, counts as visible.
   */
  protected boolean isTreeVisible(int subtype)
  {
    boolean[] visibility = (boolean[])get3DController().getVueEntity().getEntityAttributes().getEffectiveAttribute(VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY);
    
    int profileType = Vue3DUtil.entSubTypeToProfileType(subtype);
    if ((visibility != null) && (profileType >= 0) && (profileType < visibility.length)) {
      return visibility[profileType];
    }
    return true;
  }
  
  /**
   * Same lookup for the view filter, stored as ints, where any nonzero value means visible.
   */
  protected boolean isViewVisible(int subtype)
  {
    int[] visibility = (int[])get3DController().getVueEntity().getEntityAttributes().getEffectiveAttribute(VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY);
    int profileType = Vue3DUtil.entSubTypeToProfileType(subtype);
    if ((visibility != null) && (profileType >= 0) && (profileType < visibility.length)) {
      return visibility[profileType] != 0;
    }
    return true;
  }
  
  protected void refreshTree()
  {
    this.treeTable.update();
  }
  
  /**
   * Opens every ancestor of node up to the root, but not node itself, and returns true if any was
   * closed, which tells the caller to refresh. A null node, such as one looked up for an entity
   * without a row, does nothing.
   */
  protected boolean expandAncestors(CMutableTreeNode node)
  {
    if (node == null) {
      return false;
    }
    CMutableTreeNode parent = node.getParentNode();
    boolean changed = false;
    while (parent != null)
    {
      if (!parent.isExpanded())
      {
        parent.setExpanded(true);
        changed = true;
      }
      parent = parent.getParentNode();
    }
    return changed;
  }
  
  protected int getRowOfNode(CMutableTreeNode node)
  {
    return this.treeTable.getRowForNode(node);
  }
  
  protected CMutableTreeNode getNodeForEntity(VueEntity entity)
  {
    BaseTreeRow item = getItemForEntity(entity);
    return item != null ? item.getTreeNode() : null;
  }
  
  /**
   * Same steps as onSelectionChanged, but without raising updatingSelection or reapplying frame
   * settings; it runs after a rebuild and when a click lands outside column 0.
   */
  protected void syncSelectionFromModel()
  {
    VueEntity[] entities = get3DController().getSelector().get();
    if ((entities == null) || (entities.length <= 0))
    {
      this.treeTable.clearSelection();
      return;
    }
    boolean changed = false;
    for (int i = 0; i < entities.length; i++) {
      changed = (expandAncestors(getNodeForEntity(entities[i]))) || (changed);
    }
    if (changed) {
      refreshTree();
    }
    int[] rows2 = new int[entities.length];
    for (int i = 0; i < entities.length; i++) {
      rows2[i] = getRowOfNode(getNodeForEntity(entities[i]));
    }
    this.treeTable.setSelectedRows(rows2);
  }
  
  protected VueEntity[] getSelectedEntities()
  {
    int[] rows = this.treeTable.getSelectedRows();
    
    return getEntitiesForRows(rows);
  }
  
  /**
   * Returns null for a null or empty array. Negative row indexes and rows without a node are
   * skipped, so the result can be shorter than rows. Each row's user object must be a BaseTreeRow.
   */
  protected VueEntity[] getEntitiesForRows(int[] rows)
  {
    VueEntity[] selectedEntities = null;
    if ((rows != null) && (rows.length > 0))
    {
      Vector selectedEntitiesVector = new Vector();
      for (int i = 0; i < rows.length; i++) {
        if (rows[i] >= 0)
        {
          CMutableTreeNode rowNode = this.treeTable.getNodeAt(rows[i]);
          if (rowNode != null) {
            selectedEntitiesVector.addElement(((BaseTreeRow)rowNode.getUserObject()).getEntity());
          }
        }
      }
      selectedEntities = new VueEntity[selectedEntitiesVector.size()];
      selectedEntitiesVector.copyInto(selectedEntities);
    }
    return selectedEntities;
  }
  
  protected void selectRows(int[] rows)
  {
    setSelectedEntities(getEntitiesForRows(rows));
  }
  
  /**
   * Pushes entities to the selector only if they differ from its current selection, compared by
   * reference and ignoring order. Example: [A, B] against [B, A] counts as unchanged, and so does
   * [A, A] against [A, B], since only each new entity's presence is checked. Different lengths, or
   * exactly one side null, always count as a change.
   */
  protected void setSelectedEntities(VueEntity[] entities)
  {
    boolean selectionChanged = false;
    VueEntity[] existingSelection = get3DController().getSelector().get();
    if ((entities == null) && (existingSelection == null))
    {
      selectionChanged = false;
    }
    else if ((entities == null) || (existingSelection == null))
    {
      selectionChanged = true;
    }
    else if (entities.length == existingSelection.length)
    {
      for (int i = 0; i < entities.length; i++)
      {
        boolean matches = false;
        for (int j = 0; j < existingSelection.length; j++) {
          if (entities[i] == existingSelection[j])
          {
            matches = true;
            break;
          }
        }
        if (!matches)
        {
          selectionChanged = true;
          break;
        }
      }
    }
    else
    {
      selectionChanged = true;
    }
    if (selectionChanged) {
      get3DController().getSelector().set(entities);
    }
  }
  
  public int getExpandLevel()
  {
    return this.expandLevel;
  }
  
  /**
   * No context is offered while the tree is locked; otherwise the name depends on whether the
   * selection is all PMI.
   */
  public String getContextName(Component component)
  {
    if (isTreeLocked(this)) {
      return null;
    }
    return isPmiSelection() ? "PMIMODELTREE" : "MODELTREE";
  }
  
  /**
   * True only for a non-empty selection in which every entity is PMI; a null or empty selection
   * gives false.
   */
  protected boolean isPmiSelection()
  {
    VueEntity[] entities = get3DController().getSelector().get();
    boolean isPmiSelected = false;
    if ((entities != null) && (entities.length > 0))
    {
      isPmiSelected = true;
      for (int i = 0; i < entities.length; i++) {
        if (entities[i].getType() != VueEntity.TYPE_PMI) {
          return false;
        }
      }
    }
    return isPmiSelected;
  }
  
  public Component getPopupComponent(int contextIndex)
  {
    return (Component)this.treeTable;
  }
  
  public int getNumContexts()
  {
    return 1;
  }
  
  /**
   * A missing deselection property means deselection is allowed, and a missing color restores the
   * color saved in attachToToolBar.
   */
  private void applyDeselectionSettings()
  {
    Boolean deselection = (Boolean)getFrame().getProperty("MODEL_TREE_DESLECTION");
    this.treeTable.setDeselectionEnabled(deselection != null ? deselection.booleanValue() : true);
    Color color = (Color)getFrame().getProperty("MODEL_TREE_SLECTION_COLOR");
    if (color != null) {
      this.treeTable.setSelectionBackground(color);
    } else {
      this.treeTable.setSelectionBackground(this.savedSelectionColor);
    }
  }
  
  private int[] getSelectedRows()
  {
    return this.treeTable.getSelectedRows();
  }
  
  /**
   * Negative indexes give null without asking the tree.
   */
  private CMutableTreeNode getNodeAtRow(int rowIndex)
  {
    return rowIndex < 0 ? null : this.treeTable.getNodeAt(rowIndex);
  }
  
  protected Hashtable getItemMap()
  {
    return this.itemsByEntity;
  }
  
  protected BaseTreeRow getItemForEntity(VueEntity entity)
  {
    return (BaseTreeRow)this.itemsByEntity.get(entity);
  }
  
  /**
   * A part attribute marking a missing reference overrides the type icon. A null entity, as for
   * the root row, gets the generic component icon, as does any type not listed.
   */
  protected CIcon getIconForEntity(VueEntity entity)
  {
    if ((entity != null) && (entity.getEntityAttributes().getPartAttribute("_AV_MISSINGXREF") != null)) {
      return getIconResource("SMVIEW_TREE_PART_MISSING");
    }
    int type = entity != null ? entity.getType() : -1;
    switch (type)
    {
    case VueEntity.TYPE_SHEET: 
      return getIconResource("SMVIEW_TREE_PAGE");
    case VueEntity.TYPE_ASSEMBLY: 
      return getIconResource("SMVIEW_TREE_ASSEMBLY");
    case VueEntity.TYPE_PART: 
      return getIconResource("SMVIEW_TREE_PART");
    case VueEntity.TYPE_PMI: 
      return getIconForSubType(entity.getSubType());
    }
    return getIconResource("SMVIEW_TREE_COMPONENT");
  }
  
  /**
   * Maps PMI subtypes 1 to 16 to their icons; any other value gets the unknown icon.
   */
  protected CIcon getIconForSubType(int pmiSubtype)
  {
    switch (pmiSubtype)
    {
    case 1: 
      return getIconResource("PMI_COORDINATE_SYSTEM");
    case 2: 
      return getIconResource("PMI_DATUM_FEATURE_SYMBOL");
    case 3: 
      return getIconResource("PMI_DATUM_TARGET");
    case 4: 
      return getIconResource("PMI_DIMENSION");
    case 5: 
      return getIconResource("PMI_FEATURE_CONTROL_FRAME");
    case 6: 
      return getIconResource("PMI_GROUP");
    case 7: 
      return getIconResource("PMI_LINE_WELD");
    case 8: 
      return getIconResource("PMI_LOCATOR");
    case 9: 
      return getIconResource("PMI_NOTE");
    case 10: 
      return getIconResource("PMI_REFERENCE_GEOMETRY");
    case 11: 
      return getIconResource("PMI_SPOT_WELD");
    case 12: 
      return getIconResource("PMI_SURFACE_FINISH");
    case 13: 
      return getIconResource("PMI_CAPTURE");
    case 14: 
      return getIconResource("PMI_VIEW");
    case 15: 
      return getIconResource("PMI_REFERENCE");
    case 16: 
      return getIconResource("PMI_WIRE");
    }
    return getIconResource("PMI_UNKNOWN");
  }
  
  /**
   * Package-level static access to the lock state and to the tree table of a given instance.
   */
  static boolean isTreeLocked(SMActionBaseModelTree tree)
  {
    return tree.isInClbModeAndViewLocked();
  }
  
  static CTableTree getTreeTable(SMActionBaseModelTree tree)
  {
    return tree.treeTable;
  }
}
