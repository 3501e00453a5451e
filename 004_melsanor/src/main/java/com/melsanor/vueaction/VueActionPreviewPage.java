/*
 * Adds page navigation to a preview toolbar and keeps it in step with the active preview view.
 * When a toolbar arrives, first, previous, next and last buttons are built around a "page N of M"
 * panel. The buttons, the editable page field and PageUp/PageDown presses on the frame each move
 * the preview, and afterwards the field is rewritten with the view's current page. Button
 * enablement comes from the page count and the current page. The buttons exist only after a
 * toolbar has been added, so updateButtons and setEnabled depend on that having happened.
 */
package com.melsanor.vueaction;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.FrameView;
import com.melsanor.vueframe.PreviewView;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class VueActionPreviewPage extends VueActionAbstractMenu implements KeyListener {

    /**
     * The four buttons and the page field are created in addViewToContext and stay null until a
     * toolbar has been passed in.
     */
    private CButton firstPageButton = null;

    private CButton prevPageButton = null;

    private CButton nextPageButton = null;

    private CButton lastPageButton = null;

    private CTextField pageField = null;

    @Override
    public void register() {
        // The frame key listener is added after the base registration so that PageUp/PageDown
        // reach keyPressed while the frame has focus.
        super.register();
        // register as listener to key events as well
        getFrame().addKeyListener(this);
    }

    @Override
    public void unregister() {
        super.unregister();
        // Mirrors register, so the action stops receiving frame key events once it is
        // unregistered.
        getFrame().removeKeyListener(this);
    }

    @Override
    public void addViewToContext(Object view, String name) {
        // Only a toolbar gets controls; any other view object is ignored and leaves the fields as
        // they were.
        if (view instanceof CToolBar) {
            CToolBar toolbar = (CToolBar) view;
            // Read once to fill the labels; numPageLabel is a local, so the total shown is the one
            // read here.
            int pages = getPreviewView().getPageCount();
            int currentPage = getPreviewView().getCurrentPage();
            // set up first page button
            firstPageButton = GUIFactory.createButton();
            setupButton(firstPageButton, "PREVIEW_FIRST_PAGE");
            toolbar.add(firstPageButton);
            firstPageButton.addActionListener(this);
            firstPageButton.setBorder(null);
            // set up previous page button
            prevPageButton = GUIFactory.createButton();
            setupButton(prevPageButton, "PREVIEW_PREV_PAGE");
            toolbar.add(prevPageButton);
            prevPageButton.addActionListener(this);
            prevPageButton.setBorder(null);
            // Create subPanel
            CPanel pageSubPanel = GUIFactory.createPanel(new StackLayout(4,
                                                                        5,
                                                                        3, 0));
            pageSubPanel.setOpaque(false);
            pageSubPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(3, 5,
                                                                           5, 3)));
            CLabel pageLabel = GUIFactory.createLabel(Resources
                    .loadFrameString("PAGE"));
            pageLabel.setOpaque(false);
            // set up page text
            pageField = GUIFactory.createTextField();
            // Two columns sets only the field's width; longer numbers can still be typed.
            pageField.setColumns(2);
            pageField.setText(String.valueOf(currentPage));
            // Pressing Enter in the field fires actionPerformed, which parses the typed page
            // number.
            pageField.addActionListener(this);
            // set up "of" label
            CLabel ofPageLabel = GUIFactory.createLabel(Resources
                    .loadFrameString("OF"));
            // set up number of pages label
            CLabel numPageLabel = GUIFactory.createLabel(String.valueOf(pages));
            // add all labels and text field to sub panel
            pageSubPanel.add(pageLabel);
            pageSubPanel.add(pageField);
            pageSubPanel.add(ofPageLabel);
            pageSubPanel.add(numPageLabel);
            // Pinning the maximum to the preferred size stops the toolbar layout from stretching
            // the panel.
            pageSubPanel.setMaximumSize(pageSubPanel.getPreferredSize());
            toolbar.add(pageSubPanel);
            // set up next page button
            nextPageButton = GUIFactory.createButton();
            setupButton(nextPageButton, "PREVIEW_NEXT_PAGE");
            toolbar.add(nextPageButton);
            nextPageButton.addActionListener(this);
            nextPageButton.setBorder(null);
            // set up last page button
            lastPageButton = GUIFactory.createButton();
            setupButton(lastPageButton, "PREVIEW_LAST_PAGE");
            toolbar.add(lastPageButton);
            lastPageButton.addActionListener(this);
            lastPageButton.setBorder(null);
            // Sets the initial enabled states once all four buttons exist.
            updateButtons();
        }
    }

    /**
     * Pages count from 1. First and previous are enabled when there is more than one page and the
     * current page is above 1; next and last are enabled when the current page differs from the
     * count. For example, with 5 pages on page 1, first and previous are off and next and last are
     * on; with a single page all four are off. Does nothing when the active view is not a preview.
     */
    private void updateButtons() {
        PreviewView frameView = getPreviewView();
        if (frameView != null) {
            int pages = frameView.getPageCount();
            int currentPage = frameView.getCurrentPage();
            firstPageButton.setEnabled(pages > 1 && (currentPage > 1));
            prevPageButton.setEnabled(pages > 1 && (currentPage > 1));
            nextPageButton.setEnabled(pages > 1 && (currentPage != pages));
            lastPageButton.setEnabled(pages > 1 && (currentPage != pages));
        }
    }

    /**
     * The resource entry is split with nextPart: the first part is skipped, the second names the
     * icon, and the third becomes the tooltip only when present.
     */
    private void setupButton(CButton button, String buttonString) {
        button.setOpaque(false);
        StringBuffer bufActionInfo = Resources.loadFrameStringBuffer(buttonString);
        Resources.nextPart(bufActionInfo);
        button.setIcon(IconCache.loadIcon(Resources.nextPart(bufActionInfo)));
        String tooltip = Resources.nextPart(bufActionInfo);
        if (tooltip != null)
            button.setToolTipText(tooltip);
    }

    /**
     * Forces all four buttons to the given value through the inherited helper, whatever page is
     * showing.
     */
    @Override
    protected void setEnabled(boolean value) {
        setEnabled(firstPageButton, value);
        setEnabled(prevPageButton, value);
        setEnabled(nextPageButton, value);
        setEnabled(lastPageButton, value);
    }

    @Override
    protected void setEnabledByCurrentState() {
        // A locked collaboration view disables all four buttons; otherwise they follow the page
        // position.
        if (isInClbModeAndViewLocked())
            setEnabled(false);
        else
            updateButtons();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The event source is matched by identity against the controls built in addViewToContext.
        if (e.getSource() == firstPageButton) {
            getPreviewView().showFirstPage();
        } else if (e.getSource() == prevPageButton) {
            getPreviewView().showPreviousPage();
        } else if (e.getSource() == nextPageButton) {
            getPreviewView().showNextPage();
        } else if (e.getSource() == lastPageButton) {
            getPreviewView().showLastPage();
        } else if (e.getSource() == pageField) {
            // enter new page number manually
            String newPageNum = pageField.getText();
            // Non-numeric text is ignored; the field is then reset below, so typing "abc" while on
            // page 3 shows "3" again.
            try {
                int newNum = Integer.parseInt(newPageNum);
                getPreviewView().showPage(newNum);
            } catch (NumberFormatException nfe) {
            }
        }
        // Runs after every branch, so the field shows the page the view reports rather than the
        // text the user typed.
        pageField.setText(String.valueOf(getPreviewView().getCurrentPage()));
        updateButtons();
        // make sure that focus is back on VueFrame for key strokes
        getFrame().getTopLevelParentFrame().requestFocus();
    }

    /**
     * Returns the active view only when it is a PreviewView, otherwise null.
     */
    private PreviewView getPreviewView() {
        FrameView view = getFrame().getActiveView();
        if (view instanceof PreviewView) {
            return (PreviewView) view;
        }
        return null;
    }

    /**
     * Key presses are ignored unless the active view is a preview and its preview is active.
     */
    public void keyPressed(KeyEvent e) {
        PreviewView frameView = getPreviewView();
        if (frameView == null)
            return;
        if (!frameView.isPreviewActive())
            return;
        if (e.getKeyCode() == KeyEvent.VK_PAGE_UP) {
            frameView.showPreviousPage();
        } else if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
            frameView.showNextPage();
        }
        // The field is refreshed after any key press that gets this far, not only PageUp and
        // PageDown.
        pageField.setText(String.valueOf(getPreviewView().getCurrentPage()));
    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
    }
}
