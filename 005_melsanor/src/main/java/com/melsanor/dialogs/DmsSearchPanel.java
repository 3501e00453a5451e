package com.melsanor.dialogs;

import com.melsanor.core.GUIElement;
import com.melsanor.core.Property;
import com.melsanor.core.RemoteFile;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CProgressBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.border.BevelBorder;

public class DmsSearchPanel extends DialogPanel {

    private PropertyEditor editor = null;

    PropertyLoader propertyLoader;

    CProgressBar progressBar = null;

    private VueFrame frame = null;

    private CButton searchButton;

    private boolean searching = false;

    /**
     * Creates the search panel for the given frame, using the loader to run
     * searches.
     */
    public DmsSearchPanel(VueFrame frame, PropertyLoader propertyLoader) {
        super();
        this.frame = frame;
        this.propertyLoader = propertyLoader;
        initProgressBar();
    }

    /**
     * Sets up the progress bar shown while a search runs.
     */
    private void initProgressBar() {
        progressBar = GUIFactory.createProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setBorder( GUIFactory.createBevelBorder( BevelBorder.LOWERED, Color.lightGray, Color.gray ) );
        progressBar.setForeground( Color.green );
        progressBar.setBackground( Color.lightGray );
        progressBar.setPreferredSize( new Dimension( 100, 20 ) );
        progressBar.setStringPainted( false );
        progressBar.setVisible( false );

    }

    @Override
    protected void buildContent() {

        super.buildContent();

        CPanel buttonPanel = GUIFactory.createPanel( new BorderLayout() );
        searchButton = GUIFactory.createButton( getString( "DMS_SEARCH" ) );
        buttonPanel.add( (Component) searchButton, BorderLayout.LINE_END );
        buttonPanel.add( (Component) progressBar, BorderLayout.CENTER );
        addRow( (CComponent) null, (CComponent) buttonPanel );

        setHeader( GUIFactory.createLabel( getString( "DMS_SEARCH_CRITERIA" ) ) );

    }

    /**
     * Looks for the group called Edit which contains the cells to display in
     * the dms search panel.
     * 
     * @param property
     *            the property tree to look in
     * @return true if editElements found, false if not.
     */
    public boolean loadEditElements( Property property ) {
        // False means the panel's elements were not changed.
        if ( property == null ) return false;

        Property[] children = property.getChildren();
        if ( children == null ) return false;

        for ( int i = 0; i < children.length; i++ ) {
            // Only the first child named Edit is used. Its children are cast to GUIElement, so
            // each one must be a GUIElement.
            if ( children[ i ].getName().equals( "Edit" ) ) {
                Property[] editElements = children[ i ].getChildren();
                GUIElement[] guiElements = new GUIElement[ editElements.length ];
                for ( int j = 0; j < editElements.length; j++ ) {
                    guiElements[ j ] = (GUIElement) editElements[ j ];

                }
                setElements( guiElements );
                return true;

            }
        }
        return false;

    }

    /**
     * Runs the search in the background and moves the chooser to the result.
     * 
     * @param chooser
     *            the file chooser to show the result in
     * @param resolver
     *            turns the search results into a file
     */
    public void search( final CFileChooser chooser, final RemoteFileResolver resolver ) {

        progressBar.setVisible( true );

        // The search runs as a job so the caller does not wait for it; the progress bar is shown
        // first and hidden again in the job.
        frame.getActiveVueBean().getRootJobGroup().add( new Job( "DMS Search" ) {

            @Override
            public void doWork() {
                boolean searchResult = false;
                try {
                    Property[] props = collectProperties();
                    Property propRoot = new Property( "CSI_Search", props );

                    Property result = propertyLoader.loadProperty( propRoot );

                    if ( result != null ) {
                        Property[] children = result.getChildren();
                        if ( children != null && children.length > 0 ) {
                            final RemoteFile file = resolver.resolve( children );
                            if ( file != null ) {
                                GUIFactory.createUtilities().invokeLater( new Runnable() {

                                    public void run() {
                                        chooser.setCurrentDirectory( file );
                                    }
                                } );

                            }
                            // A non-empty result counts as found even when the resolver returns no
                            // file, so then no error is shown and the chooser stays where it is.
                            searchResult = true;

                        }
                    }

                } catch ( Exception t ) {
                    Messages.debugMsg( "Could not Execute Search", t );

                }
                // This runs after the catch as well, so the bar is hidden even when the search
                // throws. It is passed to the event thread through invokeLater.
                final boolean found = searchResult;
                GUIFactory.createUtilities().invokeLater( new Runnable() {

                    public void run() {
                        progressBar.setVisible( false );
                        if ( !found ) {
                            showError( getString( "DMS_NO_MATCHING_DOCUMENTS" ) );

                        }
                    }
                } );

            }
        } );

    }

    /**
     * Shows a message dialog with the given text.
     * 
     * @param message
     *            the text to show
     */
    private void showError( String message ) {
        GUIFactory.createOptionPane().showMessageDialog( getDialogParent(),// Component to block w/  
                message, // The Message to display
                Resources.loadFrameString( "JVUE_SHORTNAME" ), // The Title on the dialog
                2 // Warning message type
        );

    }

    /**
     * @return the search properties entered in the panel
     */
    public Property[] getProperties() {
        return collectProperties();
    }

    /**
     * Sets whether a search is running.
     * 
     * @param searching
     *            true while searching
     */
    public void setSearching( boolean searching ) {
        this.searching = searching;
        
        // The editor is forwarded to only when it is set; the flag is stored either way.
        if(editor != null)
        {
        	editor.setSearching(searching);
        }
    }

    /**
     * @return true while searching
     */
    public boolean isSearching() {
        return searching;
    }

    /**
     * Adds a listener to the search button.
     * 
     * @param listener
     *            the listener to add
     */
    public void addSearchListener( ActionListener listener ) {
        // Requires buildContent to have run, since that is where searchButton is created.
        searchButton.addActionListener( listener );

    }

}
