package com.melsanor.ecadaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.vueaction.dialogs.GeometrySnapper;
import com.melsanor.vueaction.dialogs.SnapQuery;
import com.melsanor.vuebean.VueBean;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Shows tips when the mouse hovers over a location that has a snappable entity.
 */
class EcadActionBrowseTipsTool extends GeometrySnapper 
                               implements MouseListener, MouseMotionListener
{
  
  /** Browse tips action that this is a Jvue Tool for. */
  private final EcadActionBrowseTips tips;
  
  /**
   * Constructor for Browse Tips tool.
   * @param tipsCtx Browse Tips action that this is a Jvue Tool for.
   * @param view Vue bean that this is a Jvue Tool for.
   */
  public EcadActionBrowseTipsTool(EcadActionBrowseTips tipsCtx, VueBean view)
  {
    super(view);
    tips = tipsCtx;
    
    // Set up the geometry snapper behavior.
    setGeometrySnap(false);
    // The snap mask and distance are passed to GeometrySnapper unchanged.
    setSnapFilter(0);
    setSnapMask(0x7f);
    setSnapMode(0);
    setSnapDistance(1200);
    // Geometry snapping and snapping both start off. mouseMoved also turns entity snapping off.
    setSnapping(false);
  }

  /**
   * Determine if tips are enabled.
   */
  public boolean isTipEnabled()
  {
    // Tips count as enabled only while a snap job is scheduled.
    return isJobScheduled();
  }
  
  /** Begin a tip timer job. */
  public void startTipTimer()
  {
	  scheduleSnapJob();
  }
  
  /** Mouse listener events that this is listening to. */
  public void mouseClicked(MouseEvent e)
  {
  }

  public void mousePressed(MouseEvent e)
  {
  }

  public void mouseReleased(MouseEvent e)
  {
  }

  public void mouseEntered(MouseEvent e)
  {
  }

  public void mouseExited(MouseEvent e)
  {
    // Clear the pending query and reset the scheduler.
    setPendingQuery((SnapQuery)null);
    // Leaving the component drops any pending query, so no tip appears for the last position.
    resetScheduler();
  }

  /** Mouse motion listener events that this is listening to. */
  public void mouseDragged(MouseEvent e)
  {
  }

  /**
   * Handle mouse movement events.
   */
  public void mouseMoved(MouseEvent e)
  {
    // Turn off entity snapping and set the snap layers.
    setSnapEntities(false);
    // The layers are refreshed on every move, so changes to visible types apply to the next tip.
    // They are set before super.mouseMoved runs.
    setSnapLayers(EcadActionBrowseTips.visibleTypeNamesOf(tips));
    
    // Restart the tip scheduler.
    resetScheduler();
    
    // Call the parent class implementation.
    super.mouseMoved(e);
  }
  
  /**
   * Find the entity handle and specification index
   * of an entity within the snap distance of the
   * specified point, or return null if no entity
   * was found.
   *
   * @return Null or the snap location of the entity found,
   * if any.
   */
  protected Pan2DHitInfo findSnapHits(Point pt)
  {
    // Do the geometry snapping.
    Pan2DHitInfo hitResult = super.findSnapHits(pt);
    
    // If we've got a valid hit,
    if (hitResult != null && hitResult.getHandle() != -1)
    {
      // Fill in the hit point in world coordinates if it is missing.
      if (hitResult.getHitPoint() == null)
      {
        // The client point is converted in place, and only when the hit lacks a point.
        PAN_CtlPoint hitPt = new PAN_CtlPoint(pt);
        getVueBean().clientToWorld(hitPt);
        hitResult.setHitPoint(hitPt);
      }
      
      // A hit on an entity the controller does not know becomes a pending hit.
      Vue2DEntity wayPointEnt = EcadActionBrowseTips.controllerOf(tips).getEntity(hitResult.getHandle());
      // The controller does not know this handle. The hit is kept as pending and null is returned,
      // so no tip is shown now.
      if (wayPointEnt == null)
      {
        setPendingHit(hitResult);
        hitResult = null;
      }
    }
    return hitResult;
  }

  /**
   * Get the default snap timeout in milliseconds.
   * The tips never time out.
   */
  protected int getSnapTimeout()
  {
    // Integer.MAX_VALUE milliseconds, so a scheduled tip never expires.
    return Integer.MAX_VALUE;
  }

	/**
	 * Describe the entity of a snap hit.
	 * @param sh Snap-hit info record that we are describing.
	 * @return Description of the hit entity, if found,
	 * otherwise null.
	 */
	protected String describeHit(Pan2DHitInfo sh)
	{
	  // Bail out if we have no snap results.
	  if (sh == null) return null;
	  
	  // Locate the entity to describe, if found.
	  Vue2DEntity ent = EcadActionBrowseTips.controllerOf(tips).getEntity(sh.getHandle());
	
	  // A handle unknown to the controller gives no description.
	  if (ent != null)
	  {      
	    // Build a description for the entity.
	    return EcadActionBrowseTips.tooltipOf(tips, ent, sh.getEntityType());
	  }
	  return null;
	}


}
