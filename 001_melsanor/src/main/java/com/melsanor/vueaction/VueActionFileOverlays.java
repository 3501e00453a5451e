/*
 * Manages the overlays of the active document through two choices: a document list that decides
 * which overlays stay attached, and a modify dialog that redraws, warps by two dragged point pairs
 * or installs an interactive warp tool. For the list, the confirmed selection is compared with the
 * current overlays, and the ids to add plus the overlays to remove go into one OverlayUpdateJob on
 * the bean's root job group. The two-pair warp is driven by this class's mouse listener methods
 * through clickStage and the point fields; the second release unregisters the listeners and calls
 * processWarp on the overlay picked in the dialog. Enabling follows file and view events, product
 * support and collaboration locking.
 */
package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Property;
import com.melsanor.dialogs.PropertyLoader;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.DocumentListDialog;
import com.melsanor.vueaction.dialogs.OverlayModifyDialog;
import com.melsanor.vuebean.Overlay;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Action that supports a dialog for making choices of overlays to add to or remove from the active file.
 * 
 */
public class VueActionFileOverlays extends VueActionMultiMenu implements 
		MouseListener, MouseMotionListener, PropertyLoader
{
	/**
	 * Overlay picked in the last confirmed modify dialog; both warp modes read it, so it is set
	 * before either starts.
	 */
	private Overlay overlay = null;
    private final String dialogTitle = Resources.nextPart(
    	loadResourceStringBuffer("FILE_OVERLAYS_DIALOG_TITLE"));
    /**
     * Last confirmed mode, preselected when the modify dialog opens again; starts at 2, the
     * interactive tool mode.
     */
    private int overlayMode = 2;
	
	/**
	 * Set by startWarpTool; while it is non-null showModifyDialog returns at once.
	 */
	OverlayWarpTool warpTool = null;

    private final static String overlayGroupKey = "FILE_OVERLAYS";
	private final static String itemLabels[] = {
        "Select",
        "Modify"
    };
    private final static String itemKeys[] = {
		overlayGroupKey + "_SELECT",
		overlayGroupKey + "_MODIFY",
    };

    /**
     * Choice indices, in the same order as itemKeys and itemLabels.
     */
    private static final int SELECT_INDEX = 0;
    private static final int MODIFY_INDEX = 1;
    
    private static final int SELECT_STATE = 0;
    private static final int MODIFY_STATE = 1;
    
    public VueActionFileOverlays()
    {
    	super (null, null, itemKeys, itemLabels);
        
        super.setCheckboxes(false);
        super.setExclusion(false);
        // View events let onViewEvent keep the Modify choice in step with the overlay count.
        super.setViewListener(true);
        super.setCollaborationEventListener(true);
    }

	public void choiceAction(int choice)
	{
		if (choice == SELECT_INDEX)
        {
            showOverlayListDialog();
        }
        else if (choice == MODIFY_INDEX)
        {
            showModifyDialog();
        }
	}

	/**
	 * Keeps the overlay order; a null array gives null and an empty array an empty result.
	 */
	private DocID[] getDocIDs(Overlay[] overlays)
	{
		DocID[] docIDs = null;

		if (overlays != null)
		{
			docIDs = new DocID[overlays.length];
			
			for (int i = 0; i < overlays.length; i++)
			{
				docIDs[i] = overlays[i].getOverlayInfo().docID;
			}
		}
		
		return docIDs;
	}
	
	/**
	 * Removes from docIDs the entries that match existing overlays.
	 * 
	 * @param docIDs Array of docIDs that are candidates for the OverlayInfo list.
	 * @return An array of docIDs from the argument array that do not match any existing overlays.
	 */
	private DocID[] excludeExistingDocIDs(DocID[] docIDs)
	{
		if (docIDs == null)
		{
			return null;
		}
		
		Overlay[] overlays = getPerformer().getOverlays();

		// With no current overlays every selected id is new, so the argument array itself is
		// returned.
		if (overlays == null || overlays.length == 0)
		{
			return docIDs;
		}
		
		// Ids match by remote name, and a matched entry is set to null so each overlay pairs with
		// one id only; e.g. selected A, A, B with one overlay for A returns the second A and B.
		List unselectedDocIDs = new ArrayList();

		for (int i = 0; i < docIDs.length; i++)
		{
			DocID selDocID = docIDs[i];
			boolean hasNoMatch = true;

			for (int j = 0; j < overlays.length; j++)
			{
				if (overlays[j] == null)
				{
					continue;
				}
				
				DocID overlayDocID = overlays[j].getOverlayInfo().docID;
				if (selDocID.getRemoteName().equals(overlayDocID.getRemoteName()))
				{
					overlays[j] = null;
					hasNoMatch = false;
					break;
				}
			}
			
			if (hasNoMatch)
			{
				unselectedDocIDs.add(selDocID);
			}
		}
		
		DocID[] excludeForAdd = 
			(DocID[])unselectedDocIDs.toArray(new DocID[unselectedDocIDs.size()]);
		
		return excludeForAdd;
	}
		
	/**
	 * Returns the current overlays whose DocID equals none of the given ids, i.e. those to remove;
	 * null with no overlays, all of them with no ids. Matching uses equals, not the remote-name
	 * match used for adding.
	 */
	private Overlay[] selectOverlaysExcluding(DocID[] docIDs)
	{
		Overlay[] allOverlays = getPerformer().getOverlays();
		
		if (allOverlays == null || allOverlays.length == 0)
		{
			return null;
		}
		
		if (docIDs == null || docIDs.length == 0)
		{
			return allOverlays;
		}
		
		// Matched ids are nulled below so each id pairs with one overlay; the copy keeps the
		// caller's array intact.
		DocID[] docIDsWorkingCopy = new DocID[docIDs.length];
		System.arraycopy(docIDs, 0, docIDsWorkingCopy, 0, docIDs.length);
		
		List selectedOverlays = new ArrayList();

		// E.g. overlays for A, A, C and ids A, B: the first A overlay uses up id A, so the second
		// A overlay and C are returned.
		for (int i = 0; i < allOverlays.length; i++)
		{
			boolean hasNoMatch = true;
			DocID overlayDocID = allOverlays[i].getOverlayInfo().docID;

			for (int j = 0; j < docIDsWorkingCopy.length; j++)
			{
				if (docIDsWorkingCopy[j] == null)
				{
					continue;
				}

				if (overlayDocID.equals(docIDsWorkingCopy[j]))
				{
					docIDsWorkingCopy[j] = null;
					hasNoMatch = false;
					break;
				}
			}
			
			if (hasNoMatch)
			{
				selectedOverlays.add(allOverlays[i]);
			}
		}

		return (Overlay[])selectedOverlays.toArray(new Overlay[selectedOverlays.size()]);
	}
		
    private void showOverlayListDialog()
    {
    	// The dialog starts from the documents currently overlaid.
    	DocID[] docIDs = getDocIDs(getPerformer().getOverlays());
        DocumentListDialog dialog = new DocumentListDialog(getFrame(), "OVERLAYS",
        	"MSG_OVERLAYLIST", docIDs, this);

		dialog.show();
		
		if (!dialog.isConfirmed())
		{
			return;
		}

		DocID[] selectedDocIDs = dialog.getSelectedDocIDs();

		// Both differences start from the same confirmed selection: ids not yet overlaid are
		// added, overlays not selected are removed.
		DocID[] docIDsToAdd = excludeExistingDocIDs(selectedDocIDs);
		
		Overlay[] overlaysToRemove = selectOverlaysExcluding(selectedDocIDs);

		// Both are null only for a null selection while the bean has no overlays; empty arrays
		// still lead to a job.
		if (docIDsToAdd == null && overlaysToRemove == null)
		{
			// nothing to do
			return;
		}
		
		VueBean bean = getPerformer();
		// The change runs as a job on the bean's root job group, not inside this handler.
		getPerformer().getRootJobGroup().add(new OverlayUpdateJob( this, "Overlays", overlaysToRemove,
                bean, docIDsToAdd));
    }
    
	private void showModifyDialog()
	{
        // A second modify dialog is not opened while the interactive warp tool is installed.
        if (warpTool != null)
		{
			return;
		}
		
		OverlayModifyDialog dialog = new OverlayModifyDialog(getFrame());
		dialog.selectMode(overlayMode);
		dialog.show();
        if (dialog.isConfirmed())
		{
            overlay = dialog.getOverlay();
            if (overlay == null)
            {
                return;
            }
            // The mode is remembered only when the dialog is confirmed and an overlay is chosen.
            overlayMode = dialog.getSelectedMode();
            switch (overlayMode)
            {
                case 0:
                    getPerformer().redraw();
                    break;
                case 1:
                    // warp by picking two pairs of points
                    startWarpSelection();
                    break;
                case 2:
                    // warp with the interactive tool
                    startWarpTool();
                    break;
            }
		}
	}
	
	/* (non-Javadoc)
	 * @see com.melsanor.vueaction.VueAction#onFileEvent(com.melsanor.vuebean.event.VueEvent)
	 */
	public void onFileEvent(VueEvent e)
	{
		// A new active view or a set file recomputes the state; while a file is being set or after
		// it closes the action is off.
		switch(e.getEvent())
		{
			case VueEvent.ONACTIVEVIEW:
			case VueEvent.ONSETFILE:
				setEnabledByCurrentState();
				break;
				
			case VueEvent.ONSETTINGFILE:
			case VueEvent.ONCLOSEFILE:
				setEnabled(false);
				break;
		}
	}
		
	/* (non-Javadoc)
	 * @see com.melsanor.vueaction.VueAction#onViewEvent(com.melsanor.vuebean.event.VueEvent)
	 */
	public void onViewEvent(VueEvent e)
	{
		switch(e.getEvent())
		{
			case VueEvent.ONVIEWCHANGED:
				// Modify is offered only while the bean holds at least one overlay.
				setEnabledChoice(MODIFY_INDEX, 
					(getPerformer().getOverlayCount() > 0));
				break;
		}
	}
	
	/**
	 * Checks product overlay support, then the collaboration view lock, then the file type; only
	 * types 1 and 2 enable the action, and Modify also needs an overlay.
	 */
	protected void setEnabledByCurrentState()
	{
		if (!getProduct().isOverlaySupported())
		{
			setEnabled(false);
			return;
		}
		
		if (isInClbModeAndViewLocked())
		{
			setEnabled(false);
			return;
		}

        int type = getPerformer().getFileType();
        if (type != 1 &&
			type != 2)
        {
            setEnabled(false);
        }
        else
        {
            setEnabled(true);
			setEnabledChoice(MODIFY_INDEX, 
				(getPerformer().getOverlayCount() > 0));
        }
	}

    private void startWarpSelection()
    {
        // Reset so the next press starts the first pair; tool id 3 is the same id the listeners
        // are removed from after the second pair.
        clickStage = -1; // recording does not start yet
        VueMouseToolManager mouseTools = getMouseToolManager();
        int toolID = 3;
        mouseTools.setMouseListener(toolID, this);
        mouseTools.setMouseMotionListener(toolID, this);
    }

    private void drawWarpLines(Point anchor, Point last, Point toPoint)
    {
        // XOR drawing means a line drawn twice is erased, so redrawing the line to last removes it
        // while the line to toPoint appears.
        Graphics g = getPerformer().getClientArea().getGraphics();
		try
		{
        	g.setColor(new Color(0,0,255));
        	g.setXORMode(getPerformer().getClientArea().getBackground());
        	if (anchor != null && last != null)
        	{
            	g.drawLine(anchor.x, anchor.y, last.x, last.y);
        	}
        	if (anchor != null && toPoint != null)
        	{
            	g.drawLine(anchor.x, anchor.y, toPoint.x, toPoint.y);
        	}
		}
		finally
		{   
			// The context from getGraphics is disposed even if drawing throws.
			g.dispose();
		}
    }
    
    /**
     * mouseDown is true between a left press and its release; clickStage is -1 before the first
     * press, 0 for the first pair and 1 for the second; anchorPoint starts the line being dragged
     * and lastPoint is its last drawn end.
     */
    boolean mouseDown = false;
    int clickStage = -1;
    Point firstPoint;
    Point firstEndPoint;
    Point secondStartPoint;
    Point secondEndPoint;
    Point lastPoint;
    Point anchorPoint;
    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    public void mousePressed(MouseEvent e)
    {
        // Consumed events and presses outside the bean are ignored.
        if (e.isConsumed())
        {
            return;
        }
        if (!isOnPerformer(e))
        {
            return;
        }
        if (Util.isLeftButtonPressed(e))
        {
            mouseDown = true;
            
            if (clickStage == -1)
            {
                clickStage = 0;
                firstPoint = getRelativeToPerformer(e);
                lastPoint = firstPoint;
                anchorPoint = firstPoint;
            }
            else if (clickStage == 0)
            {
                clickStage = 1;
                secondStartPoint = getRelativeToPerformer(e);
                lastPoint = secondStartPoint;
                anchorPoint = secondStartPoint;
            }
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    public void mouseReleased(MouseEvent e)
    {
        if (e.isConsumed())
        {
            return;
        }
        // mouse down and mouse up make sense only if you had a mouse down
        if (mouseDown)
        {
            mouseDown = false;
            if (clickStage == 0)
            {
                firstEndPoint = getRelativeToPerformer(e);
                // Erases the line to lastPoint and draws the final one, leaving the first pair
                // visible.
                drawWarpLines(anchorPoint, lastPoint, firstEndPoint);                
            }
            else if (clickStage == 1)
            {
                secondEndPoint = getRelativeToPerformer(e);
                VueMouseToolManager mouseMan = getMouseToolManager();
                int toolID = 3;
                // This object and the warp tool are removed from tool 3, which ends the point
                // selection before the warp.
                mouseMan.removeMouseListener(toolID, this);
                mouseMan.removeMouseListener(toolID, warpTool);
                mouseMan.removeMouseMotionListener(toolID, this);
                mouseMan.removeMouseMotionListener(toolID, warpTool);
                drawWarpLines(anchorPoint, lastPoint, secondEndPoint);
                
                // All four points are selected.
                // Now let's tell the overlay to warp itself
                PAN_CtlRange start = new PAN_CtlRange(
                    firstPoint.x, firstPoint.y, firstEndPoint.x, firstEndPoint.y);
                PAN_CtlRange end = new PAN_CtlRange(
                    secondStartPoint.x, secondStartPoint.y, secondEndPoint.x, secondEndPoint.y);
                overlay.processWarp(start, end);
                getPerformer().redraw();
            }
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
     */
    public void mouseMoved(MouseEvent e)
    {

    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
     */
    public void mouseDragged(MouseEvent e)
    {
        if (e.isConsumed())
        {
            return;
        }
        // mouse down and mouse up make sense only if you had a mouse down
        if (mouseDown)
        {
            // Each drag erases the previous line, draws the new one and keeps its end so the next
            // drag can erase it.
            Point toOffsetPadPoint = getRelativeToPerformer(e);
            drawWarpLines(anchorPoint, lastPoint, toOffsetPadPoint);
            lastPoint = toOffsetPadPoint;
        }
    }
    
    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    public void mouseClicked(MouseEvent e)
    {

    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
     */
    public void mouseEntered(MouseEvent e)
    {

    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
     */
    public void mouseExited(MouseEvent e)
    {

    }
    
    private void startWarpTool()
    {
        // The range is converted to client coordinates by worldToClient, then truncated to ints;
        // e.g. min (10.7, 20.2), width 100.9, height 50.5 gives Rectangle(10, 20, 100, 50).
        PAN_CtlRange bounds = overlay.getBounds();
        getPerformer().worldToClient(bounds);
        Point p = new Point((int)bounds.min.x, (int)bounds.min.y);
        Rectangle r = new Rectangle(p.x, p.y, (int)bounds.width(), (int)bounds.height());
        warpTool = new OverlayWarpTool(this, r);
        VueMouseToolManager mouseTools = getMouseToolManager();
        int toolID = 3;
        mouseTools.setMouseListener(toolID, warpTool);
        mouseTools.setMouseMotionListener(toolID, warpTool);
        // The popup menu is turned off while the tool receives the mouse events.
        getFrame().setPopupMenuEnabled(false);
    }

    

    /* (non-Javadoc)
     * @see com.melsanor.dialogs.PropertyLoader#loadProperty(com.melsanor.core.Property)
     */
    public Property loadProperty(Property property)
        throws Exception
    {
        Property loadedProperty = null;
        try
		{
			// Exceptions from the controller are caught, so the caller gets null instead.
			loadedProperty = getPerformer().getController().getProperty(property);
        }
        catch (Exception e)
		{
		}
		return loadedProperty;
    }

	/**
	 * Package-level access to the overlay from the last confirmed modify dialog; null before any
	 * such choice.
	 */
	static Overlay getOverlay(VueActionFileOverlays acc)
	{
		return acc.overlay;
	}
}
