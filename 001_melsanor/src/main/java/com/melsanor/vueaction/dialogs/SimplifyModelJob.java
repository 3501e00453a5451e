package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.job.Job;
import com.melsanor.vuebean.VueBean;

/**
 * Class used to run the "Simplify Model" background process.
 */
class SimplifyModelJob extends Job
{
   private final FindDialog owner;
   private final VueBean vueBean;

   /**
    * Constructs a new SimplifyModelJob using the passed in parameters.
    *
    * @param owner owning FindDialog
    * @param name job name
    * @param vueBean VueBean
    */
   SimplifyModelJob(
      FindDialog owner,
      String name,
      VueBean vueBean)
   {
      super(name);
      this.owner = owner;
      this.vueBean = vueBean;
   }

   /**
    * Simplify selected model.
    */
   public void doWork()
   {
      // Uses the same release data arguments as SimplifyModelTask. Here the simplification runs
      // through the bean's 2D controller.
      PAN_CtlReleaseData releaseData =
         new PAN_CtlReleaseData(2, 2, null);
      vueBean.getController()
         .get2DController()
           .simplifyModel(releaseData);
   }
}
