/*
 * Lets the user build two sets of 3D entities from a comparison view and passes them to the 3D
 * controller to be compared. buildFirstTree lists the controller's model tree but leaves out the
 * child whose ID matches the compare-model attribute. It keeps that child as base, and
 * buildSecondTree then lists base, so the first tree must be built before the second. The arrow
 * buttons choose which set receives entities picked in either tree. Set lists can be cleared or
 * trimmed with Delete, and OK stays disabled until both sets hold at least one entity.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CAbstractLabel;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTree;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vueframe.CompareInternalFrame;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.StringTokenizer;
import java.util.Vector;

public class SMVueCompareSetsDialog extends VueBasicDialog
  implements KeyListener {
		/**
		 * createComponents fills the widget fields that buildDialog lays out and wires, so it must
		 * have run before buildDialog.
		 */
		public SMVueCompareSetsDialog(VueFrame paramVueFrame) {
		    super(paramVueFrame, "COMPARE_SETS", new String[] { "OK", "CANCEL", "HELP" }, null, true);
		    setDefaultCloseOperation(2);
		    setResizable(true);
		    setModal(true);
		    createComponents();
		  }
	  
	  
	  
	  /**
	   * Both trees get an expanded, visible root that later shows a model name. Selection mode 0
	   * gives the set lists single selection, so Delete removes exactly one entry. Both arrow
	   * buttons start with the off icon.
	   */
	  protected void createComponents()
	  {
	    this.firstRoot = GUIFactory.createMutableTreeNode();
	    this.firstRoot.setExpanded(true);
	    this.firstTree = GUIFactory.createTree(this.firstRoot);
	    this.firstTree.setRootVisible(true);

	    this.secondRoot = GUIFactory.createMutableTreeNode();
	    this.secondRoot.setExpanded(true);
	    this.secondTree = GUIFactory.createTree(this.secondRoot);
	    this.secondTree.setRootVisible(true);

	    this.set1ClearButton = createButton("CLEAR");
	    this.set1Button = GUIFactory.createButton();
	    setButtonIcon(this.set1Button, "DIST_ARROW_ICON_OFF");
	    this.set1List = GUIFactory.createList();
	    this.set1List.setSelectionMode(0);

	    this.set2ClearButton = createButton("CLEAR");
	    this.set2Button = GUIFactory.createButton();
	    setButtonIcon(this.set2Button, "DIST_ARROW_ICON_OFF");
	    this.set2List = GUIFactory.createList();
	    this.set2List.setSelectionMode(0);
	  }

	  protected void buildDialog()
	  {
	    super.buildDialog();

	    // Each tree sits in its own scroll pane sized TREE_SIZE. Each set panel puts its arrow and
	    // Clear buttons in one grid row above a list of LIST_SIZE.
	    CPanel localCPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
	    localCPanel.setBorder(GUIFactory.createTitledBorder(""));
	    CScrollPane localCScrollPane = GUIFactory.createScrollPane(this.firstTree);
	    localCScrollPane.setPreferredSize(TREE_SIZE);
	    localCScrollPane.setBackground(Color.white);
	    localCPanel.add((Component) localCScrollPane, "Center");

	    CPanel localCPanel2 = GUIFactory.createPanel(new BorderLayout(5, 5));
	    localCPanel2.setBorder(GUIFactory.createTitledBorder(""));
	    CScrollPane localCScrollPane2 = GUIFactory.createScrollPane(this.secondTree);
	    localCScrollPane2.setPreferredSize(TREE_SIZE);
	    localCScrollPane2.setBackground(Color.white);
	    localCPanel2.add((Component) localCScrollPane2, "Center");

	    CPanel localCPanel3 = GUIFactory.createPanel(new BorderLayout(5, 5));
	    localCPanel3.setBorder(GUIFactory.createTitledBorder(getString("SET_1")));

	    CPanel localCPanel4 = GUIFactory.createPanel(new GridLayout());
	    localCPanel4.setBorder(null);
	    localCPanel4.add((Component) this.set1Button);
	    localCPanel4.add((Component) this.set1ClearButton);

	    localCPanel3.add((Component) localCPanel4, "North");
	    CScrollPane localCScrollPane3 = GUIFactory.createScrollPane(this.set1List);
	    localCScrollPane3.setPreferredSize(LIST_SIZE);

	    localCPanel3.add((Component) localCScrollPane3, "Center");

	    CPanel localCPanel5 = GUIFactory.createPanel(new BorderLayout(5, 5));
	    localCPanel5.setBorder(GUIFactory.createTitledBorder(getString("SET_2")));

	    CPanel localCPanel6 = GUIFactory.createPanel(new GridLayout());
	    localCPanel6.setBorder(null);
	    localCPanel6.add((Component) this.set2Button);
	    localCPanel6.add((Component) this.set2ClearButton);

	    localCPanel5.add((Component) localCPanel6, "North");
	    CScrollPane localCScrollPane4 = GUIFactory.createScrollPane(this.set2List);
	    localCScrollPane4.setPreferredSize(LIST_SIZE);
	    localCPanel5.add((Component) localCScrollPane4, "Center");

	    // The first tree is grouped with the set 1 panel and the second tree with the set 2 panel,
	    // and both groups go into the single panel added to the dialog's center.
	    CPanel localCPanel7 = GUIFactory.createPanel(new StackLayout(1, 0, 0, 0));
	    localCPanel7.setBorder(null);
	    localCPanel7.add((Component) localCPanel);
	    localCPanel7.add((Component) localCPanel3);
	    CPanel localCPanel8 = GUIFactory.createPanel(new StackLayout(1, 0, 0, 0));
	    localCPanel8.setBorder(null);
	    localCPanel8.add((Component) localCPanel2);
	    localCPanel8.add((Component) localCPanel5);

	    CPanel localCPanel9 = GUIFactory.createPanel(new StackLayout(2, 0, 0, 0));
	    localCPanel9.setBorder(null);
	    localCPanel9.add((Component) localCPanel7);
	    localCPanel9.add((Component) localCPanel8);

	    addCenterComponent(localCPanel9);

	    // buildSecondTree relies on base, which buildFirstTree finds while filling the first tree,
	    // so these calls cannot be swapped.
	    buildFirstTree();
	    buildSecondTree();

	    this.firstTree.addActionListener(this);
	    this.secondTree.addActionListener(this);
	    this.set1Button.addActionListener(this);
	    this.set1ClearButton.addActionListener(this);
	    this.set2Button.addActionListener(this);
	    this.set2ClearButton.addActionListener(this);

	    this.set1List.addKeyListener(this);
	    this.set2List.addKeyListener(this);

	    // Set 1 starts as the target for picks, and OK (button 0) starts disabled because both
	    // sets are still empty.
	    selectSet(1);
	    getButton(0).setEnabled(false);
	  }

	  protected void buttonAction(int paramInt)
	  {
	    // Indices follow the button names passed to the constructor: 0 OK, 1 Cancel, 2 Help. Case
	    // 0 has no break, so after comparing and setting the result it runs the Cancel branch and
	    // closes the dialog.
	    switch (paramInt) {
	    case 0:
	      compareEntitySets();
	      setResult(true);
	    case 1:
	      close();
	      break;
	    case 2:
	      getFrame().showHelp();
	      break;
	    default:
	      super.buttonAction(paramInt);
	    }
	  }

	  /**
	   * True when the action should offer this dialog again next time: OK compared the sets, so
	   * the next choice turns set comparison off instead.
	   */
	  public boolean isFilesMode()
	  {
	    return !getResult();
	  }

	  private void compareEntitySets()
	  {
	    // An empty set is passed on as null rather than as an empty array. Because OK is only
	    // enabled for two non-empty sets, both arrays are normally filled.
	    VueEntity[] arrayOfVueEntity1 = null;
	    if (this.set1Entities.size() > 0) {
	      arrayOfVueEntity1 = new VueEntity[this.set1Entities.size()];
	      this.set1Entities.copyInto(arrayOfVueEntity1);
	    }
	    VueEntity[] arrayOfVueEntity2 = null;
	    if (this.set2Entities.size() > 0) {
	      arrayOfVueEntity2 = new VueEntity[this.set2Entities.size()];
	      this.set2Entities.copyInto(arrayOfVueEntity2);
	    }

	    get3DController().compare3DEntitySets(arrayOfVueEntity1, arrayOfVueEntity2);
	  }

	  protected void dialogAction(ActionEvent paramActionEvent)
	  {
	    Object localObject = paramActionEvent.getSource();
	    // Action events from either tree count as picks for the active set; events from no control
	    // of this dialog go to the superclass.
	    if (localObject == this.set1ClearButton) {
	      clearSet(1);
	    }
	    else if (localObject == this.set2ClearButton) {
	      clearSet(2);
	    }
	    else if (localObject == this.set1Button) {
	      selectSet(1);
	    }
	    else if (localObject == this.set2Button) {
	      selectSet(2);
	    }
	    else if (localObject == this.firstTree)
	      handleTreeSelection(this.firstTree);
	    else if (localObject == this.secondTree)
	      handleTreeSelection(this.secondTree);
	    else {
	      super.dialogAction(paramActionEvent);
	    }
	    // After every action OK is re-evaluated, so clearing either set disables it again until
	    // both sets hold entities.
	    boolean bool = (this.set1Entities.size() > 0) && (this.set2Entities.size() > 0);
	    getButton(0).setEnabled(bool);
	  }

	  private void clearSet(int paramInt)
	  {
	    // Clearing a set also makes it the active set, so the next tree pick goes into the set
	    // just emptied.
	    selectSet(paramInt);
	    switch (paramInt) {
	    case 1:
	      this.set1Entities.removeAllElements();
	      this.set1List.setListData(new Object[0]);
	      break;
	    case 2:
	      this.set2Entities.removeAllElements();
	      this.set2List.setListData(new Object[0]);
	      break;
	    }
	  }

	  private void selectSet(int paramInt)
	  {
	    // Only the active set's arrow shows the lit icon; any value other than 1 or 2 turns both
	    // arrows off.
	    this.activeSet = paramInt;
	    String str1 = "DIST_ARROW_ICON_OFF";
	    String str2 = "DIST_ARROW_ICON_OFF";
	    switch (paramInt) {
	    case 1:
	      str1 = "DIST_ARROW_ICON";
	      break;
	    case 2:
	      str2 = "DIST_ARROW_ICON";
	    }

	    setButtonIcon(this.set1Button, str1);
	    setButtonIcon(this.set2Button, str2);
	  }

	  private void handleTreeSelection(CTree paramCTree)
	  {
	    // Nodes whose user object is not an entity are ignored, and so is the controller's root
	    // entity. This covers the model-name roots and the top labels, which hold plain strings.
	    CMutableTreeNode localCMutableTreeNode = (CMutableTreeNode)paramCTree.getLastSelectedNode();
	    if ((localCMutableTreeNode == null) || (!(localCMutableTreeNode.getUserObject() instanceof VueEntity)))
	    {
	      return;
	    }
	    VueEntity localVueEntity = (VueEntity)localCMutableTreeNode.getUserObject();
	    if (localVueEntity == get3DController().getVueEntity()) {
	      return;
	    }
	    // An entity may belong to only one of the two sets
	    switch (this.activeSet) {
	    // The check against the other set uses exact matches only, so an entity whose ancestor is
	    // in the other set can still be added here.
	    case 1:
	      if ((!containsEntity(this.set2Entities, localVueEntity, false)) && 
	        (addEntity(this.set1Entities, localVueEntity))) {
	        // The list is rebuilt only when addEntity actually changed the set.
	        refreshListModel(this.set1List, this.set1Entities);
	      }

	      break;
	    case 2:
	      if ((!containsEntity(this.set1Entities, localVueEntity, false)) && 
	        (addEntity(this.set2Entities, localVueEntity))) {
	        refreshListModel(this.set2List, this.set2Entities);
	      }

	      break;
	    }
	  }

	  /**
	   * Adds the entity unless it or one of its ancestors is already in the set. Before adding,
	   * removeEntity drops at most one element: the highest-indexed one that is the entity or lies
	   * below it. Example: with [B], where B is a child of A, picking A gives [A]. With [A],
	   * picking a child of A changes nothing and returns false.
	   */
	  private boolean addEntity(Vector paramVector, VueEntity paramVueEntity)
	  {
	    if (!containsEntity(paramVector, paramVueEntity, true)) {
	      removeEntity(paramVector, paramVueEntity);
	      paramVector.addElement(paramVueEntity);
	      return true;
	    }
	    return false;
	  }

	  /**
	   * Each element is compared with equals. When the flag is true the test repeats for each
	   * ancestor via getParent until it reaches null, so a set holding A also counts as containing
	   * every descendant of A. A null entity is never contained.
	   */
	  private boolean containsEntity(Vector paramVector, VueEntity paramVueEntity, boolean paramBoolean)
	  {
	    if (paramVueEntity == null) {
	      return false;
	    }
	    for (int i = 0; i < paramVector.size(); i++) {
	      if (((VueEntity)paramVector.elementAt(i)).equals(paramVueEntity)) {
	        return true;
	      }
	    }

	    if (paramBoolean) {
	      return containsEntity(paramVector, paramVueEntity.getParent(), true);
	    }
	    return false;
	  }

	  private boolean removeEntity(Vector paramVector, VueEntity paramVueEntity)
	  {
	    // Scans from the last element down and walks each element's parent chain, comparing by
	    // identity. The first element whose chain includes the entity is removed and true is
	    // returned; false means nothing matched.
	    for (int i = paramVector.size() - 1; i >= 0; i--) {
	      for (VueEntity localVueEntity = (VueEntity)paramVector.elementAt(i); 
	        localVueEntity != null; localVueEntity = localVueEntity.getParent()) {
	        if (localVueEntity == paramVueEntity) {
	          paramVector.removeElementAt(i);
	          return true;
	        }
	      }
	    }
	    return false;
	  }

	  private void refreshListModel(CList paramCList, Vector paramVector)
	  {
	    // Each entry is the entity's string followed by a model name in parentheses: the second
	    // model name when the entity lies under base, else the first.
	    Object[] arrayOfObject = new Object[paramVector.size()];
	    int i = paramCList.getSelectedIndex();
	    for (int j = 0; j < paramVector.size(); j++) {
	      VueEntity vueEntity = (VueEntity)paramVector.elementAt(j);
	      arrayOfObject[j] = new StringBuffer().append(vueEntity).append(" (").append(isWithinBaseModel(vueEntity) ? this.secondModelName : this.firstModelName).append(")").toString();
	    }

	    paramCList.setListData(arrayOfObject);
	    // The old selection index is kept but clamped to the new last index. Example: index 3 with
	    // three entries left gives 2, while an empty list or no prior selection gives -1.
	    paramCList.setSelectedIndex(Math.min(i, paramVector.size() - 1));
	  }

	  /**
	   * Walks up the parent chain comparing by identity with base; while base is null the result
	   * is false for any entity.
	   */
	  private boolean isWithinBaseModel(VueEntity vueEntity) {
	    if (vueEntity == base)
	      return true;
	    if (vueEntity.getParent() != null) {
	      return isWithinBaseModel(vueEntity.getParent());
	    }
	    return false;
	  }

	  private Vue3DController get3DController() {
	    return getBean().getController().get3DController();
	  }

	  /**
	   * The icon file name is the string looked up for the key, not the key itself. The text after
	   * the last match of the searched character is split on dots, and every token but the last
	   * becomes a folder. For this class with no match, the first lookup is
	   * /com/melsanor/smaction/dialogs/images/ plus the file name.
	   */
	  private void setButtonIcon(CAbstractLabel paramCAbstractLabel, String paramString)
	  {
	    CIcon localCIcon = null;
	    String str1 = getString(paramString);
	    String str2 = "/";
	    int i = getClass().getName().lastIndexOf(47);
	    StringTokenizer localStringTokenizer = new StringTokenizer(getClass().getName().substring(i + 1), ".");
	    int j = localStringTokenizer.countTokens();
	    // The loop body runs countTokens minus one times, so the simple class name is left out of
	    // the path.
	    for (int k = 1; k++ < j; ) {
	      str2 = new StringBuffer().append(str2).append(localStringTokenizer.nextToken()).append("/").toString();
	    }

	    String str3 = new StringBuffer().append(str2).append("images/").toString();

	    if (localCIcon == null) {
	      localCIcon = IconCache.loadIcon(new StringBuffer().append(str3).append(str1).toString());
	    }
	    // Fall back to URL based lookups relative to the class location
	    if ((localCIcon == null) && (i != -1)) {
	      // Only tried when the class name contains the searched character. It uses the part
	      // before that character, first followed by the file name alone, then by the images path
	      // and file name.
	      String str4 = new StringBuffer().append("URL:").append(getClass().getName().substring(0, i)).toString();
	      localCIcon = IconCache.loadIcon(new StringBuffer().append(str4).append("/").append(str1).toString());
	      if (localCIcon == null) {
	        localCIcon = IconCache.loadIcon(new StringBuffer().append(str4).append(str3).append(str1).toString());
	      }
   
	    }

	    // When every lookup fails the button keeps its current icon and only a debug message is
	    // written.
	    if (localCIcon != null)
	      paramCAbstractLabel.setIcon(localCIcon);
	    else
	      Messages.debugMsg(new StringBuffer().append("Failed to download icon from path ").append(str1).toString());
	  }

	  private void buildFirstTree()
	  {
	    // The compare-model attribute of the root entity gives the ID of the child that stands for
	    // the second model; without the attribute the ID stays -1.
	    VueEntity localVueEntity = get3DController().getVueEntity();
	    int i = -1;
	    PAN_CtlCompareFile localPAN_CtlCompareFile = (PAN_CtlCompareFile)localVueEntity.getEntityAttributes().getUserAttribute(VueModelAttributes.ATTRIB_COMPARE_MODEL);

	    if (localPAN_CtlCompareFile != null) {
	      i = localPAN_CtlCompareFile.getID();
	    }
	    // The active view must be a CompareInternalFrame, or this cast throws ClassCastException.
	    this.firstModelName = ((CompareInternalFrame)getFrame().getActiveView()).getFirstFileName();
	    this.firstRoot.setUserObject(this.firstModelName);

	    CMutableTreeNode localCMutableTreeNode = GUIFactory.createMutableTreeNode();
	    this.firstRoot.add(localCMutableTreeNode);
	    localCMutableTreeNode.setParentNode(this.firstRoot);
	    populateNode(localCMutableTreeNode, localVueEntity, i, 0);
	    // The top node's entity is replaced by its string, so handleTreeSelection ignores it and
	    // the whole model cannot be picked as one entity.
	    localCMutableTreeNode.setUserObject(localVueEntity.toString());
	    this.firstTree.update();
	  }

	  private void buildSecondTree()
	  {
	    // When no child matched the compare ID, base stays null and the second tree keeps only its
	    // empty root.
	    if (this.base != null) {
	      this.secondModelName = ((CompareInternalFrame)getFrame().getActiveView()).getSecondFileName();
	      this.secondRoot.setUserObject(this.secondModelName);

	      CMutableTreeNode localCMutableTreeNode = GUIFactory.createMutableTreeNode();
	      this.secondRoot.add(localCMutableTreeNode);
	      localCMutableTreeNode.setParentNode(this.secondRoot);
	      // With -1 as the ID, no child is split off from this subtree unless its ID is -1.
	      populateNode(localCMutableTreeNode, this.base, -1, 0);

	      // The label uses the page from the compare-model attribute, or the bean's current page
	      // when the attribute is absent, giving for example "Page 3".
	      int i = getBean().getPage();
	      PAN_CtlCompareFile localPAN_CtlCompareFile = (PAN_CtlCompareFile)get3DController().getVueEntity().getEntityAttributes().getUserAttribute(VueModelAttributes.ATTRIB_COMPARE_MODEL);

	      if (localPAN_CtlCompareFile != null) {
	        i = localPAN_CtlCompareFile.getPage();
	      }
	      localCMutableTreeNode.setUserObject(new StringBuffer().append("Page ").append(i).toString());
	      this.secondTree.update();
	    }
	  }

	  /**
	   * Puts the entity on the node and recurses into its children. The depth counter expands only
	   * two levels: the call with 0 and its children (called with 1) are expanded, grandchildren
	   * (called with 2) are not.
	   */
	  private void populateNode(CMutableTreeNode paramCMutableTreeNode, VueEntity paramVueEntity, int paramInt1, int paramInt2)
	  {
	    paramCMutableTreeNode.setUserObject(paramVueEntity);
	    if (paramInt2++ < 2) {
	      paramCMutableTreeNode.setExpanded(true);
	    }
	    VueEntity[] arrayOfVueEntity = paramVueEntity.getChildren();
	    for (int i = 0; (arrayOfVueEntity != null) && (i < arrayOfVueEntity.length); i++)
	      // The child carrying the compare model id is kept aside as the second model
	      if (arrayOfVueEntity[i].getID() == paramInt1) {
	        // This child gets no node at any depth; if several match, the last one visited ends up
	        // in base.
	        this.base = arrayOfVueEntity[i];
	      }
	      else {
	        CMutableTreeNode localCMutableTreeNode = GUIFactory.createMutableTreeNode();
	        paramCMutableTreeNode.add(localCMutableTreeNode);
	        localCMutableTreeNode.setParentNode(paramCMutableTreeNode);
	        populateNode(localCMutableTreeNode, arrayOfVueEntity[i], paramInt1, paramInt2);
	      }
	  }

	  public void keyPressed(KeyEvent paramKeyEvent)
	  {
	    // Key code 127 is KeyEvent.VK_DELETE. The selected row index equals the vector index
	    // because refreshListModel builds rows in vector order; OK is then re-evaluated as in
	    // dialogAction.
	    switch (paramKeyEvent.getKeyCode()) {
	    case 127:
	      if (paramKeyEvent.getSource() == this.set1List) {
	        if (this.set1List.getSelectedIndex() >= 0) {
	          this.set1Entities.removeElementAt(this.set1List.getSelectedIndex());
	          refreshListModel(this.set1List, this.set1Entities);
	        }
	      }
	      else if (paramKeyEvent.getSource() == this.set2List) {
	        if (this.set2List.getSelectedIndex() >= 0) {
	          this.set2Entities.removeElementAt(this.set2List.getSelectedIndex());
	          refreshListModel(this.set2List, this.set2Entities);
	        }
	      }
	      getButton(0).setEnabled((this.set1Entities.size() > 0) && (this.set2Entities.size() > 0));
	      break;
	    }
	  }

	  public void keyReleased(KeyEvent paramKeyEvent) {
	  }

	  public void keyTyped(KeyEvent paramKeyEvent) {
	  }

	  private static final int SET_ONE_INDEX = 1;

	  private static final int SET_TWO_INDEX = 2;

	  private static final int EXPAND_DEPTH = 2;

	  private static final Dimension TREE_SIZE = new Dimension(175, 175);
	  private static final Dimension LIST_SIZE = new Dimension(175, 125);
	  private CMutableTreeNode firstRoot;
	  private CMutableTreeNode secondRoot;
	  private CButton set1Button;
	  private CButton set1ClearButton;
	  private CList set1List;
	  private CButton set2Button;
	  private CButton set2ClearButton;
	  private CList set2List;
	  private CTree firstTree;
	  private CTree secondTree;
	  /**
	   * The two picked sets, kept apart by exact match; their order matches the rows of set1List
	   * and set2List.
	   */
	  private Vector set1Entities = new Vector();
	  private Vector set2Entities = new Vector();
	  /**
	   * Stays -1 until buildDialog selects set 1; tree picks are ignored while it is neither 1 nor
	   * 2.
	   */
	  private int activeSet = -1;
	  /**
	   * Root of the second model's entities, found by buildFirstTree; null when no child matched
	   * the compare ID.
	   */
	  private VueEntity base = null;

	  /**
	   * Model names used both as tree root labels and as the suffix of each set list entry.
	   */
	  private String firstModelName = "";

	  private String secondModelName = "";
}
