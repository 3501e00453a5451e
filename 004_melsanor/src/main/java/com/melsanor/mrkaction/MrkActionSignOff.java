/*
 * Creates sign-off entities, allowing at most one lookup per press for the current author's own
 * sign-off. When pressed, it searches every entity of the sign-off class for one by the bean's
 * author in the active markup. If found, the view moves to that entity's page and the entity is
 * selected for editing instead of creating a new one. Otherwise the bean is prepared to add a
 * sign-off in mode 'A'. Releasing the button aborts any creation in progress.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupEntity;

import java.awt.event.ActionEvent;
import java.util.Vector;

/**
 * Place a SignOff entity in the View
 * according to current user
 */
public class MrkActionSignOff extends EntityCreateMenuAction
{

    public MrkActionSignOff()
    {
        super("ENTITIES_SIGNOFF");  // MARKUP_ACTION_NAME
        setStateFlag(false);
        setEntityClassName("com.melsanor.markupbean.MarkupSignOff");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if ( getMarkupBean() == null )
	     return;

        boolean selected = wantsSelection(e);
        if ( selected )
        {
            // Show own Sign-Off if it can be found
            String authorName = getMarkupBean().getAuthorName();
            Markup markup = getMarkupBean().getActiveMarkup();
            MarkupEntity signOff = findEntity(authorName,markup);
            if ( signOff != null )
            {
                showEntity(signOff);
                // No creation was started, so the button is left unpressed.
                selected = false;
            }
            else
            {
                // The selection and pick filter are cleared and the entity spec set before the
                // mode switches to 'A', so creation starts from the sign-off's fill and line
                // types.
                getMarkupBean().selectionClear();
                getMarkupBean().setMousePointFilter(null);
                getMarkupBean().getMarkupEntitySpec().setFillType(getFillType());
                getMarkupBean().getMarkupEntitySpec().setLineType(getDefaultLineType());
                getMarkupBean().setMarkupEntityClass(getEntityClassName());
                getMarkupBean().setActionMode('A');
            }
        }
        else
        {
            getMarkupBean().entityCreationAborted();
        }
        setButtonsSelected(selected);
    }

    private MarkupEntity findEntity(String authorName,Markup markup)
    {
        Vector entityVector =
            getMarkupBean().selectAllMarkupsEntities(getEntityClassName());
        // A null vector is treated as no match; the first entity in vector order that matches both
        // markup and author is returned.
        for ( int i=0 ; entityVector != null && i < entityVector.size() ; i++ )
        {
            MarkupEntity entity = (MarkupEntity)entityVector.elementAt(i);
            if ( entity.getMarkupLayer().getMarkup().equals(markup) &&
                 entity.getAuthorName().equals(authorName) )
		 return entity;
        }
        return null;
    }

    private void showEntity(MarkupEntity entity)
    {
        int page = getMarkupBean().getMarkupEntitySpec(entity).getPage() ;
        // A page of -1 skips the page change, as does an entity already on the current page.
        if ( page!=-1 && getMarkupBean().getPage()!=page )
        {
            // The page is switched before selecting, so the entity being edited is on the
            // displayed page.
            getFrame().getActiveView().getRepresentation().setPage(page) ;
        }
        // Select the entity and start editing it:
        getMarkupBean().selectionSetEntity(entity);
        getMarkupBean().selectionEdit();
    }

}
