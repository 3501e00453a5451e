/*
 * Queues a job that sends the open mobile pack, and enables its single menu entry only for an
 * online package document. Entering or leaving markup mode re-evaluates the entry, which stays
 * disabled while a collaboration view is locked.
 */
package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.vuebean.event.VueEvent;

/**
 * This action sends the current mobile pack by mail.
 *
 */

public class VueActionReplyMobilePack extends VueActionMultiMenu
{
    private final static String [] MENU_NAMES =
    { "SEND_PACKNGO_BYMAIL" };

    public VueActionReplyMobilePack()
    {
        super(null, null, MENU_NAMES, null);

        setMarkupListener (true);
    }

    public void choiceAction(int which)
    {
        getPerformer ().getRootJobGroup ().add (
            new bs (this, "Send Mobile Pack"));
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
            // Starting from false means a null document leaves the entry disabled.
            boolean enabled = false;
            DocID docID = getPerformer ().
                          getDocID ();

            if (docID != null)
            {
                // Offline package files are excluded here.
                enabled = docID.isPackageFile () &&
                         !docID.isOfflineFile ();

                // For a document whose parent is a package, the entry stays enabled only when d.e
                // returns false for its original URL.
                if (enabled &&
                     docID.getParent () != null)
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
