/*
 * Queues a synchronize job for the open online mobile pack from a single menu entry. Enablement is
 * rechecked on entering or leaving markup mode, and the entry stays disabled while a collaboration
 * view is locked.
 */
package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.vuebean.event.VueEvent;

/**
 * This action synchronizes the current mobile pack.<br>
 *
 */

public class VueActionSyncMobilePack extends VueActionMultiMenu
{
    private final static String [] MENU_NAMES =
                        new String [] { "SYNC_PACKAGEFILE_" };

    public VueActionSyncMobilePack()
    {
        super(null, null, MENU_NAMES, null);

        setItemView((byte) 0, 1);
        
        setCollaborationEventListener (true);

        setMarkupListener             (true);
    }

    public void choiceAction(int which)
    {
        getPerformer ().getRootJobGroup ().add (
            new aa (this, "Synchronize Mobile Pack"));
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
            DocID currentDocID = getPerformer ().getDocID ();
            // A missing, non-package or offline document disables the entry and returns before the
            // product is consulted.
            if ( currentDocID == null || !currentDocID.isPackageFile () ||
                 currentDocID.isOfflineFile () )
            {
                // No online mobile pack is open.
                setEnabled (false);
                return;
            }

            // For an online pack, the entry follows the result of getProduct().o().
            boolean enabled = getProduct ().o ();

            setEnabled (enabled);
        }
    }
}
