/*
 * Opens the rendition of the current package file in a new VueFrame. The rendition URL is derived
 * from the document's original URL, and its DocID gets the current document as parent. The bean is
 * put into an opening state and a job is queued to build the frame. The job's finally block
 * restores the idle state whether or not creation throws. The action is enabled only when the file
 * info reports a rendition, the document is not offline, and the collaboration view is not locked.
 */
package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;
import com.melsanor.util.PackageUrlUtil;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.VueFrame;

public class VueActionShowRendition extends VueActionMultiMenu {
    private static final String[] renditionKeys = { "VIEW_RENDITION" };

    public VueActionShowRendition() {
        super(null, null, renditionKeys, null);
        setCollaborationEventListener(true);
        setMarkupListener(true);
    }

    @Override
    public void choiceAction(int choice) {
       Messages.debugMsg("Open package file's rendition");
        final VueFrame frame = getFrame();
        final VueBean bean = getPerformer();
        DocID docID = bean.getDocID();
        // The return comes before any state change, so nothing needs restoring on this path.
        if (!docID.isPackageFile() || docID.isOfflineFile())
            return;
        String renditionUrl = PackageUrlUtil.toRenditionUrl(docID.getOriginalUrl());
        final DocID renditionId = new DocID(renditionUrl);
        // The rendition DocID records the current document as its parent.
        renditionId.setParent(docID);
        // The state pair is set here and swapped back in the job's finally block, so the two calls
        // must stay matched.
        bean.setState("STATE_OPENING", "CLIENT_IDLE");
        bean.getRootJobGroup().add(new Job("Open rendition file") {
            @Override
            public void doWork() {
                try {
                    new VueFrame(frame, renditionId);
                } catch (Exception e) {
                    Messages.error("Exception creating new frame ", e);
                } finally {
                    // make sure state is cleared, whether an exception occurs
                    // or not...
                    bean.setState("CLIENT_IDLE", "STATE_OPENING");
                }
            }
        });
    }

    @Override
    public void onMarkupEvent(VueEvent evt) {
        switch (evt.getEvent()) {
            case 12000:
            case 12001:
                setEnabledByCurrentState();
                break;
        }
    }

    @Override
    protected void setEnabledByCurrentState() {
        if (isInClbModeAndViewLocked())
            setEnabled(false);
        else {
            // A missing file info disables the action.
            PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();
            if (fileInfo != null) {
               if (fileInfo.containsRendition() && !getPerformer().getDocID().isOfflineFile())
                    setEnabled(true);
               else
                    setEnabled(false);
            }
            else {
                setEnabled(false);
            }
        }
    }
}
