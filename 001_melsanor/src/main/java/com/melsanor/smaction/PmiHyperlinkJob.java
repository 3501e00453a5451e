/*
 * Job that, when run, asks the hyperlink action's 3D controller to ensure attributes for the
 * target entities, the same call EnsureAttributesJob makes.
 */
package com.melsanor.smaction;

import com.melsanor.job.Job;
import com.melsanor.jvue3d.VueEntity;

class PmiHyperlinkJob extends Job {
  private final SMActionHyperlink owner;
  private final VueEntity[] target;
  
  PmiHyperlinkJob(SMActionHyperlink owner_, String name, VueEntity[] target_) {
    super(name);
    this.owner = owner_;
    this.target = target_;
  }

  public void doWork() {
    owner.getPerformer().getController().get3DController().ensureEntityAttributes(target);
  }
}
