/*
 * Background job that, when run, asks the owning activate-configuration action's 3D controller to
 * ensure attributes for the target entities.
 */
package com.melsanor.smaction;

import com.melsanor.job.Job;
import com.melsanor.jvue3d.VueEntity;

class EnsureAttributesJob extends Job {
  private final SMActionActivateConfiguration owner;
  private final VueEntity[] target;
  
  EnsureAttributesJob(SMActionActivateConfiguration owner_, String name, VueEntity[] target_) {
    super(name);
    this.owner = owner_;
    this.target = target_;
  }

  public void doWork() {
    owner.getPerformer().getController().get3DController().ensureEntityAttributes(target);
  }
}
