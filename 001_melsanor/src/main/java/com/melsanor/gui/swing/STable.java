/*
 * A Swing JTable that carries out the CTable contract by turning the toolkit-neutral integer codes
 * for selection mode, auto-resize mode and alignment into Swing constants, and by wrapping
 * CTableModel, CTableCellEditor and CTransferHandler objects in Swing adapters. The constructor
 * installs a TableSelectionModel with a ListSelectionHandler, a CTableHeader whose sort listener
 * drives sort-icon renderers, and the Boolean and check box editors. Mouse overrides track one
 * drag gesture: a press decides whether dragging is allowed, the first drag motion records the
 * dragged row, and while dragging, selection calls only record a drop row that paint outlines.
 * With header auto-check on, setColumnTitles finds STriStateCheckBox titles and keeps their states
 * in step with the column values. Static accessors at the end expose private state to other
 * classes in the package.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableCellEditor;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.CTransferHandler;
import com.melsanor.gui.TableSortMouseListener;
import com.melsanor.gui.border.CBorder;
import com.melsanor.util.Messages;

import java.awt.AWTEventMulticaster;
import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
*  A swing table implements {@link CTable}.
*/

public class STable extends JTable implements CTable {

    /**
     * Built up by AWTEventMulticaster in addActionListener, so several listeners share one field;
     * other package classes read it through getActionListener(STable).
     */
    private ActionListener m_actionListener = null;
    /**
     * Held false while select and setSelectedRows change the selection from code; read from
     * outside through isNotifying(STable).
     */
    private boolean m_notify = true;
    static final long serialVersionUID = 6278234905313147700L;

    /**
     * Header renderer that setColumnTitles and setHeaderValueAt give to every column they touch;
     * the constructor builds it as a sort-icon wrapper around a HeaderCellRenderer.
     */
    protected TableCellRenderer rend = null;

    /**
    * Indicates whether the toggle deselection selection model is installed.
    * By default, deselection is on. Controlled by {@link #setDeselectionEnabled(boolean)}.
    */
    private boolean m_deselection = true;

    /**
    * The list selection listener registered on the current selection model.
    */
    private ListSelectionHandler m_listSelectionHandler;

    /**
     * Only stored and returned by the accessors below; nothing else in this class reads it.
     */
    private boolean m_nonEditableCellEnabled = true;

    /**
     * One renderer instance is registered for both Object and Boolean columns, so setAlignment on
     * either class changes the same object.
     */
    private TableCellRenderer defaultRenderer = new ValueTableCellRenderer(new DefaultTableCellRenderer());

    /** Column indices of columns to be drag-enabled. */
    private int[] m_dragEnabledColumns = null;
    /**
     * Cleared for good once super.setDragEnabled throws UnsupportedOperationException; after that
     * setDragEnabled does nothing.
     */
    private boolean m_isDragSupported = true;
    /**
     * Per-gesture flag: set on mouse press when the pressed row is selected and its column is
     * listed in m_dragEnabledColumns, cleared on release, and ANDed into getDragEnabled.
     */
    private boolean m_isDragEnabled = false;
    /**
     * True from the first drag motion until mouse release or resetDragState; while it is true the
     * selection overrides record a drop row instead of changing the selection.
     */
    private boolean m_isDragging = false;
    /**
     * -1 means no drag; otherwise the row under the pointer at the first drag event of the
     * gesture.
     */
    private int m_draggedRow = -1;
    /**
     * -1 means no drop target; any other value makes paint outline that row.
     */
    private int m_droppedRow = -1;

    /**
     * Only when true does setColumnTitles scan for header check boxes and setModel refresh their
     * states.
     */
    private boolean m_autoCheck = false;
    /**
     * Parallel to m_headerChkBoxs: entry i is the column index of check box i, and
     * getHeaderCheckBox and updateHeaderCheckBoxStates rely on that pairing.
     */
    private int[] m_chkBoxCols = null; //columns that have a check box in the header
    private Vector m_headerChkBoxs = null; // STriStateCheckBoxes that reside in header
    /**
     * Kept so setModel can move it from the old model to the new adapter.
     */
    private TableModelListener m_chkBoxModelListener = null;

    /** TableSortMouseListener used to sort the table upon mouse click on the header */
    private TableSortMouseListener m_sortListener = null;

    /**
     * Order matters: the selection handler is added after the new selection model is in place, and
     * the custom header must be set before addTableHeaderMouseListener, which goes through
     * getTableHeader.
     */
    public STable() {
        setDefaultRenderer(Object.class, defaultRenderer);
        setSelectionModel(new TableSelectionModel(this));
        m_listSelectionHandler = new ListSelectionHandler(this, this);
        getSelectionModel().addListSelectionListener(m_listSelectionHandler);
        /** Use custom header **/
        CTableHeader columnHeader = new CTableHeader();
        // The header shares the table's column model, so header cells follow column reordering and
        // resizing.
        columnHeader.setColumnModel(getColumnModel());
        setTableHeader(columnHeader);

        // Add sort capabilities to the table
        m_sortListener = new TableSortMouseListener(this);
        // The sort listener is created before either renderer below, because both wrap it to draw
        // sort icons.
        addTableHeaderMouseListener(m_sortListener);
        rend = new SortIconCellRenderer(m_sortListener, new HeaderCellRenderer());

        JTableHeader tableHeader = getTableHeader();
        // Wraps the header's existing default renderer, so columns that never receive rend still
        // show the sort icon.
        tableHeader.setDefaultRenderer(new SortIconCellRenderer(m_sortListener,
                                       tableHeader.getDefaultRenderer()));
        // Runs last, after defaultRenderer is registered for Object, because it reuses that
        // renderer for Boolean.
        setupDefaultEditors();
    }
    /** Default editors for TableModels that have Boolean column(s) */
    private void setupDefaultEditors() {
        // A single SCheckBox instance backs both the Boolean and the SCheckBox editors below.
        SCheckBox checkBox = new SCheckBox();
        // Selection colours from the look and feel, so a check box being edited matches the
        // selected row.
        checkBox.setBackground(UIManager.getColor("List.selectionBackground"));
        checkBox.setForeground(UIManager.getColor("List.selectionForeground"));
        //Renderer for Boolean type
        setDefaultRenderer(booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass,
                           defaultRenderer);
        //Default editor for Boolean type
        setDefaultEditor(booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass,
                         new TableCheckBoxEditor(this, checkBox));
        //Default editor for SCheckBox
        setDefaultEditor(sCheckBoxClass == null ? (sCheckBoxClass = loadClass("com.melsanor.gui.swing.SCheckBox")) : sCheckBoxClass,
                         new TableCheckBoxEditor(this, checkBox));
        //Default editor for STriStateCheckBox
        STriStateCheckBox scb = new STriStateCheckBox();
        // Same colouring for the tri-state editor component.
        scb.setBackground(UIManager.getColor("List.selectionBackground"));
        scb.setForeground(UIManager.getColor("List.selectionForeground"));
        // Each static Class field is loaded through loadClass on first use and reused afterwards.
        setDefaultEditor(sTriStateCheckBoxClass == null ? (sTriStateCheckBoxClass = loadClass("com.melsanor.gui.swing.STriStateCheckBox")) : sTriStateCheckBoxClass,
                         new TableCheckBoxEditor(this, scb));
        //Alignment for Boolean type
        setAlignment(booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass,
                     0);
    }

    /**
     * Applies to the header, where drag-reordering of columns is handled.
     */
    public void setColumnReorderingAllowed(boolean allowReorder) {
        getTableHeader().setReorderingAllowed(allowReorder);
    }

    /*
     * @see CTable#addActionListener(ActionListener)
     */
    public void addActionListener(ActionListener listener) {
        // AWTEventMulticaster.add returns the listener itself when the chain is empty and a
        // combined multicaster otherwise.
        m_actionListener = AWTEventMulticaster.add(m_actionListener,
                listener);
        enableEvents(0);
    }

    /*
     * @see CTable#setBorder(CBorder)
     */
    public void setBorder(CBorder border) {
        // The CBorder must also be a javax.swing.border.Border; any other object makes the cast
        // throw ClassCastException.
        super.setBorder((Border) border);
    }

    /*
     * @see CTable#setModel(CTableModel)
     */
    public void setModel(CTableModel model) {
        // Detached before the swap so the old model stops notifying the check box sync listener.
        if (m_chkBoxModelListener != null) {
            getModel().removeTableModelListener(m_chkBoxModelListener);
        }
        // Wrapping in CTableModelAdapter is what lets getTableModel later return the original
        // CTableModel.
        super.setModel(new CTableModelAdapter(model));
        if (m_chkBoxModelListener != null) {
            // Reattached to the new adapter so header check boxes keep following cell changes.
            getModel().addTableModelListener(m_chkBoxModelListener);
        }
        // The new model may hold different values, so the header check box states are recomputed
        // at once.
        if (m_autoCheck) {
            updateHeaderCheckBoxStates();
        }
    }
    /*
     * @see CTable#getTableModel()
     */
    public CTableModel getTableModel() {
        // Only models set through setModel(CTableModel) are wrapped
        if (!(getModel() instanceof CTableModelAdapter)) {
            // A plain TableModel set through JTable's own setModel has no CTableModel to return.
            return null;
        }
        return ((CTableModelAdapter)getModel()).getDelegate();
    }

    /*
     * @see CTable#setDefaultEditor(Class, CTableCellEditor)
     */
    public void setDefaultEditor(Class type, CTableCellEditor editor) {
        // Wraps the toolkit-neutral editor so Swing can use it as a TableCellEditor.
        setDefaultEditor(type, new DelegatingCellEditor(this, editor));
    }

    /*
     * @see CTable#setPreferredColumnWidth(int, int)
     */
    public void setPreferredColumnWidth(int col, int width) {
        // The index is a view index into the column model; out-of-range values make getColumn
        // throw.
        getColumnModel().getColumn(col).setPreferredWidth(width);
    }

    /*
     * @see CTable#getColumnWidth(int)
     */
    public int getColumnWidth(int index) {
        return getColumnModel().getColumn(index).getWidth();
    }

    /*
     * @see CTable#setSelectionMode(int)
     */
    public void setSelectionMode(int mode) {
        // Codes 0, 1 and 2 map to single, single-interval and multiple-interval selection; other
        // codes leave the mode unchanged.
        switch (mode) {
        case 0:
            super.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            break;
        case 1:
            super.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            break;
        case 2:
            super.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            break;
        }
    }

    /*
     * @see CTable#setDeselectionEnabled(boolean)
     */
    public void setDeselectionEnabled(boolean enabled) {
        // Swapping the selection model would leave the handler on the discarded one, so it is
        // moved from the old model to the new one.
        if (m_deselection != enabled) {
            m_deselection = enabled;
            getSelectionModel().removeListSelectionListener(
                m_listSelectionHandler);
            if (enabled) {
                setSelectionModel(new TableSelectionModel(this));
            } else {
                setSelectionModel(createDefaultSelectionModel());
            }
            getSelectionModel().addListSelectionListener(
                m_listSelectionHandler);
        }
    }

    /*
     * @see CTable#select(int)
     */
    public void select(int index) {
        try {
            // Cleared during this selection change and restored in finally even if the call
            // throws.
            m_notify = false;
            // Adds to the current selection instead of replacing it.
            addRowSelectionInterval(index, index);
            // Scrolls to column 0 of the row so the row comes into view.
            scrollRectToVisible(getCellRect(index, 0, true));
        } finally {
            m_notify = true;
        }
    }

    /*
     * @see CTable#setSelectedRows(int[])
     */
    public void setSelectedRows(int[] rows) {
        // Cleared with m_notify still true, so a null or empty array leaves an empty selection.
        clearSelection();
        if (rows == null || rows.length <= 0) {
            return;
        }
        try {
            m_notify = false;
            for (int i = 0; i < rows.length; i++) {
                addRowSelectionInterval(rows[i], rows[i]);
            }
            // Scrolls to the first entry of the array, which need not be the lowest row.
            scrollRectToVisible(getCellRect(rows[0], 0, true));
        } finally {
            m_notify = true;
        }
    }

    /*
     * @see CTable#setAutoResizeMode(int)
     */
    public void setAutoResizeMode(int mode) {
        // Codes 0, 1 and 2 map to off, all columns and last column; other codes are ignored.
        switch (mode) {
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

    /*
     * @see CTable#getAutoResizeMode()
     */
    public int getAutoResizeMode() {
        // Reverse mapping; Swing's default AUTO_RESIZE_SUBSEQUENT_COLUMNS also reports 2, so
        // passing that value back to setAutoResizeMode on a new table switches it to
        // AUTO_RESIZE_LAST_COLUMN.
        int mode = super.getAutoResizeMode();
        switch (mode) {
        case JTable.AUTO_RESIZE_OFF:
            return 0;
        case JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS:
        case JTable.AUTO_RESIZE_LAST_COLUMN:
            return 2;
        case JTable.AUTO_RESIZE_ALL_COLUMNS:
            return 1;
        default:
            // Reached by AUTO_RESIZE_NEXT_COLUMN or any other unmapped mode.
            throw new IllegalArgumentException(
                "Unrecognized auto resize mode" + mode);
        }
    }

    /*
     * @see CTable#getRowIndexAtPosition(Point)
     */
    public int getRowIndexAtPosition(Point point) {
        // -1 when the point lies outside every row.
        return rowAtPoint(point);
    }

    /*
     * @see CTable#getColumnIndexAtPosition(Point)
     */
    public int getColumnIndexAtPosition(Point point) {
        // Asks the header, whose columnAtPoint looks at the x position; -1 when x lies outside
        // every column.
        return getTableHeader().columnAtPoint(point);
    }

    /*
     * @see CTable#addTableHeaderMouseListener(MouseListener)
     */
    public void addTableHeaderMouseListener(MouseListener listener) {
        getTableHeader().addMouseListener(listener);
    }

    /*
     * @see CTable#addTableHeaderKeyListener(KeyListener)
     */
    public void addTableHeaderKeyListener(KeyListener listener) {
        getTableHeader().addKeyListener(listener);
    }

    /*
     * @see CTable#setValueIsAdjusting(boolean)
     */
    public void setValueIsAdjusting(boolean b) {
        getSelectionModel().setValueIsAdjusting(b);
    }

    /*
     * @see CTable#resetSortingOrder()
     */
    public void resetSortingOrder() {
        // Only the listener created in the constructor is reset.
        if (m_sortListener != null) {
            m_sortListener.resetSortingOrder();
        }
    }

    /*
     * @see CTable#destroy()
     */
    public void destroy() {
    }

    /*
     * @see CTable#updateLayout()
     */
    public void updateLayout() {
        // The header is a separate component, so it is repainted on its own after the table.
        resizeAndRepaint();
        getTableHeader().repaint();
    }

    /*
     * @see CTable#setColumnTitles(Object[])
     */
    public void setColumnTitles(Object[] titles) {
        // The array length decides how many columns are set; more titles than columns makes
        // getColumn throw, fewer leaves the rest unchanged.
        int col_cnt = titles.length;
        for (int i = 0; i < col_cnt; i++) {
            TableColumn col = getColumnModel().getColumn(i);
            col.setHeaderRenderer(rend);
            col.setHeaderValue(titles[i]);
        }
        // Only with auto-check on are check box titles picked up; they are already header values
        // at this point.
        if (m_autoCheck) {
            updateHeaderCheckBoxes(titles);
        }
    }

    /**
     * Set a specified column's header value.
     * @param colIdx Column index.
     * @param value Header value.
     */
    private void setHeaderValueAt(int colIdx, Object value) {
        // Same steps as one pass of setColumnTitles, used when a header check box changes state.
        TableColumn col = getColumnModel().getColumn(colIdx);
        col.setHeaderRenderer(rend);
        col.setHeaderValue(value);
    }

    /*
     * @see CTable#setAlignment(Class,int)
     */
    public void setAlignment(Class columnClass, int alignment) {
        // Looked up by column class; for Boolean this is defaultRenderer as registered in
        // setupDefaultEditors.
        TableCellRenderer cellRenderer = getDefaultRenderer(columnClass);
        int labelAlignment = SwingConstants.LEFT;
        int checkBoxAlignment = SwingConstants.LEFT;
        int textAlignment = SwingConstants.LEFT;
        // 1 gives centre, 2 gives right, and 0 or any other code gives left; the constructor
        // passes 0 for Boolean, giving left.
        switch (alignment) {
        case 1:
            labelAlignment = SwingConstants.CENTER;
            checkBoxAlignment = SwingConstants.CENTER;
            textAlignment = SwingConstants.CENTER;
            break;
        case 2:
            labelAlignment = SwingConstants.RIGHT;
            checkBoxAlignment = SwingConstants.RIGHT;
            textAlignment = SwingConstants.RIGHT;
            break;
        }
        if (cellRenderer instanceof JLabel) {
            ((JLabel)cellRenderer).setHorizontalAlignment(labelAlignment);
        } else if (cellRenderer instanceof JCheckBox) {
            ((JCheckBox)cellRenderer).setHorizontalAlignment(checkBoxAlignment);
        }
        // Only editors derived from DefaultCellEditor have their text field or check box
        // realigned; other editors keep their alignment.
        TableCellEditor cellEditor = getDefaultEditor(columnClass);
        if (cellEditor instanceof DefaultCellEditor) {
            Component comp = ((DefaultCellEditor)cellEditor).getComponent();
            if (comp instanceof JTextField) {
                ((JTextField)comp).setHorizontalAlignment(textAlignment);
            } else if (comp instanceof JCheckBox) {
                ((JCheckBox)comp).setHorizontalAlignment(checkBoxAlignment);
            }
        }
    }

    /**
     * On mouse press, dragging is enabled only when the pressed row is selected
     * and the pressed column is one of the drag-enabled columns; mouse release
     * resets the drag state.
     */
    protected void processMouseEvent(MouseEvent e) {
        //Do not compute draggability if drag-and-drop is not enabled at all
        if (super.getDragEnabled()) {
            // Example: with drag columns {0, 2}, a press on a selected row in column 2 enables
            // dragging, while one in column 1 or on an unselected row does not.
            switch (e.getID()) {
                case MouseEvent.MOUSE_PRESSED:
                    m_isDragEnabled = false;
                    // A press below the last row gives -1, which isRowSelected treats as not
                    // selected.
                    if (isRowSelected(getRowIndexAtPosition(e.getPoint()))) {
                        if (m_dragEnabledColumns != null) {
                            // The column comes from the header's columnAtPoint, which uses only
                            // the x of the table point.
                            int colIdx = getColumnIndexAtPosition(e.getPoint());
                            for (int i = 0; i < m_dragEnabledColumns.length; i++) {
                                if (m_dragEnabledColumns[i] == colIdx) {
                                    m_isDragEnabled = true; break;
                                }
                            }
                        }
                    }
                    break;
                case MouseEvent.MOUSE_RELEASED:
                    // Release ends the gesture, so the next press starts from a clean state.
                    m_isDragEnabled = false;
                    m_isDragging = false;
                    break;
            }
        }
        // Called after the flags are updated, so any getDragEnabled check made while this press is
        // handled sees the new value.
        super.processMouseEvent(e);
    }
    /**
     * Records the dragged row when a drag starts.
     */
    protected void processMouseMotionEvent(MouseEvent e) {
        // Do not compute draggability if drag-and-drop is not enabled at all.
        if (getDragEnabled()) {
            // Uses the overridden getDragEnabled, so motion is tracked only for a gesture that the
            // press allowed.
            switch(e.getID()) {
                case MouseEvent.MOUSE_DRAGGED:
                    // Only the first drag event of a gesture records the row; later motion keeps
                    // it until release or resetDragState.
                    if (!m_isDragging) {
                        m_isDragging = true;
                        m_draggedRow = getRowIndexAtPosition(e.getPoint());
                    }
                    break;
            }
        }
        super.processMouseMotionEvent(e);
    }

    /**
     * Turns drag-and-drop on or off. If the platform does not support it,
     * further attempts are ignored.
     *
     * @param enabled boolean
     */
    public void setDragEnabled(boolean enabled) {
        //Do not try to enable DnD if it is not supported
        if (m_isDragSupported) {
            try {
                super.setDragEnabled(enabled);
            } catch (UnsupportedOperationException e) {
                m_isDragSupported = false;
                // Logged at debug level 50; from now on m_isDragSupported blocks further attempts.
                Messages.debugMsg(50, "Drag and drop not supported!", e);
            }
        }
    }
    /**
     * For TK specific DnD purposes, return whether dragging is currently enabled.
     *
     * @return boolean True if dragging is enabled; false otherwise.
     */
    public boolean getDragEnabled() {
        // True only while the current gesture qualified and Swing drag support is switched on.
        return m_isDragEnabled && super.getDragEnabled();
    }

    /**
     * Set the columns to be drag, and therefore drop-enabled.
     *
     * @param cols Drag-dnd-enabled column indices.
     */
    public void setDragEnabledColumns(int[] cols) {
        // The array is kept as given, not copied, so later changes by the caller take effect.
        m_dragEnabledColumns = cols;
    }
    /**
     * Return the drag-and-drop-enabled column indices.
     *
     * @return int[] Drag-dnd-enabled column indices.
     */
    public int[] getDragEnabledColumns() {
        return m_dragEnabledColumns;
    }

    /**
     * <p>Sets the <code>transferHandler</code> property by wrapping the given
     * <code>CTransferHandler</code> in a <code>javax.swing.TransferHandler</code>.</p>
     *
     * @param handler the new transfer handler
     * @see com.melsanor.gui.CTransferHandler
     * @see com.melsanor.gui.swing.CTransferHandlerAdapter
     * @see javax.swing.TransferHandler
     */
    public void setTransferHandler(CTransferHandler handler) {
        // The adapter turns the toolkit-neutral handler into a javax.swing.TransferHandler.
        setTransferHandler(new CTransferHandlerAdapter(handler));
    }

    /*
     * @see CTable#isNonEditableCellEnabled()
     */
    public boolean isNonEditableCellEnabled() {
        return m_nonEditableCellEnabled;
    }

    /*
     * @see CTable#setNonEditableCellEnabled(boolean)
     */
    public void setNonEditableCellEnabled(boolean enabled) {
        m_nonEditableCellEnabled = enabled;
    }
    /*
     * @see CTable#setHeaderAutoCheck(boolean)
     */
    public void setHeaderAutoCheck(boolean autoCheck) {
        m_autoCheck = autoCheck;
    }
    /*
     * Stops editing of the given cell; returns false if it has no editor.
     */
    public boolean stopCellEditing(int row, int column) {
        // Gets the editor JTable picks for that cell, from the column or from the class defaults.
        CellEditor editor = getCellEditor(row, column);
        if (editor != null)
            return editor.stopCellEditing();
        return false;
    }

    /**
     * Collects, in title order, the STriStateCheckBox titles and their column indices.
     */
    private void updateHeaderCheckBoxes(Object[] titles) {
        Vector<Integer> chkBoxColsVect = new Vector<Integer>();
        for (int i = 0; i < titles.length; i++) {
            if (titles[i] instanceof STriStateCheckBox) {
                // A fresh vector is started for the first box of each call, so positions line up
                // with m_chkBoxCols.
                if (m_headerChkBoxs == null || chkBoxColsVect.size() == 0) {
                    m_headerChkBoxs = new Vector<STriStateCheckBox>();
                }
                m_headerChkBoxs.addElement((STriStateCheckBox)titles[i]);
                // Column index stored at the same position as the box just added.
                chkBoxColsVect.addElement(new Integer(i));
            }
        }
        // When no title is a check box, m_chkBoxCols and m_headerChkBoxs keep what an earlier call
        // left.
        if (chkBoxColsVect.size() > 0) {
            m_chkBoxCols = new int[chkBoxColsVect.size()];
            for (int i = 0; i < m_chkBoxCols.length; i++) {
                m_chkBoxCols[i] = chkBoxColsVect.elementAt(i).intValue();
            }
        }
        // Each call that gets here registers a new TriStateHeaderMouseListener and a new
        // TableModelCheckSync; the field keeps only the latest listener.
        if (m_chkBoxCols != null) {
            addTableHeaderMouseListener(new TriStateHeaderMouseListener(this,
                                        null));
            TableModel dm = getModel();
            m_chkBoxModelListener = new TableModelCheckSync(this);
            dm.addTableModelListener(m_chkBoxModelListener);
            // Brings the boxes in line with the current column values straight away.
            updateHeaderCheckBoxStates();
        }
    }
    private void updateHeaderCheckBoxStates() {
        // Read once into a local before looping.
        int[] chkBoxCols = m_chkBoxCols;
        if (chkBoxCols == null)
            return;

        // Once set, the flag stays set, so after the first change updateLayout runs for that box
        // and each one after it.
        boolean layoutIsUpdated = false;
        for (int i = 0; i < chkBoxCols.length; i++) {
            STriStateCheckBox chkBox = (STriStateCheckBox)m_headerChkBoxs.elementAt(i);
            // The box's own state is passed as the value to return when tri-state cells disagree.
            int state = computeCheckState(chkBoxCols[i], chkBox.getState());
            if (state != chkBox.getState()) {
                layoutIsUpdated = true;
                chkBox.setState(state);
                // Sets the same box again as header value with rend so the header shows the new
                // state.
                setHeaderValueAt(chkBoxCols[i], chkBox);
            }
            if (layoutIsUpdated)
                updateLayout();
        }
    }
    /**
     * Linear search of the parallel arrays; null when the column has no header check box or none
     * were found.
     */
    private STriStateCheckBox getHeaderCheckBox(int headerColIdx) {
        int[] chkBoxCols = m_chkBoxCols;
        STriStateCheckBox headerChkBox = null;
        if (chkBoxCols != null) {
            for (int i = 0; i < chkBoxCols.length; i++) {
                if (chkBoxCols[i] == headerColIdx) {
                    headerChkBox = (STriStateCheckBox)m_headerChkBoxs.elementAt(i);
                    break;
                }
            }
        }
        return headerChkBox;
    }
    /**
     * Example: Boolean values true, true give 1; true, false, true stop at row 1 with 0; tri-state
     * cells with states 2, 2 give 2, with 2, 0 give the passed state; values of other types are
     * skipped.
     */
    private int computeCheckState(int colIdx, int state) {
        int retState = 1;
        TableModel model = getModel();
        int rowCount = model.getRowCount();
        int colCount = model.getColumnCount();
        // A table with no rows or no columns always yields 1.
        if (!(rowCount > 0 && colCount > 0))
            return retState;

        for (int i = 0, cnt = rowCount; i < cnt; i++) {
            Object obj = model.getValueAt(i, colIdx);
            if (obj instanceof Boolean) {
                Boolean boolObj = (Boolean)obj;
                if (boolObj != null && !boolObj.booleanValue()) {
                    retState = 0;
                    break;
                }

            } else if (obj instanceof STriStateCheckBox) {
                // A tri-state value is taken as the starting state only at row 0; in later rows it
                // is compared with retState, which may still be the initial 1.
                if (i == 0) {
                    retState = ((STriStateCheckBox)obj).getState();
                } else if (retState != ((STriStateCheckBox)obj).getState()) {
                    retState = state;
                    break;
                }
            }
        }

        return retState;
    }
    /**
     * Hit test that treats the box as a square whose side is the smaller preferred dimension,
     * placed at the top of its bounds; example: bounds x=100, width=80, preferred 20x18 gives side
     * 18 and, when centred, a hit range x 131 to 149.
     */
    private boolean isPointInCheckBox(JCheckBox chkBox, Point point) {
        //check box bounding cell
        Rectangle cellRec = chkBox.getBounds();
        //actual check box bounds
        Dimension chkBoxSize = chkBox.getPreferredSize();
        int chkBoxDim = Math.min(chkBoxSize.width, chkBoxSize.height);
        int alignment = chkBox.getHorizontalAlignment();
        int chkBoxX = cellRec.x;
        int chkBoxY = cellRec.y;
        // Alignments other than LEFT, CENTER or RIGHT, such as LEADING, leave the box at the left
        // edge.
        switch(alignment) {
            case SwingConstants.LEFT:
                break;
            case SwingConstants.CENTER:
                chkBoxX += cellRec.width / 2 - chkBoxDim / 2;
                break;
            case SwingConstants.RIGHT:
                chkBoxX += cellRec.width - chkBoxDim;
                break;
        }
        // Bounds are inclusive on all four edges.
        if (point.x >= chkBoxX && point.x <= chkBoxX + chkBoxDim &&
            point.y >= chkBoxY && point.y <= chkBoxY + chkBoxDim)
            return true;

        return false;
    }

    /**
     * Package-private so other package classes can end a drag; the repaint removes any drop
     * outline, while m_isDragEnabled is left alone.
     */
    void resetDragState() {
        m_isDragging = false;
        m_draggedRow = -1;
        m_droppedRow= -1;
        repaint();
    }

    public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
        // During a drag the selection stays as it is and the target row is recorded as the drop
        // row.
        if (!m_isDragging) {
            super.changeSelection(rowIndex, columnIndex, toggle, extend);
            m_droppedRow = -1;
        } else {
            // No repaint here, unlike setRowSelectionInterval.
            m_droppedRow = rowIndex;
        }
    }

    public void setRowSelectionInterval(int index0, int index1) {
        if (!m_isDragging) {
            super.setRowSelectionInterval(index0, index1);
            m_droppedRow = -1;
        } else {
            // Repaints only when the target row changes, not on every motion within the same row.
            if (m_droppedRow != index0) {
                m_droppedRow = index0; repaint();
            }
        }
    }
    public void setColumnSelectionInterval(int index0, int index1) {
        // During a drag, column selection requests are dropped entirely.
        if (!m_isDragging) {
            super.setColumnSelectionInterval(index0, index1);
            m_droppedRow = -1;
        }
    }

    public int getDraggedRow() {
        return m_draggedRow;
    }
    public int getDroppedRow() {
        return m_droppedRow;
    }
    public void paint(Graphics g) {
        super.paint(g);
        // Drawn after the table itself so the outline sits on top of the cells.
        if (m_droppedRow != -1) paintDropIndicator(g);
    }
    private void paintDropIndicator(Graphics g) {
        int colCount = getColumnCount();
        Rectangle totalRect = null;
        Rectangle rect = null;
        // Joins the cell rectangles of every column; example: cells at x=0 width 50 and x=50 width
        // 70 give one rectangle at x=0 width 120.
        for (int i = 0; i < colCount; i++) {
            rect = getCellRect(m_droppedRow, i, true);
            if (totalRect == null) totalRect = rect;
            else totalRect.add(rect);
        }
        // Stays null when the table has no columns, and then nothing is drawn.
        if (totalRect != null) {
            if (g instanceof Graphics2D) {
                Graphics2D g2 = (Graphics2D)g;
                Stroke stroke = g2.getStroke();
                // One-pixel dashed line: 2 pixels drawn, 2 skipped.
                g2.setStroke(new BasicStroke(1.0f,
                                             BasicStroke.CAP_ROUND,
                                             BasicStroke.JOIN_MITER,
                                             5f,
                                             new float[] { 2f, 2f },
                                             2f));
                // Width and height are reduced by 2 in this branch only; the plain Graphics branch
                // uses the full size.
                g.drawRect(totalRect.x, totalRect.y, totalRect.width - 2,
                           totalRect.height - 2);
                // Restores the caller's stroke so later painting with the same Graphics is
                // unaffected.
                g2.setStroke(stroke);
            } else {
                g.drawRect(totalRect.x, totalRect.y, totalRect.width, totalRect.height);
            }
        }
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class becomes an error, with the ClassNotFoundException kept as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
    /**
     * Static caches, shared by all tables and null until setupDefaultEditors first fills them.
     */
    static Class booleanClass;
    static Class sCheckBoxClass;
    static Class sTriStateCheckBoxClass;

    //For accessors
    static boolean isNotifying(STable table) {
        // These static accessors give other package classes read access to private fields and
        // calls to private helpers without making them public.
        return table.m_notify;
    }
    static ActionListener getActionListener(STable table) {
        return table.m_actionListener;
    }
    static STriStateCheckBox getHeaderCheckBoxOf(STable table, int headerColIdx) {
        return table.getHeaderCheckBox(headerColIdx);
    }
    static int computeCheckStateOf(STable table, int headerColIdx, int state) {
        return table.computeCheckState(headerColIdx, state);
    }
    static void setHeaderValueOf(STable table, int colIdx, Object value) {
        table.setHeaderValueAt(colIdx, value);
    }
    static TableModelListener getHeaderModelListener(STable table) {
        return table.m_chkBoxModelListener;
    }
    /**
     * Passes through to the hit test, so header listeners can check whether a click landed on the
     * check box itself.
     */
    static boolean isPointInCheckBoxOf(STable table, JCheckBox chkBox, Point point) {
        return table.isPointInCheckBox(chkBox, point);
    }
}
