package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.job.Job;

/**
 * <code>Job</code> which simplifies the model of a <code>MinDistancePage</code>.
 */
class MinDistanceSimplifyJob extends Job {
  /**
   * The owning <code>MinDistancePage</code>.
   */
  private final MinDistancePage page;
  
  /**
   * Constructs the <code>Job</code>.
   * 
   * @param page
   * The owning <code>MinDistancePage</code>.
   * 
   * @param title
   * The <code>Job</code> title.
   */
  MinDistanceSimplifyJob(MinDistancePage page, String title) {
    super(title);
    this.page = page;
  }
  
  /**
   * @see Job#doWork
   */
  public void doWork() {
    // Uses the same release data arguments as the collision simplify job.
    PAN_CtlReleaseData data = new PAN_CtlReleaseData(2, 3, null);
    // The model is simplified through the page's 3D controller.
    page.get3DController().simplifyModel(data);
  }
}
