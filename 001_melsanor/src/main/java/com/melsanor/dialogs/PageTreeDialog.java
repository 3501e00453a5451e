/*
 * Shows a split dialog with a tree of pages on the left and, on the right, the panel of the page
 * chosen in the tree. setPages, and optionally setSelectedPage and setIcons, must be called before
 * buildDialog, because building reads the page array and the icons. The tree holds the top pages
 * and their direct children, and nodePageMap leads from each tree node back to its PageNode. A
 * tree selection change reaches onTreeSelectionChanged through the static handleTreeSelection, and
 * the right-hand content is swapped only if the page shown now passes validateProperties. On OK
 * the chosen page must validate, and then every page at every level gets updateProperties.
 */
package com.melsanor.dialogs;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSplitPane;
import com.melsanor.gui.CTitledPanel;
import com.melsanor.gui.CTree;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.tree.CDefaultTreeCellRenderer;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTreeCellRenderer;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Hashtable;

public class PageTreeDialog extends VueBasicDialog {

    private String pageTitle;
    private CTree pageTree;
    private CMutableTreeNode rootNode;
    private CTitledPanel titledPanel;

    private PageNode selectedPage;
    private PageNode[] pages;

    /**
     * Filled only while the tree is built; it is read to turn a selected node into its page and to
     * find the node of a page.
     */
    private Hashtable nodePageMap = new Hashtable();

    /**
     * True only while expandPathTo refreshes the tree, so that selection events fired by that
     * refresh are ignored.
     */
    private boolean suppressSelection = false;

    /**
     * A null icon leaves the renderer's own icon for that state in place.
     */
    private CIcon closedIcon = null;
    private CIcon openIcon = null;
    private CIcon leafIcon = null;

    /**
     * Create a two panel dialog with a page tree and a panel showing the
     * selected page.
     */
    public PageTreeDialog(VueFrame frame, String name, String key) {
        super(frame, name);
        setResizable(true);
        pageTitle = getString(key);
    }

    public void setPages(PageNode[] pages) {
        this.pages = pages;
    }

    public void setSelectedPage(PageNode page) {
        this.selectedPage = page;
    }

    public PageNode getSelectedPage() {
        return selectedPage;
    }

    public void setIcons(CIcon closedIcon, CIcon openIcon, CIcon leafIcon) {
        this.closedIcon = closedIcon;
        this.openIcon = openIcon;
        this.leafIcon = leafIcon;
    }

    protected void buildDialog() {
        super.buildDialog();
        // buildLeftPanel runs first and builds the tree, which also makes the first selection;
        // buildRightPanel then falls back to pages[0] if no page was set.
        CSplitPane split = GUIFactory.createSplitPane(0,
                buildLeftPanel(), buildRightPanel());
        split.setBorder(null);
        addCenterComponent(split);
    }

    private CPanel buildLeftPanel() {
        buildTree();
        CScrollPane leftPanel = GUIFactory.createScrollPane(pageTree);
        leftPanel.setBorder(null);
        leftPanel.setPreferredSize(new Dimension(160, 200));
        CTitledPanel titled = GUIFactory.createTitledPanel(pageTitle);
        titled.setContent((Component) leftPanel);
        return titled;
    }

    private void buildTree() {
        CMutableTreeNode node;
        rootNode = GUIFactory.createMutableTreeNode("");
        rootNode.setExpanded(true);
        // pages must be set and non-empty, since pages[0] is the default selection further down.
        for (int i = 0; i < pages.length; i++) {
            node = GUIFactory.createMutableTreeNode(pages[i].getName());
            node.setExpanded(true);
            nodePageMap.put(node, pages[i]);
            rootNode.add(node);
            addPageNodes(node, pages[i]);
        }
        // The root stays hidden while its handles are shown, so the top pages appear as the first
        // level of rows.
        pageTree = GUIFactory.createTree(rootNode);
        pageTree.setRootVisible(false);
        pageTree.setShowsRootHandles(true);
        // set the icons
        CTreeCellRenderer cRenderer = pageTree.getCTreeCellRenderer();
        if (cRenderer != null &&
                cRenderer instanceof CDefaultTreeCellRenderer) {
            CDefaultTreeCellRenderer renderer =
                    (CDefaultTreeCellRenderer) cRenderer;
            if (closedIcon != null) {
                renderer.setClosedIcon(closedIcon);
            }
            if (openIcon != null) {
                renderer.setOpenIcon(openIcon);
            }
            if (leafIcon != null) {
                renderer.setLeafIcon(leafIcon);
            }
        }
        // This selection is made before the listener is added below, so it raises no call to
        // onTreeSelectionChanged.
        if (selectedPage != null) {
            selectPage(selectedPage);
        } else {
            selectPage(pages[0]);
        }
        pageTree.addTreeSelectionListener(new ListSelectionHandler(this));
    }

    private void selectPage(PageNode page) {
        // A page with no node in the tree changes nothing. One is subtracted from the row because
        // getRowIndex counts the hidden root as row 0.
        CMutableTreeNode node = findNodeForPage(rootNode, page);
        if (node != null) {
            expandPathTo(rootNode, node);
            pageTree.setSelectionRow(getRowIndex(rootNode, node) - 1);
        }
    }

    /**
     * Depth-first search that compares mapped pages by identity and returns the first matching
     * node, or null.
     */
    private CMutableTreeNode findNodeForPage(CMutableTreeNode parent, PageNode page) {
        CMutableTreeNode node, result = null;
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            node = parent.getChildNodeAt(i);
            if ((PageNode) nodePageMap.get(node) == page) {
                result = node;
                break;
            } else if (node.getChildCount() > 0) {
                result = findNodeForPage(node, page);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    private void expandPathTo(CMutableTreeNode rootNode, CMutableTreeNode node) {
        // expand all nodes back to root
        CMutableTreeNode parent = node.getParentNode();
        while (parent != rootNode) {
            if (!parent.isExpanded()) {
                parent.setExpanded(true);
            }
            parent = parent.getParentNode();
        }
        // The flag is reset right after the update, so later user selections are handled normally.
        suppressSelection = true;
        pageTree.update();
        suppressSelection = false;
    }

    private int countRowsBefore(CMutableTreeNode parent, CMutableTreeNode node) {
        CMutableTreeNode child, targetParent;
        int ret = 0;
        int childCount = parent.getChildCount();
        targetParent = node.getParentNode();
        for (int i = 0; i < childCount; i++) {
            child = parent.getChildNodeAt(i);
            if (child == node) {
                break;
            }
            ret = ret + 1;
            if (child.getChildCount() > 0 && child.isExpanded()) {
                ret = ret + countRowsBefore(child, node);
            }
        }
        return ret;
    }

    /**
     * Counts rows down from the root, taking the root as 0. Example: the first top page has two
     * children and is expanded; for the second top page the loop gives 1 for the first page, adds
     * 2 for its children, then 1 more, so the index is 4 and the tree row is 3.
     */
    private int getRowIndex(CMutableTreeNode rootNode, CMutableTreeNode node) {
        int result = 0;
        if (node == rootNode) {
            return result;
        }
        CMutableTreeNode parent = node.getParentNode();
        result = getRowIndex(rootNode, parent);
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            result++;
            CMutableTreeNode child = parent.getChildNodeAt(i);
            if (child == node) {
                break;
            }
            if (child.getChildCount() > 0 && child.isExpanded()) {
                result = result + countVisibleChildren(child);
            }
        }
        return result;
    }

    /**
     * Counts every row shown under an expanded node, and 0 for a collapsed or childless one.
     * Example: two children, one of them expanded with three leaves, give 2 + 3 = 5.
     */
    private int countVisibleChildren(CMutableTreeNode node) {
        int result = 0;
        int childCount = node.getChildCount();
        if (childCount > 0 && node.isExpanded()) {
            result = result + childCount;
            for (int i = 0; i < childCount; i++) {
                result = result + countVisibleChildren(node.getChildNodeAt(i));
            }
        }
        return result;
    }

    /**
     * Adds only the direct children of the page; deeper pages get no tree node, although
     * measurePages and updatePageProperties do reach them.
     */
    private void addPageNodes(CMutableTreeNode node, PageNode page) {
        PageNode[] children = page.getChildren();
        if (children != null) {
            CMutableTreeNode child;
            for (int i = 0; i < children.length; i++) {
                child = GUIFactory.createMutableTreeNode(children[i].
                        getName());
                child.setExpanded(true);
                nodePageMap.put(child, children[i]);
                node.add(child);
            }
        }
    }

    /**
     * Grows width and height separately to the largest values over the whole page hierarchy.
     * Example: pages of 300x200 and 250x400 give 300x400.
     */
    private void measurePages(PageNode[] pages, Dimension size) {
        if (pages == null) {
            return;
        }
        for (int i = 0; i < pages.length; i++) {
            Dimension pageSize = pages[i].getPage().getPreferredSize();
            if (pageSize.height > size.height) {
                size.height = pageSize.height;
            }
            if (pageSize.width > size.width) {
                size.width = pageSize.width;
            }
            measurePages(pages[i].getChildren(), size);
        }
    }

    private CPanel buildRightPanel() {
        Dimension size;

        selectedPage = (selectedPage != null) ? selectedPage : pages[0];
        titledPanel = GUIFactory.createTitledPanel(selectedPage.getTitle());
        size = new Dimension(0, 0);
        measurePages(pages, size);
        // The content area is sized for the largest page, so switching pages does not need a new
        // size.
        titledPanel.setContentPreferredSize(size);
        Component page = selectedPage.getPage();
        titledPanel.setContent(page);
        return titledPanel;
    }

    /**
     * Returns null when the tree has no selection.
     */
    private PageNode getTreeSelectedPage() {
        PageNode page = null;
        CMutableTreeNode node = (CMutableTreeNode) pageTree.
                getLastSelectedNode();
        if (node != null) {
            page = ((PageNode)nodePageMap.get(node)); 
        }
        return page;
    }

    private void onTreeSelectionChanged() {
        if (suppressSelection) {
            return;
        }
        PageNode page = getTreeSelectedPage();
        // When the tree is set back on the current page below, any selection event that raises
        // ends at this check.
        if (page == selectedPage) {
            return;
        }
        // A page that fails validation keeps its place, and the tree selection is moved back to
        // it.
        if (!selectedPage.validateProperties()) {
            selectPage(selectedPage);
            return;
        }
        // A cleared selection leaves the current page shown.
        if (page != null) {
            titledPanel.setTitle(page.getTitle());
            titledPanel.setContent(page.getPage());
            selectedPage = page;
        }
    }

    protected void buttonAction(int button) {
        // OK is refused while the page selected in the tree does not validate; with nothing
        // selected the page shown is checked instead.
        if (button == 0) {
            PageNode page = getTreeSelectedPage();
            if (!(page != null ? page : selectedPage).validateProperties()) {
                return;
            }
        }
        if (button == 0 /* ok */ ) {
            // Once the check has passed, every page in the hierarchy writes its values, not only
            // the one shown, and then the base class handles the button.
            updatePageProperties(pages);
        }
        super.buttonAction(button);
    }

    /**
     * Depth-first pass that visits each page before its children.
     */
    private void updatePageProperties(PageNode[] pages) {
        PageNode page;
        PageNode[] children;
        for (int i = 0; i < pages.length; i++) {
            page = pages[i];
            page.updateProperties();
            children = page.getChildren();
            if (children != null) {
                updatePageProperties(children);
            }
        }
    }

    static void handleTreeSelection(PageTreeDialog dialog) {
        dialog.onTreeSelectionChanged();
    }
}
