/*
 * Adds a paging control to a toolbar and drives the active preview view from it: first, previous,
 * next and last buttons surround a "Page N of M" panel whose text field accepts a page number.
 * Button clicks, Enter in the field, and Page Up or Page Down pressed on the frame all call the
 * view's paging methods. Each of these then writes the view's current page back into the field.
 * The button and field references are set only in addViewToContext, so actionPerformed, keyPressed
 * and updateButtonStates need it to have run with a toolbar first. Enabled states come from the
 * page count and current page, unless the collaboration check reports a locked view, which forces
 * all four buttons off.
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
import com.melsanor.vueframe.PreviewView;
import com.melsanor.vueframe.View;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * A VueAction class for paging through documents.
 */

public class VueActionPreviewPage extends VueActionAbstractMenu implements KeyListener {

    /**
     * Null until a toolbar context has been added; they must be set before updateButtonStates or
     * setEnabled runs.
     */
    private CButton firstButton = null;
    private CButton prevButton = null;
    private CButton nextButton = null;
    private CButton lastButton = null;
    /**
     * Enter in this field fires actionPerformed, and every handled action or paging key overwrites
     * its text with the view's actual page.
     */
    private CTextField pageField = null;

    public void register() {
        super.register();
        // A frame-level key listener lets Page Up and Page Down pressed on the frame reach
        // keyPressed; unregister removes the same listener.
        getFrame().addKeyListener(this);
    }

    public void unregister() {
        super.unregister();
        getFrame().removeKeyListener(this);
    }

    public void addViewToContext(Object viewObj, String viewType) {
        
        // Only a toolbar context gets the controls; any other view object is ignored and the
        // component fields keep their previous values.
        if (viewObj instanceof CToolBar) {
            CToolBar viewToolBar = (CToolBar)viewObj;
            CButton button;
            CTextField cTextField;
            
            // The active view must be a PreviewView here because the result is used directly; the
            // "of M" label built from this count is not refreshed later, while the field text is.
            int pagesCount = getPreviewView().getPageCount();
            int pageNumber = getPreviewView().getCurrentPage();
                        
            // Add and initialize buttons for the toolbar.
            button = firstButton = GUIFactory.createButton();
            setupButton(button, "PREVIEW_FIRST_PAGE");
            viewToolBar.add((Component)button);
            button.addActionListener(this);
            // With the border removed, only the icon shows; the same four steps repeat for each
            // paging button.
            button.setBorder(null);
                
            button = prevButton = GUIFactory.createButton();
            setupButton(button, "PREVIEW_PREV_PAGE");
            viewToolBar.add((Component)button);
            button.addActionListener(this);
            button.setBorder(null);
            
            // "Page component"
            /*
             * Put together an object with the following structure: 
             * [ Page 42 of 75 ]
             */
            CPanel pageComponent = GUIFactory.createPanel(new StackLayout(4, 5, 3, 0));
            // Transparent so the toolbar background shows through the panel.
            pageComponent.setOpaque(false);
            pageComponent.setBorder(GUIFactory.createEmptyBorder(new Insets(3, 5, 5, 3)));
            // First component - "Page".
            CLabel pageLabel = GUIFactory.createLabel(Resources.loadFrameString("PAGE"));
            pageLabel.setOpaque(false);
            // Second component - the page number in a text field.
            cTextField = pageField = GUIFactory.createTextField();
            cTextField.setColumns(2);
            cTextField.setText(String.valueOf(pageNumber));
            cTextField.addActionListener(this);
            // Third component - "of".
            CLabel ofLabel = GUIFactory.createLabel(Resources.loadFrameString("OF"));
            // Last component - total number of pages.
            CLabel pageCount = GUIFactory.createLabel(String.valueOf(pagesCount));
            // Add components with fixed spacing.
            pageComponent.add((Component)pageLabel);
            pageComponent.add((Component)pageField);
            pageComponent.add((Component)ofLabel);
            pageComponent.add((Component)pageCount);
            // Force the panel to occupy as little space as necessary.
            pageComponent.setMaximumSize(pageComponent.getPreferredSize());
            
            viewToolBar.add((Component)pageComponent);
            
            // Add the rest of the buttons.
            button = nextButton = GUIFactory.createButton();
            setupButton(button, "PREVIEW_NEXT_PAGE");
            viewToolBar.add((Component)button);
            button.addActionListener(this);
            button.setBorder(null);
    
            button = lastButton = GUIFactory.createButton();
            setupButton(button, "PREVIEW_LAST_PAGE");
            viewToolBar.add((Component)button);
            button.addActionListener(this);
            button.setBorder(null);
            
            // Sets the initial enabled states now that all four buttons exist.
            updateButtonStates();
        }
    }
    
    /**
     * Updates the state of buttons depending on the status of the paging
     * status of the file.
     */
    private void updateButtonStates() {
        PreviewView view = getPreviewView();
        if (view != null) {
            int pageCount = view.getPageCount();
            int page = view.getCurrentPage();
            // With 5 pages, page 1 disables first and previous and enables next and last, and page
            // 5 does the reverse; with a single page all four are disabled because pageCount > 1
            // fails.
            firstButton.setEnabled(pageCount > 1 && page > 1);
            prevButton.setEnabled(pageCount > 1 && page > 1);
            nextButton.setEnabled(pageCount > 1 && page != pageCount);
            lastButton.setEnabled(pageCount > 1 && page != pageCount);
        }
    }

    private void setupButton(CButton button, String key) {
        button.setOpaque(false);
        // The resource string is read as consecutive parts: the first is skipped, the second names
        // the icon, and the third, when present, becomes the tooltip.
        StringBuffer sb = Resources.loadFrameStringBuffer(key);
        Resources.nextPart(sb);
        button.setIcon(IconCache.loadIcon(Resources.nextPart(sb)));
        String toolTip = Resources.nextPart(sb);
        if (toolTip != null) {
            button.setToolTipText(toolTip);
        }
    }

    /**
     * Sets the enabled state of all paging buttons.
     */
    protected void setEnabled(boolean flag) {
        setEnabled(firstButton, flag);
        setEnabled(prevButton, flag);
        setEnabled(nextButton, flag);
        setEnabled(lastButton, flag);
    }
    
    /**
     * A locked view during collaboration disables all four buttons; otherwise their states follow
     * the page position.
     */
    protected void setEnabledByCurrentState() {
        if (isInClbModeAndViewLocked()) {
            setEnabled(false);
        } else {
            // if we are here, then we are out of collaboration
            // or are in full-access mode, so just update button states.
            updateButtonStates();
        }
    }

    /**
     * Dispatches on the event source. In the page field path, non-numeric text is silently
     * ignored, so typing "abc" leaves the page unchanged, and the reset below puts the real page
     * number back in the field.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == firstButton) {
            getPreviewView().firstPage();
        } else if (e.getSource() == prevButton) {
            getPreviewView().previousPage();
        } else if (e.getSource() == nextButton) {
            getPreviewView().nextPage();
        } else if (e.getSource() == lastButton) {
            getPreviewView().lastPage();
        } else if (e.getSource() == pageField){
            String pageString = pageField.getText();
            try {
                int newPage = Integer.parseInt(pageString);
                getPreviewView().gotoPage(newPage);
            }
            catch ( NumberFormatException ex ){
            }
        }
        // Runs for every source, so after gotoPage the field shows the page the view reports
        // rather than the raw input.
        pageField.setText(String.valueOf(getPreviewView().getCurrentPage()));
        updateButtonStates();
        // Moves focus back to the top-level frame so later keystrokes go to the frame rather than
        // to the text field or a button.
        getFrame().getTopLevelParentFrame().requestFocus();
    }

    /**
     * Returns null when the active view is not a preview; updateButtonStates and keyPressed treat
     * that as nothing to do.
     */
    private PreviewView getPreviewView() {
        View v = getFrame().getActiveView();
        if ( v instanceof PreviewView )
            return (PreviewView) v;
        return null;
    }

    public void keyPressed( KeyEvent evt ){
        PreviewView view = getPreviewView();
        // Keys are ignored until the view is ready; any other key still rewrites the field with
        // the unchanged page.
        if ( view != null && view.isReady() ){
            if ( evt.getKeyCode() == KeyEvent.VK_PAGE_UP ){
                view.previousPage();
            }
            else if ( evt.getKeyCode() == KeyEvent.VK_PAGE_DOWN ){
                view.nextPage();
            }
            pageField.setText(String.valueOf(getPreviewView().getCurrentPage()));
        }
    }

    public void keyTyped( KeyEvent evt ){
    }

    public void keyReleased( KeyEvent evt ){
    }
}
