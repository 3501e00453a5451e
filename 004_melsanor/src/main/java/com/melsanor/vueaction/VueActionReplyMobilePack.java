/*
 * Offers sending the open package file by mail. Choosing it queues a job that first saves modified
 * markups when a markup bean exists, and stops if that save returns false. The job then passes the
 * file name to the controller's sendByMail and turns on collaboration event listening. Enablement
 * is recomputed on markup events 12000 and 12001.
 */
package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.job.Job;
import com.melsanor.util.PackageUrlUtil;
import com.melsanor.vuebean.event.VueEvent;

public class VueActionReplyMobilePack extends VueActionMultiMenu {
    private static final String[] mobilePackKeys = { "SEND_PACKNGO_BYMAIL" };

    public VueActionReplyMobilePack() {
        super(null, null, mobilePackKeys, null);
        // Needed so onMarkupEvent receives markup events.
        setMarkupListener(true);
    }

    @Override
    public void choiceAction(int choice) {
        getPerformer().getRootJobGroup().add(
                 new Job("Send Mobile Pack") {
                     @Override
                     public void doWork() {
                         if ((VueActionReplyMobilePack.this.getPerformer().getMarkupBean() != null)
                             && !VueActionReplyMobilePack.this.getFrame().getVueController().saveModifiedMarkups())
                             return; // cancel action if user cancels save
                         String fileName = VueActionReplyMobilePack.this.getPerformer().getFileInfo().getFileName();
                         VueActionReplyMobilePack.this.getPerformer().getController().sendByMail(fileName);
                         VueActionReplyMobilePack.this.setCollaborationEventListener(true);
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

    /**
     * Enabled only for a package file that is not offline. If the file has a parent, the parent
     * must also not be a package, or the original URL must not be a package URL. For example, a
     * package opened from inside another package through a package URL stays disabled.
     */
    @Override
    protected void setEnabledByCurrentState() {
        if (isInClbModeAndViewLocked())
            setEnabled(false);
        else {
            boolean newState = false;
            DocID docID = getPerformer().getDocID();
            if (docID != null) {
                newState = (docID.isPackageFile() && !docID.isOfflineFile());
                if (newState && docID.getParent() != null) {
                    newState = (!docID.getParent().isPackageFile() || !PackageUrlUtil.isPackageUrl(docID.getOriginalUrl()));
                }
            }
            setEnabled(newState);
        }
    }
}
