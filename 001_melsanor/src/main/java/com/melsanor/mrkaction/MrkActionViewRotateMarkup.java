/*
 * Rotate menu that turns only the markup bean in 90-degree steps. It disables itself on view
 * activation when there is no markup bean, and calls the performer's notifyVueEvent after each
 * rotation when a collaboration bean is present.
 */
package com.melsanor.mrkaction;

public class MrkActionViewRotateMarkup extends MrkActionViewTransformMenu
{
  private static final String markupRotateKey = "MARKUP_ROTATE";
  private static final String[] rotateLabels = { "CW", "CCW" };
  private static final String[] rotateKeys = { "VIEW_ROTATE_CLOCKWISE", "VIEW_ROTATE_COUNTER_CLOCKWISE" };
  private static final int[] rotationAngles = { 0, 90, 180, 270 };

  public MrkActionViewRotateMarkup()
  {
    super("MARKUP_ROTATE", false, rotateKeys, rotateLabels);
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

  private void applyRotate(int paramInt)
  {
    getMarkupBean().setRotate(paramInt);
    if (getPerformer().getCollaborationBean() != null)
      getPerformer().notifyVueEvent(2, 3020);
  }

  public void choiceAction(int paramInt)
  {
    int i = getPerformer().getFlip();
    // When the performer's flip is 1 or 2, the two choices are swapped; when it is 0 or 3, they
    // are kept.
    if ((i == 1) || (i == 2))
      paramInt = paramInt == 0 ? 1 : 0;
    // Angles other than 90, 180 and 270 map to index 0. Choice 0 steps back one index and the
    // other choice steps forward, mod 4: from 270 (index 3), choice 0 gives 180 and choice 1 gives
    // 0.
    int j = angleIndex(getMarkupBean().getRotate());
    int k = 0;
    switch (paramInt)
    {
    case 0:
      k = (j + 3) % 4;
      break;
    default:
      k = (j + 1) % 4;
    }
    applyRotate(rotationAngles[k]);
  }

  private static int angleIndex(int paramInt)
  {
    int i = 0;
    switch (paramInt)
    {
    case 90:
      i = 1;
      break;
    case 180:
      i = 2;
      break;
    case 270:
      i = 3;
    }
    return i;
  }
}
