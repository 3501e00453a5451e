package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.job.Job;
import com.melsanor.vuebean.VueBean;

/**
 * Background job that sets the given layer states on a bean (artwork comparison).
 */
class SetLayersJob2 extends Job
{
   private final ArtworkComparisonDialog dialog;
   private final VueBean bean;
   private final PAN_LAYER[] layers;

   SetLayersJob2(ArtworkComparisonDialog dialog, String name, VueBean bean, PAN_LAYER[] layers)
   {
      super(name);
      this.dialog = dialog;
      this.bean = bean;
      this.layers = layers;
   }

   public void doWork()
   {
      // The layers passed at construction are applied, at the time the job runs.
      bean.setLayersState(layers);
   }
}
