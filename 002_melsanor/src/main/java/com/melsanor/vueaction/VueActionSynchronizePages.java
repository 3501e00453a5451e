package com.melsanor.vueaction;

import com.melsanor.vueframe.DocumentView;
import com.melsanor.vueframe.View;

/**
 * Performs page synchronization between the home and compare pages.
 */
public class VueActionSynchronizePages extends VueActionMultiMenu {

    private static final String [] menuKeys = new String[] { "VIEW_SYNCHRONIZE_PAGES" };
    private static final String synchronizePagesKey = "SynchronizePages";

    public VueActionSynchronizePages() {
        super( null, null, menuKeys, null );
        setCheckboxes( true );
        setItemView( (byte) 0, 1 );
    }

    public void addViewToContext( Object context, String path ){
        super.addViewToContext( context, path );
        // The checkbox starts from the stored "Options" profile setting, which defaults to false.
        setChoice( 0, getProfile().getBoolean("Options", synchronizePagesKey, false));
    }

    /**
     * Performs synchronization of the home and compare pages.
     *
     * @param choice the choice number to perform
     */
    public void choiceAction( int choice ){
        switch( choice ){
            case 0: // Synchronize Pages
                boolean checked = getChoice( choice );
                // The choice is saved to the profile so it is restored on the next view.
                getProfile().addBoolean( "Options", synchronizePagesKey, checked );
                if( getFrame().getActiveView() instanceof DocumentView ) {
                    DocumentView dv = (DocumentView)getFrame().getActiveView();
                    if( checked ) {
                        // Both sides jump to the home page number; unchecking restores the pages
                        // saved by the view.
                        int page = dv.getHomeBean().getPage();
                        dv.setPages( page, page );
                    }
                    else {
                        dv.restorePages( dv.getSavedPages() );
                    }
                }
                break;
        }
    }

    /**
     * Enables or disables the command.
     * The command is enabled only if the active view is a document view whose home
     * and compare documents have the same number of pages.
     */
    protected void enableAll(){
        View view = getFrame().getActiveView();
        if ( view instanceof DocumentView ){
            DocumentView dv = (DocumentView)view;
            boolean samePageCount = dv.getHomeBean().getPagesNumber() == dv.getCompareBean().getPagesNumber();
            setEnabled( samePageCount );
            // The check is cleared whenever the page counts differ, even if the profile setting is
            // on.
            setChoice( 0, getProfile().getBoolean("Options", synchronizePagesKey, false) && samePageCount );
        }
        else {
            setEnabled( false );
            setChoice( 0, false );
        }
    }
}
