/*
 * Toolbar flip menu that sets the same flip value on both the markup bean and the performer's base
 * view. Horizontal toggles value 1 and Vertical toggles value 2 of the current flip.
 */
package com.melsanor.mrkaction;

public class MrkActionViewFlipMarkupAndBase extends MrkActionViewTransformMenu
{
  private static final String baseFlipKey = "VIEW_FLIP";
  private static final String[] flipLabels = { "Horizontal", "Vertical" };
  private static final String[] flipKeys = { "VIEW_FLIP_HORIZONTAL", "VIEW_FLIP_VERTICAL" };

  public MrkActionViewFlipMarkupAndBase()
  {
    super("VIEW_FLIP", true, flipKeys, flipLabels);
    setToolBarButtonMenuView();
    setCheckboxes(false);
    setExclusion(false);
    setCollaborationEventListener(true);
  }

  private void applyFlip(int paramInt)
  {
    getMarkupBean().setFlip(paramInt);
    getPerformer().setFlip(paramInt);
  }

  public void choiceAction(int paramInt)
  {
    // The current flip is read from the performer, not the markup bean. For example, 3 with
    // Vertical gives 1, and any value outside 0 to 3 becomes 1 or 2.
    int i = getPerformer().getFlip();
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
