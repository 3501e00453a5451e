/*
 * Handles menu actions for the user views of the current page. actionPerformed compares the item's
 * name with the popup item names and chooses between adding and deleting. Adding captures the
 * current view, stores it in the page's view list, adds it to the menus and tree, writes it to the
 * markup, marks the markup modified and broadcasts the view state. Deleting undoes these steps for
 * each selected user-view node and then refreshes the tree.
 */
package com.melsanor.smaction;

import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CTableTree;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTableTreeObject;
import com.melsanor.util.IntHashtable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * Handles the "Add" and "Delete" items of the user views: "Add" asks for a name and stores the
 * current view under it, "Delete" removes the user views selected in the view tree.
 */
class ViewsActionListener implements ActionListener {

    private final SMActionViewViews owner;

    ViewsActionListener(SMActionViewViews owner, Object marker) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        // Only CMenuItem sources carry the name that the switch depends on, so other sources are
        // ignored.
        if (!(e.getSource() instanceof CMenuItem)) {
            return;
        }
        String name = ((CMenuItem) e.getSource()).getName();
        String[] names = SMActionViewViews.getPopupItemNames();
        // Index 0 of the popup names means add and index 1 means delete. Any other name does
        // nothing.
        if (names[0].equals(name)) {
            promptForViewName();
        } else if (names[1].equals(name)) {
            deleteSelectedViews();
        }
    }

    /** Asks for a view name and adds the current view as a user view of the page. */
    void promptForViewName() {
        String name = owner.showInputDialog(SMActionViewViews.accessResourceText(owner, "IDS_SMVIEW_USER_VIEWS"),
                SMActionViewViews.accessResourceText(owner, "IDS_SMVIEW_VIEWS"));
        // A cancelled dialog (null) or a blank name adds nothing. A name with spaces around it is
        // stored trimmed.
        if (name == null || name.trim().length() == 0) {
            return;
        }
        ViewStateWrapper view = SMActionViewViews.accessCaptureCurrentView(owner, name.trim());
        IntHashtable pageViews = SMActionViewViews.accessPageViews(owner);
        int page = owner.getPerformer().getPage();
        // The views are kept per page number. A page's Vector is created the first time a view is
        // added to that page.
        Vector views = (Vector) pageViews.get(page);
        if (views == null) {
            views = new Vector();
            pageViews.put(page, views);
        }
        views.addElement(view);
        SMActionViewViews.accessAddViewEntry(owner, view);
        SMActionViewViews.accessStoreViewInMarkup(owner, view);
        // The markup is marked modified and the state is broadcast only after the view is in the
        // page list, the entry list and the markup.
        SMActionViewViews.accessMarkActiveMarkupModified(owner);
        SMActionViewViews.accessBroadcastViewState(owner);
    }

    /** Removes the user views selected in the tree from the menus, the tree, the page and the markup. */
    private void deleteSelectedViews() {
        CTableTree tree = SMActionViewViews.accessViewTree(owner);
        if (tree == null) {
            return;
        }
        CMutableTreeNode userNode = SMActionViewViews.accessUserNode(owner);
        int[] rows = tree.getSelectedRows();
        // This may be null when the page has no user views. Each removal below checks for that.
        Vector pageViews = (Vector) SMActionViewViews.accessPageViews(owner).get(owner.getPerformer().getPage());
        Vector removed = new Vector();
        for (int i = 0; rows != null && i < rows.length; i++) {
            CMutableTreeNode node = tree.getNodeAt(rows[i]);
            // Only direct children of the user-views node can be deleted, so other selected rows
            // are skipped.
            if (node == null || node.getParentNode() != userNode) {
                continue;
            }
            Object value = ((ViewTreeObject) node.getUserObject()).getValue();
            if (!(value instanceof ViewStateWrapper)) {
                continue;
            }
            String name = ((ViewStateWrapper) value).getName();
            // A view is removed by name from the name map, the user menus and the markup, and by
            // identity from the page list.
            SMActionViewViews.accessViewsByName(owner).remove(name);
            SMActionViewViews.accessRemoveMenuItemsNamed(owner, SMActionViewViews.accessUserMenus(owner), name);
            SMActionViewViews.accessRemoveViewFromMarkup(owner, name);
            if (pageViews != null) {
                pageViews.removeElement(value);
            }
            removed.addElement(node);
        }
        // The nodes are detached only after the loop, so the selected row indices stay valid for
        // getNodeAt while the loop runs.
        for (int i = 0; i < removed.size(); i++) {
            userNode.remove((CMutableTreeNode) removed.elementAt(i));
        }
        // The tree is refreshed, the markup marked modified and the state broadcast only when at
        // least one view was deleted.
        if (removed.size() > 0) {
            tree.update();
            SMActionViewViews.accessMarkActiveMarkupModified(owner);
            SMActionViewViews.accessBroadcastViewState(owner);
        }
    }
}
