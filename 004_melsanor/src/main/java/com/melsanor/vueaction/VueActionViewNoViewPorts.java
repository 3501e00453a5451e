/*
 * Provides a checkbox option saved in the profile as Options/NOVIEWPORTS. Toggling it in a compare
 * view sets tile mode 2 on both beans when checked and -1 when cleared, then zoom-fits the first
 * bean. The action is enabled only for file type 2.
 */
package com.melsanor.vueaction;

import com.melsanor.vueframe.CompareView;

public class VueActionViewNoViewPorts extends VueActionMultiMenu
{
  private static final String[] menuKeys = { "VIEW_NOVIEWPORTS" };
  private static final String optionKey = "NOVIEWPORTS";
  
  public VueActionViewNoViewPorts()
  {
    super(null, null, menuKeys, null);

    setCheckboxes(true);
    setItemView((byte)0, 1);
  }
  
  public void addViewToContext(Object context, String name)
  {
    super.addViewToContext(context, name);
    // The checkbox is restored from the profile, defaulting to false, whenever the action is added
    // to a context.
    setChoice(0, getProfile().getBoolean("Options", "NOVIEWPORTS", false));
  }
  
  public void choiceAction(int choice)
  {
    switch (choice)
    {
    case 0: 
      boolean state = getChoice(choice);
      if ((getFrame().getActiveView() instanceof CompareView))
      {
        CompareView compare = (CompareView)getFrame().getActiveView();
        int tileMode = state ? 2 : -1;
        compare.getFirstBean().setTileMode(tileMode);
        compare.getSecondBean().setTileMode(tileMode);
        
        compare.getFirstBean().getController().zoomFit();
      }
      // The option is saved whether or not a compare view is active.
      getProfile().addBoolean("Options", "NOVIEWPORTS", state);
      break;
    }
  }
  
  protected void setEnabledByCurrentState()
  {
    setEnabled(getPerformer().getFileType() == 2);
  }
}
