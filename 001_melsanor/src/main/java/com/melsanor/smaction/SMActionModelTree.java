/*
 * Keeps a four-column model tree in step with 3D model events: column 0 names the entity, and
 * columns 1, 2 and 3 hold its section, user-transform and transparency state as booleans. Events
 * are handled only on a 3D page while the tree is visible. Entity add and delete events add or
 * remove nodes and item-map entries, and transform and attribute events update rows through
 * applyValueAndPropagate. After a section change the whole tree is rechecked bottom-up, and
 * entities whose section flag no longer matches their row have sectioning cleared in the 3D
 * controller.
 */
package com.melsanor.smaction;

import com.melsanor.core.HMatrix;
import com.melsanor.gui.CTableTree;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.vuebean.RMBTrigger;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.Vector;

/**
 * The <code>SMActionModelTree</code> class is an action for displaying an
 * item tree view.
 */
public class SMActionModelTree
    extends SMActionBaseModelTree
    implements RMBTrigger {
  /**
   * Passed to addEntityNodes for nodes built in response to an added-entity event.
   */
  private static final int EVENT_ENTITY_ADDED = 1;

  private static final int EVENT_ENTITY_REMOVED = 2;

  private static final int EVENT_TRANSFORM_CHANGED = 3;

  private static final int EVENT_ATTRIBUTE_CHANGED = 4;

  /**
   * Creates a new <code>SMActionModelTree</code> object.
   */
  public SMActionModelTree() {
    setCollaborationEventListener(true);
    setViewListener(true);
  }

  protected int getFeature() {
    return 10;
  }

  /**
   * The tree is disabled while a conflicting operation runs and enabled again once that operation
   * has been performed.
   */
  protected void onConflictOpPerforming(int opId) {
    getModelTree().setEnabled(false);
  }

  protected void onConflictOpPerformed(int opId) {
    getModelTree().setEnabled(true);
  }

  public void onModelEvent(VueModelEvent e) {
    if (getPerformer().is3dPage() == false)
      return;

    // Events arriving while the tree is hidden are dropped and not forwarded to the superclass.
    if (!isContextVisible()) { // only handled while the tree is visible
      return;
    }
    switch (e.getType()) {
    case VueModelEvent.ONENTITYADDED:
      addEntityNode(e);
      break;
    case VueModelEvent.ONENTITYDELETED:
      removeEntityNode(e);
      break;
    case VueModelEvent.ONENTITYTRANSFORM:
      updateTransformState(e);
      break;
    case VueModelEvent.ONENTITYATTRIBUTE:
      handleAttributeEvent(e);
      break;
    default:
      super.onModelEvent(e);
      break;
    } // switch
  }

  /**
   * Expects the parent entity to have a node already. A duplicate add returns before anything is
   * attached, so each entity gets one node.
   */
  private void addEntityNode(VueModelEvent e) {
    CMutableTreeNode parentItem;
    CMutableTreeNode newItem = GUIFactory.createMutableTreeNode();

    VueEntity ent = (VueEntity) e.getTarget();

    parentItem = getNodeForEntity(ent.getParent());

    if (getItemForEntity(ent) != null) {
      // The entity already has a node.
      return;
    }

    parentItem.add(newItem);
    newItem.setParentNode(parentItem);

    addEntityNodes(newItem, ent, EVENT_ENTITY_ADDED);
    refreshTree();
  }

  /**
   * Detaches the entity's node from its parent node and drops its item-map entry; both nodes must
   * exist for this to work.
   */
  private void removeEntityNode(VueModelEvent e) {
    VueEntity modelEntity = (VueEntity) e.getTarget();

    CMutableTreeNode parentItem = getNodeForEntity(
        modelEntity.getParent());

    CMutableTreeNode modelItem = getNodeForEntity(modelEntity);

    parentItem.remove(modelItem);

    modelItem.setParentNode(null);
    getItemMap().remove(modelEntity);

    refreshTree();
  }

  /**
   * Runs the base handling first, then updates the section or transparency row for a single target
   * or for each element of an array target.
   */
  protected void handleAttributeEvent(VueModelEvent e) {
    super.handleAttributeEvent(e);

    // The changed attribute
    Object attrib = e.getArgument();

    // Only section and transparency changes are tracked
    if (!isTrackedAttribute(attrib))
      return;

    // Return the target which can be a VueEntity or VueEntity[] object
    Object tgt = e.getTarget();

    // If tgt is a VueEntity
    if (tgt instanceof VueEntity) {
      // Update the row attribute.
      VueEntity entity = (VueEntity) tgt;
      updateRowAttribute(e, entity, attrib);
    }
    // If tgt is a VueEntity[] object
    else if (tgt instanceof VueEntity[]) {
      VueEntity entArray[] = (VueEntity[]) tgt;

      for (int i = 0; i < entArray.length; i++) {
        updateRowAttribute(e, entArray[i], attrib);
      }
    }
    // A section change can leave ancestors marked as sectioned with nothing sectioned below them.
    // updateSectionState clears those rows, and any entity whose effective section attribute then
    // differs from its row has sectioning cleared.
    if (attrib == VueEntityAttributes.ATTRIB_SECTION) {
      updateSectionState(getRoot());
      Vector unsectionedEntities = new Vector();
      collectUnsectionedEntities(getRoot(), unsectionedEntities);
      if (unsectionedEntities.size() > 0) {
        int size = unsectionedEntities.size();
        VueEntity entArray[] = new VueEntity[size];
        unsectionedEntities.copyInto(entArray);
        get3DController().getSectioning().clearSectioning(entArray);
      }
    }
  }

  /**
   * Works bottom-up: a node counts as sectioned when its entity has geometry and column 1 is TRUE,
   * or when any descendant is sectioned. The loop calls every child even after state becomes true,
   * so all subtrees are updated. Unsectioned nodes get FALSE in column 1 without propagation.
   */
  private boolean updateSectionState(CMutableTreeNode node) {
    BaseTreeRow nodeObj = (BaseTreeRow) node.getUserObject();
    VueEntity entity = nodeObj.getEntity();
    boolean state = (entity != null && entity.getGeometry() != null
        && Boolean.TRUE.equals(nodeObj.getValueAt(1)));
    for (int i = 0; i < node.getChildCount(); i++) {
      if (updateSectionState(node.getChildNodeAt(i))) {
        state = true;
      }
    }
    if (!state) {
      nodeObj.applyValue(Boolean.FALSE, 1, false, false);
    }
    return state;
  }

  /**
   * Compares each entity's effective section attribute (non-null means TRUE) with column 1. A
   * mismatch adds the entity and skips its subtree, and nodes without an entity pass straight
   * through to their children.
   */
  private void collectUnsectionedEntities(CMutableTreeNode node,
      Vector unsectionedEntities) {
    BaseTreeRow nodeObj = (BaseTreeRow) node.getUserObject();
    VueEntity entity = nodeObj.getEntity();
    if (entity != null) {
      Boolean entityState = entity.getEntityAttributes().
          getEffectiveAttribute(VueEntityAttributes.ATTRIB_SECTION) != null ? Boolean.TRUE
          : Boolean.FALSE;
      if (!entityState.equals(nodeObj.getValueAt(1))) {
        unsectionedEntities.addElement(entity);
        return;
      }
    }
    for (int i = 0; i < node.getChildCount(); i++) {
      CMutableTreeNode child = node.getChildNodeAt(i);
      collectUnsectionedEntities(child, unsectionedEntities);
    }
  }

  private final boolean isTrackedAttribute(Object attribute) {
    return (attribute == VueEntityAttributes.ATTRIB_SECTION) ||
        (attribute == VueEntityAttributes.ATTRIB_TRANSPARENCY);
  }

  private final void updateRowAttribute(VueModelEvent e, VueEntity entity,
      Object attrib) {
    // Find the row for the entity. If it is null then return
    ModelTreeRow row = (ModelTreeRow) getItemForEntity(entity);
    // Only entities that have a row in the tree are updated; others are ignored.
    if (row == null) {
      return;
    }

    // Get the attributes for the entity
    VueEntityAttributes atts = entity.getEntityAttributes();

    if (attrib == VueEntityAttributes.ATTRIB_SECTION) {
      row.applyValueAndPropagate(
          atts.getEffectiveAttribute(VueEntityAttributes.ATTRIB_SECTION)
          != null ?
          Boolean.TRUE : Boolean.FALSE,
          1, false);
    } else if (attrib == VueEntityAttributes.ATTRIB_TRANSPARENCY) {
      Double transparency = (Double) atts.getEffectiveAttribute(VueEntityAttributes.
          ATTRIB_TRANSPARENCY);
      // Transparent means a non-null value other than 1.0, so 0.5 writes TRUE to column 3, while
      // 1.0 or no attribute writes FALSE.
      boolean transparent = (transparency != null) &&
          transparency.doubleValue() != 1.0;
      row.applyValueAndPropagate(transparent ? Boolean.TRUE : Boolean.FALSE,
          3, false);
    }
  }

  /**
   * A single entity is wrapped in an array so one loop serves both target kinds. Column 2 becomes
   * TRUE only when the entity has a user transform that is not the identity.
   */
  private void updateTransformState(VueModelEvent e) {
    Object target = e.getTarget();
    if (target instanceof VueEntity) {
      target = new VueEntity[] {
          (VueEntity) target};
    }
    if (target instanceof VueEntity[]) {
      VueEntity entities[] = (VueEntity[]) target;
      HMatrix mat = null;
      for (int i = 0; i < entities.length; i++) {
        VueEntity entity = entities[i];
        mat = entities[i].getEntityTransform().getUserTransform(mat);
        // As in updateRowAttribute, an entity without a row is skipped.
        ModelTreeRow row = (ModelTreeRow) getItemForEntity(entity);
        if (row == null) {
          continue;
        }
        Boolean state = (mat == null || mat.isIdentity()) ? Boolean.FALSE
            : Boolean.TRUE;
        row.applyValueAndPropagate(state, 2, false);
      }
    }
  }

  protected Object[] getColumnTitles() {
    return new Object[] {
        getStringResource("SMVIEW_MODEL_TREE_TITLE"),
        getIconResource("SMVIEW_TREE_HEADER_SECTION"),
        getIconResource("SMVIEW_TREE_HEADER_TRANSF"),
        getIconResource("SMVIEW_TREE_HEADER_TRANSPARENCY")};
  }

  /**
   * Column 0 gets what is left of a 220-wide tree after three 25-wide icon columns and an 18-wide
   * scroll bar: 220 - 75 - 18 = 127.
   */
  protected void attachToToolBar(CToolBar toolBar) {
    super.attachToToolBar(toolBar);
    CTableTree modelTree = getModelTree();
    if (modelTree != null) {
      int columnWidth = 25;
      int treeWidth = 220;
      int scrollBarWidth = 18;
      modelTree.setPreferredColumnWidth(
          0,
          treeWidth - (columnWidth * 3) - scrollBarWidth);
      modelTree.setPreferredColumnWidth(1, columnWidth);
      modelTree.setPreferredColumnWidth(2, columnWidth);
      modelTree.setPreferredColumnWidth(3, columnWidth);
    }
  }

  /**
   * Builds ModelTreeRow items, the type that updateRowAttribute and updateTransformState cast rows
   * to.
   */
  protected BaseTreeRow createItem(CMutableTreeNode parentItem,
      VueEntity entity) {
    return new ModelTreeRow(this, parentItem, entity, getIconForEntity(entity));
  }
}
