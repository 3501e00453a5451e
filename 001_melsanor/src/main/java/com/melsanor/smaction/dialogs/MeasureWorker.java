package com.melsanor.smaction.dialogs;

import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;

/**
 * <code>Thread</code> which runs a measurement of a <code>MeasurePage</code>.
 */
class MeasureWorker extends Thread {
  /**
   * The <code>RayTraceOptionsImpl</code> listener.
   */
  private final RayTraceOptionsImpl listener;
  
  /**
   * The <code>VueEntit[y]</code> objects to measure.
   */
  private final VueEntity[] entities;
  
  /**
   * Whether force redraw.
   */
  private final boolean forceRedraw;
  
  /**
   * Whether skip check.
   */
  private final boolean skipCheck;
  
  /**
   * The owning <code>MeasurePage</code>.
   */
  private final MeasurePage page;
  
  /**
   * Constructs the <code>Thread</code>.
   * 
   * @param page
   * The owning <code>MeasurePage</code>.
   * 
   * @param listener
   * The <code>RayTraceOptionsImpl</code> listener.
   * 
   * @param entities
   * The <code>VueEntit[y]</code> objects to measure.
   * 
   * @param forceRedraw
   * Whether force redraw.
   * 
   * @param skipCheck
   * Whether skip check.
   */
  MeasureWorker(MeasurePage page, RayTraceOptionsImpl listener, VueEntity[] entities, boolean forceRedraw, 
      boolean skipCheck) {
    super();
    this.page = page;
    this.listener = listener;
    this.entities = entities;
    this.forceRedraw = forceRedraw;
    this.skipCheck = skipCheck;
  }
  
  /**
   * @see Thread#run
   */
  public void run() {
    // All work is delegated to the page; this thread only carries the arguments off the caller's
    // thread.
    MeasurePage.measureEntitiesStatic(page, listener, entities, forceRedraw, skipCheck);
  }
}
