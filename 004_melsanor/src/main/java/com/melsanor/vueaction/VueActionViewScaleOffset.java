/*
 * Opens or closes a ScaleOffsetDialog while a compare view is active. The scaleDialog field marks
 * it as open and is cleared in onDialogClosing, so the same choice alternates between opening and
 * closing. Opening reports operation 0 for feature 34 and closing reports 1. A type 1 file event
 * outside compare mode closes the dialog.
 */
package com.melsanor.vueaction;

import com.melsanor.vueaction.dialogs.ScaleOffsetDialog;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.CompareView;

public class VueActionViewScaleOffset extends VueActionMultiMenu
{
  private static final String[] menuKeys = { "ALIGNANDSCALE" };
  private ScaleOffsetDialog scaleDialog = null;
  
  public VueActionViewScaleOffset()
  {
    super(null, null, menuKeys, null);
    
    setCheckboxes(false);
    setItemView((byte)0, 1);
    setExclusion(false);
  }
  
  public void choiceAction(int choice)
  {
    if (!(getFrame().getActiveView() instanceof CompareView)) {
      return;
    }
    if (scaleDialog != null) {
      // The field is not cleared here; onDialogClosing does that once the dialog closes.
      closeDialog();
    } else {
      scaleDialog = new ScaleOffsetDialog(getFrame());
      addDialogListener(scaleDialog);
      scaleDialog.show();
      
      notifyOperationChanged(0, getFeature());
    }
  }
  
  protected int getFeature()
  {
    return 34;
  }
  
  public void onFileEvent(VueEvent ve)
  {
    if ((ve.getType() == 1) && (scaleDialog != null) && 
      (!isInCompareMode())) {
      closeDialog();
    }
    // The superclass always receives the event, whether or not the dialog was closed.
    super.onFileEvent(ve);
  }
  
  private void closeDialog()
  {
    if (scaleDialog != null) {
      scaleDialog.close();
    }
  }
  
  protected void onDialogClosing()
  {
    scaleDialog = null;
    notifyOperationChanged(1, getFeature());
  }
}
