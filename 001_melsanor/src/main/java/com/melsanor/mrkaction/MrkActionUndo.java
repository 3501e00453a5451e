/*
 * Two-item menu: choice 0 undoes and choice 1 redoes, shown as plain items with no checkboxes or
 * exclusion. Each item is enabled from canUndo or canRedo after file events and on markup-change
 * events.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.vuebean.event.VueEvent;

public class MrkActionUndo extends MrkActionMultiMenu
{
  private static final String[] menuKeys = { "EDIT_UNDO", "EDIT_REDO" };
  private static final String[] menuLabels = { "Undo", "Redo" };

  public MrkActionUndo()
  {
    super(null, null, menuKeys, menuLabels);
    setMenuImagePriority((byte) -1);
    setCheckboxes(false);
    setExclusion(false);
  }

  public void updateData()
  {
    setEnabledChoice(0, getMarkupBean().canUndo());
    setEnabledChoice(1, getMarkupBean().canRedo());
  }

  public void choiceAction(int paramInt)
  {
    switch (paramInt)
    {
    case 0:
      getMarkupBean().undo();
      break;
    case 1:
      getMarkupBean().redo();
    }
  }

  public void onFileEvent(VueEvent paramVueEvent)
  {
    super.onFileEvent(paramVueEvent);
    if (getMarkupBean() != null)
      updateData();
  }

  public void onMarkupEvent(MarkupEvent paramMarkupEvent)
  {
    // Markup-change events are handled here only; all other markup events go to the superclass.
    if (paramMarkupEvent.getEvent() == MarkupEvent.ONMARKUPCHANGED)
      updateData();
    else
      super.onMarkupEvent(paramMarkupEvent);
  }
}
