package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.PAN_BOOKMARK;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.StringTokenizer;

import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * Lets the user pick one of the hierarchy pages to ascend to.
 */
public class AscendHierarchyDialog  extends VueBasicDialog {
    private CList bookmarkList;
    private int[] hierarchyPages;

    /**
     * @param aFrame the owning frame
     */
    public AscendHierarchyDialog(VueFrame aFrame) {
        // Built as a modal dialog, so setPages has to be called before it is shown.
        super(aFrame, "ECAD_ASCENDHIERARCHY", null, true);
        // Dispose the dialog when the user closes its window.
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    protected void buildDialog() {
        super.buildDialog();
        CLabel label = GUIFactory.createLabel(getBundleString("ECAD_SELECTHIERARCHYPAGE"));
        bookmarkList = GUIFactory.createList();
        bookmarkList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        CScrollPane s = GUIFactory.createScrollPane(bookmarkList);
        s.setPreferredSize(new Dimension(200, 100));

        // Build layout
        CPanel panel = GUIFactory.createPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        panel.add((Component) label, gbc);
        gbc.gridy = 1;
        gbc.insets.top = 10;
        gbc.insets.bottom = 5;
        panel.add((Component) s, gbc);
        addCenterComponent(panel);
        populateList();
    }

    /**
     * Fills the list with the pages and the names of their bookmarks.
     */
    private void populateList() {
        // hierarchyPages must be set through setPages before the dialog is built, or this throws
        // NullPointerException.
        String[] entries = new String[hierarchyPages.length];
        PAN_BOOKMARK[] bookmarks = getBean().getBookmarks();

        for (int i = 0; i < hierarchyPages.length; i++) {
            entries[i] = hierarchyPages[i] + ": " + findBookmarkName(bookmarks, hierarchyPages[i]);
        }
        bookmarkList.setListData(new java.util.Vector(java.util.Arrays.asList(entries)));
        // Preselects the first page so getSelectedPage has an index; an empty page array leaves
        // the selection at -1.
        bookmarkList.setSelectedIndex(0);
    }

    /**
     * @param bookmarks the bookmarks to search, may be null
     * @param pageNumber the page to look for
     * @return the name of the bookmark targeting the page, or an empty string
     */
    private String findBookmarkName(PAN_BOOKMARK[] bookmarks, int pageNumber) {
        String name = "";
        if (bookmarks == null) {
            return name;
        }
        for (int i = 0; i < bookmarks.length; i++) {
            // Targets are read as name=value pairs split on '=' and '&'; a trailing name without a
            // value ends the scan of that bookmark.
            StringTokenizer tokenizer = new StringTokenizer(bookmarks[i].getTarget(), "=&");
            String paramName = null, paramValue = null;

            while (tokenizer.hasMoreTokens()) {
                paramName = tokenizer.nextToken();
                if (!tokenizer.hasMoreTokens()) {
                    break;
                }
                paramValue = tokenizer.nextToken();
                if (paramName.equalsIgnoreCase("PAGE")) {
                    int pageValue = -1;
                    try {
                        // A non-numeric PAGE value becomes -1 so it matches no real page.
                        pageValue = (new Integer(paramValue)).intValue();
                    } catch (NumberFormatException exc) {
                        pageValue = -1;
                    }

                    if (pageValue == pageNumber) {
                        name = bookmarks[i].getName();
                        // Break only ends this bookmark's tokens; the scan goes on, so the last
                        // matching bookmark wins.
                        break;
                    }
                }
            }
        }
        return name;
    }

    /**
     * @param pages the hierarchy pages to offer
     */
    public void setPages(int[] pages) {
        hierarchyPages = pages;
    }

    /**
     * @return the selected hierarchy page
     */
    public int getSelectedPage() {
        int index = bookmarkList.getSelectedIndex();
        // Throws if nothing is selected (index -1).
        return(hierarchyPages[index]);
    }
}
