package com.melsanor.gui.swing;

import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTreeCellRenderer;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The tree of a tree table, painted one row at a time as the renderer of the tree column.
 */
class TreeTableCellRenderer extends JTree implements TableCellRenderer
{
    private final TreeTable table;
    /**
     * Table row being painted, set by getTableCellRendererComponent just before each paint.
     */
    private int visibleRow = 0;
    /**
     * Model index of the column being painted, used to fetch the node's text.
     */
    private int treeModelColumn = 0;

    TreeTableCellRenderer(TreeTable table, TreeModel model)
    {
        super(model);
        this.table = table;
    }

    /**
     * Removes the folder and leaf icons, so only the names are shown.
     */
    void clearRendererIcons()
    {
        TreeCellRenderer renderer = getCellRenderer();
        if (renderer instanceof DefaultTreeCellRenderer)
        {
            DefaultTreeCellRenderer r = (DefaultTreeCellRenderer)renderer;
            r.setClosedIcon(null);
            r.setOpenIcon(null);
            r.setLeafIcon(null);
        }
    }

    /**
     * Takes the structure of the model again, for example after nodes were added.
     */
    void update()
    {
        // The expansion of the marked nodes is redone only when the root is a CMutableTreeNode.
        treeDidChange();
        Object root = getModel().getRoot();
        if (root instanceof CMutableTreeNode)
        {
            ExpandingTree.expandMarked(this, (CMutableTreeNode)root, new TreePath(root));
        }
        updateUI();
    }

    /**
     * The text of a node is its value in the tree column: the name of an {icon, name} pair, or the
     * value itself.
     */
    public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf,
                                     int row, boolean hasFocus)
    {
        if (getModel() instanceof TreeColumn)
        {
            Object cell = ((TreeColumn)getModel()).getValueAt(value, treeModelColumn);
            // An array of one element or none is kept whole; e.g. {icon, "Name"} shows "Name".
            if (cell instanceof Object[] && ((Object[])cell).length > 1)
            {
                cell = ((Object[])cell)[1];
            }
            // A null cell falls back to JTree's own text for the node.
            if (cell != null)
            {
                return cell.toString();
            }
        }
        return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
    }

    /**
     * Only renderers that are Swing tree cell renderers are used.
     */
    void setCellRenderer(CTreeCellRenderer renderer)
    {
        if (renderer instanceof TreeCellRenderer)
        {
            super.setCellRenderer((TreeCellRenderer)renderer);
        }
    }

    public void setRowHeight(int rowHeight)
    {
        // Zero or negative heights are ignored.
        if (rowHeight > 0)
        {
            super.setRowHeight(rowHeight);
            // The table is still null while the JTree constructor runs, before the field is
            // assigned; the table gets the tree's height only when the two differ.
            if (table != null && table.getRowHeight() != rowHeight)
            {
                table.setRowHeight(getRowHeight());
            }
        }
    }

    /**
     * The tree is as high as the table, so every row lines up with its table row.
     */
    public void setBounds(int x, int y, int w, int h)
    {
        // The given y and height are replaced by 0 and the table height; x and width are kept.
        super.setBounds(x, 0, w, table.getHeight());
    }

    /**
     * Moves the tree up so that the row being rendered shows in the cell.
     */
    public void paint(Graphics g)
    {
        // E.g. row 3 at a row height of 16 shifts the tree up 48 pixels, so that row lands at the
        // top of the cell.
        g.translate(0, -visibleRow * getRowHeight());
        super.paint(g);
    }

    public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected,
            boolean hasFocus, int row, int column)
    {
        // The background follows the table's selection colors.
        setBackground(isSelected ? t.getSelectionBackground() : t.getBackground());
        visibleRow = row;
        treeModelColumn = t.convertColumnIndexToModel(column);
        return this;
    }
}
