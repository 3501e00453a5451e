package com.melsanor.smaction.dialogs;

import com.melsanor.job.Job;

/**
 * <code>Job</code> which animates the explosion of an
 * <code>AssemblyExplodeDialog</code>.
 */
class ExplodeAnimationJob extends Job {
  /**
   * The slider value the animation ends at.
   */
  private final double startValue; 
  
  /**
   * The slider value the animation starts from.
   */
  private final double endValue;
  
  /**
   * The owning <code>AssemblyExplodeDialog</code>.
   */
  private final AssemblyExplodeDialog dialog;
  
  /**
   * Constructs the <code>Job</code>.
   * 
   * @param dialog
   * The owning <code>AssemblyExplodeDialog</code>.
   * 
   * @param title
   * The <code>Job</code> title.
   * 
   * @param startValue
   * The slider value the animation ends at.
   * 
   * @param endValue
   * The slider value the animation starts from.
   */
  ExplodeAnimationJob(AssemblyExplodeDialog dialog, String title, double startValue, double endValue) {
    super(title);
    this.dialog = dialog;
    this.startValue = startValue;
    this.endValue = endValue;
  }
  
  /**
   * @see Job#doWork
   */
  public void doWork() {
    // Note the field names are swapped relative to their use: the animation runs from endValue to
    // startValue.
    double diff = startValue - endValue;
    double increment = (diff >= 0.0) ? 0.05 : -0.05;
    // Example: from 0.0 to 1.0 gives 20 steps of 0.05; from 0.0 to 0.12 gives 3 steps, the last
    // snapped to 0.12.
    int steps = (int)Math.ceil(diff / increment);
    for (int i = 1; i <= steps; ++i) {
      double current = endValue + i * increment;
      // The last step is set exactly to the target so accumulated floating-point error cannot
      // leave it short or past.
      if (i == steps)
        current = startValue;
      AssemblyExplodeDialog.getSlider(dialog).setRealValue(current);
      AssemblyExplodeDialog.applyLevel(dialog);
      AssemblyExplodeDialog.applyExplosionTo(dialog, current);
      // Sleeps 50 ms per step, about 20 frames per second; an interrupt only shortens one frame.
      try { Thread.sleep((long)((1.0 / 20.0) * 1000.0)); } catch (InterruptedException e) {}
      // Leaves as soon as the target is reached; when both values are equal steps is 0 and the
      // loop never runs.
      if (current == startValue)
        break;
    }
    // Runs even when no step ran, so the save button is re-enabled and animating cleared every
    // time.
    AssemblyExplodeDialog.getSaveButton(dialog).setEnabled(true);
    AssemblyExplodeDialog.setAnimating(dialog, false);
  }
}
