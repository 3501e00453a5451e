/*
 * Toggle action that tracks whether the markup bean is in action mode 'S'. Its checked state is
 * read again from the bean on view activation, on mode-change events and after each toggle.
 * Pressing the button or choosing the item switches the bean between 'S' and 'F'.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.event.MarkupEvent;

public class MrkActionSelect extends MrkActionMultiMenu
{
  public MrkActionSelect()
  {
    super("ENTITIES_SELECT", "EDIT_SELECT", null);
    setCheckboxes(false);
    setViewListener(true);
  }

  public void viewActivated()
  {
    super.viewActivated();
    updateData();
  }

  public void updateData()
  {
    setChoice(isSelectMode());
  }

  /**
   * With no markup bean the mode counts as not selecting, so the choice is cleared.
   */
  private boolean isSelectMode()
  {
    boolean bool = false;
    if (getMarkupBean() != null)
      bool = getMarkupBean().getActionMode() == 'S';
    return bool;
  }

  public void buttonPressed()
  {
    choiceAction();
  }

  public void choiceAction()
  {
    if (getMarkupBean() != null)
    {
      if (isSelectMode())
        getMarkupBean().setActionMode('F');
      else
        getMarkupBean().setActionMode('S');
      updateData();
    }
  }

  public void onMarkupEvent(MarkupEvent paramMarkupEvent)
  {
    switch (paramMarkupEvent.getEvent())
    {
    case MarkupEvent.ONMODECHANGED:
      updateData();
      break;
    case MarkupEvent.ONMARKUPCHANGED:
      // The bean is put back into mode 'S' only when the active layer or the active markup exists
      // and is hidden. Otherwise the event changes nothing.
      if (((getMarkupBean().getActiveMarkupLayer() == null) || (getMarkupBean().getActiveMarkupLayer().isVisible())) && ((getMarkupBean().getActiveMarkup() == null) || (getMarkupBean().getActiveMarkup().isVisible())))
        break;
      getMarkupBean().setActionMode('S');
      break;
    default:
      break;
    }
  }

  protected int getFeature()
  {
    return 19;
  }
}
