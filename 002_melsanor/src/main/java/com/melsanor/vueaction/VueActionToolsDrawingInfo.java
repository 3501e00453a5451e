package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.util.Resources;
import com.melsanor.util.TextSplitter;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.EntityInfoDialog;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * A VueAction class for viewing the information surrounding an object on 
 * a drawing.
 */
public class VueActionToolsDrawingInfo extends VueActionMultiMenu implements MouseListener {

    private String singleEntityKey = null;
    private String singleEntityHeader = null;
    private String singleEntityHint = null;
    private String extendedDataKey = null;
    private String extendedDataHeader = null;
    private String extendedDataHint = null;
    private String noEntitiesMessage = null;

    private static final String NO_KEY = null;
    private static final String [] menuKeys = new String[] {
        "TOOLS_DRAWINGINFO", // Drawing Info...
    };
    private static final String [] NO_CHOICES = null;

    /**
     * Creates a recognized VueAction for viewing the information surrounding 
     * an object on a drawing.
     */
    public VueActionToolsDrawingInfo(){
        super( NO_KEY, null, NO_KEY, menuKeys, NO_CHOICES );
        // Initialize the menus.
        setCheckboxes( false );
        setItemView( (byte) 0, 1 );
        setExclusion( false );

        // Initialize our no entities message.
        noEntitiesMessage = Resources.nextPart( loadResourceStringBuffer( "DRAWING_NOENTITIES" ) );

        // Initialize the variables relating to single entity information.
        StringBuffer sb = loadResourceStringBuffer( "DRAWING_SINGLE_ENTITY" );
        singleEntityKey = "DRAWING_SINGLE_ENTITY";
        singleEntityHeader = Resources.nextPart( sb );
        singleEntityHint = Resources.nextPart( sb );

        // Initialize the variables relating to extended data information.
        sb = loadResourceStringBuffer( "DRAWING_EXTENDED_DATA" );
        extendedDataKey = "DRAWING_EXTENDED_DATA";
        extendedDataHeader = Resources.nextPart( sb );
        extendedDataHint = Resources.nextPart( sb );
    }

    /**
     * Shows the glass pane to allow entity selection.
     */
    public void choiceAction( int choice ){
        getFrame().getGlassPane().setVisible( true );
        getFrame().getGlassPane().addMouseListener( this );
        sendStateMessage( this, "STATE_SELECT_ENTITY" );
    }

    /**
     * Enables the command only for drawings whose hints report drawing info support.
     */
    protected void setEnabledByCurrentState(){
        // Enabled only when the file type is 2 and bit 1 of its hints is set.
        if( getPerformer() != null 
        &&  getPerformer().getFileInfo() != null
        &&  getPerformer().getFileInfo().getType() == 2 
        && (getPerformer().getFileInfo().getHints() & 1 ) != 0 ){ 
            setEnabled( true );
        }
        else {
            setEnabled( false );
        }
    }

    /**
     * Begins the process of retrieving entity information and then shows the 
     * entity information dialog.
     */
    public void mousePressed( MouseEvent evt ){
        if( evt.isConsumed() )
            return;
        if( !isOnPerformer( evt ) )
            return;
        if( Util.isRightButtonPressed( evt ) )
            return;

        // Send a "wait" state message.
        sendStateMessage( this, "STATE_WAIT" );

        // Get the information about the entity of interest.
        Point p = getRelativeToPerformer( evt );
        // Queries a 6x6 pixel box around the click, converted to world coordinates and clipped to
        // the page.
        PAN_CtlRange buffer = new PAN_CtlRange( p.x - 3, p.y - 3, p.x + 3, p.y + 3 );

        getPerformer().clientToWorld( buffer );

        buffer = buffer.intersection( getPerformer().getFileInfo().getPageSize() );
        String data = null;
        // A click outside the page gives no intersection and is reported as no entities found.
        if( buffer != null ) {
            // The Y axis is flipped before the query, presumably to match the drawing's coordinate
            // direction.
            buffer.swapY();

            data = getPerformer().getDrawingInfo( "GET_ENTITY_INFO", buffer );
        }
        // When nothing is found the glass pane stays up and selection continues.
        if( data == null || data.equals( "" ) ){
            // No entity data was found.
            showPlainMessage( noEntitiesMessage );
            sendStateMessage( this, "STATE_SELECT_ENTITY" );
        }
        else {
            // Split the drawing information into its required components.
            String entityInfo = "";
            String extendedInfo = null;

            // Splits the drawing data into two parts.
            final String SEGMENT_DELIMITER = "EXTENDED_DATA\r\n";
            // Text before "EXTENDED_DATA\r\n" is the entity info; text after it, if present, is
            // the extended data, which stays null otherwise.
            String [] segments = TextSplitter.split( data, SEGMENT_DELIMITER );

            if( segments != null && segments.length > 0 ) {
                entityInfo = segments[0];
                if( segments.length > 1 ) {
                    extendedInfo = segments[1];
                }
            }

            // Remove the glass pane and show the entity information.
            hideGlassPane();

            EntityInfoDialog eid = new EntityInfoDialog( getFrame(), singleEntityKey );
            eid.setHint( singleEntityHint );
            eid.setEntityInfo( entityInfo );
            eid.setExtendedDataEnabled( true );
            eid.setExtendedData( extendedInfo, extendedDataKey, extendedDataHint );
            eid.show();
        }
    }

    public void mouseReleased( MouseEvent evt ){
        if( evt.isConsumed() ){
            return;
        }
        if( !isOnPerformer( evt ) ){
            return;
        }
        // Remove the glass pane when the right mouse button is released.
        if( Util.isRightButtonPressed( evt ) ){
            hideGlassPane();
        }
    }

    public void mouseClicked( MouseEvent evt ){
    }

    public void mouseEntered( MouseEvent evt ){
    }

    public void mouseExited( MouseEvent evt ){
    }

    /**
     * Hides the glass pane from display and performs related actions.
     */
    void hideGlassPane(){
        getFrame().getGlassPane().setVisible( false );
        getFrame().getGlassPane().removeMouseListener( this );
        sendStateMessage( this, "CLIENT_IDLE" );
    }

    protected void setEnabled( boolean flag ){
        super.setEnabled( flag && isSelectable() );
    }

    /**
     * Returns whether the drawing is selectable. This method always returns
     * <CODE>true</CODE>.
     *
     * @return <CODE>true</CODE> if the drawing is selectable; <CODE>false</CODE> otherwise.
     */
    private boolean isSelectable(){
        return true;
    }
}
