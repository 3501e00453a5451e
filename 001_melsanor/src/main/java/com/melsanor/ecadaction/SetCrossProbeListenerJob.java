package com.melsanor.ecadaction;

import com.melsanor.ecadaction.dialogs.CrossProbeDialog;
import com.melsanor.job.Job;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

/**
 * Job that syncs the cross-probe dialog with the design of the parent frame.
 */
class SetCrossProbeListenerJob extends Job
{

  /** The cross-probe action that started this job. */
  private final EcadActionFileCrossProbe probe;

  /**
   * Constructor for SetCrossProbeListenerJob.
   * @param probe The cross-probe action.
   * @param name The name of the job.
   */
  SetCrossProbeListenerJob(EcadActionFileCrossProbe probe, String name)
  {
    super(name);
    this.probe = probe;
  }

  /**
   * Sync the cross-probe dialog with the parent frame's design.
   */
  public void doWork()
  {
    CrossProbeDialog browserDialog = null;

    // Nothing to do if the performer has no designs.
    if (!probe.getPerformer().getEDADesignInfo().getDesigns().hasMoreElements())
    {
      return;
    }
    else
    {
      // The dialog is fetched or created only when the performer has designs. getEDADesignInfo
      // must not return null.
      browserDialog = EcadActionFileCrossProbe.getOrCreateDialogOf(probe);
        // The parent frame may be null, and then the dialog is left as is.
        VueFrame frame = probe.getFrame().getParentFrame();
        if (frame != null)
       {
         if (frame.isCrossProbe())
         {
           VueBean schematic = frame.getActiveBean();

           // Update the browser dialog to search the newly activated page.
           if (schematic.getEDADesignInfo() != null)
           {
             // Syncs only frames marked for cross-probing whose bean has design information.
             browserDialog.syncPageToDesign(schematic);
            }
          }
          }

    }
  }
}
