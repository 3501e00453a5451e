/*
 * Menu action that opens the rendition of a package file in a new frame. choiceAction builds a
 * rendition DocID from the current document's original URL and makes the current DocID its parent.
 * It marks the performer as opening and queues a job on the root job group that creates the
 * VueFrame and then restores the idle state. Enablement is recomputed whenever markup mode is
 * entered or left.
 */
package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;
import com.melsanor.util.PathUtil;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.VueFrame;

public class VueActionShowRendition extends VueActionMultiMenu
{
    private static final String[] RENDITION_MENU_KEYS = { "VIEW_RENDITION" }; //$NON-NLS-1$

    public VueActionShowRendition()
    {
        // VIEW_RENDITION is the only menu key, and the other constructor arguments are null.
        super(null, null, RENDITION_MENU_KEYS, null);
        setCollaborationEventListener(true);
        // Registers for markup events so onMarkupEvent can recompute enablement.
        setMarkupListener(true);
    }

    /**
     * The choice index is not read because only one menu entry exists.
     */
    @Override
    public void choiceAction(int choice)
    {
        Messages.debugMsg("Open package file's rendition"); //$NON-NLS-1$

        final VueFrame frame = getFrame();
        final VueBean performer = getPerformer();

        DocID docid = performer.getDocID();
        // Non-package and offline files have no rendition to open, matching the conditions that
        // disable the action in setEnabledByCurrentState.
        if (!docid.isPackageFile() || docid.isOfflineFile())
            return;
        
        String originalUrl = docid.getOriginalUrl();
        String renditionUrl = PathUtil.toRenditionUrl(originalUrl);
        final DocID finalRendition = new DocID(renditionUrl);
        finalRendition.setParent(docid);
        
        // The finally block below swaps these two arguments, so the opening state is always undone
        // when the job ends, even if frame creation throws.
        performer.setState("STATE_OPENING", "CLIENT_IDLE"); //$NON-NLS-1$ //$NON-NLS-2$
        
        performer.getRootJobGroup().add(new Job("Open rendition file") //$NON-NLS-1$
        {
            @Override
            public void doWork()
            {
                try
                {
                    new VueFrame(frame, finalRendition);
                }
                catch (Exception e)
                {
                    // The exception is logged and not rethrown out of the job.
                    Messages.error("Exception creating new frame ", e); //$NON-NLS-1$
                }
                finally
                {
                    performer.setState("CLIENT_IDLE", "STATE_OPENING"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        });
    }

    @Override
    public void onMarkupEvent(VueEvent event)
    {
        // Only entering or leaving markup mode recomputes enablement; other markup events are
        // ignored.
        switch (event.getEvent())
        {
        case VueEvent.ONENTERMARKUPMODE:
        case VueEvent.ONEXITMARKUPMODE:
            setEnabledByCurrentState();
            break;
        }
    }
    
    @Override
    protected void setEnabledByCurrentState()
    {
        if (isInClbModeAndViewLocked())
        {
            setEnabled(false);
        }
        else {
            PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();
            // Disabled when file info is missing, reports no rendition, or the document is
            // offline.
            if (fileInfo == null || !fileInfo.containsRendition() || getPerformer().getDocID().isOfflineFile())
                setEnabled(false);
            else
                setEnabled(true);
        }
    }
}
