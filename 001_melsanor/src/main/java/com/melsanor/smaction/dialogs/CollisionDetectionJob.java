package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlEntityHeader;
import com.melsanor.job.Job;
import com.melsanor.job.TaskProgressListener;

/**
 * <code>Job</code> which runs the collision detection of a
 * <code>SMVueCollisionDetection</code>.
 */
class CollisionDetectionJob extends Job {
  /**
   * The first set of <code>PAN_CtlEntityHeader</code>s.
   */
  private final PAN_CtlEntityHeader[] entityHeaders;
  
  /**
   * The second set of <code>PAN_CtlEntityHeader</code>s.
   */
  private final PAN_CtlEntityHeader[] otherHeaders;
  
  /**
   * The tolerance.
   */
  private final double tolerance;
  
  /**
   * Whether to only use visible entities.
   */
  private final boolean onlyVisible;
  
  /**
   * Whether to include self collisions.
   */
  private final boolean includeSelf;
  
  /**
   * The <code>TaskProgressListener</code>.
   */
  private final TaskProgressListener listener;
  
  /**
   * The source <code>SMVueCollisionDetection</code>.
   */
  private final SMVueCollisionDetection detection;
  
  /**
   * Constructs the <code>Job</code>.
   * 
   * @param detection
   * The source <code>SMVueCollisionDetection</code>.
   * 
   * @param title
   * The <code>Job</code> title.
   * 
   * @param headers0
   * The first set of <code>PAN_CtlEntityHeader</code>s.
   * 
   * @param headers1
   * The second set of <code>PAN_CtlEntityHeader</code>s.
   * 
   * @param tolerance
   * The tolerance.
   * 
   * @param onlyVisible
   * Whether to only use visible entities.
   * 
   * @param includeSelf
   * Whether to include self collisions.
   * 
   * @param listener
   * The <code>TaskProgressListener</code>.
   */
  CollisionDetectionJob(SMVueCollisionDetection detection, String title, PAN_CtlEntityHeader[] headers0, PAN_CtlEntityHeader[] headers1,
      double tolerance, boolean onlyVisible, boolean includeSelf, TaskProgressListener listener) {
    super(title);
    this.detection = detection;
    this.entityHeaders = headers0;
    this.otherHeaders = headers1;
    this.tolerance = tolerance;
    this.onlyVisible = onlyVisible;
    this.includeSelf = includeSelf;
    this.listener = listener;
  }
  
  /**
   * @see Job#doWork
   */
  public void doWork() {
    // The status label and buttons are updated before the detection call, which runs in this job.
    SMVueCollisionDetection.getButton(detection, 0).setText(SMVueCollisionDetection.getStopLabel(detection));
    // Index 0 is enabled while indices 1 and 2 are disabled during the run.
    SMVueCollisionDetection.getButton(detection, 0).setEnabled(true);
    SMVueCollisionDetection.getButton(detection, 1).setEnabled(false);
    SMVueCollisionDetection.getButton(detection, 2).setEnabled(false);
    
    // Both header sets, the tolerance, the visibility and self-collision flags and the dialog's
    // detection options are passed through unchanged; progress goes to listener.
    SMVueCollisionDetection.getCollisionEngine(detection).get3DCollisions(
        entityHeaders, otherHeaders, tolerance, onlyVisible, includeSelf, 
        SMVueCollisionDetection.getDetectionOptions(detection), listener);
  }
}
