/*
 * Opens a layers dialog over the performer's current layer states and applies the edited layers
 * through a job queued on the root job group. An ecad action may be loaded by class name; it
 * receives the same frame and register/unregister calls, and it takes over choices while the
 * performer shows an ecad page. The action is enabled only on a loaded type 2 page that is not in
 * a CompareVueBean, has at least one layer and, on an ecad page, has block 0.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.job.Job;
import com.melsanor.vueaction.dialogs.LayersDialog;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.VueFrame;

public class VueActionViewLayers extends VueActionMultiMenu
{
  private static final String[] menuKeys = { "VIEW_LAYERS" };
  private VueActionMultiMenu ecadDelegate = null;
  
  public VueActionViewLayers()
  {
    super(null, null, menuKeys, null);
    
    setItemView((byte)0, 3);
    setCheckboxes(false);
    setExclusion(false);
    setCollaborationEventListener(true);
    setViewListener(true);
    
    try
    {
      // Any Throwable here, including a missing class or a failed cast, leaves the delegate null,
      // and choices then always use the dialog.
      ecadDelegate = ((VueActionMultiMenu)Class.forName(
        "com.melsanor.ecadaction.EcadActionViewLayers").newInstance());
    }
    catch (Throwable ignore)
    {
    }
  }
  
  public void setFrame(VueFrame frame)
  {
    super.setFrame(frame);
    if (ecadDelegate != null) {
      ecadDelegate.setFrame(frame);
    }
  }
  
  public void register()
  {
    super.register();
    if (ecadDelegate != null) {
      ecadDelegate.register();
    }
  }
  
  public void unregister()
  {
    super.unregister();
    if (ecadDelegate != null) {
      ecadDelegate.unregister();
    }
  }
  
  public void choiceAction(int choice)
  {
    // Without a delegate, ecad pages fall through to the generic dialog.
    if ((isEcadPageView()) && (ecadDelegate != null)) {
      ecadDelegate.choiceAction(choice);
      return;
    }
    PAN_LAYER[] layers = getPerformer().getLayersState();
    
    LayersDialog dialog = new LayersDialog(getFrame());
    dialog.setLayers(layers);
    dialog.show();
    if (dialog.getResult())
    {
      // Both are captured when the dialog closes, so the job updates that bean with those layers
      // whenever it runs.
      final PAN_LAYER[] newLayers = dialog.getLayers();
      final VueBean performer = getPerformer();
      getPerformer().getRootJobGroup().add(new Job("Set Layers")
      {
        public void doWork()
        {
          performer.setLayersState(newLayers);
        }
      });
    }
  }
  
  private boolean isEcadPageView()
  {
  	return getPerformer().isEcadPage();
  }
  
  public void onViewEvent(VueEvent ve)
  {
    // Only event 3020 re-evaluates enablement.
    switch (ve.getEvent())
    {
    case 3020: 
      setEnabledByCurrentState();
    }
  }
  
  protected void enableAll()
  {
    boolean isEnabled = false;
    PAN_CtlFileInfo fileInfo = null;
    // File info is read only for a loaded page; otherwise it stays null and the action is
    // disabled.
    if (getPerformer().isPageLoaded()) {
      fileInfo = getPerformer().getFileInfo();
    }
    if ((fileInfo != null) && (fileInfo.getType() == 2))
    {
      isEnabled = true;
      
      if ((getPerformer() instanceof CompareVueBean)) {
        isEnabled = false;
      }
      PAN_LAYER[] layers = getPerformer().getLayersState();
      if ((layers == null) || (layers.length <= 0)) {
        isEnabled = false;
      }
      // An ecad page showing a non-zero block is disabled even when it has layers.
      if ((isEcadPageView()) && (getPerformer().getBlock() != 0)) {
        isEnabled = false;
      }
    }
    setEnabled(isEnabled);
  }
}
