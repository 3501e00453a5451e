/*
 * Offers a single menu entry that collects pack options from a dialog and queues a job to build a
 * mobile pack, and enables itself only when the open document is not already a package.
 * choiceAction first saves modified markups when a markup bean exists. If that save fails, it
 * stops. Otherwise it fills the dialog, shows it, and on a confirmed non-null result adds the job
 * to the performer's root job group. Entering or leaving markup mode re-runs
 * setEnabledByCurrentState, which disables the entry while a collaboration view is locked.
 */
package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.core.MobilePackOptions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.vuebean.event.VueEvent;

/**
 * This action handles creating a file that can be taken to other machines or
 * sent in emails.
 *
 */

public class VueActionCreateMobilePack extends VueActionMultiMenu
{
    private final static String [] MENU_NAMES =
                                       { "CREATE_PACKAGEFILE_" };
    
    public VueActionCreateMobilePack ()
    {
        super (null, null, MENU_NAMES, null);

        setCollaborationEventListener (true);
        setMarkupListener             (true);
    }
    
    public void choiceAction (int which)
    {
        // The pack is built only after markups are saved; a false return from saveModifiedMarkups
        // ends the action before any dialog appears.
        if (getPerformer ().getMarkupBean () != null)
            if (!getFrame ().getVueController ().saveModifiedMarkups ()) return;

        com.melsanor.vueaction.dialogs.x packNGoDialog =
            new com.melsanor.vueaction.dialogs.x (getFrame ());

        packNGoDialog.a (getPerformer ().getMarkupProperty (true));

        PAN_CtlFileInfo info = getPerformer ().getFileInfo ();
        
        // Resource info state is passed to the dialog only for file types 2, 5 and 4; every other
        // type skips this call.
        if (info.getType () == 2 ||
            info.getType () == 5 ||
            info.getType () == 4)
            packNGoDialog.a (getPerformer ().getResourceInfoState ());

        packNGoDialog.show ();
        
        if (packNGoDialog.getResult())
        {
            MobilePackOptions mpo = packNGoDialog.d();
             
            // A confirmed dialog can still return null options, and then nothing is queued.
            if ( null != mpo )
            {
            getPerformer  ().getRootJobGroup ().add (
                new s (this, "Create Mobile Pack", mpo));
            }
        }        
    }

    public void onMarkupEvent (VueEvent event)
    {
        switch (event.getEvent ())
        {
            case VueEvent.ONENTERMARKUPMODE :
            case VueEvent.ONEXITMARKUPMODE :
                setEnabledByCurrentState ();
                break;

            default : break;
        }
    }

    protected void setEnabledByCurrentState ()
    {
        if (isInClbModeAndViewLocked ())
            setEnabled (false);

        else
        {
            boolean enabled =
                com.melsanor.util.ag.
                a ()
                  .
                o ();

            if (enabled)
            {
                DocID docID = getPerformer ().
                              getDocID ();

                // A missing document, or one that is itself a package, disables the entry.
                enabled = docID != null &&
                          !docID.isPackageFile ();

                // For a document with a parent, the entry stays enabled when the parent is not a
                // package, or when d.e returns false for the document's original URL.
                if
                (
                    enabled &&
                    docID.getParent () != null
                )
                    enabled =
                        (
                            ! docID.getParent ().isPackageFile () ||
                            ! com.melsanor.util.d.e (docID.getOriginalUrl ())
                        );
            }

            setEnabled (enabled);
        }
    }
}
