package com.melsanor.ecadaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * Zooms to the selected entities for the ECAD view.
 */
public class EcadActionZoomSelected extends VueActionMultiMenu {
	/**
	 * Unique identifier for menu item.
	 */
	private final static String []menuIds = {"ECAD_ZOOMSELECTED"};
	
	/**
	 * Indicates whether a zoom is pending because no entity extents were available yet.
	 */
	private boolean pendingZoom = false;
	
	/**
	 * Default constructor.
	 */
	public EcadActionZoomSelected() {
		super(null, null, menuIds, null);
		this.setItemView((byte) 0, 3);
		
		// Need selection change event.
		this.setModelListener(true);
		
		// Need CLB events for synchronizing between views
		this.setCollaborationEventListener(true);
	}
	
	public void choiceAction(int index) {
		switch (index) {
		case 0:	// Zoom to selected.
			Vue2DEntity []entities = this.getPerformer().getController().get2DController().getSelector().get();
			if (entities != null && entities.length > 0) {
				this.zoomToEntities(entities);
			}
		}
	}

	/**
	 *  Zooms to the input Vue2DEntities in the performer's View.
	 *  If any input entities are invisible, then throws up a warning message to that effect.
	 *  If none of the entities has an extent yet, the zoom is kept pending and retried on a later model event.
	 *  @param entities The input entities to zoom to
	 */
	private void zoomToEntities(Vue2DEntity[] entities) {
		// A null range means no entity had any extent yet; a range with min.x greater than max.x
		// is the backup extent, meaning entities exist but none has a valid extent.
		PAN_CtlRange range = computeZoomExtents(getPerformer(), entities);
		if (range != null) {
			if (range.min.x <= range.max.x) {
				getPerformer().setViewExtents(range);
				// Notify listeners of the entities that were zoomed to.
				VueModelEvent mevent = new VueModelEvent(VueModelEvent.ONZOOMSELECTED, null, entities);
				getPerformer().getVueEventBroadcaster().notifyListeners(mevent);
			} else {
				this.showWarningMessage(loadResourceString("ERROR_ENTITYINVISIBLE"));
			}
			
			// Cleared on both branches so a model event does not retry a zoom that already gave a
			// result or a warning.
			this.pendingZoom = false;
		} else {
			// Left set until a later model event of type 3 reruns the zoom through choiceAction.
			this.pendingZoom = true;
		}
	}
	
	/**
	 * Pure helper function to return the bounding box of a set of entities in page coordinates for
	 * a particular vue.  If no entity has a valid extent, the last extent with inverted x coordinates
	 * is returned instead; if no entity has any extent, this returns null.
	 * @param performer The view whose page coordinates we should use
	 * @param entities   The input entities to act as a basis for creating the range
	 * @return The page-coordinate extent of the union of the entity set in the view.
	 */
	public static PAN_CtlRange computeZoomExtents(VueBean performer, Vue2DEntity[] entities) { 		
		PAN_CtlRange r = null;
		PAN_CtlRange backupRange = null; // used when r ends up with bad coords
		// Entities with an inverted x extent are kept out of the union; only the last of them
		// survives as the backup.
		for (int i = 0; i < entities.length; i++) {
            PAN_CtlRange r_curr = (entities[i] == null) ? null : entities[i].getExtents();
            if (r_curr != null) {
            	if (r_curr.min.x <= r_curr.max.x) {
                    if (r == null)
                        r = new PAN_CtlRange(r_curr);
                    else
                        r = r.union(r_curr);
            	} else {
            		backupRange = new PAN_CtlRange(r_curr);
            	}
            }
		}

		
        // Only a real union gets padding and view transforms; a backup range is returned as is.
        if (r != null) {
            // Make min.y the lower y value
            if (r.min.y > r.max.y)
                r.swapY();
            double w = r.width();
            double h = r.height();
            
            // Give a degenerate range a non-zero size, using the other
            // dimension or 1 if both are zero.
            if (w == 0.0)
            	if (h != 0.0)
            		w = h;
            	else
            		w = 1.0;
            // Uses the already adjusted width, so a point range becomes 1 by 1 and a horizontal
            // line of width 4 gets height 4.
            if (h == 0.0)
            	if (w != 0.0)
            		h = w;
            	else
            		h = 1.0;
            		
            // set equal borders in each direction
            r.min.x -= w/2;
            r.min.y -= h/2;
            r.max.x += w/2;
            r.max.y += h/2;       
      
            // Restore the inverted y order
            if (r.min.y < r.max.y)
                r.swapY();
            
            // The range is mapped into the view's rotated or flipped page space before it is
            // returned.
            int flip = performer.getFlip();
            int rotate = performer.getRotate();
            
            // Apply the view's rotation and flip around the page center
            if ((flip != 0) || (rotate != 0)) {
                PAN_CtlPoint ctr = (performer.getPageSize()).center();
                if (rotate != 0) {  
                    r.rotate(ctr, rotate);
                    r.swapY();
                }
                // Offsetting by the center and translating back afterwards makes the flip mirror
                // about the page center rather than the origin.
                r.offset(ctr);

                if (flip != 0) {
                    // Mirror along the flipped axes
                    r.min.scale(((flip & 1) != 0) ? 
						-1.0 : 1.0, 
						((flip & 2) != 0) ? 
						-1.0 : 1.0);

					r.max.scale(((flip & 1) != 0) ? 
						-1.0 : 1.0, 
						((flip & 2) != 0) ? 
                 -1.0 : 1.0);
            		// Mirroring can invert min and max, so the corners are reordered before the y
            		// order is restored.
            		r.sortpoints();
            		
            		r.swapY();
                }
                
                r.translate(ctr);
            }
        }  
      
        // Null here only when no entity reported any extent.
        if(r == null)
        	{
        	return backupRange;
        	}
        else
        	return r;
	}

	public void onCollaborationEvent(CollaborationEvent cevent) {
		super.onCollaborationEvent(cevent);
		switch (cevent.getEvent()) {
		case CollaborationEvent.ONREMOTEMODELEVENT : // Remote model event.
			if (this.isInClbModeAndViewLocked()) {	// Only in sync'ed CLB mode.
				RemoteModelEvent mevent = (RemoteModelEvent) cevent.getParameter();
				if (mevent.getEvent() == RemoteModelEvent.ONZOOMSELECTED) {
					String [][]names = (String [][]) mevent.getParameter();
					if (names != null && names.length > 0) {
						Vue2DController ctrl = this.getPerformer().getController().get2DController();
						Vue2DEntity []entities = new Vue2DEntity[names.length];
						for (int i = 0; i < entities.length; i++) {
							entities[i] = ctrl.getEntity(names[i][0], names[i][1]);
						}
						// The length check always holds here, so this runs for any non-empty list
						// of names, and entries may be null if getEntity found no match.
						if (entities != null && entities.length >= 0) {
							zoomToEntities(entities);
							
							// Send out notification for listeners
							VueModelEvent vueEvent = new VueModelEvent(VueModelEvent.ONZOOMSELECTED, null, entities);
							// zoomToEntities already sends this notification when it zooms, so
							// listeners can receive it twice.
							this.getPerformer().getVueEventBroadcaster().notifyListeners(vueEvent);
						}
					}
				}
			}
			break;
		}
	}
	
	public void onModelEvent(VueModelEvent event) {		
		switch (event.getType()) {
		case VueModelEvent.ONENTITYCHANGED:
			// Retries a zoom that found no extents earlier, using the current local selection
			// rather than the remote names.
			if (this.pendingZoom)
				this.choiceAction(0);
			break;
		case VueModelEvent.ONSELECTIONCHANGED :	// Sets enabled status.
			if (this.getPerformer().isEcadPage()) {
				this.setEnabledByCurrentState();
			}
			break;
		}
	}
	
	/**
	 * Changes the enabled status for the menu.
	 */
	protected void setEnabledByCurrentState() {
		// Views locked to a collaboration session follow remote zooms, so the local command is
		// disabled.
		if (this.isInClbModeAndViewLocked() == true) {
			this.setEnabled(false);
			return;
		}
		
		VueBean bean = this.getPerformer();
		if (bean.isEcadPage() &&
				bean.getController().get2DController().getSelector().get() != null) {
			this.setEnabled(true);
		} else {
			this.setEnabled(false);
		}
	}
	
	public void onFileEvent(VueEvent event) {
		switch (event.getEvent()) {
		case VueEvent.ONACTIVEVIEW :
			this.setEnabledByCurrentState();
			break;
		}
	}
}
