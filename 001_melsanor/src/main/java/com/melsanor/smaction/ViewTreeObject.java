/*
 * Wraps one node of a view tree as a one-column, read-only table-tree row. The row holds a label
 * object and a tree node, and gets the three special nodes from the views object that
 * `SMActionViewViews` accessors read. `getValueAt` returns the icon and the value together. It
 * picks the icon key by comparing the node, by identity, with those three nodes. For a leaf whose
 * value is a `ViewStateWrapper` of kind 0, it picks one of the standard-view icons instead.
 */
package com.melsanor.smaction;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTableTreeObject;

/*
 * Wrapper around the cells in the tree
 *
 */

class ViewTreeObject implements CTableTreeObject {
    /**
     * May be null; `getValueAt` then always shows the `SMVIEW_TREE_OPEN` icon.
     */
    private CMutableTreeNode treeNode = null;
    private Object value = null;
    private final SMActionViewViews views;

    public ViewTreeObject(SMActionViewViews views, CMutableTreeNode node, Object label) {
        this.views = views;
        treeNode = node;
        setValue(label);
    }

    public void setValue(Object object) {
        value = object;
    }

    public Object getValue() {
        return this.value;
    }

    /**
     * `String.valueOf` yields "null" when no value has been set.
     */
    public String getName() {
        return String.valueOf(value);
    }

    /*
     * Returns the icon of the row followed by its value.
     */
    public Object getValueAt(int column) {
        // The column argument is ignored: every call returns the same pair, with the icon at index
        // 0 and the value at index 1.
        Object[] returnValues = new Object[2];
        CIcon icon = null;
        if (treeNode != null) {
            // This default key stays in place for nodes with children that are none of the three
            // special nodes, and for leaves that do not match below.
            String iconKey = "SMVIEW_TREE_COMPONENT";
            // The comparisons use reference identity, so only the exact node objects held by the
            // views object match.
            if (treeNode == SMActionViewViews.accessUserNode(views)) {
                iconKey = "SMVIEW_TREE_USER_DEFINED_VIEWS";
            } else if (treeNode == SMActionViewViews.accessStandardNode(views)) {
                iconKey = "SMVIEW_TREE_OPEN";
            } else if (treeNode == SMActionViewViews.accessNativeNode(views)) {
                iconKey = "SMVIEW_TREE_NATIVE_VIEWS";
            } else if (treeNode.getChildCount() < 1) {
                // The class is matched by the end of its name rather than by `instanceof`.
                if (value.getClass().getName().endsWith("ViewStateWrapper")) {
                    ViewStateWrapper vsw = (ViewStateWrapper) value;
                    // Only kind 0 picks a standard-view icon; for example, index 2 gives
                    // `SMVIEW_TREE_STANDARD_BOTTOM`.
                    if (vsw.getKind() == 0) {
                        // Pick the icon of the standard view
                        switch (vsw.getStandardViewIndex()) {
                        case 0:
                            iconKey = "SMVIEW_TREE_STANDARD_ISOMETRIC";
                            break;
                        case 1:
                            iconKey = "SMVIEW_TREE_STANDARD_TOP";
                            break;
                        case 2:
                            iconKey = "SMVIEW_TREE_STANDARD_BOTTOM";
                            break;
                        case 3:
                            iconKey = "SMVIEW_TREE_STANDARD_FRONT";
                            break;
                        case 4:
                            iconKey = "SMVIEW_TREE_STANDARD_BACK";
                            break;
                        case 5:
                            iconKey = "SMVIEW_TREE_STANDARD_LEFT";
                            break;
                        case 6:
                            iconKey = "SMVIEW_TREE_STANDARD_RIGHT";
                            break;
                        // An index outside 0..6 keeps `SMVIEW_TREE_COMPONENT`.
                        default:
                            break;
                        }
                    }
                }
            }
            icon = SMActionViewViews.accessResourceIcon(views, iconKey);
        } else {
            icon = SMActionViewViews.accessResourceIcon(views, "SMVIEW_TREE_OPEN");
        }
        returnValues[0] = icon;
        returnValues[1] = value;

        return returnValues;
    }

    /**
     * Does nothing, which matches `isCellEditable` always returning false.
     */
    public void setValueAt(Object value, int column) {
    }

    public boolean isCellEditable(int column) {
        return false;
    }

    public int getColumnCount() {
        return 1;
    }

    public boolean isRowEnabled() {
        return true;
    }

    public boolean isRowHighlighted() {
        return false;
    }
}
