package com.melsanor.gui.swing;

import com.melsanor.gui.CTree;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.gui.swing.tree.DefaultTreeCellRendererAdapter;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTreeCellRenderer;

import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The Swing side of <code>CTree</code>; it opens the nodes that are marked as expanded.
 */
class ExpandingTree extends JTree implements CTree
{
    ExpandingTree(CMutableTreeNode root)
    {
        super(new DefaultTreeModel((TreeNode)root));
        expandMarked(root, new TreePath(root));
    }

    /**
     * Expands every node below the given one that says it is expanded.
     */
    private void expandMarked(CMutableTreeNode node, TreePath path)
    {
        if (node.isExpanded())
        {
            expandPath(path);
        }
        for (int i = 0; i < node.getChildCount(); i++)
        {
            CMutableTreeNode child = node.getChildNodeAt(i);
            expandMarked(child, path.pathByAddingChild(child));
        }
    }

    public void setBorder(CBorder border)
    {
        super.setBorder((Border)border);
    }

    /**
     * The renderer as a CTreeCellRenderer; null when it is not a default Swing renderer.
     */
    public CTreeCellRenderer getCTreeCellRenderer()
    {
        TreeCellRenderer renderer = getCellRenderer();
        if (renderer instanceof DefaultTreeCellRenderer)
        {
            return new DefaultTreeCellRendererAdapter((DefaultTreeCellRenderer)renderer);
        }
        return null;
    }

    public void addListSelectionListener(CListSelectionListener listener)
    {
        addTreeSelectionListener(new TreeSelectionAdapter(this, listener));
    }
}
