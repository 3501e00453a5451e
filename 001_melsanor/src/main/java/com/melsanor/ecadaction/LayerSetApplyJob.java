package com.melsanor.ecadaction;

import com.melsanor.core.LayerSet;
import com.melsanor.job.Job;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * Job to apply the layer set settings.
 */
class LayerSetApplyJob extends Job
{

  /** The selected layer set. */
  private final LayerSet layerSet;

  /** Context within which this job will be run.*/
  private final EcadActionViewPCBViews views;
  
  /**
   * Create a layer set apply job.
   */
  LayerSetApplyJob(EcadActionViewPCBViews ctx,
      String jobname, LayerSet definedLayerSet)
  {
    // definedLayerSet is applied. The current layer set and the event use the selection read from
    // ctx when the job runs.
    super(jobname);
    views = ctx;
    layerSet = definedLayerSet;
  }

  /**
   * Execute the job.
   */
  public void doWork()
  {
    // Execute the layer set.
    views.getPerformer().getController().get2DController().applyLayerSet(
        layerSet);

    // Set the current layer set in the controller.
    views
        .getPerformer()
        .getController()
        .get2DController()
        .setCurrentLayerSet(EcadActionViewPCBViews.getSelectedLayerSet(views));

    // Broadcast a notification (event type 20) that the layer set has been applied.
    VueModelEvent changeEvent = new VueModelEvent(VueModelEvent.ONPCBVIEWS,
        null, null, EcadActionViewPCBViews.getSelectedLayerSet(views));
    // Listeners are notified only after the layer set is applied and set as current.
    views.getPerformer().getVueEventBroadcaster().notifyListeners(changeEvent);
  }
}
