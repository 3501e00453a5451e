/*
 * Swing tree behind the CTree contract, built on a DefaultTreeModel over CMutableTreeNode objects.
 * Expansion comes from the nodes themselves: expandMarked walks the whole tree depth first and
 * expands the path of every node reporting isExpanded, both right after construction and after
 * update reloads the model. Action listeners are combined in one multicaster fed by a single
 * selection listener, so each selection change yields one Click action event whose source is the
 * tree. Tree selection listeners are wrapped one by one in TreeSelectionAdapter.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CTree;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.gui.swing.tree.DefaultTreeCellRendererAdapter;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTreeCellRenderer;

import java.awt.AWTEventMulticaster;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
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
    /**
     * Null until the first action listener is added; afterwards holds all of them combined by
     * AWTEventMulticaster.
     */
    private ActionListener actionListener = null;

    ExpandingTree(CMutableTreeNode root)
    {
        // The root must also be a Swing TreeNode, since DefaultTreeModel takes one.
        super(new DefaultTreeModel((TreeNode)root));
        expandMarked(this, root, new TreePath(root));
    }

    /**
     * Expands every node of the tree below the given one that says it is expanded.
     */
    static void expandMarked(JTree tree, CMutableTreeNode node, TreePath path)
    {
        // Children of an unmarked node are still visited; expandPath also opens the ancestors, so
        // a marked node under a collapsed parent ends up visible, while a marked leaf has no
        // effect.
        if (node.isExpanded())
        {
            tree.expandPath(path);
        }
        for (int i = 0; i < node.getChildCount(); i++)
        {
            CMutableTreeNode child = node.getChildNodeAt(i);
            expandMarked(tree, child, path.pathByAddingChild(child));
        }
    }

    public void setBorder(CBorder border)
    {
        // The CBorder must be a Swing Border, or the cast throws ClassCastException.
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
            // A new adapter is made on each call around the renderer currently installed.
            return new DefaultTreeCellRendererAdapter((DefaultTreeCellRenderer)renderer);
        }
        return null;
    }

    public void addTreeSelectionListener(CListSelectionListener listener)
    {
        // Each call wraps the listener in a new adapter, so adding the same listener twice reports
        // each change twice.
        addTreeSelectionListener(new TreeSelectionAdapter(this, listener));
    }

    public void addActionListener(ActionListener listener)
    {
        // The selection bridge is registered with the first listener only.
        if (actionListener == null)
        {
            addTreeSelectionListener(new TreeSelectionListener()
            {
                public void valueChanged(TreeSelectionEvent e)
                {
                    // The field is read when the event arrives, so listeners added after the
                    // bridge are reached too.
                    if (actionListener != null)
                    {
                        actionListener.actionPerformed(new ActionEvent(ExpandingTree.this,
                                ActionEvent.ACTION_PERFORMED, "Click"));
                    }
                }
            });
        }
        // Example: after two calls the field holds a multicaster that calls both listeners, the
        // first one added first.
        actionListener = AWTEventMulticaster.add(actionListener, listener);
    }

    public Object getLastSelectedNode()
    {
        return getLastSelectedPathComponent();
    }

    public void update()
    {
        DefaultTreeModel model = (DefaultTreeModel)getModel();
        // reload makes the tree drop its expanded paths, so the marked nodes are expanded again
        // right after.
        model.reload();
        CMutableTreeNode root = (CMutableTreeNode)model.getRoot();
        expandMarked(this, root, new TreePath(root));
    }
}
