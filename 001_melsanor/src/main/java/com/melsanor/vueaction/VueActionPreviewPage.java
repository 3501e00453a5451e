/*
 * Builds a tool-bar page navigator for the active preview frame and keeps it in step with that
 * frame. The navigator has first, previous, next and last buttons placed around a "page N of M"
 * text field. Button presses, Enter in the field and Page Up/Down on the owning frame all call the
 * preview frame's navigation methods, then reread its current index into the field and recompute
 * which buttons are enabled. The button and field references stay null until addViewToContext
 * receives a tool bar, and the handlers use them without checking, so that call has to come first.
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
import com.melsanor.vueframe.AbstractInternalFrame;
import com.melsanor.vueframe.PreviewInternalFrame;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class VueActionPreviewPage extends VueActionAbstractMenu implements KeyListener{
    private CButton firstButton = null;     //button to access absolutely the first page ( wysiwyg)
    private CButton prevButton = null;      //button to access absolutely the previous page ( wysiwyg)
    private CButton nextButton = null;      //button to access absolutely the next page ( wysiwyg)
    private CButton lastButton = null;      //button to access absolutely the last page ( wysiwyg)
    private CTextField pageField = null;    //textfield to put the current absolute page ( wysiwyg) typed by user

    /**
     * Besides the superclass registration, this listens for keys on the whole frame rather than on
     * the preview, so keyPressed checks for itself that an initialized preview is active.
     */
    public void register() {
        super.register();
        getFrame().addKeyListener(this);
    }
    
    /**
     * Removes the key listener that register added to the frame.
     */
    public void unregister() {
        super.unregister();
        getFrame().removeKeyListener(this);
    }
    
    /**
    * Add the page navigation buttons and the page text field.
    *
    * @param context  Only a tool bar context is handled
    * @param key      Not used
    */
    public void addViewToContext( Object context, String key) {
        if ( context instanceof CToolBar) {
            CToolBar toolBar = (CToolBar) context;
            // Both values are read once to seed the widgets. pagesLabel gets the total only here,
            // while later refreshes rewrite only pageField.
            int absolute_page = getPreviewFrame().getTotalTileArea();
            int treeIndex = getPreviewFrame().getAbsoluteTileIndex();
            
            firstButton = GUIFactory.createButton();
            setupButton( firstButton, "PREVIEW_FIRST_PAGE");
            toolBar.add( firstButton);
            firstButton.addActionListener( this);
            firstButton.setBorder( null);
            
            prevButton = GUIFactory.createButton();
            setupButton( prevButton, "PREVIEW_PREV_PAGE");
            toolBar.add( prevButton);
            prevButton.addActionListener( this);
            prevButton.setBorder( null);
            
            // Now add page [field] of [pages]. 
            CPanel textFieldPanel = GUIFactory.createPanel( new StackLayout( 4, 5, 3, 0));
            textFieldPanel.setOpaque( false);
            textFieldPanel.setBorder( GUIFactory.createEmptyBorder( new Insets( 3, 5, 5, 3)));

            
            CLabel pageLabel = GUIFactory.createLabel(Resources.loadFrameString("PAGE"));
            pageLabel.setOpaque(false);
                
            pageField = GUIFactory.createTextField();
            // Two columns size the field for page numbers up to two digits, though longer text is
            // still accepted.
            pageField.setColumns(2);
            pageField.setText(String.valueOf(treeIndex));
            pageField.addActionListener(this);
            
            CLabel ofLabel = GUIFactory.createLabel(Resources.loadFrameString("OF"));
            CLabel pagesLabel = GUIFactory.createLabel(String.valueOf(absolute_page));
                            
            textFieldPanel.add( pageLabel);
            textFieldPanel.add( pageField);
            textFieldPanel.add( ofLabel);
            textFieldPanel.add( pagesLabel);
            // Capping the maximum size at the preferred size keeps a layout that honours maximum
            // sizes from stretching the panel across the tool bar.
            textFieldPanel.setMaximumSize( textFieldPanel.getPreferredSize());
            toolBar.add( textFieldPanel);
                
            nextButton = GUIFactory.createButton();
            setupButton( nextButton, "PREVIEW_NEXT_PAGE");
            toolBar.add( nextButton);
            nextButton.addActionListener( this);
            nextButton.setBorder( null);

            lastButton = GUIFactory.createButton();
            setupButton( lastButton, "PREVIEW_LAST_PAGE");
            toolBar.add( lastButton);
            lastButton.addActionListener( this);
            lastButton.setBorder( null);
            // Runs only after all four buttons exist, because updateButtonStates dereferences each
            // of them.
            this.updateButtonStates();
        }
    }

    /**
     * Pages are compared as 1-based. With 5 pages at page 1, first and previous are off while next
     * and last are on. At page 5 it is the reverse, and with only 1 page all four are off.
     */
    private void updateButtonStates() {
        int absolute_page = getPreviewFrame().getTotalTileArea();
        int treeIndex = getPreviewFrame().getAbsoluteTileIndex();

        firstButton.setEnabled(absolute_page > 1 && treeIndex > 1);
        prevButton.setEnabled(absolute_page > 1 && treeIndex > 1);
        nextButton.setEnabled(absolute_page > 1 && treeIndex != absolute_page);
        lastButton.setEnabled(absolute_page > 1 && treeIndex != absolute_page);
    }
    
    /**
     * The resource string is read in parts: the first part is skipped, the second names the icon
     * and the third, if present, becomes the tooltip.
     */
    private void setupButton( CButton button, String key) {
        button.setOpaque( false);
        StringBuffer buffer = Resources.loadFrameStringBuffer( key);
        Resources.nextPart( buffer);  // discard short key
        String iconName = Resources.nextPart( buffer);
        button.setIcon( IconCache.loadIcon( iconName));
        String tip = Resources.nextPart( buffer);
        if ( tip != null) {
            button.setToolTipText( tip);
        }
    }
        
    /** enable/disable the navigation buttons */
    protected void setEnabled( boolean enable) {
        setEnabled( firstButton, enable);
        setEnabled( prevButton, enable);
        setEnabled( nextButton, enable);
        setEnabled( lastButton, enable);
    }
    
     /** Handle both button presses and text input*/
    public void actionPerformed( ActionEvent e) {
        // Previous and next step one tile, while first and last jump by page through the frame's
        // own methods.
        if ( e.getSource() == firstButton) {
           getPreviewFrame().firstPage();
        } else if ( e.getSource() == prevButton) {
           getPreviewFrame().previousTile();
        } else if ( e.getSource() == nextButton) {
           getPreviewFrame().nextTile(); 
        } else if ( e.getSource() == lastButton) {
           getPreviewFrame().lastPage();
        } else if ( e.getSource() == pageField) {
            String newPage = pageField.getText();
            try {
               // Non-numeric text is swallowed here and the field is rewritten below, so "abc" is
               // replaced by the current index. Range checking is left to goToTile.
               int newPageIndex = Integer.parseInt(newPage);
               getPreviewFrame().goToTile(newPageIndex);
            } catch ( NumberFormatException exe) {
            }
        }
        // Runs for every source, so the field always shows the index the frame reports after the
        // call, not the text the user typed.
        pageField.setText( String.valueOf( getPreviewFrame().getAbsoluteTileIndex()));
        this.updateButtonStates();
        
        // Return to original window
        getFrame().getOwnerFrame().requestFocus();
    }
    
    
    /**
     * Returns null when the active view is some other kind of internal frame.
     */
    private PreviewInternalFrame getPreviewFrame() {
       AbstractInternalFrame frame = getFrame().getActiveView();
       if (frame instanceof  PreviewInternalFrame) {
           return (PreviewInternalFrame) frame;
       }
       return null;
    }
    
    public void keyReleased(KeyEvent e) {
      
    }
    
    
    /*
       key pressed methods implements accelerators to scroll PG_UP and PG_DOWN through the tiles
    */
    public void keyPressed(KeyEvent e) {
        // Keys other than Page Up/Down still refresh the field and buttons, provided an
        // initialized preview is active.
        PreviewInternalFrame frame = getPreviewFrame();
         if (frame != null && frame.isInitialized()) {
            if (e.getKeyCode() == KeyEvent.VK_PAGE_UP) {
                
                frame.previousTile();
            } else if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
                frame.nextTile();
            }         
            // Like actionPerformed, this also refreshes the button enabled states.
            pageField.setText( String.valueOf( getPreviewFrame().getAbsoluteTileIndex()));
            this.updateButtonStates();
         }
    }
    
    public void keyTyped(KeyEvent e) {
    }
    
}
