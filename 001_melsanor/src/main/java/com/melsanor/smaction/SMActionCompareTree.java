package com.melsanor.smaction;

import com.melsanor.core.CompareState;
import com.melsanor.gui.CTableTree;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.CompareInternalFrame;

import java.awt.Component;
import java.util.Vector;

/**
 * This class extends the base model tree to display compare trees.
 *
 */
public class SMActionCompareTree extends SMActionBaseModelTree
{
	/**
	 * Node kinds start at 1; the difference between them is not shown here.
	 */
	protected static final int NODE_KIND_ENTITY = 1;
	protected static final int NODE_KIND_GROUP = 2;

	protected static final int TOTAL_WIDTH = 175;
	// Width of the state column of the tree.
	protected static final int STATE_COLUMN_WIDTH = 35;

	/*
	 * Override to handle attribute events on the compare tree and return fast on
	 * non-compare modes.
	 */
	public void onModelEvent(VueModelEvent model_event)
	{
		if (isCompare3DMode())
			super.onModelEvent(model_event);
		else if (model_event.getType() == VueModelEvent.ONENTITYATTRIBUTE &&
				 model_event.getArgument() == VueModelAttributes.ATTRIB_COMPARE_MODEL)
			handleAttributeEvent(model_event);
	}

	public void onFileEvent(VueEvent frame_event)
	{
		if (isCompare3DMode())
			super.onFileEvent(frame_event);
	}

	/* This method will fill in a node with the hierarchy under the entity passed in as
	 * argument. Here we have an extra check. If the node is a VueEntity, we only
	 * add it if the type/subtype is found in the tree type/subtype filters list.
	 * In case it's not, we recurse through all its children and we check them as-well.
	 *
	 * Instead of the actual entity ordering we show the counterpart entities
	 * under model1 while nulling (don't include in tree) the ones under model2.
	 */
	protected void addEntityNodes(CMutableTreeNode adding_node, VueEntity entity_to_add, int depth)
	{
		// Registers the row in the item map before adding the children, so findCounterpartNode can
		// find parent rows that are already in the tree.
		if (adding_node == null || entity_to_add == null)
			return;

		// Map entity to display pane for selection events.
		BaseTreeRow anItem = createItem(adding_node, entity_to_add);
		adding_node.setUserObject(anItem);
		getItemMap().put(entity_to_add, anItem);

		// Add children of entity to the added node.
		addChildNodes(adding_node, entity_to_add.getChildren(), depth);
	}

	/* Add all nodes of given array of compare entities.*/
	private void addChildNodes(CMutableTreeNode nodeParent, VueEntity[] nodeEntities, int depth)
	{
		// Stop condition - no children.
		if (nodeEntities == null || nodeEntities.length == 0) return;
		int ii;

		// Traverse and process children.
		if (nodeEntities[0].getParent().getType() != VueEntity.TYPE_PART
				&& depth < getExpandLevel())
			nodeParent.setExpanded(true);

		for (ii = 0; ii < nodeEntities.length; ii++)
		{
			VueEntity entity = nodeEntities[ii];

			// If the type/subtype is valid add the node.
			if (entity.getType() != VueEntity.TYPE_PMI
					|| isTreeVisible(entity.getSubType()))
			{
				CompareState cState = getCompareState(entity);

				// Entities without a compare state get no node; their children are attached to the
				// same parent.
				if (cState == null)
				{
					// Entities without compare state are skipped; their children are added instead.
					addChildNodes(nodeParent, entity.getChildren(), depth);
					continue;
				}

				boolean include_in_tree = true;
				CMutableTreeNode entityParent = nodeParent;
				// A second-model entity is placed under its counterpart's node, but only in state
				// 8.
				if (entity.getID() == cState.getSecondEntityID())
				{
					// Second model entities are only shown in state 8, under the counterpart node.
					if (cState.getState() != 8)
						include_in_tree = false;
					// The counterpart node is used for this entity only; later siblings keep the
					// passed node, which also stays in use when no counterpart node is found.
					entityParent = findCounterpartNode(entity);
					if (entityParent == null)
					{
						include_in_tree = false;
						entityParent = nodeParent;
					}
				}

				if (include_in_tree)
				{
					// Now create the child node and recurse into sub-entities if any.
					CMutableTreeNode childNode = GUIFactory.createMutableTreeNode();
					entityParent.add(childNode);
					childNode.setParentNode(entityParent);

					// Post-increment passes the current depth, and only the following siblings see
					// a deeper level.
					addEntityNodes(childNode, entity, depth++);
				}
				else // Recurse to create subtree under the passed node.
					addChildNodes(entityParent, entity.getChildren(), depth);
			}
		}
	}

	/*
	 * This aids logic to avoid creating tree nodes for compare derived entities.
	 */
	private CMutableTreeNode findCounterpartNode(VueEntity entity)
	{
		BaseTreeRow theRow;

		// Go up through the parent hierarchy of the entity until we find counterpart.
		for (entity = entity.getParent(); entity != null; entity = entity.getParent())
		{
			if ((theRow = getItemForEntity(entity)) != null)
			{
				return theRow.getTreeNode();
			}
			// See if the entity status indicates inclusion in the tree.
			CompareState cState = getCompareState(entity);
			// Zero or negative first IDs mean there is no counterpart to look up.
			if (cState == null || cState.getFirstEntityID() <= 0)
				continue;

			VueEntity firstEntity = get3DController().findEntity(
					cState.getFirstEntityID());
			if (firstEntity != null &&
					(theRow = getItemForEntity(firstEntity)) != null)
			{
				return theRow.getTreeNode();
			}
		}

		// Use the item allocated for the root node if no other parent in tree.
		if ((theRow = getItemForEntity(get3DController().getVueEntity())) != null)
		{
			return theRow.getTreeNode();
		}

		return null;
	}

	/** Gets tree column titles
	 * @return String[] Tree table column titles */
	protected Object[] getColumnTitles()
	{
		Object[] titles = new Object[2];
		titles[0] = getStringResource("SMVIEW_COMPARE_TREE_TITLE");
		titles[1] = getStringResource("SMVIEW_COMPARE_TREE_STATE");

		return titles;
	}

	/**
	 * Override to finalize settings of the tree.
	 */
	protected void attachToToolBar(CToolBar toolBar)
	{
		super.attachToToolBar(toolBar);

		// Adjust table view column positions.
		CTableTree curr_tree = getModelTree();
		if ( curr_tree != null )
		{
			int w_factor = STATE_COLUMN_WIDTH;
			// Example: 220 - 35 - 20 = 165 pixels for the title column and 35 for the state
			// column.
			curr_tree.setPreferredColumnWidth(0, 220 - w_factor - 20);
			curr_tree.setPreferredColumnWidth(1, w_factor);
		}
	}

	/*
	 * Override to pass down a compare tree row.
	 */
	protected BaseTreeRow createItem(CMutableTreeNode aNode, VueEntity entity)
	{
		return new CompareTreeRow(this, aNode, entity, getIconForEntity(entity));
	}

	/**
	 * Get the context name based on the compare state of the selected entity.
	 */
	public String getContextName(Component component)
	{
		String context_name = null;

		// If controller in compare active (locked view) then no need to display any contexts.
		if (!isInClbModeAndViewLocked())
		{
			CompareState cState = getSelectedCompareState();
			boolean compareInSets = (cState != null &&
				(cState.getState() == 2 || cState.getState() == 4));
			// Sets-compare states 2 and 4 choose context "COMPARETREE2"; otherwise "COMPARETREE1".
			// A locked view gives null.
			context_name = compareInSets ? "COMPARETREE2" : "COMPARETREE1";
		}

		return context_name;
	}

	protected void onSelectionChanged(VueModelEvent model_event)
	{
		// Perform base action first. Then apply the current selection.
		super.onSelectionChanged(model_event);
		setSelectedEntities(getSelectedEntities());
	}

	protected void handleAttributeEvent(VueModelEvent model_event)
	{
		// This is called by base class so ensure it executes.
		super.handleAttributeEvent(model_event);

		// Check if the entity is the global entity and attribute is the compare model one.
		if (model_event.getTarget() == get3DController().getVueEntity() &&
				model_event.getArgument() == VueModelAttributes.ATTRIB_COMPARE_MODEL)
		{
			// Execute total model tree reload as the compare model has changed for compare sets.
			clearTree();
			rebuildTree(false);
			refreshTree();
		}
	}

	/**
	 * Find the tree node for the entity, or for its counterpart if it has none.
	 * @param entity
	 * 		the entity
	 * @return CMutableTreeNode
	 * 		the tree node
	 */
	protected CMutableTreeNode getNodeForEntity(VueEntity entity)
	{
		// Counterpart entities may have no node of their own, so the lookup falls back to the
		// pair's other entity.
		CMutableTreeNode retval = super.getNodeForEntity(entity);
		if (retval == null)
		{
			VueEntity counterpart = getCounterpartEntity(entity);
			if (counterpart != null)
			{
				retval = super.getNodeForEntity(counterpart);
			}
		}

		return retval;
	}

	/*
	 * Get array of entities (courtesy of counterpart duplication) that correspond
	 * to table view row indices.
	 */
	protected VueEntity[] getEntitiesForRows(int[] rowIndices)
	{
		// Returns null for null or empty input; each row can give two entities, the row entity and
		// its counterpart.
		VueEntity[] retArray = null;

		if (rowIndices != null && rowIndices.length > 0)
		{
			Vector ents_result = new Vector();
			CMutableTreeNode currNode;
			VueEntity currEnt, counterEnt = null;

			for (int ii = 0; ii < rowIndices.length; ii++)
			{
				if (rowIndices[ii] < 0) continue;
				currNode = getModelTree().getNodeAt(rowIndices[ii]);
				if (currNode != null &&
						(currEnt = getEntityOfNode(currNode)) != null)
				{
					// Add entity to result and counterpart if one exists.
					ents_result.addElement(currEnt);
					if ((counterEnt = getCounterpartEntity(currEnt)) != null)
					{
						ents_result.addElement(counterEnt);
					}
				}
			}

			// Create resulting array and copy vector entities into it.
			retArray = new VueEntity[ents_result.size()];
			ents_result.copyInto(retArray);
		}

		return retArray;
	}

	private VueEntity getCounterpartEntity(VueEntity currEnt)
	{
		CompareState cState = getCompareState(currEnt);
		VueEntity retEnt = null;
		if (cState != null)
		{
			// Grab states from both entities of the pair.
			int counterID = cState.getSecondEntityID();
			// Takes the second ID unless it is this entity, then the first ID; IDs of zero or less
			// count as absent.
			if (counterID > 0 && counterID != currEnt.getID())
				retEnt = get3DController().findEntity(counterID);
			else if ((counterID = cState.getFirstEntityID()) > 0 &&
					counterID != currEnt.getID())
				retEnt = get3DController().findEntity(counterID);
		}

		return retEnt;
	}

	/* Get the model entity of a compare tree node. */
	private VueEntity getEntityOfNode(CMutableTreeNode targetNode)
	{
		return ((BaseTreeRow)targetNode.getUserObject()).getEntity();
	}

	/** Get CompareState Object from Entity Attributes or return null if doesn't exist */
	private CompareState getCompareState( VueEntity entity )
	{
		if (entity == null) return null;
		return (CompareState) entity.getEntityAttributes().getUserAttribute( VueEntityAttributes.ATTRIB_COMPARE_STATE );
	}

	/**
	 * Get the compare state of the first selected entity, or null if none.
	 */
	private CompareState getSelectedCompareState()
	{
		CompareState retval = null;
		VueEntity [] selection_list = get3DController().getSelector().get();
		if (selection_list != null && selection_list.length > 0)
		{
			retval = getCompareState( selection_list[0] );
		}
		return retval;
	}

	/** Return true if the CompareTreeNavigator is in Compare3D mode (vs Compare Pan),
	 *  False otherwise */
	private boolean isCompare3DMode()
	{
		// Any frame other than a compare frame counts as not in 3D compare mode.
		if (getFrame().getActiveView() instanceof CompareInternalFrame)
			return ((CompareInternalFrame)getFrame().getActiveView()).getCompareVueBean().
					is3DMode();
		else
			return false;
	}

	static CompareState getCompareStateOf(SMActionCompareTree tree, VueEntity entity)
	{
		return tree.getCompareState(entity);
	}

	static VueEntity getCounterpartOf(SMActionCompareTree tree, VueEntity entity)
	{
		return tree.getCounterpartEntity(entity);
	}
}
