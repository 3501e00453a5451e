/*
 * Shows a non-modal window that lists the entities related to one current 2D entity in a tree
 * grouped by entity type. It prints the selected entity's displayable attributes in a read-only
 * text area and lets the user browse from entity to entity. buildDialog lays out the navigation
 * buttons, the tree and the details pane. The tree is rebuilt from collectRelatedEntities whenever
 * the current entity changes, and the typeNodes and nodeEntities tables map its nodes back to
 * entities. A history vector with historyIndex drives the back, forward and expand buttons, while
 * selection changes are broadcast as ONVIEWENTITYPROPERTIES events and model events from the
 * frame's broadcaster rebuild the tree or follow the selector.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.CTextScrollPane;
import com.melsanor.gui.CTree;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.WindowConstants;

public class EntityPropertiesDialog extends VueBasicDialog implements VueModelListener, ActionListener {
	/**
	 * buttonAction switches on ACTION_CLOSE 0 and ACTION_HELP 1, which match the positions of
	 * these labels.
	 */
	private static final String[] BUTTON_LABELS = new String[2]; static {
		BUTTON_LABELS[0] = "OK";
		BUTTON_LABELS[1] = "HELP";
	}
    
	private static final String[] COLUMN_KEYS = new String[2]; static {
		COLUMN_KEYS[0] = "ECAD_COLUMN_VISIBILITY";
		COLUMN_KEYS[1] = "ECAD_COLUMN_NAME";
	}
	private static final String[] COLUMN_HEADERS = new String[4]; static {
		COLUMN_HEADERS[0] = "ECAD_COLUMN_REFDES";
		COLUMN_HEADERS[1] = "ECAD_COLUMN_TYPE";
		COLUMN_HEADERS[2] = "ECAD_COLUMN_VALUE";
		COLUMN_HEADERS[3] = "allo";
	}

	/**
	 * The tree scroll pane's preferred size is derived from these: width 150+10=160, height
	 * 50*6=300.
	 */
	private static final int TREE_PREFERRED_WIDTH = 150;
	private static final int TREE_PREFERRED_HEIGHT = 50;

	private static final int ACTION_CLOSE = 0;
	private static final int ACTION_HELP  = 1;
	
	private static final String MOVE_UP_ACTION_KEY    = "MOVE_UP_ACTION";
	private static final String MOVE_DOWN_ACTION_KEY  = "MOVE_DOWN_ACTION";
	
	private static final String SHOW_ACTION_KEY       = "SHOW_ACTION";
	private static final String HIDE_ACTION_KEY       = "HIDE_ACTION";
        
	private CTree            tree;	
	private CMutableTreeNode rootNode;	
	private CTextArea        textArea;

	/**
	 * Maps an entity type string to its node under the root; rebuildTree clears it and buildTree
	 * refills it.
	 */
	private Hashtable typeNodes = new Hashtable();
	/**
	 * Maps each tree node, the root included, to the entity it stands for; getSelectedEntity and
	 * findTreeRow read it, so it must be rebuilt together with the tree.
	 */
	private Hashtable nodeEntities = new Hashtable();

	/**
	 * Must be non-null whenever the tree is built, because createRootNode calls getDisplayName on
	 * it.
	 */
	private Vue2DEntity currentEntity = null;
    
	/**
	 * Read when buttons are enabled and when a tree is built, so setReadOnly alone does not change
	 * widgets already shown.
	 */
	private boolean readOnly = false;
	private CButton backButton = null;
	private CButton forwardButton = null;
	private CButton expandButton = null;
	private CScrollPane scrollPane = null;
	/**
	 * Entities visited, oldest first; historyIndex points at the one shown, so going back is
	 * possible above 0 and going forward below size-1.
	 */
	private Vector history = new Vector();
	private int historyIndex = -1;

	public EntityPropertiesDialog(VueFrame vueFrame) {
		super(vueFrame,
			  "ECAD_ENTITYPROPERTIES",
			  BUTTON_LABELS,
			  null,
			  true);

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Non-modal, and registered for model events here; close removes the same listener.
		setModal(false);

		getFrame().getVueBroadcaster().addModelListener(this);
	}

	protected void buildDialog() {
		super.buildDialog();
		
		// Order matters: createTreePanel builds the tree before createDetailPanel selects its
		// first row, and the text area is created inside createDetailPanel before it shows the
		// current entity. Buttons sit at column 0 row 0, the tree at column 0 row 1 and the
		// details at column 1 row 1, 7 pixels to its right.
		CPanel panel = GUIFactory.createPanel();
		panel.setLayout(new GridBagLayout());
		
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets.bottom = 7;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		panel.add(createButtonPanel(), constraints);
		
		constraints.insets.bottom = 0;
		constraints.gridy = 1;
		constraints.fill = GridBagConstraints.BOTH;
		panel.add(createTreePanel(), constraints);
		
		constraints.gridx = 1;
		constraints.insets.left = 7;
		panel.add(createDetailPanel(), constraints);
    
		addCenterComponent(panel);
	} 

	private CPanel createButtonPanel() {
		CPanel panel = GUIFactory.createPanel();
		panel.setBorder(null);
		panel.setLayout(new GridBagLayout());
		
		// Back and forward start disabled because history holds only the starting entity; expand
		// stays disabled until a tree selection differs from the current entity.
		backButton = GUIFactory.createButton("<");
		backButton.setEnabled(false);
		backButton.addActionListener(this);

		forwardButton = GUIFactory.createButton(">");
		forwardButton.setEnabled(false);
		forwardButton.addActionListener(this);

		expandButton = createButton("ECAD_EXPAND");
		expandButton.setEnabled(false);
		expandButton.addActionListener(this);

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.weightx = 1.0;
		constraints.anchor = GridBagConstraints.WEST;

		constraints.gridx = 0;
		panel.add(backButton, constraints);
		
		constraints.gridx = 1;
		panel.add(forwardButton, constraints);
		
		constraints.gridx = 2;
		panel.add(expandButton, constraints);

		return panel;
	}

  private CPanel createTreePanel()
  {
    CPanel panel = GUIFactory.createPanel();
    panel.setLayout(new GridLayout());

    buildTree();

    //The entity selected when the dialog is first opened goes into the
    //history list.
    history.addElement(currentEntity);
    historyIndex = 0;

    
    scrollPane = GUIFactory.createScrollPane(tree);
    scrollPane.setPreferredSize(new Dimension(TREE_PREFERRED_WIDTH+10, TREE_PREFERRED_HEIGHT*6));

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.VERTICAL;
    panel.add(scrollPane, constraints);

    return panel;
  }
  
  /**
   * Each call makes a new tree with its own selection listener, disabled in read-only mode;
   * rebuildTree swaps it into the scroll pane.
   */
  private void buildTree() {
  	createRootNode();  	
  	tree = GUIFactory.createTree(rootNode);
	tree.setEnabled(!readOnly);
  	tree.addTreeSelectionListener(new EntityTypeSelectionListener(this));
  }
	
  private void createRootNode()
  {
    rootNode = GUIFactory.createMutableTreeNode(currentEntity.getDisplayName());
    rootNode.setExpanded(true);

    populateTree();
  }
  
  private void populateTree()
  {
    // The root maps to the current entity, so selecting row 0 shows it and getSelectedEntity
    // returns it.
    nodeEntities.put(rootNode, currentEntity);
    
    Vector v = collectRelatedEntities();
    for (int i=0; i<v.size(); i++) {
    	Vue2DEntity entity = (Vue2DEntity)v.elementAt(i);
		
    	
		// collectRelatedEntities gathers from several independent sources and can return the same
		// entity twice; an identity comparison with earlier elements keeps only the first
		// occurrence.
		boolean previouslyAdded = false;
		for (int k=0; k<i; k++) {
			Vue2DEntity other = (Vue2DEntity) v.elementAt(k);
			if (other == entity) {
				previouslyAdded = true;
				break;
			}
		}
		
		if (!previouslyAdded) {
			String entityType = entity.getType();
			// Type nodes are created at the first entity of each type, so types appear in the
			// order they were first collected: [Part p, Net n, Part q] gives Part with p and q,
			// then Net with n.
			CMutableTreeNode typeNode = (CMutableTreeNode) typeNodes.get(entityType);
			if (typeNode == null) {
				typeNode = GUIFactory.createMutableTreeNode(entityType);
				typeNodes.put(entityType, typeNode);
				rootNode.add(typeNode);
				typeNode.setExpanded(true);
			}
			
			CMutableTreeNode entityNode = GUIFactory.createMutableTreeNode(entity.getDisplayName());
			nodeEntities.put(entityNode, entity);
			typeNode.add(entityNode);
		}
    }
  } 

	private CPanel createDetailPanel() {
		CPanel panel = GUIFactory.createPanel(new BorderLayout());
		
		CTextScrollPane textScrollPane = GUIFactory.createTextScrollPane();
		textScrollPane.setPreferredSize(new Dimension(250, 300));

    	this.textArea = textScrollPane.getTextArea();
		this.textArea.setEditable(false);
		panel.add(textScrollPane);
		
		// Row 0 is the root, which stands for the current entity.
		this.tree.setSelectionRow(0);
    	showEntityDetails(this.currentEntity);
		
		return panel;
	}
	
	/**
	 * A null entity just empties the pane.
	 */
	void showEntityDetails(Vue2DEntity entity) {
		if (entity != null) {
			// The area is editable only while its text is replaced and is set back to read-only at
			// the end of each branch.
			textArea.setEditable(true);
			textArea.setText("");
			StringBuffer buf = new StringBuffer();
			buf.append("<");
			buf.append(entity.getType());
			buf.append(">");
			buf.append("\n\n");
			String text = buf.toString();
			textArea.append(text);
			// Attributes come from the type's definition in definition order; those not
			// displayable, or whose resolved value is null, are skipped.
			Vue2DEntityDefinition def = getBean().getController().get2DController().getEntityDefinition(entity.getType());
			Enumeration enume = def.getAttributes();
			Vue2DEntityDefinitionAttribute defAttr = null;
			Object obj = null;
			String suffix = null;
			PAN_CtlPoint point = null;
			Number number = null;
			double dVal = 0.0;
			while (enume.hasMoreElements()) {
				defAttr = (Vue2DEntityDefinitionAttribute) enume.nextElement();
				
				if (!defAttr.isDisplayable()) {
					continue;
				}
				
				obj = entity.getResolvedAttribute(defAttr.getName());
				suffix = defAttr.getSuffix();

				if (obj == null) {
					continue;
				}
				
				// Control points print as "name = (x)(y)" followed by the suffix when there is
				// one.
				if (obj instanceof PAN_CtlPoint) {
					point = (PAN_CtlPoint) obj;
					buf = new StringBuffer();
					buf.append(defAttr.getName());
					buf.append(" = ");
					buf.append("(").append(point.x).append(")");
					buf.append("(").append(point.y).append(")");
					buf.append((suffix != null) ? (" " + suffix) : "");
					buf.append("\n");
					text = buf.toString();
					textArea.append(text);
					continue;
				}

				text = null;
				
				// Only Double and Float values go through formatNumber; every other value uses
				// toString.
				if (obj instanceof Double || obj instanceof Float) {
					number = (Number) obj;
					dVal = number.doubleValue();
					text = formatNumber(dVal);
				} else {
					text = obj.toString();
				}
						
				buf = new StringBuffer();
				buf.append(defAttr.getName());
				buf.append(" = ");
				buf.append(text);
				buf.append((suffix != null) ? (" " + suffix) : "");
				buf.append("\n");
				text = buf.toString();
				textArea.append(text);
			}
			
			// For Net entities the 2D controller's minimum acute angle is appended; minAngle stays
			// -1 when the name is null or blank, and any negative value is not shown.
			if (entity.getType().equals("Net")) {
				String net_name = entity.getName();
				double minAngle = -1;
				if (net_name != null && !net_name.trim().equals(""))				
					minAngle = getBean().getController().get2DController().getMinAcuteAngle(net_name);		
				
				if(minAngle >= 0){
					text = new StringBuffer("Minimum Angle = ").append(formatNumber(minAngle)).append("\n").toString();
						textArea.append(text);
				}
			}
			
			textArea.setEditable(false);			
		} else {
			textArea.setEditable(true);
			textArea.setText("");
			textArea.setEditable(false);			
		}
	}

	/**
	 * Records the entity and broadcasts it without rebuilding the tree; the next tree build uses
	 * it.
	 */
	public void setEntity(Vue2DEntity entity) {
		this.currentEntity = entity;
		fireSelectionEvent(this.currentEntity, null);
	}

	private void fireSelectionEvent(Vue2DEntity entityOne, Vue2DEntity entityTwo) {
		// Event data is a two-element array: slot 0 for the current entity and slot 1 for the
		// selected one, each null or {type, name}.
		Object[] objs = new Object[2];
		objs[0] = null;
		objs[1] = null;
		if (entityOne != null) {
			objs[0] = new Object[] {entityOne.getType(), entityOne.getName()};
		}

		if (entityTwo != null) {
			objs[1] = new Object[] {entityTwo.getType(), entityTwo.getName()};
		}
		
		broadcastEvent(objs);
	}
	
	private void broadcastEvent(Object data) {
		// close sends this event with null data.
		VueModelEvent event = new VueModelEvent(VueModelEvent.ONVIEWENTITYPROPERTIES, this, null, data);
		getBean().getVueEventBroadcaster().notifyListeners(event);
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	/**
	 * Rebuilds only when the first entity differs from the current one. The second is then shown
	 * at the root when it equals the first or its type has no node, otherwise at its row; if no
	 * row is found, selection and details stay as they were.
	 */
	public void entityChanged(Vue2DEntity entityOne, Vue2DEntity entityTwo) {
		Vue2DEntity one = entityOne, two = entityTwo;

		if (one != this.currentEntity) {
			this.currentEntity = one;
			rebuildTree();
		}

		if (two != null) {
			CMutableTreeNode typeNode = (CMutableTreeNode) typeNodes.get(two.getType());

			if (two == one || typeNode == null) {
				tree.setSelectionRow(0);
				showEntityDetails(two);
			} else {
				int row = findTreeRow(two);
				if (row > 0) {
					tree.setSelectionRow(row);
					showEntityDetails(two);
				}
			}
		}
	}

	// Counts the root, every type node before the entity's type node and their entity nodes.
	private int findTreeRow(Vue2DEntity entity) {
		// With every type node expanded as populateTree leaves it, Part holding 2 entities and Net
		// holding 3, the third Net entity gives idx 1, row 0+(2+1)=3, then 4 for the Net node and
		// 5, 6, 7 for its children, returning 7; -1 means the type or entity is absent.
		int row = -1;

		if (entity != null) {
			CMutableTreeNode typeNode = (CMutableTreeNode) typeNodes.get(entity.getType());
			int idx = -1;

			idx = rootNode.getIndex(typeNode);

			if (idx != -1) {
				row = 0;
				for (int i=0; i<idx; i++) {
					row += rootNode.getChildNodeAt(i).getChildCount()+1;
				}

				int count = typeNode.getChildCount();
				row += 1;
				CMutableTreeNode node = null;
				Vue2DEntity matchedEntity = null;

				for (int i=0; i<count; i++) {
					node = typeNode.getChildNodeAt(i);
					matchedEntity = (Vue2DEntity) nodeEntities.get(node);
					row += 1;

					if (matchedEntity != entity) {
						continue;
					}

					return row;
				}

				return -1;
			}
		}

		return row;
	}

	/**
	 * Gathers, in order: the parent, the children from a SingleTypeEntityCollector, entities named
	 * by reference attributes, and entities that point back at this one. Duplicates are left for
	 * populateTree to drop; a null current entity gives an empty vector.
	 */
	private Vector collectRelatedEntities() {
		Vue2DController ctrlr;
		Vector result = new Vector();

		if (this.currentEntity != null) {
			if (this.currentEntity.getParent() != null) {
				result.addElement(this.currentEntity.getParent());
			}

			if (this.currentEntity.getChildCount() > 0) {
				SingleTypeEntityCollector entityCollector = new SingleTypeEntityCollector(this);
				this.currentEntity.enumChildren(entityCollector);

				Vector vec = entityCollector.getEntities();
				for (int k=0; k<vec.size(); k++) {
					result.addElement(vec.elementAt(k));
				}
			}

			ctrlr = getBean().getController().get2DController();

			Vue2DEntityDefinition def = ctrlr.getEntityDefinition(this.currentEntity.getType());
			Enumeration enume = def.getAttributes();
			Vue2DEntityDefinitionAttribute defAttr = null;
			String attrName = null;
			Object obj = null;
			Vue2DEntity entity = null;

			while (enume.hasMoreElements()) {
				defAttr = (Vue2DEntityDefinitionAttribute) enume.nextElement();

				attrName = defAttr.getName();

				// An attribute counts as a reference only when its name is itself an entity type;
				// its string value is then looked up as an entity of that type.
				def = ctrlr.getEntityDefinition(attrName);
				if (def == null) {
					continue;
				}

				obj = this.currentEntity.getAttribute(attrName);
				if (obj instanceof String) {
					entity = ctrlr.getEntity(attrName, (String)obj);
					if (entity != null) {
						result.addElement(entity);
					}
				}
			}

			EntityDefinitionTypeCollector defCollector = new EntityDefinitionTypeCollector(this);
			ctrlr.enumEntityDefinitions(defCollector);

			Vector vec = defCollector.getDefinitions();
			for (int k=0; k<vec.size(); k++) {
				def = (Vue2DEntityDefinition)vec.elementAt(k);
				// Reverse references: if the current entity is type A named "X" and type B's
				// definition has an attribute named "A", every B whose A attribute equals "X" is
				// added.
				if (this.hasAttributeNamed(def, this.currentEntity.getType())) {
					SingleTypeEntityCollector entityCollector = new SingleTypeEntityCollector(this);
					entityCollector.setType(def.getType());
					ctrlr.enumEntities(entityCollector);

					Vector vec2 = entityCollector.getEntities();
					for (int j=0; j<vec2.size(); j++) {
						entity = (Vue2DEntity)vec2.elementAt(j);

						obj = entity.getAttribute(this.currentEntity.getType());
						if (obj != null && obj instanceof String && ((String)obj).equals(this.currentEntity.getName())) {
							result.addElement(entity);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Exact, case-sensitive match on attribute names.
	 */
	private boolean hasAttributeNamed(Vue2DEntityDefinition def, String name) {
		Enumeration enume = def.getAttributes();
		while (enume.hasMoreElements()) {
			if (((Vue2DEntityDefinitionAttribute)enume.nextElement()).getName().equals(name)) { return true; }
		}

		return false;
	}

	/**
	 * Requires historyIndex > 0, which the back button's enabled state keeps. Forward becomes
	 * available unless read-only, and expand is disabled because the root, now the current entity,
	 * gets selected.
	 */
	private void goBack(ActionEvent ae) {
  	currentEntity = (Vue2DEntity) history.elementAt(--historyIndex);
  	if (historyIndex <= 0) {
  		backButton.setEnabled(false);
  	}
	forwardButton.setEnabled(!readOnly);
	expandButton.setEnabled(false);
 
  	rebuildTree();
  	tree.setSelectionRow(0);
  	showEntityDetails(currentEntity);
	}

	/**
	 * Requires historyIndex < size-1, which the forward button's enabled state keeps; otherwise it
	 * mirrors goBack.
	 */
	private void goForward(ActionEvent ae) {
  	currentEntity = (Vue2DEntity) history.elementAt(++historyIndex);
  	if (historyIndex >= (history.size()-1)) {
  		forwardButton.setEnabled(false);
  	}
	backButton.setEnabled(!readOnly);
	expandButton.setEnabled(false);
 
  	rebuildTree();
  	tree.setSelectionRow(0);
  	showEntityDetails(currentEntity);
	}

	/**
	 * History [A, B, C] at index 0 with D selected: index becomes 1, the loop removes the two
	 * entries at position 1 (B, then C), D is appended, giving [A, D] at index 1. Nothing happens
	 * when nothing or the root is selected.
	 */
	private void expandEntity(ActionEvent ae) {
  	Vue2DEntity selected = getSelectedEntity();
  	if (selected != null && selected != currentEntity) {
  		currentEntity = selected;
  		historyIndex += 1;
  	
  		int len = history.size();
  		for (int i=historyIndex; i<len; i++) {
  			history.removeElementAt(historyIndex);
  		}
  	
  		history.addElement(currentEntity);
    	backButton.setEnabled(!readOnly);
    	forwardButton.setEnabled(false);
 
    	rebuildTree();
    	tree.setSelectionRow(0);
  	}
	}

	/**
	 * The tree component is replaced, not updated: both tables are cleared before buildTree
	 * refills them, and the new tree is installed as the viewport view and the pane revalidated so
	 * it is displayed.
	 */
	private void rebuildTree() {
		typeNodes.clear();
    	nodeEntities.clear();
		scrollPane.remove(tree);
    	buildTree();
    	scrollPane.setViewportView(tree);
    	scrollPane.invalidate();
    	scrollPane.validate();
    	scrollPane.repaint();
  }
  
	/**
	 * Expand is offered only for a selected entity other than the current one.
	 */
	private void onTreeSelectionAction(ActionEvent ae) {
		Vue2DEntity selected = getSelectedEntity();

		if (selected != null && selected != currentEntity) {
			expandButton.setEnabled(!readOnly);
		} else {
			expandButton.setEnabled(false);
		}

		showEntityDetails(selected);
	}

	/**
	 * Null when no node is selected.
	 */
	private Vue2DEntity getSelectedEntity() {
		CMutableTreeNode selNode = (CMutableTreeNode) tree.getLastSelectedNode();
		Vue2DEntity ent = null;
		if (selNode != null) {
			ent = (Vue2DEntity) nodeEntities.get(selNode);
		}
		return ent;
	}

  	/**
  	 * Dispatches on the event source; after every action, from any source, the current and
  	 * selected entities are broadcast.
  	 */
  	protected void dialogAction(ActionEvent action) {
		Object source = action.getSource();
		
		if (source == backButton) {
			goBack(action);
		} else if (source == forwardButton) {
			goForward(action);
		} else if (source == expandButton) {
			expandEntity(action);
			// After an expand the root, which is the current entity, is selected, so there is
			// nothing new to expand.
			expandButton.setEnabled(false);
		} else if (source == tree) {
  		onTreeSelectionAction(action);
		}
		
  		fireSelectionEvent(currentEntity, getSelectedEntity());
  }

	/**
	 * Values other than the two action constants are ignored.
	 */
	protected void buttonAction(int btn) {
		switch (btn) {
			case ACTION_CLOSE :
				close();
				break;
			case ACTION_HELP :
				getFrame().showHelp();
				break;
			default :
		}
	}

	public void close() {
		// Errors while unregistering or broadcasting are logged so super.close still runs; the
		// broadcast carries null data instead of an entity pair.
		try {
			getFrame().getVueBroadcaster().removeModelListener(this);
			broadcastEvent(null);
		} catch (Exception e) {
			Messages.error("Dialog dispose exception: " + e);
		}
		
		super.close();
	}

	public void onModelEvent(VueModelEvent event) {
		// Read before the switch because rebuildTree replaces the tree and its selection.
		Vue2DEntity selected = getSelectedEntity();
		int type = event.getType();
		switch (type) {
			// Type 3 rebuilds the tree for the same current entity and reselects the earlier
			// selection: the root when it was the current entity, otherwise its new row if one is
			// found. Its details are shown even when no row was found.
			case 3: {
				rebuildTree();				
				if (selected != null) {
					if (selected == currentEntity) {
						tree.setSelectionRow(0);
					} else {
						int row = findTreeRow(selected);
						if (row > 0) {
							tree.setSelectionRow(row);
						}
					}
				}
				
				showEntityDetails(selected);
				break;
			}
			// Type 9 follows the selector on ECAD pages: when its first entity differs from the
			// current one, it becomes current without a history entry, the tree is rebuilt with
			// the root selected, and the change is broadcast.
			case 9: {
				VueBean vueBean = null;
				Vue2DEntity[] entities = null;
				Vue2DEntity entity = null;

				vueBean = getBean();
				if (vueBean.isEcadPage()) {
					entities = vueBean.getController().get2DController().getSelector().get();
				}

				if (entities != null) {
					if ((entity=entities[0]) != null && entity != currentEntity) {
						currentEntity = entity;
						rebuildTree();				
						tree.setSelectionRow(0);
						showEntityDetails(entity);
						fireSelectionEvent(currentEntity, getSelectedEntity());
					}
				}
			
				break;
			}
			default :
		} 
  }

	// Lets the tree selection listener forward selection changes to this dialog.
	static void handleTreeSelection(EntityPropertiesDialog dialog, ActionEvent ae) {
		dialog.onTreeSelectionAction(ae);
	}
}
