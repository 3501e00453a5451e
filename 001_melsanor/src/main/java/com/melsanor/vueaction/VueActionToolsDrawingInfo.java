/*
 * Lets the user pick one drawing entity on the current page and shows its information in a dialog.
 * Choosing the menu item makes the frame's glass pane visible and listens on it for mouse presses.
 * A left press on the performer turns a small box around the click into world coordinates, clips
 * it to the page and asks the performer for entity info, which is split into main text and
 * extended data for a DrawingInfoDialog. Finding an entity, or releasing the right button, hides
 * the glass pane and removes the listener, while finding nothing shows a message and keeps
 * selection going. Enabling depends on the open file's info and on a server OS value from the
 * profile.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Resources;
import com.melsanor.util.StringUtil;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.DrawingInfoDialog;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class VueActionToolsDrawingInfo extends VueActionMultiMenu implements MouseListener {
    /**
     * These strings are filled from resources in the constructor and used when the dialog or
     * message is shown.
     */
    private String singleEntityKey = null;
    private String singleEntityTitle = null;
    private String singleEntityWidth = null;
    private String extendedDataKey = null;
    private String extendedDataTitle = null;
    private String extendedDataHint = null;
    private String noEntitiesMessage = null;
    
    private static final String nullName = null;
                                      
    private static final String toolMenuKeys[]= {"TOOLS_DRAWINGINFO"};
    private static final String noChoices[]= null;

    //////////////////////////////////////////
    // c o n s t r u c t o r                 //
    //////////////////////////////////////////
    /** constructor calls superclass constructor with necessary parameters
     */
    public VueActionToolsDrawingInfo() {
        super(nullName, null, nullName, toolMenuKeys, noChoices);
        
        this.setCheckboxes(false);
        setItemView((byte)0,1);
        setExclusion(false);
        
        // Each resource buffer is consumed part by part in order. For the single-entity entry, the
        // first part goes to singleEntityTitle and the second becomes the dialog border title.
        StringBuffer buffer= loadResourceStringBuffer("DRAWING_NOENTITIES");
        noEntitiesMessage = Resources.nextPart(buffer);
        
        buffer= loadResourceStringBuffer("DRAWING_SINGLE_ENTITY");
        singleEntityKey = "DRAWING_SINGLE_ENTITY";
        singleEntityTitle = Resources.nextPart(buffer);
        singleEntityWidth = Resources.nextPart(buffer);
       
        buffer= loadResourceStringBuffer("DRAWING_EXTENDED_DATA");
        extendedDataKey = "DRAWING_EXTENDED_DATA";
        extendedDataTitle = Resources.nextPart(buffer);
        extendedDataHint = Resources.nextPart(buffer);
    }

    /** Respond to action on the Tools menu item.  Show the overlay and let
     * the user select an entity.
     */
    public void choiceAction(int choice) {
        // With the glass pane visible and listened to, presses go to this action until
        // hideDrawingInfoOverlay undoes these steps.
        getFrame().getGlassPane().setVisible(true);
        getFrame().getGlassPane().addMouseListener(this);
        sendStateMessage(this,"STATE_SELECT_ENTITY");  
    }

    /** This action recognizes file events of open and close.
     *
     * @param evt    The vue bean event.
     */
    public void onFileEvent( VueEvent evt) {
        switch ( evt.getEvent()) {
            case VueEvent.ONACTIVEVIEW:
            case VueEvent.ONSETFILE:
                // Enables only when the file info type is 2 and the lowest bit of its hints is
                // set; any other case falls through to disable.
                if ((getPerformer() != null) && (getPerformer().getFileInfo() != null)) {
                    if ((getPerformer().getFileInfo().getType() == 2) &&
                       ((getPerformer().getFileInfo().getHints() & 1) != 0)) {
                        setEnabled(true);
                        break;
                    } 
                } 
                setEnabled(false);
                break;
            case VueEvent.ONSETTINGFILE:
            case VueEvent.ONCLOSEFILE:
                setEnabled(false);
                break;
        }

    }
    
     public void mousePressed(MouseEvent e) {
        // Skips events already consumed elsewhere.
        if (e.isConsumed()) {
           return; 
        }
        
        //If we are not on the performer, simply return
        if (!isOnPerformer(e)) {
            return;
        }
        
        //If we are pressing the right mouse button, simply return
        if (Util.isRightButtonPressed(e)) {
            return;
        }
        
        // Wait state is shown before the synchronous entity query.
        sendStateMessage(this,"STATE_WAIT");
        Point clientPoint = getRelativeToPerformer(e);
              
        // The box spans 3 pixels each way in client coordinates; a click at (100, 40) gives (97,
        // 37) to (103, 43).
        PAN_CtlRange hitRange = new PAN_CtlRange(clientPoint.x - 3,
                            clientPoint.y - 3, clientPoint.x + 3, 
                            clientPoint.y + 3);
                            
        getPerformer().clientToWorld(hitRange);
        // Clipping to the page size can yield null for a click off the page, which skips the query
        // and leads to the no-entities message.
        hitRange = hitRange.intersection(getPerformer().getFileInfo().getPageSize());
        String drawingInfo = null;
        if (hitRange != null) {
           hitRange.swapY();
           drawingInfo = getPerformer().getDrawingInfo("GET_ENTITY_INFO", hitRange);
        }
        
        // A null or empty result shows the message and resets the select state, leaving the
        // overlay up for another try.
        if (drawingInfo != null && !drawingInfo.equals("")) {
            String content = "";
            String extendedData = null;
            // The first piece becomes the dialog text and the second, when present, the extended
            // data; without the marker, extendedData stays null.
            String[] drawingInfos = StringUtil.split(drawingInfo, "EXTENDED_DATA\r\n");
            if (drawingInfos != null && drawingInfos.length > 0) {
                content = drawingInfos[0];
                if (drawingInfos.length > 1) {
                  extendedData = drawingInfos[1];
                }
            }
            // The overlay and its listener are removed before the dialog appears, ending selection
            // mode.
            hideDrawingInfoOverlay();
            DrawingInfoDialog dialog = new DrawingInfoDialog(getFrame(), singleEntityKey);
            dialog.setBorderTitle(singleEntityWidth);
            dialog.showText(content);
            dialog.setXdataEnabled(true);
            dialog.setXdata(extendedData, extendedDataKey, extendedDataHint);
            dialog.show();
        } else {
          showPlainMessage(noEntitiesMessage);
          sendStateMessage(this,"STATE_SELECT_ENTITY");
        }
        
    }

    /**
     * Only a right-button release does anything here: it ends selection without querying.
     */
    public void mouseReleased(MouseEvent e) {
        if (e.isConsumed()) {
           return; 
        }
        
        //If we are not on the performer, simply return
        if (!isOnPerformer(e)) {
            return;
        }
        
        //If the right mouse button is released, hide the overlay
        if (Util.isRightButtonPressed(e)) {
            hideDrawingInfoOverlay();
        }
    }


    public void mouseClicked( MouseEvent e) {
    }
    
    public void mouseEntered( MouseEvent e) {
    }
    
    public void mouseExited( MouseEvent e) {
    }
    

    /**
     * Reverses choiceAction: hides the glass pane, detaches this listener and sends the idle
     * state.
     */
    void hideDrawingInfoOverlay() {
        getFrame().getGlassPane().setVisible(false);
        getFrame().getGlassPane().removeMouseListener(this);
        sendStateMessage(this,"CLIENT_IDLE");
    }
    
    
    /** override to only enable when running on a supported server os */
    protected void setEnabled(boolean onOff) {
        // Every enable request is ANDed with the OS check, so true from onFileEvent still leaves
        // the item disabled when that check fails.
        super.setEnabled(onOff && isSupportedOs());
    }
    
    /** Returns if the servers OS supports this feature */
    private boolean isSupportedOs() {
        // Reads RunTime/ServerOS from the profile, defaulting to "Unknown", and reports support
        // unless its OS id equals '2'.
        return (JavaVendor.getOSID(getProfile().getString("RunTime", "ServerOS", "Unknown")) 
            != '2');
    }
}
