/*
 * Job that hands the stored PAN_LAYER array to the bean's setLayersState when it runs, so the
 * layer update happens on whatever thread executes the job.
 */
package com.melsanor.vueframe;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.job.Job;
import com.melsanor.vuebean.VueBean;

class SetLayersStateJob extends Job {
  private final VueBean                 bean;

  private final PAN_LAYER[]             layers;

  private final CompareInternalFrame    frame;

  SetLayersStateJob(CompareInternalFrame frame, String name, VueBean bean,
      PAN_LAYER[] layers) {
    super(name);

    this.frame = frame;

    this.bean = bean;

    this.layers = layers;
  }

  public void doWork() {
    bean.setLayersState(layers);
  }

}
