/*
 * Toggles an image inversion flag between 0 and 1, pushes it to the performer as getImageEx slot
 * 2, and saves it in the profile as Options/Invert. View events that report a new value for slot 2
 * update the flag and the checkbox. File event 18 restores the flag from the profile. enableOption
 * is the gate that decides whether the action is enabled.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.vuebean.event.VueEvent;

public class VueActionViewInvert extends VueActionMultiMenu
{
  private static final String[] menuKeys = { "VIEW_IMAGE_INVERT" };
  private static final String optionKey = "Invert";
  private long invertState = 0;
  
  public VueActionViewInvert()
  {
    super(null, null, menuKeys, null);

    setCheckboxes(true);
    setExclusion(false);
    setViewListener(true);
    setCollaborationEventListener(true);
  }
  
  public void choiceAction(int choice)
  {
    // Flips 0 to 1, and turns any other value into 0.
    invertState = (invertState == 0) ? 1 : 0;
    applyInvertState();
  }
  
  private void applyInvertState()
  {
    // If the performer already holds this value, nothing is set and the profile is not rewritten.
    if (getPerformer().getImageEx(2) == invertState)
      return;
    
    getPerformer().setImageEx(2, invertState);
    saveInvertOption();
  }
  
  private void saveInvertOption()
  {
    getProfile().addBoolean("Options", optionKey, (invertState == 1));
  }
  
  public static boolean enableOption(PAN_CtlFileInfo fi)
  {
    // Requires file info plus either a type 1 file with colour depth 1 or at least one overlay.
    return ((fi != null) && 
      (((fi.getType() == 1) && (fi.getColorDepth() == 1)) || 
      (fi.getNumOverlays() > 0)));
  }
  
  public void onViewEvent(VueEvent ve)
  {
    if (ve.getEvent() != 3026) return;
    try
    {
      // Expects an array holding an Integer slot and a Long value; a failed cast or a short array
      // ends in the empty catch, leaving the state as it was.
      Object[] ies = (Object[])(Object[])ve.getParameter();
      if (((Integer)ies[0]).intValue() == 2)
      {
        invertState = ((Long)ies[1]).longValue();
        setChoice(0, invertState == 1);
      }
    }
    catch (Exception e)
    {
    }
  }
  
  public void onFileEvent(VueEvent ve)
  {
  	if (getPerformer() == null) return;
  	
    int event = ve.getEvent();
    // Checked before the switch, so any file event on an unsupported file disables the action.
    if (!enableOption(getPerformer().getFileInfo()))
    {
      setEnabled(false);
      return;
    }
    switch (event)
    {
    case 6:
    case 19:
      setEnabledByCurrentState();
      break;
    case 18:
      setEnabledByCurrentState();
      
      // Defaults to 0; applyInvertState then pushes the value only if it differs from the
      // performer's.
      invertState = getProfile().getInteger("Options", "Invert", 0);
      if (invertState == 1)
        setChoice(0);
      applyInvertState();
    }
  }
  
  protected void enableAll()
  {
    setEnabled(enableOption(getPerformer().getFileInfo()));
  }
}
