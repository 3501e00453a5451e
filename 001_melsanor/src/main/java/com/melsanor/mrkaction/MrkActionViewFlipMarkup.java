/*
 * Flip menu that changes only the markup bean's flip and leaves the base view alone. On view
 * activation it disables itself when there is no markup bean. After each flip it calls the
 * performer's notifyVueEvent, but only when a collaboration bean is present.
 */
package com.melsanor.mrkaction;

public class MrkActionViewFlipMarkup extends MrkActionViewTransformMenu
{
  private static final String markupFlipKey = "MARKUP_FLIP";
  private static final String[] flipLabels = { "Horizontal", "Vertical" };
  private static final String[] flipKeys = { "VIEW_FLIP_HORIZONTAL", "VIEW_FLIP_VERTICAL" };

  public MrkActionViewFlipMarkup()
  {
    super("MARKUP_FLIP", false, flipKeys, flipLabels);
    setCheckboxes(false);
    setExclusion(false);
    setCollaborationEventListener(true);
  }

  public void viewActivated()
  {
    if (getMarkupBean() != null)
      super.viewActivated();
    else
      setEnabled(false);
  }

  private void applyFlip(int paramInt)
  {
    getMarkupBean().setFlip(paramInt);
    if (getPerformer().getCollaborationBean() != null)
      getPerformer().notifyVueEvent(2, 3020);
  }

  public void choiceAction(int paramInt)
  {
    // Choice 0 toggles value 1 and other choices toggle value 2, so for flips 0 to 3 the result is
    // the old value XOR 1 or XOR 2; for example, 2 with Horizontal becomes 3. Values outside 0 to
    // 3 become 1 or 2.
    int i = getMarkupBean().getFlip();
    int j = 0;
    switch (paramInt)
    {
    case 0:
      switch (i)
      {
      case 1:
        j = 0;
        break;
      case 2:
        j = 3;
        break;
      case 3:
        j = 2;
        break;
      default:
        j = 1;
      }
      break;
    default:
      switch (i)
      {
      case 1:
        j = 3;
        break;
      case 2:
        j = 0;
        break;
      case 3:
        j = 1;
        break;
      default:
        j = 2;
      }
    }
    applyFlip(j);
  }
}
