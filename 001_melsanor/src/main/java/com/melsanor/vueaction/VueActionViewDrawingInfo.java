/*
 * Provides three drawing-information queries, each working by capturing mouse input on the frame's
 * glass pane. choiceAction makes the pane visible, records the query name in infoQuery, and
 * attaches a listener: this object for single entity and block attributes, or a new
 * DrawingInfoMouseHandler for area listing. For the first two, mousePressed turns the click into a
 * small world-space range, asks the performer for drawing info, and shows it in a
 * DrawingInfoDialog, detaching only once a result is found. Enabling is filtered by file type, a
 * file hint bit and the server OS read from the profile.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Resources;
import com.melsanor.util.StringUtil;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.DrawingInfoDialog;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class VueActionViewDrawingInfo  extends VueActionMultiMenu implements MouseListener
{
    private String singleEntityKey = null;
    private String singleEntityLabel = null;
    private String singleEntityTag = null;
    private String blockAttributesKey = null;
    private String blockAttributesLabel = null;
    private String blockAttributesTag = null;
    private String listEntitiesKey = null;
    private String listEntitiesLabel = null;
    private String listEntitiesTag = null;
    private String extendedDataKey = null;
    private String extendedDataLabel = null;
    private String extendedDataTag = null;
    private String noEntitiesMessage = null;
    /**
     * Holds one of the three query literals set in choiceAction. mousePressed reads it for the
     * performer query and to choose both the dialog and the retry state.
     */
    private String infoQuery;
    private DrawingInfoMouseHandler entityListener = null;
    /**
     * Set once to this and never reassigned; it is passed to sendStateMessage and returned by
     * getSelfRef.
     */
    private VueActionViewDrawingInfo selfRef = this;

    private static final String[] menuKeys = {
         "VIEW_DRAWINGINFO_SINGLEENTITY",   // Display info on chosen entity
         "VIEW_DRAWINGINFO_LISTTAGS",       // Display block attributes
         "VIEW_DRAWINGINFO_ENTITYINFO"      // List entities in a selected area
    };

    private static final String[] menuValues = null;
    private static final String menuKey = "VIEW_DRAWINGINFO";

    // ----------------------------------------------------------------------------------------------
    // Show drawing information about the file.
    // ----------------------------------------------------------------------------------------------
    public  VueActionViewDrawingInfo()
    {
        super(menuKey, null, menuKey, menuKeys, menuValues);
        this.setCheckboxes(false);
        this.setItemView((byte) 0, 1);

        // Load the messages.
        this.noEntitiesMessage = Resources.nextPart(this.loadResourceStringBuffer("DRAWING_NOENTITIES"));
        // Each resource entry is read as a buffer whose parts Resources.nextPart consumes in
        // order, so the label must be taken before the tag. The no-entities message uses only the
        // first part.
        StringBuffer set = this.loadResourceStringBuffer("DRAWING_SINGLE_ENTITY");
        this.singleEntityKey = "DRAWING_SINGLE_ENTITY";
        this.singleEntityLabel = Resources.nextPart(set);
        this.singleEntityTag = Resources.nextPart(set);
        set = this.loadResourceStringBuffer("DRAWING_BLOCK_ATTRIBUTES");
        this.blockAttributesKey = "DRAWING_BLOCK_ATTRIBUTES";
        this.blockAttributesLabel = Resources.nextPart(set);
        this.blockAttributesTag = Resources.nextPart(set);
        set = this.loadResourceStringBuffer("DRAWING_LIST_ENTITIES");
        this.listEntitiesKey = "DRAWING_LIST_ENTITIES";
        this.listEntitiesLabel = Resources.nextPart(set);
        this.listEntitiesTag = Resources.nextPart(set);
        set = this.loadResourceStringBuffer("DRAWING_EXTENDED_DATA");
        this.extendedDataKey = "DRAWING_EXTENDED_DATA";
        this.extendedDataLabel = Resources.nextPart(set);
        this.extendedDataTag = Resources.nextPart(set);
    }
    // ----------------------------------------------------------------------------------------------
    // Hide the glass pane and remove the listeners.
    // ----------------------------------------------------------------------------------------------
    private void detachFromPane(MouseListener listener1, MouseMotionListener listener2)
    {
        // The motion listener is optional because only the area-listing mode adds one; the
        // single-click modes pass null.
        this.getFrame().getGlassPane().setVisible(false);
        this.getFrame().getGlassPane().removeMouseListener(listener1);
        if(listener2 != null)
            this.getFrame().getGlassPane().removeMouseMotionListener(listener2);
    }
    // ----------------------------------------------------------------------------------------------
    // Handle menu choices.
    // ----------------------------------------------------------------------------------------------
    public void     choiceAction(int item)
    {
        // The pane is made visible before a listener is attached, so mouse input over the view
        // goes to the glass pane listeners.
        this.getFrame().getGlassPane().setVisible(true);
        switch(item)
        {
        // Get specified info for a single entity.
        case 0:
            this.infoQuery = "GET_ENTITY_INFO";
            this.getFrame().getGlassPane().addMouseListener(this);
            this.sendStateMessage(this.selfRef, "STATE_SELECT_ENTITY");
            break;
        // Get block attributes.
        case 1:
            this.infoQuery = "GET_BLOCK_ATTRIBUTE";
            this.getFrame().getGlassPane().addMouseListener(this);
            this.sendStateMessage(this.selfRef, "STATE_SELECT_BLOCK");
            break;
        // List the entities in a selected area.
        case 2:
            this.infoQuery = "LIST_ENTITIES";
            // The area mode creates a fresh handler on each choice and stores it in
            // entityListener, where getEntityListener exposes it.
            this.entityListener = new DrawingInfoMouseHandler(this);
            this.getFrame().getGlassPane().addMouseListener(this.entityListener);
            this.getFrame().getGlassPane().addMouseMotionListener(this.entityListener);
            this.sendStateMessage(this.selfRef, "STATE_SELECT_ENTITIES");
            break;
        }
    }
    public void mousePressed(MouseEvent me)
    {
        // Ignore consumed events.
        if(me.isConsumed() == true)
            return;
        // Ignore events outside the performer.
        if(! this.isOnPerformer(me))
            return;

        // On right click, deselect all options.
        if ( Util.isRightButtonPressed( me ) )
        {
            // A right press only unchecks all three items and keeps the pane attached. The pane is
            // detached on the matching release in mouseReleased.
            this.setChoice(2, false);
            this.setChoice(1, false);
            this.setChoice(0, false);
            return;
        }
        this.sendStateMessage(this.selfRef, "STATE_WAIT");

        // For a click at client (100, 40), the range runs from (97, 37) to (103, 43) before
        // conversion to world coordinates and clipping to the page size. A null intersection skips
        // the query and is treated like an empty result.
        Point from = this.getRelativeToPerformer(me);
        // Build a small range around the clicked point.
        PAN_CtlRange ctlrg = new PAN_CtlRange(from.x - 3, from.y - 3, from.x + 3, from.y + 3);
        this.getPerformer().clientToWorld(ctlrg);
        ctlrg = ctlrg.intersection(this.getPerformer().getFileInfo().getPageSize());
        String infoTags = null;
        if (ctlrg != null)
        {
            ctlrg.swapY();
            infoTags = this.getPerformer().getDrawingInfo(this.infoQuery, ctlrg);
        }
        // No tags found.
        if(infoTags == null || infoTags.equals("") == true)
        {
            // Display a message.
            this.showPlainMessage(this.noEntitiesMessage);
            // On an empty result the listener stays attached so the user can click again. Any
            // query other than GET_ENTITY_INFO returns to the block-selection state.
            if (this.infoQuery == "GET_ENTITY_INFO")
			    this.sendStateMessage(this, "STATE_SELECT_ENTITY");
            else
			    this.sendStateMessage(this, "STATE_SELECT_BLOCK");
            return;
        }
        // Past this point a result exists, so the single-click listener is removed before any
        // dialog opens.
        this.detachFromPane(this, null);
        // Extract the extended data section if there is one.

        String[] tags;
        String entityData = "";
        String extendedData = null;
        // The reply is split on the EXTENDED_DATA marker line: part 0 is entity text and part 1,
        // when present, is extended data. With no marker, extendedData stays null.
        tags = StringUtil.split(infoTags, "EXTENDED_DATA\r\n");
        if ((tags != null) && (tags.length > 0))
        {
            entityData = tags[0];
            // Does the result come with Extendeddata?
            if ((tags.length > 1) == true)
            {
                extendedData = tags[1];
            }
        }

        // Only the single-entity dialog shows extended data; the block-attributes dialog disables
        // that section and never receives extendedData.
        if (this.infoQuery == "GET_ENTITY_INFO")
        {
            // Display the information.
            DrawingInfoDialog displayDialog = new DrawingInfoDialog(this.getFrame(), this.singleEntityKey);
            displayDialog.setBorderTitle(this.singleEntityTag);
            displayDialog.setXdataEnabled(true);
            displayDialog.setXdata(extendedData, this.extendedDataLabel,
                                        this.extendedDataTag);
            displayDialog.showText(entityData);
            this.sendStateMessage ( this.selfRef, "CLIENT_IDLE" );
            displayDialog.show();
        }
        else
        // Block attributes dialog
        {
            DrawingInfoDialog displayDialog = new DrawingInfoDialog(this.getFrame(), this.blockAttributesKey);
            displayDialog.setBorderTitle(this.blockAttributesTag);
            displayDialog.setXdataEnabled(false);
            displayDialog.showText(entityData);
            this.sendStateMessage ( this.selfRef, "CLIENT_IDLE" );
            displayDialog.show();
        }
    } // end VIEW_DRAWINGINFO mousePressed


    /**
     * Completes the right-click cancel begun in mousePressed: the pane is hidden, this listener is
     * removed and the client is set idle. Left releases do nothing.
     */
    public void mouseReleased(MouseEvent me)
    {
        // Ignore consumed events.
        if(me.isConsumed() == true)
            return;
        // Ignore events outside the performer.
        if(! this.isOnPerformer(me))
            return;

        // On right click, stop this action.
        if ( Util.isRightButtonPressed( me ) )
        {
            this.detachFromPane(this, null);
            this.sendStateMessage(this, "CLIENT_IDLE");
        } // end if right button is pressed
    }

    /**
     * These MouseListener methods are left empty because all the work happens on press and
     * release.
     */
    public void     mouseClicked(MouseEvent me)
    {
    }
    public void     mouseEntered(MouseEvent me)
    {
    }
    public void     mouseExited(MouseEvent me)
    {
    }

    public void    onFileEvent(VueEvent ev)
    {
        int ev_id = ev.getEvent();
        switch(ev_id)
        {
        // Event id 1 disables the action for a CompareVueBean performer. Otherwise it falls
        // through to the same check as id 4, which enables only for file type 2 with hint bit 1
        // set.
        case 1:
            // Disable this action for the compare view.
	    if (this.getPerformer() instanceof CompareVueBean)
	    {
	        this.setEnabled(false);
	        return;
	    }
        case 4:
            if (this.getPerformer() != null &&
                this.getPerformer().getFileInfo() != null &&
                this.getPerformer().getFileInfo().getType() == 2 &&
                (this.getPerformer().getFileInfo().getHints() & 1) != 0)
            {
                this.setEnabled(true);
            }
            else
            {
                this.setEnabled(false);
            }
            break;

        // Ids 6 and 16 always disable the action; any other id leaves the enabled state as it is.
        case 6:
        case 16:
            this.setEnabled(false);
            break;
        default:
            break;
        }
    }

    /**
     * Every enable request passes through the server OS check, including those from the file
     * events above, so true becomes false on an unsupported OS.
     */
    protected void setEnabled(boolean enable)
    {
        boolean needEnable = (enable && this.isSupportedOs());
            super.setEnabled(needEnable);
    }
	
    private boolean isSupportedOs()
    {
        // The OS id is derived from the profile's RunTime/ServerOS string, which defaults to
        // Unknown. Only id '2' blocks the action.
        char osId = JavaVendor.getOSID(this.getProfile().getString("RunTime", "ServerOS",
			"Unknown"));
        // Not available when the server OS id is '2'.
        if (osId == '2')
            return false;

        return true;
    }

    /**
     * These package-level static accessors give other classes in the package read access to
     * private fields and to detachFromPane without making them public.
     */
    static DrawingInfoMouseHandler getEntityListener(VueActionViewDrawingInfo vuemainmenu)
    {
        return vuemainmenu.entityListener;
    }

    static void detachInfoFromPane(VueActionViewDrawingInfo v, MouseListener ml, MouseMotionListener mml)
    {
        v.detachFromPane(ml, mml);
    }

    static VueActionViewDrawingInfo getSelfRef(VueActionViewDrawingInfo vuemainmenu)
    {
        return vuemainmenu.selfRef;
    }

    static String getInfoQuery(VueActionViewDrawingInfo vuemainmenu)
    {
        return vuemainmenu.infoQuery;
    }

    static String getNoEntitiesMessage(VueActionViewDrawingInfo vuemainmenu)
    {
        return vuemainmenu.noEntitiesMessage;
    }

    static String getListEntitiesKey(VueActionViewDrawingInfo vuemainmenu)
    {
        return vuemainmenu.listEntitiesKey;
    }

    static String getListEntitiesTag(VueActionViewDrawingInfo vuemainmenu)
    {
        return vuemainmenu.listEntitiesTag;
    }
}
