/*
 * A JTable whose tree column is drawn by a TreeTableCellRenderer that holds the tree. The table
 * model is a TreeRowTableModel built over a TreeTableModel of the given root, and row indexes are
 * looked up as tree rows. Expansion, root visibility, row lookups and node-change notices are
 * passed on to that tree, while selection, header renderers, column titles and auto-resize modes
 * are handled by the table. Two per-table flags, read and set through static package helpers, let
 * collaborating listeners ignore selection events during a bulk selection and skip the next
 * changeSelection call.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CColumnSortController;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CTableTree;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTreeCellRenderer;
import com.melsanor.util.Messages;

import java.awt.AWTEventMulticaster;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TreeTable extends JTable implements CTableTree {

	/**
	 * Assigned in createModel during construction; most tree operations below delegate to it.
	 */
	protected TreeTableCellRenderer tree = null;
	protected ActionListener actionListener = null;
	protected TableCellRenderer headerRenderer = null;
	/**
	 * Cleared while setSelectedRows builds a selection; exposed through isSelectionEventsEnabled.
	 */
	private boolean selectionEventsEnabled = true;
	/**
	 * One-shot flag: when set, the next changeSelection call is swallowed and the flag is cleared.
	 */
	private boolean skipSelectionChange = false;
	private boolean deselectionEnabled = true;
	
	/** Constructs a TreeTable with the specified root node
	 */
	public TreeTable(CMutableTreeNode root) {
		super();
		// createModel assigns tree, so this call must run before any use of tree below.
		setModel(createModel(root));
		tree.setRowHeight(getRowHeight());
		// The tree renderer draws every column whose class is TreeColumn, and the editor below
		// edits those cells. The class is loaded once and cached in cellClass.
		this.setDefaultRenderer(
			cellClass == null ? (cellClass = loadClass("com.melsanor.gui.swing.TreeColumn")) : cellClass,
			tree);
		this.headerRenderer = new ColumnHeaderRenderer(this, null);
		this.setDefaultEditor(
			cellClass == null ? (cellClass = loadClass("com.melsanor.gui.swing.TreeColumn")) : cellClass,
			new TreeTableCellEditor(this));
		setShowGrid(false);
		setIntercellSpacing(new Dimension(0, 0));
		tree.setShowsRootHandles(true);
		// Wraps the current Object renderer in a DisabledRowRenderer, so it must come after the
		// table has its default renderers.
		setDefaultRenderer(objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass, new DisabledRowRenderer(this, getDefaultRenderer(objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass)));
	}

	public void setNoFolders() {
		tree.clearRendererIcons();
	}

	public void setSelectionMode(int type) {
		switch(type) {
		// Codes 0, 1 and 2 map to single, single-interval and multiple-interval selection; any
		// other value leaves the mode unchanged.
		case 0:
			super.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			break;
		case 1:
			// Mode 1 selects a single contiguous interval.
			super.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			break;
		case 2:
			super.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			break;
		}
	}

	public void setColumnTitles(String[] titles) {
		TreeRowTableModel model = (TreeRowTableModel)this.getModel();
		model.setColumnNames(titles);
		setModel(model);
		// When the table creates its columns from the model (the JTable default), the HEADER_ROW
		// event makes it rebuild them from the new names before titles and header renderers are
		// applied. Each call also adds another header mouse listener.
		tableChanged(new TableModelEvent(dataModel, TableModelEvent.HEADER_ROW));

		ColumnHeaderMouseListener headerListener = new ColumnHeaderMouseListener(this, this);
		getTableHeader().addMouseListener(headerListener);

		setColumnTitles(toObjectArray(titles));
	}

	private Object[] toObjectArray(String[] titles) {
		// Returns null, not an empty array, for null or empty input.
		Object[] result = null;
		if (titles != null && titles.length > 0) {
			result = new Object[titles.length];
			for (int i = 0; i < titles.length; i++) {
				result[i] = titles[i];
			}
		}
		return result;
	}

	public void setColumnTitles(Object[] titles) {
		// Titles are applied to columns in order. There must be no more titles than columns, since
		// getColumn fails past the last one.
		for (int i = 0; i < titles.length; i++) {
			TableColumn tcolumn = getColumnModel().getColumn(i);
			tcolumn.setHeaderRenderer(this.headerRenderer);
			tcolumn.setHeaderValue(titles[i]);
		}
	}

	public void nodeChanged(CMutableTreeNode node) {
		TreeModel treeModel = tree.getModel();
		// Notifies the tree only when its model is a DefaultTreeModel and the node is a TreeNode;
		// otherwise nothing happens.
		if (treeModel instanceof DefaultTreeModel && node instanceof TreeNode)
			((DefaultTreeModel)treeModel).nodeChanged((TreeNode)node);
	}

	public void remove(int[] index) {
	}

	public void update() {
		tree.update();
		invalidate();
		validate();
	}

	public void refresh(boolean all) {
		repaint();
	}

	/**
	 * Creates the tree and model.
	 *
	 * @return TableModel to use
	 */
	private TableModel createModel(CMutableTreeNode root) {
		TreeTableModel treeModel = new TreeTableModel(root);
		tree = new TreeTableCellRenderer(this, treeModel);
		return new TreeRowTableModel(treeModel, tree);
	}


	public void setBorder(CBorder border) {
		super.setBorder((Border)border);
	}

	public int getEditingRow() {
    Class colType = this.getColumnClass(this.editingColumn);
		// While the tree column is being edited this reports -1; other columns report the real
		// editingRow.
		return colType == (cellClass == null ? (cellClass = loadClass("com.melsanor.gui.swing.TreeColumn")) : cellClass) ? -1 : editingRow;
	}

	public void setRootVisible(boolean visible) {
		tree.setRootVisible(visible);
	}

	public boolean isRootVisible() {
		return tree.isRootVisible();
	}

	public void addActionListener(ActionListener listener) {
		// The selection listener is installed only when no action listener is registered, and
		// listeners are chained with AWTEventMulticaster.
		if (actionListener == null)
			this.getSelectionModel().addListSelectionListener(new TableSelectionListener(this, this));
		actionListener = AWTEventMulticaster.add(actionListener, listener);
		enableEvents(0L);
    }

  	public void removeActionListener(ActionListener listener) {
	    actionListener = AWTEventMulticaster.remove(actionListener, listener);
	}

	public void addColumnHeaderIcon(int column, CIcon icon) {
		// An out-of-range column is logged and ignored.
		if (column < 0 || column >= getColumnCount()) {
			Messages.error("STreeTable.addColumnHeaderIcon:  bad column number=" + column);
			return;
		}
		TableColumn tcolumn = getColumnModel().getColumn(column);
		TableCellRenderer renderer = tcolumn.getHeaderRenderer();
		// Each call wraps the current header renderer one more level; removeColumnHeaderIcon
		// unwraps one level.
		tcolumn.setHeaderRenderer(new IconAddingCellRenderer((Icon)icon, renderer));
		this.getTableHeader().repaint();
	}

	public void removeColumnHeaderIcon(int column) {
		if (column < 0 || column >= getColumnCount()) {
			Messages.error("STreeTable.removeColumnHeaderIcon:  bad column number=" + column);
			return;
		}
		TableColumn tcolumn = getColumnModel().getColumn(column);
		TableCellRenderer renderer = tcolumn.getHeaderRenderer();
		if (renderer != null && renderer instanceof IconAddingCellRenderer) {
			tcolumn.setHeaderRenderer(((IconAddingCellRenderer)renderer).getRenderer());
			this.getTableHeader().repaint();
		}
	}

	public CMutableTreeNode getNodeAt(int rowIndex) {
		// Returns null when the row has no tree path, as when it is out of range, or when its node
		// is not a CMutableTreeNode.
		if (tree.getPathForRow(rowIndex) == null) {
			return null;
		}
		Object treeObj = tree.getPathForRow(rowIndex).getLastPathComponent();
		if (treeObj instanceof CMutableTreeNode)
			return (CMutableTreeNode)treeObj;
		else
			return null;
	}

	
	public int getRowForNode(CMutableTreeNode treeNode) {
		if (treeNode == null) {
			return -1;
		}
		else {
			Vector pathVector = new Vector();
			pathVector.addElement(treeNode);
			CMutableTreeNode parent = treeNode.getParentNode();
			// Builds the path from the root down by inserting each parent at the front. Example:
			// node C under B under root A gives [A, B, C]. The tree returns -1 when that path is
			// not shown as a row, such as under a collapsed parent.
			while (parent != null) {
				pathVector.insertElementAt(parent,0);
				parent = parent.getParentNode();
			}
			CMutableTreeNode[] pathArray = 
				new CMutableTreeNode[pathVector.size()];
			pathVector.copyInto(pathArray);
			TreePath treePath = new TreePath(pathArray);
			return tree.getRowForPath(treePath);
		}
	}
		
	public void setCellRenderer(CTreeCellRenderer renderer) {
		tree.setCellRenderer(renderer);
	}

	public void setSelectedRow(int rowIndex) {
		this.setRowSelectionInterval(rowIndex, rowIndex);
		// Scrolls so that the row's cell in column 0 is visible.
		scrollRectToVisible(getCellRect(rowIndex, 0, true));
	}

	public void setSelectedRows(int[] rowIndices) {
		try {
			// Listeners that check isSelectionEventsEnabled can ignore the intermediate events.
			// The finally block restores the flag even if an index fails.
			selectionEventsEnabled = false;
			for (int i = 0, length = rowIndices.length; i < length; i++) {
				// The first index replaces the selection; later ones are added to it.
				if (i == 0)
					setRowSelectionInterval(rowIndices[i], rowIndices[i]);
				else
					addRowSelectionInterval(rowIndices[i], rowIndices[i]);
			}
			scrollRectToVisible(getCellRect(rowIndices[0], 0, true));
		} catch(Exception e) {
			// invalid or empty row indices are ignored
		} finally {
			selectionEventsEnabled = true;
		}
	}

	public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
		// When deselection is disabled, every change is passed on with toggle set to true.
		boolean skip = skipSelectionChange;
		if (skip) {
			skipSelectionChange = false;
		} else {
			super.changeSelection(rowIndex, columnIndex, toggle || !isDeselectionEnabled(), extend);
		}
	}
	
	public void setAutoResizeMode(int mode) {
		switch(mode) {
		// Codes 0, 1 and 2 select off, all columns and last column; getAutoResizeMode maps the
		// modes back.
		case 0:
			super.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			break;
		case 1:
			super.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
			break;
		case 2:
			super.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
			break;
		}
	}
	
	public int getAutoResizeMode() {
		int mode = super.getAutoResizeMode();
		switch(mode) {
		case JTable.AUTO_RESIZE_OFF:                return 0;
		// SUBSEQUENT_COLUMNS, the JTable default, reports as 2 like LAST_COLUMN. NEXT_COLUMN has
		// no code and throws.
		case JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS:
		case JTable.AUTO_RESIZE_LAST_COLUMN:        return 2;
		case JTable.AUTO_RESIZE_ALL_COLUMNS:        return 1;
		default:
			throw new IllegalArgumentException("Unrecognized auto resize mode" + mode);
		}
	}
	
	public void setPreferredColumnWidth(int index, int width) {
		this.getColumnModel().getColumn(index).setPreferredWidth(width);
	}

	public void collapseRow(int rowIndex) {
		tree.collapseRow(rowIndex);
	}

	public void expandRow(int rowIndex) {
		tree.expandRow(rowIndex);
	}

	public int getRowIndexAtPosition(Point position) {
		return this.rowAtPoint(position);
	}

	public boolean isDeselectionEnabled() {
		return deselectionEnabled;
	}

	public void setDeselectionEnabled(boolean newValue) {
		deselectionEnabled = newValue;
	}

	public void setColumnSortController(CColumnSortController controller) {
		// Columns that already have a header renderer get the sort-aware one. The rest use the
		// header's default renderer, which is wrapped below.
		this.headerRenderer = new SortIconCellRenderer(controller, new ColumnHeaderRenderer(this, null));
		int ncols = getColumnCount();
		for (int col = 0; col < ncols; col++) {
			TableColumn tcolumn = getColumnModel().getColumn(col);
			TableCellRenderer renderer = tcolumn.getHeaderRenderer();
			if (renderer != null)
				tcolumn.setHeaderRenderer(headerRenderer);
		}
		// override old renderer
		JTableHeader header = getTableHeader();
		header.setDefaultRenderer(new SortIconCellRenderer(controller, header.getDefaultRenderer()));
	}
	
  static Class cellClass;
  static Class objectClass;

	static Class loadClass(String name) {
    Class clazz = null;
    try {
      // A missing class becomes a NoClassDefFoundError with the ClassNotFoundException as its
      // cause.
      clazz = Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
    }
    return clazz;
  }

	static boolean isSelectionEventsEnabled(TreeTable table) {
		return table.selectionEventsEnabled;
	}

	static boolean setSkipSelectionChange(TreeTable table, boolean flag) {
		// Returns the value just stored.
		return table.skipSelectionChange = flag;
	}
	
	
}
