package com.melsanor.mrkaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.common.MrkFilterProperties;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RemoteMarkupEvent;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState3D;
import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CColumnSortController;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTableTree;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.markupbean.Hyperlink;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.PointerSpec;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.util.Messages;
import com.melsanor.util.Orderable;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.RMBTrigger;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.markup.ViewStateTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Implements an action that shows the markups and their entities in a tree table.
 */

public class MrkActionMarkupTree extends MrkActionMultiMenu implements RMBTrigger, CColumnSortController {

	// Constants
	//
	private static final String markupFileIconKey = "FILE_MARKUP_SMALL";
	/**
	 * Entries are indexed by the viewChoice..setActiveChoice constants, so their order must match
	 * those constants and actionLabels.
	 */
	private static final String[] actionCommands = { "VIEW_MARKUP_TREE", "MARKUPTREE_EDIT", "MARKUPTREE_GOTO", "MARKUPTREE_HIDE",
			"MARKUPTREE_SET_ACTIVE_MARKUP" };
	private static final String[] actionLabels = { "View", "Edit", "Goto", "ShowHide", "SetActive" };

	/**
	 * These indices select entries of actionCommands and actionLabels; renumbering one without the
	 * arrays misroutes menu choices.
	 */
	private static final int viewChoice = 0;
	private static final int editChoice = 1;
	private static final int gotoChoice = 2;
	private static final int showHideChoice = 3;
	private static final int setActiveChoice = 4;

	/**
	 * Index 0 is the label shown while a markup is visible (offering to hide it) and index 1 while
	 * it is hidden.
	 */
	private static final String[] visibilityLabelKeys = { "MARKUP_HIDE", "MARKUP_SHOW" };

	private static final String unknownKey = "UNKNOWN";

	private static final String[] iconKeys = { markupFileIconKey, "ENTITIES_ARC_SMALL", "MARKUP_MEASURE_AREA_SMALL",
			"ENTITIES_BOX_SMALL", "ENTITIES_CIRCLE_SMALL", "ENTITIES_CLOUD_SMALL", "MARKUP_MEASURE_CUMULATIVE_DISTANCE",
			"MARKUP_MEASURE_DISTANCE_SMALL", "MARKUP_3D_MEASURE_ANGLE_SMALL", "MARKUP_3D_MEASURE_ARC_SMALL",
			"MARKUP_3D_MEASURE_DISTANCE_SMALL", "MARKUP_3D_MEASURE_VERTEX_SMALL", "ENTITIES_GROUP", "ENTITIES_FREESTYLE_SMALL",
			"ENTITIES_HIGHLIGHT_SMALL", "ENTITIES_INTELLISTAMP_SMALL", "ENTITIES_LEADER_SMALL", "ENTITIES_LINE_SMALL",
			"ENTITIES_NOTE_SMALL", "ENTITIES_POLYGON_SMALL", "ENTITIES_POLYLINE_SMALL", "ENTITIES_SELECT",
			"ENTITIES_SYMBOL_SMALL", "ENTITIES_SIGNOFF_SMALL", "ENTITIES_TEXT_SMALL", "ENTITIES_HYPERLINK_SMALL",
			"ENTITIES_ATTACHMENT_SMALL", "ENTITIES_UDE" };

	private static final String[] columnTitleKeys = { "MARKUP_ENTITY", "MARKUP_AUTHOR", "MARKUP_MODIFICATION_TIME", "MARKUP_PAGE",
			"MARKUPTREE_LAYER" };

	/**
	 * Column indices follow the order of columnTitleKeys and are also the digit parsed from a
	 * "Column<n>" action command, so they must stay single digits.
	 */
	private static final int entityColumn = 0;
	private static final int authorColumn = 1;
	private static final int modifiedColumn = 2;
	private static final int pageColumn = 3;
	private static final int layerColumn = 4;

	private static final String treeName = "MarkupTree";
	private static final String emptyString = "";

	// Column Widths
	private static final int smallWidth = 30;
	private static final int mediumWidth = 75;
	private static final int wideWidth = 200;

	// Preferred widths
	private static final int pageColumnWidth = 100;
	private static final int authorColumnWidth = 120;
	private static final int narrowPanelWidth = 125;
	private static final int timeColumnWidth = 75;
	private static final int layerColumnWidth = 90;

	// Height of the wide tree table

	private static final int panelWidth = 150;
	// Date format
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa");

	// Instance Data
	//
	private final Hashtable classToIconKey = new Hashtable(47);
	private final Hashtable iconsByKey = new Hashtable(47);
	private final Hashtable labelsByKey = new Hashtable(47);

	private CTableTree treeTable = null;
	private CScrollPane scrollPane = null;
	private CMutableTreeNode rootNode = null;
	private String[] columnTitles = null;
	private String[] visibilityTexts = null;
	private CToolBar toolBar = null;
	/**
	 * The tree starts sorted by modification time, and addViewToContext resets it to that column
	 * on every attach.
	 */
	private int sortColumn = modifiedColumn;
	/**
	 * 1 and 2 are the two sort directions toggled by repeated header clicks; 0 makes rebuildTree
	 * skip sorting.
	 */
	private int sortOrder = 1;
	/**
	 * Set while the tree changes its own selection, so the resulting table and markup events are
	 * ignored instead of echoing back.
	 */
	private boolean updating = false;
	private int selectedRow = -1;
	private boolean conflictInProgress = false;

	// For storing entities so that if next selection is not a valid one
	// then this selection should be restored. Usefull to be able to fire
	// anotations over them.
	private MarkupEntity[] lastSelection = { null };

	// Let's only modify visibility of one markup at a time:
	private Markup currentMarkup = null;

	// Filter icon
	private static final String filterIconKey = "MARKUP_TREE_FILTER_ICON";
	private CIcon filterIcon = null;

	// Boolean array that specifies, in order, whether the column icon
	// for the respective column index is currently visible or not.
	private boolean[] columnIconShown = new boolean[5];

	/**
	 * Constructor for this action object.
	 */
	public MrkActionMarkupTree() {
		super(null, null, actionCommands, actionLabels);
		setMarkupListener(true);
		setCheckbox(viewChoice, true); // True by default
		setExclusion(false);
		setItemView((byte) 0, 1);

		// Load any custom icons, localized strings, etc. here.
		loadEntries(iconKeys);
		// The markup file icon doubles as the fallback for unknownKey, so it must be loaded before
		// this lookup.
		Object unknownIcon = iconsByKey.get(markupFileIconKey);
		iconsByKey.put(unknownKey, unknownIcon);
		// Keys are concrete class names built from the Markup package and name prefix, e.g. the
		// prefix plus "Impl" gives the class of a markup node; getEntityIconKey and resolveEntity
		// match on these exact names, so a class that is renamed or not listed gets no icon key.
		String markupPrefix = Markup.class.getName();
		classToIconKey.put(markupPrefix + "Impl", markupFileIconKey);
		classToIconKey.put(markupPrefix + "EntityImpl", "ENTITIES_UDE");
		classToIconKey.put(markupPrefix + "Arc", "ENTITIES_ARC_SMALL");
		classToIconKey.put(markupPrefix + "Area", "MARKUP_MEASURE_AREA_SMALL");
		classToIconKey.put(markupPrefix + "Rectangle", "ENTITIES_BOX_SMALL");
		classToIconKey.put(markupPrefix + "Circle", "ENTITIES_CIRCLE_SMALL");
		classToIconKey.put(markupPrefix + "Cloud", "ENTITIES_CLOUD_SMALL");
		classToIconKey.put(markupPrefix + "Distance", "MARKUP_MEASURE_DISTANCE_SMALL");
		classToIconKey.put(markupPrefix + "CDistance", "MARKUP_MEASURE_CUMULATIVE_DISTANCE");
		classToIconKey.put(markupPrefix + "Group", "ENTITIES_GROUP");
		classToIconKey.put(markupPrefix + "FreeStyle", "ENTITIES_FREESTYLE_SMALL");
		classToIconKey.put(markupPrefix + "Hyperlink", "ENTITIES_HYPERLINK_SMALL");
		classToIconKey.put(markupPrefix + "IntelliStamp", "ENTITIES_INTELLISTAMP_SMALL");
		classToIconKey.put(markupPrefix + "Leader", "ENTITIES_LEADER_SMALL");
		classToIconKey.put(markupPrefix + "Line", "ENTITIES_LINE_SMALL");
		classToIconKey.put(markupPrefix + "Note", "ENTITIES_NOTE_SMALL");
		classToIconKey.put(markupPrefix + "Polygon", "ENTITIES_POLYGON_SMALL");
		classToIconKey.put(markupPrefix + "Polyline", "ENTITIES_POLYLINE_SMALL");
		classToIconKey.put(markupPrefix + "Select", "ENTITIES_SELECT");
		classToIconKey.put(markupPrefix + "Symbol", "ENTITIES_SYMBOL_SMALL");
		classToIconKey.put(markupPrefix + "SignOff", "ENTITIES_SIGNOFF_SMALL");
		classToIconKey.put(markupPrefix + "Text", "ENTITIES_TEXT_SMALL");
		classToIconKey.put(markupPrefix + "TextBox", "ENTITIES_TEXT_SMALL");
		classToIconKey.put(markupPrefix + "3DText", "ENTITIES_TEXT_SMALL");
		classToIconKey.put(markupPrefix + "3DNote", "ENTITIES_NOTE_SMALL");
		classToIconKey.put(markupPrefix + "3DDistance", "MARKUP_3D_MEASURE_DISTANCE_SMALL");
		classToIconKey.put(markupPrefix + "3DAngle", "MARKUP_3D_MEASURE_ANGLE_SMALL");
		classToIconKey.put(markupPrefix + "3DArc", "MARKUP_3D_MEASURE_ARC_SMALL");
		classToIconKey.put(markupPrefix + "3DVertex", "MARKUP_3D_MEASURE_VERTEX_SMALL");

		columnTitles = localizeAll(columnTitleKeys);
		visibilityTexts = localizeAll(visibilityLabelKeys);
		setCollaborationEventListener(true);
		setViewListener(true);

		// The resource string for the key holds the icon path, which is then loaded through the
		// icon cache.
		filterIcon = IconCache.loadIcon(Resources.loadFrameStringBuffer(filterIconKey).toString());
	}

	/**
	 * The resource entry is a multi-part string: the first part is skipped, the second is the icon
	 * path and the third the label.
	 */
	private final void loadEntry(String hotKeyPrefix) {
		StringBuffer s;
		String iconName = null, labelStr = null;
		CIcon iconObj;

		// Skip the first part
		s = Resources.loadFrameStringBuffer(hotKeyPrefix);
		Resources.nextPart(s);
		iconName = Resources.nextPart(s);
		labelStr = Resources.nextPart(s);

		// get the icons
		iconObj = getIconFromPath(iconName);

		// Bind only if we got icons
		if (iconObj != null) {
			iconsByKey.put(hotKeyPrefix, iconObj);
		}

		// Bind only if we got a string
		if (labelStr != null) {
			labelsByKey.put(hotKeyPrefix, labelStr);
		}
	}

	private final void loadEntries(String[] hotKeyPrefixes) {
		for (int i = 0; hotKeyPrefixes != null && i < hotKeyPrefixes.length; i++) {
			if (hotKeyPrefixes[i] != null) {
				loadEntry(hotKeyPrefixes[i]);
			}
		}
	}

	/**
	 * Service this added context. Mainly, we need to create our tree view of the markups once we get a toolbar for the context.
	 * 
	 * @param childMenu a container component
	 * @param name the name we want to attach to this context
	 */
	@Override
	public void addViewToContext(Object childMenu, String name) {

		if (childMenu instanceof CToolBar) {
			registerContext(childMenu);

			// Orientation 0 is treated as the wide layout; any other orientation gets the narrow
			// column widths.
			boolean wide = ((CToolBar) childMenu).getPermanentOrientation() == 0;

			// The table and scroll pane are built only once and reused when the view moves to
			// another toolbar.
			if (treeTable == null) {
				// Root is the whole markup bean - this is hidden.
				//
				rootNode = GUIFactory.createMutableTreeNode(new MarkupTreeRow(this, emptyString));
				treeTable = GUIFactory.createTableTree(rootNode);
				treeTable.setNoFolders();
				treeTable.setRootVisible(false);
				rootNode.setExpanded(true);

				// Auto-resize mode 0 keeps the preferred column widths below instead of stretching
				// columns to the panel.
				treeTable.setAutoResizeMode(0);

				treeTable.setColumnTitles(columnTitles);

				Dimension dimension;

				if (wide) {
					// Set widths of columns.
					treeTable.setPreferredColumnWidth(entityColumn, wideWidth);
					treeTable.setPreferredColumnWidth(pageColumn, mediumWidth);
					treeTable.setPreferredColumnWidth(layerColumn, mediumWidth);
					treeTable.setPreferredColumnWidth(authorColumn, pageColumnWidth);
					treeTable.setPreferredColumnWidth(modifiedColumn, authorColumnWidth);

					// Dimension
					dimension = new Dimension((wideWidth + pageColumnWidth + authorColumnWidth), panelWidth);
				} else {
					// Set widths of columns.
					treeTable.setPreferredColumnWidth(entityColumn, narrowPanelWidth);
					treeTable.setPreferredColumnWidth(pageColumn, mediumWidth);
					treeTable.setPreferredColumnWidth(layerColumn, mediumWidth);
					treeTable.setPreferredColumnWidth(authorColumn, mediumWidth);
					treeTable.setPreferredColumnWidth(modifiedColumn, layerColumnWidth);
					dimension = new Dimension(narrowPanelWidth, narrowPanelWidth);
				}
				scrollPane = GUIFactory.createScrollPane(treeTable);
				scrollPane.setPreferredSize(dimension);

				// Add Action Lisener to ole treeTable which in turn is part of scrollPane
				treeTable.addActionListener(this);

				// Name our view
				String treeLabel = localizeString("IDS_MRKMODE_TREE");
				((Component) scrollPane).setName(treeLabel);

				// Passing nulls registers the base-class view without a menu container, since this
				// view is the tree itself.
				super.addViewToContext(null, null);
				treeTable.addMouseListener(new TreeMouseListener());
				treeTable.setColumnSortController((CColumnSortController) this);
			}
			if (scrollPane != null) {

				// The scroll pane may still sit in the previous toolbar; it is detached first so a
				// component is never in two containers, and a failure here is ignored.
				try {
					if ((toolBar != null) && (toolBar.getComponentCount() > 0)) {
						toolBar.remove((Component) scrollPane);
					}
				} catch (Exception ex) {
				}

				toolBar = (CToolBar) childMenu;

				// The user profile option decides whether the tree starts shown; the default is
				// shown.
				boolean showTree = getProfile().getBoolean("Options", "ShowTree", true);
				toolBar.add(scrollPane, showTree);

				if (toolBar instanceof CTabbedPane) {
					((CTabbedPane) toolBar).setSelectedComponent((Component) scrollPane);
				}
				Component component = (Component) toolBar;
				if (component.getParent() != null) {
					component.setBackground(component.getParent().getBackground());
				}
				treeTable.setBackground(Color.white);
				((Component) treeTable).getParent().setBackground(Color.white);
			}
			sortOrder = 1;
			sortColumn = modifiedColumn;
			rebuildTree(false);
			refreshView();
		} else {
			super.addViewToContext(childMenu, name);
		}
	}

	/**
	 * Handle this removed context. If the removed context is the active context, then get rid of the toolbar.
	 * 
	 * @param childMenu a container component removed for this action
	 */
	@Override
	public void removeViewFromContext(Object childMenu) {
		// If the removed context is dependent on this action.
		//
		if (childMenu instanceof CToolBar && treeTable != null) {
			treeTable.removeActionListener(this);
			((CToolBar) childMenu).remove(scrollPane);
			// Clearing the table stops later updates from touching a detached view; a later
			// addViewToContext builds a new one.
			treeTable = null; // So no more updates
			scrollPane = null;
		} else {
			super.removeViewFromContext(childMenu);
		}
	}

	/**
	 * Get the context name for the selected tree row.
	 * 
	 * @param child menu item requesting the context
	 * @return name to map the menu item to, null = no context available
	 */
	@Override
	public String getContextName(Component child) {
		// -1 means no tree row was selected, so no context menu is offered.
		if (selectedRow == -1) {
			return null;
		}
		try {
			CMutableTreeNode selectedNode = treeTable.getNodeAt(selectedRow);
			// This local shadows the selectedRow field; from here on selectedRow is the row
			// object, not the index.
			MarkupTreeRow selectedRow = (MarkupTreeRow) selectedNode.getUserObject();
			Object entity = selectedRow.getValue();
			String itemIcon = (String) classToIconKey.get(entity.getClass().getName());
			// A row for a class with no icon key throws here and falls into the catch, which
			// returns no context.
			if (itemIcon.equals(MrkActionMarkupTree.markupFileIconKey)) {
				if (entity instanceof Markup) {
					// Remembered so the show/hide and set-active choices act on the markup whose
					// row opened the menu.
					currentMarkup = (Markup) entity;
					boolean isViewLocked = !getPerformer().isMarkupVisible();
					// Set-active is offered only for a markup that is not already active and only
					// when markup viewing is not locked.
					boolean canSetActive = (currentMarkup != getMarkupBean().getActiveMarkup()) && !isViewLocked;
					setEnabledChoice(setActiveChoice, canSetActive);

					// Markup is visible, so make the toggle option hide markup.
					//
					String markupLabel = currentMarkup.isVisible() ? visibilityTexts[0] : visibilityTexts[1];
					// Set visible/hide label in all contexts
					Enumeration vec = getContexts();
					while (vec.hasMoreElements()) {
						CAbstractButton item = getChildItem(vec.nextElement(), showHideChoice);
						if (item != null)
							item.setText(markupLabel);
					}
					setEnabledChoice(showHideChoice, !isViewLocked);
				}
				return "MARKUPNODESELECT";
			} else {
				// Read-only entities and disabled rows get no entity context menu.
				if (entity instanceof MarkupEntityImpl
						&& (((MarkupEntityImpl) entity).isReadOnly() || !selectedRow.isRowEnabled())) {
					return null;
				}
				return "SELECT";
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Return the parent component for this action for the path of the specified context number.
	 * 
	 * @param contextNumber the number of the context to get the component for
	 * @return the component that is the parent of the context for this container context
	 */
	@Override
	public Component getPopupComponent(int contextNumber) {
		return (Component) treeTable;
	}

	/**
	 * How many context-sensitive submenus (if any) to create.
	 * 
	 * @return the number of menus
	 */
	@Override
	public int getNumContexts() {
		return 1;
	}

	protected static String[] localizeAll(String[] keys) {
		String[] retVal = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			retVal[i] = localizeString(keys[i]);
		}
		return retVal;
	}

	private void refreshView() {
		if (treeTable == null) {
			return;
		}
		treeTable.update();
		scrollPane.repaint();
	}

	// ============================================

	// CColumnSortController implementation

	// ============================================

	public void sortByColumn(int index) {
		// Markups stay in their original order at the top level; only the entities under each
		// markup are sorted.
		sortColumn = index;
		// First level will be by Markup, so make sure we do so on that level.
		for (int i = 0; i < rootNode.getChildCount(); i++) {
			sortNodeChildren(rootNode.getChildNodeAt(i));
		}
	}

	// This will sort the child nodes of node, recursing into the children first.
	private void sortNodeChildren(CMutableTreeNode node) {
		// Children are sorted depth-first, so each subtree is ordered before its parent level is
		// rearranged.
		int max = node.getChildCount();

		// First recurse into the nodes.
		//
		for (int i = 0; i < max; i++) {
			sortNodeChildren(node.getChildNodeAt(i));
		}

		// Now sort this level.
		//
		if (max <= 1) {
			return;
		}

		// Pull out all the children and sort them. Then, put them back.
		//
		Orderable[] temp = new Orderable[max];
		for (int i = 0; i < max; i++) {
			temp[i] = (Orderable) node.getChildNodeAt(i).getUserObject();
		}

		// The row objects decide their own order through Orderable, using the sort column and
		// order read from this action.
		Util.sort(temp, "QuickSort");

		// The sorted order is applied by swapping node contents in place; after each swap position
		// i holds temp[i] and the later searches see the updated tree.
		for (int i = 0; i < max; i++) {
			int index = indexOfUserObject(node, temp[i]);
			if (index != i) { // Index != i => need to swap
				CMutableTreeNode one = node.getChildNodeAt(index);
				CMutableTreeNode two = node.getChildNodeAt(i);
				swapNodeContents(one, two);
			}
		}
	}

	// This will swap contents of two nodes.
	private void swapNodeContents(CMutableTreeNode one, CMutableTreeNode two) {
		// If one of the nodes has subtree, it needs to be moved.
		//
		CMutableTreeNode[] kids = null;
		int i;

		if (one.getChildCount() > 0) {
			kids = new CMutableTreeNode[one.getChildCount()];
			for (i = 0; i < one.getChildCount(); i++) {
				kids[i] = one.getChildNodeAt(i);
			}
		}

		// Adding a child to another parent detaches it from two, so index 0 is taken each time
		// until two is empty.
		for (i = two.getChildCount(); i > 0; i--) {
			one.add(two.getChildNodeAt(0));
		}

		if (kids != null) {
			for (i = 0; i < kids.length; i++) {
				two.add(kids[i]);
			}
		}

		// Just change the user stuff at the node - leaves the tree intact.
		//
		Object swap = one.getUserObject();
		one.setUserObject(two.getUserObject());
		two.setUserObject(swap);
	}

	/**
	 * Performs the chosen menu action.
	 */
	@Override
	public void choiceAction(int choiceIndex) {
		// Edit and goto act on the entity selected on the canvas, not on the tree row.
		MarkupEntity selectedEntity = getMarkupBean().selectionGetEntity();

		switch (choiceIndex) {
		case viewChoice:
			if (toolBar != null) { // open
				getFrame().validate();
				getFrame().getContentPane().validate();
			}
			break;

		case editChoice:
			editSelection(new MarkupEntity[] { selectedEntity });
			break;

		case gotoChoice:
			gotoSelection(new MarkupEntity[] { selectedEntity });
			break;

		case showHideChoice: {
			if (currentMarkup != null) {
				// Guard against row selection saying hidden entity selected
				if (getMarkupBean().selectionGetEntity() != null) {
					Markup markup = getMarkupBean().selectionGetEntity().getMarkupLayer().getMarkup();
					if (currentMarkup == markup) {
						getMarkupBean().selectionClear();
					}
				}
				currentMarkup.setVisible(!currentMarkup.isVisible());
				getMarkupBean().repaint();
				getMarkupBean().notifyMarkupChanged();
			}
			break;
		}

		case setActiveChoice: {
			if (currentMarkup != null) {
				getMarkupBean().setActiveMarkup(currentMarkup);

				// Set the active layer to be the top-level layer on the Markup.
				//
				MarkupLayer[] markupLayers = currentMarkup.getLayers();
				// The first layer is taken as the markup's top-level layer; a markup with no
				// layers becomes active without an active layer.
				if (markupLayers.length > 0) {
					MarkupLayer activeLayer = markupLayers[0];
					getMarkupBean().setActiveMarkupLayer(activeLayer);
				}
			}
			break;
		}
		}
	}

	// Common code
	//

	/**
	 * Enable/disable according to current condition.
	 * 
	 * @param enable true enable, false disable
	 */
	@Override
	protected void setEnabled(boolean enable) {
		// Allow checkbox and mnemonics to change, but
		// disable interaction with component.
		//
		setEnabled(treeTable, enable);
		setEnabled(scrollPane, enable);
	}

	/**
	 * Feature set to monitor for enable/disable.
	 * 
	 * @return the feature set
	 */
	@Override
	protected int getFeature() {
		// Feature set id used by the base class for enable checks.
		return 17;
	}

	@Override
	protected void onConflictOpPerforming(int opCount) {
		// Op count 3 is the only count that marks a conflict as in progress; edit and goto are
		// disabled for every count.
		if (opCount == 3) {
			conflictInProgress = true;
		}
		setEnabledChoice(gotoChoice, false);
		setEnabledChoice(editChoice, false);
	}

	@Override
	protected void onConflictOpPerformed(int opCount) {
		if (opCount == 3) {
			conflictInProgress = false;
		}
		setEnabledByCurrentState();
		// Edit is always re-enabled when a conflict op ends, while goto follows
		// setEnabledByCurrentState.
		setEnabledChoice(editChoice, true);
	}

	@Override
	protected void setEnabledByCurrentState() {
		// Goto is off while a collaboration view lock applies or a conflict is in progress.
		setEnabledChoice(gotoChoice, !(isInClbModeAndViewLocked() || conflictInProgress));
	}

	// Lookup from node user object to resolve the graphics entity.
	private Object resolveEntity(CMutableTreeNode nd, boolean multipleRowSelected) {
		Object ent = ((MarkupTreeRow) nd.getUserObject()).getValue();
		// Rows handled here are never the hidden root, so the parent node always exists.
		Object nodeEnt = ((MarkupTreeRow) nd.getParentNode().getUserObject()).getValue();
		String txt = (String) classToIconKey.get(nodeEnt.getClass().getName());
		if (txt == null) {
			txt = emptyString;
		}
		if (txt.equals("ENTITIES_GROUP") || (multipleRowSelected && !txt.equals(emptyString) && !txt.equals(markupFileIconKey))) {
			ent = resolveEntity(nd.getParentNode(), multipleRowSelected);
		}
		return ent;
	}

	// Run the nodes and get the markup entities they represent.
	//
	private MarkupEntity[] entitiesForRows(int[] rows) {
		Vector entities = new Vector();
		MarkupEntity[] result = null;

		for (int i = 0; i < rows.length; i++) {
			int row = rows[i];
			// Row 0 is the hidden root and is skipped.
			if (row > 0) { // Row 0 is invisible
				CMutableTreeNode selectedNode = treeTable.getNodeAt(row);
				Object ent = resolveEntity(selectedNode, rows.length > 1);

				if (ent instanceof MarkupEntity) {
					// Removing before adding keeps each entity once, placed at its last
					// occurrence; e.g. two children of one group both resolve to the group and
					// yield a single entry.
					entities.removeElement(ent);
					entities.addElement((MarkupEntity) ent);
				}
			}
		}
		if (entities.size() > 0) {

			// Copy the collected entities into an array.
			//
			result = new MarkupEntity[entities.size()];
			for (int i = 0; i < entities.size(); i++) {
				result[i] = (MarkupEntity) entities.elementAt(i);
			}
		}
		// Null, not an empty array, when no row maps to an entity.
		return result;
	}

	/**
	 * Using a row selection to decide the corresponding entity reference. This will select that entity on the canvas and present
	 * the usual control handles.
	 * 
	 * @param ev the action event; a double click is handled as an edit opportunity.
	 */
	@Override
	public void actionPerformed(ActionEvent ev) {
		// Events from other sources, and selection changes made by this class itself, go to the
		// base class.
		if ((ev.getSource() != treeTable) || isUpdating()) {
			super.actionPerformed(ev);
		} else {
			MarkupEntity[] entities = null;
			int rows[] = treeTable.getSelectedRows();
			boolean isDoubleClick = ev.getActionCommand().equalsIgnoreCase("DoubleClick");

			// An empty selection clears the canvas selection but remembers it, so a following
			// double click can still edit a fireable entity.
			if (rows.length <= 0) {
				// if double click ignore deselect
				if (!isDoubleClick) {
					lastSelection[0] = getMarkupBean().selectionGetEntity();
					getMarkupBean().selectionClear();
				} // else keep last selection
			} else {
				entities = entitiesForRows(rows);
				// Selecting an entity on a hidden layer or markup is abandoned entirely, including
				// any sort request on the same event.
				if ((entities != null) && !areLayersVisible(entities)) {
					return;
				}
			}
			selectedRow = treeTable.getSelectedRow();
			CMutableTreeNode selectedNode = treeTable.getNodeAt(selectedRow);
			if (selectedNode != null) {
				Object curEntity = ((MarkupTreeRow) selectedNode.getUserObject()).getValue();
				// Clicking a markup row clears the canvas selection and keeps the markup row
				// selected; nothing else in this event is handled.
				if (curEntity != null && curEntity instanceof Markup) {
					getMarkupBean().selectionClear();
					treeTable.setSelectedRow(selectedRow); // avoid deselect when select on markup
					return;
				}
			}
			String command = ev.getActionCommand();
			// Header clicks arrive as "Column<n>"; only the last character is read, so only
			// columns 0 to 9 can be parsed.
			if (command.startsWith("Column")) {
				int prevSortColumn = sortColumn;
				char columnLetter = command.charAt(command.length() - 1);
				String columnText = new String(new char[] { columnLetter });
				try {
					sortColumn = Integer.parseInt(columnText);
				} catch (NumberFormatException ne) {
					Messages.error("Wrong number format in markup tree column");
					return;
				}
				// A new column starts ascending (1); clicking the same column again flips between
				// 1 and 2.
				if (prevSortColumn != sortColumn) {
					// First time we are clicking on this column
					sortOrder = 1;
				} else if (sortOrder == 1) {
					sortOrder = 2;
				} else if (sortOrder == 2) {
					sortOrder = 1;
				}
				rebuildTree(false);
			}
			if (entities != null) {
				getMarkupBean().selectionSetEntity(entities);
				selectEntityRows(entities);
				// After a double-click edit the tree selection is cleared.
				if (isDoubleClick) {
					editSelection(entities);
					treeTable.clearSelection();
				}
			} else {
				if (isDoubleClick && isFireableSelection()) {
					// Last selection means the annotation
					getMarkupBean().selectionSetEntity(lastSelection);
					editSelection(lastSelection);
				}
			}
		}
	}

	// Checks that entities layers are visible
	private static boolean areLayersVisible(MarkupEntity[] entities) {
		boolean visible = true;
		// Null input gives false instead of failing in the loop, since the loop checks visible
		// first.
		if (entities == null) {
			visible = false;
		}
		// An entity counts as visible only when both its layer and its markup are visible.
		for (int i = 0; visible && i < entities.length; i++) {
			MarkupLayer layer = entities[i].getMarkupLayer();
			if (!layer.isVisible() || !layer.getMarkup().isVisible()) {
				visible = false;
			}
		}

		return visible;
	}

	private boolean isFireableSelection() {
		boolean fireable = false;
		if (lastSelection[0] instanceof MarkupEntityImpl) {
			fireable = ((MarkupEntityImpl) lastSelection[0]).isFireable();
		}
		return fireable;
	}

	/**
	 * Go to the page and view of the selection.
	 */
	public void gotoSelection(MarkupEntity[] entities) {
		// The first entity must be non-null; it alone decides the view, while the last entity with
		// a page decides the page.
		if (isViewLockedForUser() || (entities == null) || (entities[0] == null)) {
			return;
		}
		int page = -1;

		for (int i = 0; i < entities.length; i++) {
			if (entities[i] instanceof MarkupEntity) {
				MarkupEntitySpec mes = getMarkupBean().getMarkupEntitySpec(entities[i]);
				page = mes.getPage();
			}
		}

		if ((page != -1) && (getMarkupBean().getPage() != page)) {
			getFrame().getActiveBean().setPage(page);
		}

		// Use viewstate if available
		ViewState viewstate = null;
		// A stored view state id takes priority over fitting the entity's bounds.
		if (entities[0].getUserData("ViewState") != null) {

			// The view state table hangs off the markup's user data, and the id looks up one state
			// in it.
			int viewStateId = entities[0].getUserDataInteger("ViewState");
			Messages.debugMsg("Goto ViewState ID " + viewStateId);
			ViewStateTable viewStateTable = (ViewStateTable) ((MarkupEntityImpl) entities[0]).getMarkup().getUserData("ViewState");

			if (viewStateTable != null) {
				viewstate = viewStateTable.getState(viewStateId);
			}
		}
		if (viewstate != null) {
			if (getPerformer().is3dPage()) {
				ViewState3D viewstate3D = (ViewState3D) viewstate;
				// 255 is passed as the modifier mask together with the view state's modifiers.
				get3DController().setModifiers(viewstate3D.getModifiers(), 255);
				animateToViewState(viewstate3D);
			} else {
				getPerformer().getController().setViewState(viewstate);
			}
		} else {
			// Use entity extents
			if (getPerformer().is3dPage()) {
				PAN_CtlRange bounds = entities[0].getBoundingRect();
				// 3D pages fit twice the entity's bounding box.
				bounds.scale(2.0);
				getPerformer().getController().get3DController().setViewExtents(bounds);
			} else {
				// Use default entity zoom factors
				zoomToEntity(entities[0]);
			}
		}
	}

	private Vue3DController get3DController() {
		return getPerformer().getController().get3DController();
	}

	private void animateToViewState(ViewState3D viewstate3D) {
		VueCamera camera = get3DController().getCamera();

		// The target transform is taken relative to the current model transform: target times the
		// inverse of current.
		HMatrix currentTransform = camera.getModelTransform((HMatrix) null);

		// Final view state - model transform is specified relative to current
		// model transform
		HMatrix invMdTrx = new HMatrix(currentTransform);
		invMdTrx.invert();

		HMatrix newModelViewTransform = viewstate3D.getModelTransform().mult(invMdTrx);
		PAN_CtlRange from = get3DController().getViewExtents((PAN_CtlRange) null);
		PAN_CtlRange to = viewstate3D.getViewExtents();

		PAN_CtlPoint fromPos = camera.getCameraPosition((PAN_CtlPoint) null);
		PAN_CtlPoint fromTarget = camera.getCameraTargetPosition((PAN_CtlPoint) null);
		PAN_CtlPoint fromUp = camera.getCameraUpDirection((PAN_CtlPoint) null);

		PAN_CtlPoint toPos = viewstate3D.getCameraPosition();
		PAN_CtlPoint toTarget = viewstate3D.getCameraTargetPosition();
		PAN_CtlPoint toUp = viewstate3D.getCameraUpDirection();

		// The start time anchors the animation job, which runs on the performer's root job group.
		long millis = System.currentTimeMillis();
		getPerformer().getRootJobGroup()
				.add(
						new ViewStateAnimationJob(this, "View State Animation", millis, fromPos, toPos, fromTarget, toTarget,
								fromUp, toUp, camera, from, to, newModelViewTransform, currentTransform));
	}

	/**
	 * Linear interpolation per axis: ratio 0 gives from and ratio 1 gives to; e.g. x from 0 to 10
	 * at ratio 0.25 gives 2.5.
	 */
	private PAN_CtlPoint interpolatePoint(PAN_CtlPoint from, PAN_CtlPoint to, double ratio) {
		PAN_CtlPoint result = new PAN_CtlPoint();

		result.x = from.x + (to.x - from.x) * ratio;
		result.y = from.y + (to.y - from.y) * ratio;
		result.z = from.z + (to.z - from.z) * ratio;

		return result;
	}

	private boolean isViewLockedForUser() {
		// for CLB, non-controller will have view locked when fixed view is on.
		if (getPerformer().getCollaborationBean() != null && getPerformer().getCollaborationBean().isInSession()) {
			boolean isController = getPerformer().getCollaborationBean().isController();
			boolean isViewLocked = getPerformer().getCollaborationBean().isViewLocked();
			if (!isController && isViewLocked) {
				return true;
			}
		}
		return false;
	}

	// Zoom the view to the given entity
	private void zoomToEntity(MarkupEntity entity) {
		PAN_CtlRange entityRange = entity.getBoundingRect();
		PAN_CtlRange viewExtent = getPerformer().getViewExtents();

		String iconKey = getEntityIconKey(entity);

		// Notes, hyperlinks and attachments only pan, keeping the current zoom.
		if (iconKey.equals("ENTITIES_NOTE_SMALL") || iconKey.equals("ENTITIES_HYPERLINK_SMALL")
				|| iconKey.equals("ENTITIES_ATTACHMENT_SMALL")) {
			// Simply translate the view to center on center of current entity
			viewExtent.moveTo(entityRange.center());
			getPerformer().setViewExtents(viewExtent);
		} else {
			// Center on the entity; keep the view size when it is one to four times
			// the entity size, otherwise show four times the entity size.
			if (entityRange != null) {
				PAN_CtlPoint center = new PAN_CtlPoint((entityRange.getMinX() + entityRange.getMaxX()) / 2, (entityRange
						.getMinY() + entityRange.getMaxY()) / 2);

				double entityWidth = entityRange.getWidth();
				double entityHeight = entityRange.getHeight();
				double viewWidth = viewExtent.getWidth();
				double viewHeight = viewExtent.getHeight();

				// Strategy to find an ideal initial zoom factor.
				double zoomX = (viewWidth / entityWidth);
				double zoomY = (viewHeight / entityHeight);

				if (((zoomX >= 1.0) && (zoomX <= 4.0)) || ((zoomY >= 1.0) && zoomY <= 4.0)) {
					// Ranges are built top-left to bottom-right, with y as center plus half height
					// first.
					viewExtent.setRange(new PAN_CtlRange(center.getX() - viewWidth / 2, center.getY() + viewHeight / 2, center
							.getX()
							+ viewWidth / 2, center.getY() - viewHeight / 2));
				} else {
					viewExtent.setRange(new PAN_CtlRange(center.getX() - entityWidth / 2 * 4, center.getY() + entityHeight / 2
							* 4, center.getX() + entityWidth / 2 * 4, center.getY() - entityHeight / 2 * 4));
				}

				PAN_CtlRange sheetSize = getPerformer().getPageSize();

				// Match the orientation of the view extents to the sheet.
				if (sheetSize.width() * viewExtent.width() < 0) {
					viewExtent.swapX();
				}

				if (sheetSize.height() * viewExtent.height() < 0) {
					viewExtent.swapY();
				}
				getPerformer().setViewExtents(viewExtent);
			}
		}
	}

	/**
	 * Sets the specified anotation to edit. Nothing is done if no annotations are given or a conflict operation is in progress.
	 */
	public void editSelection(MarkupEntity[] entities) {
		// Editing first moves the view to the entities so the edit happens on screen.
		if ((entities != null) && !conflictInProgress) {
			gotoSelection(entities);
			getMarkupBean().selectionEdit();
			if (entities[0] instanceof MarkupEntityImpl) {
				MarkupEntityImpl entity3D = (MarkupEntityImpl) entities[0];
				// Read-only entities get a separate non-selection edit in addition to the regular
				// edit.
				if (entity3D.isReadOnly()) {
					getMarkupBean().nonSelectionEdit(entity3D);
				}
			}
		}
	}

	// Detach tree nodes and return them so their expansion state can be reused
	//

	private Vector detachNodes(boolean doChildren) {
		Vector list = new Vector();
		for (int i = rootNode.getChildCount() - 1; i >= 0; i--) {
			if (!doChildren) {
				// The whole tree is collected once per loop pass, so the list can hold duplicate
				// nodes; lookups against it only read expansion state.
				collectNodes(rootNode, list);
				rootNode.remove(i);
			} else {
				CMutableTreeNode child = rootNode.getChildNodeAt(i);
				collectNodes(child, list);
				for (int j = child.getChildCount() - 1; j >= 0; j--) {
					child.remove(j);
				}
			}
		}
		return list;
	}

	private void collectNodes(CMutableTreeNode head, Vector list) {
		list.addElement(head);
		for (int i = 0; i < head.getChildCount(); i++) {
			collectNodes(head.getChildNodeAt(i), list);
		}
	}

	// Rebuild the tree; with addNewEntities only missing entity nodes are added
	private void rebuildTree(boolean addNewEntities) {
		// rebuildTree(true) keeps markup nodes and re-adds entity rows using the saved expansion.
		// Markups with no existing node are not added in that mode.
		Vector list = detachNodes(addNewEntities);
		Markup[] allmarks = getMarkupBean().getMarkups();

		if (allmarks == null)
			return;

		for (int i = 0; i < allmarks.length; i++) {
			Markup markup = allmarks[i];
			if (!addNewEntities) {
				addMarkupNode(markup, rootNode);
			} else {
				boolean appended = false;
				// First look for node
				//
				for (int j = 0; j < rootNode.getChildCount() && !appended; j++) {
					CMutableTreeNode child = rootNode.getChildNodeAt(j);
					Markup checkMarkup = (Markup) ((MarkupTreeRow) child.getUserObject()).getValue();
					if (markup == checkMarkup) {
						// If it has children, then check if we should add.
						//
						MarkupBean mbean = getMarkupBean();
						MarkupLayer[] layers = markup.getLayers();
						for (int k = 0; k < layers.length; k++) {
							MarkupEntity[] entities = mbean.getMarkupEntities(layers[k]);
							for (int l = 0; l < entities.length; l++) {
								if (!containsEntityNode(entities[l], child)) {
									addEntityNode(mbean, entities[l], child, list);
								}
							}
						}
						appended = true;
					}
				}
			}
		}

		// Sorting is repeated after every rebuild so new rows follow the current sort column.
		if (sortOrder != 0) {
			sortByColumn(sortColumn);
		}

		// The update flag hides the repaint from the selection listeners.
		beginUpdate();
		refreshView();
		endUpdate();
	}

	// Checks whether the entity already has a node under parentNode.
	private boolean containsEntityNode(MarkupEntity entity, CMutableTreeNode parentNode) {
		boolean result = false;
		for (int j = 0; j < parentNode.getChildCount() && !result; j++) {
			CMutableTreeNode child = parentNode.getChildNodeAt(j);
			Object checkEntity = ((MarkupTreeRow) child.getUserObject()).getValue();
			if (entity == checkEntity) {
				result = true;
			}
		}
		return result;
	}

	private int indexOfUserObject(CMutableTreeNode parentNode, Object obj) {
		int index = -1;
		for (int j = 0; j < parentNode.getChildCount(); j++) {
			CMutableTreeNode child = parentNode.getChildNodeAt(j);
			Object checkObj = child.getUserObject();
			// Compared by identity, since the sorted array holds the same row objects as the
			// nodes.
			if (obj == checkObj) {
				index = j;
				break;
			}
		}
		return index;
	}

	// Adds a markup node
	private void addMarkupNode(Markup markup, CMutableTreeNode root) {
		CMutableTreeNode markupNode = GUIFactory.createMutableTreeNode(new MarkupTreeRow(this, markup));
		markupNode.setExpanded(true);
		root.add(markupNode);
		MarkupBean mbean = getMarkupBean();
		MarkupLayer[] layers = markup.getLayers();

		// Each top level entity is a child of the markup node.
		//
		for (int i = 0; i < layers.length; i++) {
			MarkupEntity[] entities = mbean.getMarkupEntities(layers[i]);
			for (int j = 0; j < entities.length; j++) {
				addEntityNode(mbean, entities[j], markupNode, null);
			}
		}
	}

	// Do a bit of recursion to handle subnodes.
	//
	private void addEntityNode(MarkupBean mbean, MarkupEntity entity, CMutableTreeNode root, Vector list) {
		if (mbean == null || entity == null || root == null) {
			return;
		}
		if (entity instanceof MarkupEntityImpl) {
			// Pointer groups get no tree row.
			if (((MarkupEntityImpl) entity).getFullEntitySpec() instanceof PointerSpec) { // pointer group should be ignored
				return;
			}
		}
		// Hidden entities and all of their children get no row.
		if (entity.isVisible()) { // only visible ones displayed
			CMutableTreeNode node = GUIFactory.createMutableTreeNode(new MarkupTreeRow(this, entity));
			node.setExpanded(true);
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					CMutableTreeNode checkNode = (CMutableTreeNode) list.elementAt(i);
					Object checkEntity = ((MarkupTreeRow) checkNode.getUserObject()).getValue();
					// A new node copies the expansion state of the old node for the same entity.
					if (entity == checkEntity) {
						boolean expanded = checkNode.isExpanded();
						node.setExpanded(expanded);
					}
				}
			}
			MarkupEntitySpec mes = mbean.getMarkupEntitySpec(entity);
			root.add(node);
			MarkupEntity[] children = mes.getChildren();
			// Children are null for unopened groups
			for (int i = 0; children != null && i < children.length; i++) {
				addEntityNode(mbean, children[i], node, list);
			}
		}
	}

	// Select the tree row of the entity, or of the group that contains it.
	private void selectEntityRow(MarkupEntity entity) {
		if (entity == null) {
			treeTable.clearSelection();
			return;
		}
		if (!rootNode.isExpanded()) {
			return; // Don't select if the selection will not show.
		}
		if (!areLayersVisible(new MarkupEntity[] { entity })) {
			return; // Don't select if the selection will not show.
		}
		beginUpdate();
		int i = 0;
		// The visible rows are scanned until getNodeAt returns null, past the last row.
		while (true) {
			CMutableTreeNode node = treeTable.getNodeAt(i);
			if (node == null) {
				break;
			} else {
				Object entCheck = ((MarkupTreeRow) node.getUserObject()).getValue();
				if (entCheck == entity) {
					Object resolved = resolveEntity(node, false);
					if (resolved == ((MarkupTreeRow) node.getUserObject()).getValue()) {
						beginUpdate();
						treeTable.setSelectedRow(i);
						endUpdate();
					} else {
						// An entity inside a group selects the group's row instead, by recursion.
						selectEntityRow((MarkupEntity) resolved);
					}
					break;
				}
				i++;
			}
		}
		endUpdate();
	}

	// Select tree rows corresponding to the entities.
	private void selectEntityRows(MarkupEntity[] entities) {
		if (entities == null) {
			treeTable.clearSelection();
			return;
		}
		if (!rootNode.isExpanded()) {
			return; // Don't select if the selection will not show.
		}
		if (!areLayersVisible(entities)) {
			return; // Don't select if the selection will not show.
		}

		// The entities representing what is selected might not be at
		// row level. So if entity is at group level, extract id.
		//
		int[] rows = new int[entities.length];
		int rowTracker = 0;

		for (int i = 0; i < entities.length; i++) {
			// Skip read-only entities in a multiple selection.
			if (entities.length > 1 && ((MarkupEntityImpl) entities[i]).isReadOnly()) {
				continue;
			}

			int j = 0;
			while (true) {
				CMutableTreeNode node = treeTable.getNodeAt(j);
				if (node == null) {
					break;
				} else {
					Object ent = ((MarkupTreeRow) node.getUserObject()).getValue();
					if (ent == entities[i]) {
						// Select the parent instead unless the parent is the markup node.

						Object entCheck = ((MarkupTreeRow) node.getParentNode().getUserObject()).getValue();
						String txt = (String) classToIconKey.get(entCheck.getClass().getName());
						if (txt == null) {
							txt = emptyString;
						}
						if (txt.equals(markupFileIconKey)) {
							rows[rowTracker++] = j;
							break;
						} else {
							// An entity nested under another entity is replaced by its parent in
							// the caller's array, and the search restarts from the start until
							// every entity maps to a row directly under a markup.
							entities[i] = (MarkupEntity) entCheck;
							selectEntityRows(entities);
							return;
						}
					} else {
						j++;
					}
				}
			}
		}
		beginUpdate();
		// Entries after rowTracker stay 0, so skipped entities add row 0, the hidden root, to the
		// selection.
		treeTable.setSelectedRows(rows);
		endUpdate();
	}

	private String getEntityIconKey(Object entity) {
		String retval = (String) classToIconKey.get(entity.getClass().getName());
		if (retval == null) {
			retval = emptyString;
		}
		// Identity comparison works because retval is one of the same literal constants stored in
		// classToIconKey.
		if (retval == "ENTITIES_BOX_SMALL" && entity instanceof MarkupEntity) {
			MarkupEntity me = (MarkupEntity) entity;
			MarkupEntitySpec mes = getMarkupBean().getMarkupEntitySpec(me);
			int filltype = mes.getFillType();

			// Fill type 2 is shown as a highlight; other fill types keep the box icon.
			switch (filltype) {
			case 0:
			case 1:
				retval = "ENTITIES_BOX_SMALL";
				break;
			case 2:
				retval = "ENTITIES_HIGHLIGHT_SMALL";
				break;
			}
		} else if (retval == "ENTITIES_HYPERLINK_SMALL") {
			// Embedded hyperlinks are shown as attachments.
			Hyperlink link = (Hyperlink) entity;
			if (link.isEmbeded()) {
				retval = "ENTITIES_ATTACHMENT_SMALL";
			}
		}
		return retval;
	}

	private boolean isUpdating() {
		return updating;
	}

	private void beginUpdate() {
		updating = true;
	}

	private void endUpdate() {
		updating = false;
	}

	// Calls from Markup view events.
	//
	/**
	 * Rebuilds or clears the tree on markup file events.
	 */
	public void onMarkupEvent(VueEvent event) {
		switch (event.getEvent()) {
		// Event 12000 rebuilds the whole tree and 12001 empties it.
		case VueEvent.ONENTERMARKUPMODE:
			rebuildTree(false);
			break;

		case VueEvent.ONEXITMARKUPMODE:
			detachNodes(false);
			break;

		}
	}

	public void onMarkupEvent(MarkupEvent event) {
		// Events caused by the tree's own selection changes are ignored.
		if (isUpdating()) {
			return;
		}
		Object obj = event.getParameter();
		switch (event.getEvent()) {
		case MarkupEvent.ONENTITYADDED:
			if (obj instanceof MarkupEntity) {
				rebuildTree(true);
			}
			break;

		// Edit is enabled only for text-like entity types and measurements, and only outside a
		// conflict.
		case MarkupEvent.ONSELECTIONCHANGED:
			setEnabledChoice(editChoice, false);
			if (obj instanceof MarkupEntity) {
				MarkupEntity entity = (MarkupEntity) obj;
				String iconKey = getEntityIconKey(entity);
				if (iconKey.equals("ENTITIES_NOTE_SMALL") || iconKey.equals("ENTITIES_TEXT_SMALL")
						|| iconKey.equals("ENTITIES_LEADER_SMALL") || iconKey.equals("ENTITIES_HYPERLINK_SMALL")
						|| iconKey.equals("ENTITIES_ATTACHMENT_SMALL") || iconKey.equals("MARKUP_MEASURE_DISTANCE_SMALL")
						|| iconKey.equals("MARKUP_MEASURE_AREA_SMALL") || iconKey.equals("MARKUP_3D_MEASURE_DISTANCE_SMALL")
						|| iconKey.equals("MARKUP_3D_MEASURE_ANGLE_SMALL") || iconKey.equals("MARKUP_3D_MEASURE_ARC_SMALL")
						|| iconKey.equals("MARKUP_3D_MEASURE_VERTEX_SMALL")) {
					setEnabledChoice(editChoice, !conflictInProgress);
				}
				selectEntityRow(entity);
			} else {
				if (obj instanceof MarkupEntity[]) {
					selectEntityRows((MarkupEntity[]) obj);
				} else {
					// Any other selection parameter keeps a markup row selected and clears entity
					// rows.
					selectedRow = treeTable.getSelectedRow();
					CMutableTreeNode node = treeTable.getNodeAt(selectedRow);
					if (node != null) {
						Object markupObj = ((MarkupTreeRow) node.getUserObject()).getValue();
						if (markupObj != null && !(markupObj instanceof Markup)) {
							treeTable.clearSelection();
						}
					} else {
						treeTable.clearSelection();
					}
				}
			}
			break;

		case 5:
			if (obj instanceof MarkupEntity) {
				rebuildTree(true);
			}
			break;

		case MarkupEvent.ONCREATEMARKUP:
			rebuildTree(false);
			break;

		case MarkupEvent.ONACTIVEMARKUPCHANGED:
			refreshView();
			break;

		case MarkupEvent.ONMARKUPCHANGED:
			if (obj instanceof Markup) {
				rebuildTree(false);
			}
			break;

		case MarkupEvent.ONENTITIESEXCHANGED:
			if (obj instanceof MarkupEntity[]) {
				rebuildTree(true);
			}
			break;

		case MarkupEvent.ONENTITIESFILTERED:
			Hashtable filterProperties = (Hashtable) obj;
			applyFilter(MrkActionFilter.buildFilterProperties(filterProperties, getPerformer(), getMarkupBean()));
			break;

		case MarkupEvent.ONCONSOLIDATEMARKUP:
			boolean collapseMarkups = ((Boolean) obj).booleanValue();
			if (collapseMarkups)
				collapseHiddenMarkups();
			break;
		}
	}

	public void onCollaborationEvent(CollaborationEvent event) {

		boolean processEvent = false;

		// A non-controller in a session applies the controller's filter for remote event 24;
		// everything else goes to the base class.
		if (event.getEvent() == CollaborationEvent.ONREMOTEMARKUPEVENT
				&& getPerformer().getCollaborationBean().isInSession()
				&& ((RemoteMarkupEvent) event.getParameter()).getEvent() == RemoteMarkupEvent.ONENTITIESFILTERED
				&& !getPerformer().getCollaborationBean().isController()) {
			processEvent = true;
		}

		if (processEvent == false) {
			super.onCollaborationEvent(event);
		} else {
			applyFilter(MrkActionFilter.buildFilterProperties((Hashtable) ((RemoteMarkupEvent) event.getParameter())
					.getParameter(), getPerformer(), getMarkupBean()));
		}
	}

	/**
	 * Applies the filter by adding filter column icons as necessary on tree column headers.
	 * 
	 * @param props The current filter properties.
	 */
	private void applyFilter(MrkFilterProperties props) {

		if (props != null) {

			TreeSet authorsInFile = new TreeSet();
			SortedSet markupTypesInFile = new TreeSet();
			MrkActionFilter.gatherEntityInfo(getMarkupBean(), authorsInFile, markupTypesInFile);

			Integer filterType;

			boolean removingTypes = false;

			// Tree Markup Types
			for (Iterator iter = markupTypesInFile.iterator(); iter.hasNext();) {
				filterType = (Integer) iter.next();

				// One hidden filter type among those present in the file is enough to mark the
				// entity column as filtered.
				if (props.isHiddenFilterType(filterType.intValue())) {
					removingTypes = true;
					break;
				}
			}
			setColumnIconVisible(entityColumn, removingTypes);

			Set authorsToHide = props.getAuthorsToHide( );
			// Only hidden authors that really appear in the file count. This alters the set
			// returned by the filter properties in place.
			authorsToHide.retainAll( authorsInFile );
			setColumnIconVisible( authorColumn, ( ( authorsToHide != null ) && ! authorsToHide.isEmpty( ) ) );
			// Nonzero range types mean the modified or page filter is active.
			setColumnIconVisible( modifiedColumn, ( props.getModifiedRangeTypeToShow( ) != 0 ) );
			setColumnIconVisible( pageColumn, ( props.getPageRangeTypeToShow( ) != 0 ) );

			Set layersToHide = props.getLayersToHide( );
			setColumnIconVisible( layerColumn, ( ( layersToHide != null ) && ! layersToHide.isEmpty( ) ) );
		} else {
			// Null properties remove the icons from all five columns.
			for (int i = 0; i <= 4; i++) {
				treeTable.removeColumnHeaderIcon(i);
				columnIconShown[i] = false;
			}
		}
	}

	/**
	 * Set the filter column icon visibility.
	 * 
	 * @param colIndex The column index on which to set.
	 * @param visibleFlag Flag determining its visibility.
	 */
	private void setColumnIconVisible(int colIndex, boolean visibleFlag) {

		if (visibleFlag) {
			// The icon is added only once; removing it is always passed to the table, even if it
			// was not shown.
			if (!columnIconShown[colIndex]) {
				treeTable.addColumnHeaderIcon(colIndex, filterIcon);
				columnIconShown[colIndex] = true;
			}
		} else {
			treeTable.removeColumnHeaderIcon(colIndex);
			columnIconShown[colIndex] = false;
		}
	}

	private void collapseHiddenMarkups() {
		int row;
		// Only hidden markups are collapsed; visible ones keep their expansion.
		for (int i = rootNode.getChildCount() - 1; i >= 0; i--) {
			CMutableTreeNode curNode = rootNode.getChildNodeAt(i);
			Markup m = (Markup) ((MarkupTreeRow) curNode.getUserObject()).getValue();
			if (!m.isVisible()) {
				row = treeTable.getRowForNode(curNode);
				treeTable.collapseRow(row);
			}
		}
	}

	public int getSortColumn() {
		return sortColumn;
	}

	public int getSortOrder() {
		return sortOrder;
	}


	/* package */ static String getEntityIconKeyOf(MrkActionMarkupTree tree, Object entity) {
		return tree.getEntityIconKey(entity);
	}

	/* package */ static Hashtable getLabelTable(MrkActionMarkupTree tree) {
		return tree.labelsByKey;
	}

	/* package */ static Hashtable getIconTable(MrkActionMarkupTree tree) {
		return tree.iconsByKey;
	}

	/* package */ static SimpleDateFormat getDateFormat() {
		return dateFormat;
	}

	/* package */ static int getSortColumnValue(MrkActionMarkupTree tree) {
		return tree.sortColumn;
	}

	/* package */ static int getSortOrderValue(MrkActionMarkupTree tree) {
		return tree.sortOrder;
	}

	/**
	 * A right press on a row that is not selected selects that row first, so the popup menu acts
	 * on it; a row of a multi-row selection keeps the selection.
	 */
	private class TreeMouseListener extends java.awt.event.MouseAdapter {
		public void mousePressed(java.awt.event.MouseEvent e) {
			if (!Util.isRightButtonPressed(e))
				return;
			int row = treeTable.getRowIndexAtPosition(e.getPoint());
			int[] selectedRows = treeTable.getSelectedRows();
			for (int j = 0; selectedRows != null && j < selectedRows.length; j++)
				if (row == selectedRows[j])
					return;
			if (row != -1)
				treeTable.setSelectedRow(row);
		}
	}
}
