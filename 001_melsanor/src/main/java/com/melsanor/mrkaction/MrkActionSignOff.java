/*
 * Sign-off action. When activated, it first looks for a sign-off entity by the current author in
 * the active markup. If one is found, it moves to that entity's page and opens it for editing. If
 * not, it clears the selection, resets the point filter and the default fill and line types, and
 * puts the bean into add mode 'A' for the sign-off class. Deactivation aborts any entity still
 * being created.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupEntity;

import java.awt.event.ActionEvent;
import java.util.Vector;

public class MrkActionSignOff extends AbstractMarkupAction
{
  public MrkActionSignOff()
  {
    super("ENTITIES_SIGNOFF");
    setActive(false);
    setEntityClassName("com.melsanor.markupbean.MarkupSignOff");
  }

  public void actionPerformed(ActionEvent paramActionEvent)
  {
    if (getMarkupBean() == null)
      return;
    boolean bool = isActivating(paramActionEvent);
    if (bool)
    {
      MarkupEntity localMarkupEntity = findExistingEntity(getMarkupBean().getAuthorName(), getMarkupBean().getActiveMarkup());
      if (localMarkupEntity != null)
      {
        editEntity(localMarkupEntity);
        // Editing an existing entity does not leave the action armed, so the buttons are shown
        // unselected.
        bool = false;
      }
      else
      {
        getMarkupBean().selectionClear();
        getMarkupBean().setMousePointFilter(null);
        getMarkupBean().getMarkupEntitySpec().setFillType(getDefaultFillType());
        getMarkupBean().getMarkupEntitySpec().setLineType(getDefaultLineType());
        getMarkupBean().setMarkupEntityClass(getEntityClassName());
        getMarkupBean().setActionMode('A');
      }
    }
    else
    {
      getMarkupBean().entityCreationAborted();
    }
    setButtonsSelected(bool);
  }

  private MarkupEntity findExistingEntity(String paramString, Markup paramMarkup)
  {
    Vector localVector = getMarkupBean().selectAllMarkupsEntities(getEntityClassName());
    if (localVector != null)
      for (int i = 0; i < localVector.size(); i++)
      {
        MarkupEntity localMarkupEntity = (MarkupEntity)localVector.elementAt(i);
        // A match needs the same markup, reached through the entity's layer, and the same author
        // name. The first match in the vector is returned.
        if ((localMarkupEntity.getMarkupLayer().getMarkup().equals(paramMarkup)) && (localMarkupEntity.getAuthorName().equals(paramString)))
          return localMarkupEntity;
      }
    return null;
  }

  private void editEntity(MarkupEntity paramMarkupEntity)
  {
    int i = getMarkupBean().getMarkupEntitySpec(paramMarkupEntity).getPage();
    // A page of -1 skips the page change. The frame's active bean changes page only when the
    // entity's page differs from the current one.
    if ((i != -1) && (getMarkupBean().getPage() != i))
      getFrame().getActiveBean().setPage(i);
    getMarkupBean().selectionSetEntity(paramMarkupEntity);
    getMarkupBean().selectionEdit();
  }
}
