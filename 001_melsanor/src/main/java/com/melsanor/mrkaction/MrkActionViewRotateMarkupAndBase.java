/*
 * Toolbar rotate menu that sets the same angle, in 90-degree steps, on both the markup bean and
 * the performer's base view. The two choices are swapped when the performer's flip is 1 or 2.
 */
package com.melsanor.mrkaction;

public class MrkActionViewRotateMarkupAndBase extends MrkActionViewTransformMenu
{
  private static final String baseRotateKey = "VIEW_ROTATE";
  private static final String[] rotateLabels = { "CW", "CCW" };
  private static final String[] rotateKeys = { "VIEW_ROTATE_CLOCKWISE", "VIEW_ROTATE_COUNTER_CLOCKWISE" };
  private static final int[] rotationAngles = { 0, 90, 180, 270 };

  public MrkActionViewRotateMarkupAndBase()
  {
    super("VIEW_ROTATE", true, rotateKeys, rotateLabels);
    setToolBarButtonMenuView();
    setCheckboxes(false);
    setExclusion(false);
    setCollaborationEventListener(true);
  }

  private void applyRotate(int paramInt)
  {
    getMarkupBean().setRotate(paramInt);
    getPerformer().setRotate(paramInt);
  }

  public void choiceAction(int paramInt)
  {
    int i = getPerformer().getFlip();
    if ((i == 1) || (i == 2))
      paramInt = paramInt == 0 ? 1 : 0;
    // The current angle is read from the performer, not the markup bean. For example, from 0
    // (index 0), choice 0 gives index 3, which is 270, and choice 1 gives 90.
    int j = angleIndex(getPerformer().getRotate());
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
