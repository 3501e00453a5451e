package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.job.Job;

/**
 * <code>Job</code> which simplifies the model of a
 * <code>SMVueCollisionDetection</code>.
 */
class CollisionSimplifyJob extends Job {
  /**
   * The owning <code>SMVueCollisionDetection</code>.
   */
  private final SMVueCollisionDetection detection;
  
  /**
   * Constructs the <code>Job</code>.
   * 
   * @param detection
   * The owning <code>SMVueCollisionDetection</code>.
   * 
   * @param title
   * The <code>Job</code> title.
   */
  CollisionSimplifyJob(SMVueCollisionDetection detection, String title) {
    super(title);
    this.detection = detection;
  }
  
  /**
   * @see Job#doWork
   */
  public void doWork() {
    // Uses the same release data arguments as the minimum distance simplify job.
    PAN_CtlReleaseData data = new PAN_CtlReleaseData(2, 3, null);
    // The simplification runs on the dialog's collision engine.
    SMVueCollisionDetection.getCollisionEngine(detection).simplifyModel(data);
  }
}
