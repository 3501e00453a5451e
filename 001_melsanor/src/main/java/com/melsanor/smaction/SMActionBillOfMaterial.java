/*
 * Opens the bill of material dialog from a single menu entry; it saves the 3D selection when the
 * dialog opens and puts it back when it closes. In collaboration mode, the controlling side
 * broadcasts open (command 0) and close (command 1) states for dialog index 2. A side whose view
 * is locked replays those commands from remote model events. bomDialog is the shared handle: when
 * it is null or not showing, a new dialog may be opened.
 */
package com.melsanor.smaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.DialogState;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.smaction.dialogs.SMVueBillOfMaterialDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

public class SMActionBillOfMaterial extends VueActionMultiMenu
{
  private static final String[] BOM_MENU_KEYS = { "ECAD_BILL_OF_MATERIAL" };
  private SMVueBillOfMaterialDialog bomDialog = null;
  private VueEntity[] savedSelection = null;
  
  /**
   * The choice index is ignored, and a dialog already showing is left as it is, so repeated clicks
   * open only one.
   */
  public void choiceAction(int i)
  {
    if ((this.bomDialog == null) || (!this.bomDialog.isShowing()))
    {
      this.bomDialog = new SMVueBillOfMaterialDialog(getFrame());
      addDialogListener(this.bomDialog);
      notifyOperationChanged(0);
      notifyDialogState(new DialogState(2, 0, null));
      
      this.savedSelection = getPerformer().getController().get3DController().getSelector().get();
      this.bomDialog.show();
    }
  }
  
  /**
   * Unchecks the menu entry, announces the close, restores the saved selection and drops the
   * dialog so the next choice builds a new one.
   */
  protected void onDialogClosing()
  {
    setChoice(0, false);
    notifyDialogState(new DialogState(2, 1, null));
    getPerformer().getController().get3DController().getSelector().set(this.savedSelection);
    this.savedSelection = null;
    this.bomDialog = null;
  }
  
  private void notifyDialogState(DialogState state)
  {
    // Sent only in collaboration mode when this side is the controller.
    if (isInClbModeAndController())
    {
      VueModelEvent dialogStateEvent = new VueModelEvent(VueModelEvent.ONDIALOGSTATE, null, null, state);
      getPerformer().getVueEventBroadcaster().notifyListeners(dialogStateEvent);
    }
  }
  
  public SMActionBillOfMaterial()
  {
    super(null, null, BOM_MENU_KEYS, null);
    setItemView((byte)0, 3);
    setCollaborationEventListener(true);
    setViewListener(true);
  }
  
  public void onFileEvent(VueEvent objVueEvent)
  {
    switch (objVueEvent.getEvent())
    {
    case VueEvent.ONACTIVEVIEW: 
      setEnabledByCurrentState();
      break;
    case VueEvent.ONSETTINGFILE: 
      setEnabled(false);
    }
  }
  
  protected int getFeature()
  {
    return 9;
  }
  
  protected void onConflictOpInvoked(int operation)
  {
    if (this.bomDialog != null) {
      this.bomDialog.close();
    }
  }
  
  public void onCollaborationEvent(CollaborationEvent cEvent)
  {
    switch (cEvent.getEvent())
    {
    case CollaborationEvent.ONREMOTEMODELEVENT: 
      // Remote event code 300 carries a DialogState and is replayed only while the local view is
      // locked; every event still reaches the superclass afterwards.
      if ((isInClbModeAndViewLocked()) && (300 == ((RemoteModelEvent)cEvent.getParameter()).getEvent())) {
        handleDialogCommand((DialogState)((RemoteModelEvent)cEvent.getParameter()).getParameter());
      }
      break;
    }
    super.onCollaborationEvent(cEvent);
  }
  
  private void handleDialogCommand(DialogState state)
  {
    // Only dialog index 2, the index this class sends, is handled.
    if (state.getDialogIndex() != 2) {
      return;
    }
    switch (state.getCommand())
    {
    case 0: 
      // Opening is queued as a job on the performer's root job group rather than done here; a
      // dialog already showing just takes the new state.
      if ((this.bomDialog == null) || (!this.bomDialog.isShowing()))
      {
        ShowBomDialogJob showDlgJob = new ShowBomDialogJob(this, "Show 3D BOM Dialog");
        getPerformer().getRootJobGroup().add(showDlgJob);
      }
      else
      {
        this.bomDialog.setDialogState(state);
      }
      break;
    case 1: 
      if ((this.bomDialog != null) && (this.bomDialog.isShowing()))
      {
        this.bomDialog.setVisible(false);
        this.bomDialog.dispose();
        this.bomDialog = null;
      }
      break;
    }
  }
  
  protected void setEnabledByCurrentState()
  {
    if (isInClbModeAndViewLocked()) {
      setEnabled(false);
    } else {
      setEnabled(true);
    }
  }
  
  /**
   * Static accessors that let package code, such as the show job, set and read the dialog handle.
   */
  static SMVueBillOfMaterialDialog setBomDialog(SMActionBillOfMaterial material, SMVueBillOfMaterialDialog dialog)
  {
    material.bomDialog = dialog;
    return dialog;
  }
  
  static SMVueBillOfMaterialDialog getBomDialog(SMActionBillOfMaterial material)
  {
    return material.bomDialog;
  }
}
