/*
 * Menu action that mails the current file: a queued job first saves any modified markups, stops if
 * that save fails, then passes the file name to the controller's sendByMail and registers the
 * collaboration event listener. The enabled state is recomputed on entering or leaving markup
 * mode. It is enabled only for package documents that are not offline and that are not files
 * inside a parent package, and it is disabled while in collaboration mode with the view locked.
 */
package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.job.Job;
import com.melsanor.util.PathUtil;
import com.melsanor.vuebean.event.VueEvent;

/**Sends the current pack'n'go file by mail.
 *
 */
public class VueActionReplyMobilePack extends VueActionMultiMenu {
    
    private static final String[] menuKeys = {"SEND_PACKNGO_BYMAIL"};
    
    public VueActionReplyMobilePack() {
        super(null, null, menuKeys, null);
        setMarkupListener(true);
    }

    /** Sends the current document by mail*/
    public void choiceAction(int option) {
                getPerformer().getRootJobGroup().add(new Job("Send Mobile Pack") {
                    public void doWork() {
                        if (getPerformer().getMarkupBean()!=null) {
                            // A false result from saving modified markups cancels the send.
                            if (getFrame().getVueController().saveModifiedMarkups()==false) {
                                return;
                            }
                        }
                        final String inputFile = getPerformer().
                            getFileInfo().getFileName();
                        getPerformer().getController().sendByMail(inputFile);
                        setCollaborationEventListener(true);
                    }
            });
    }
    
    /**Updates the enabled state when collaboration connects or disconnects */
    public void onMarkupEvent(VueEvent e) {
              // Only markup-mode enter and exit events recompute the enabled state; other events
              // are ignored.
              switch(e.getEvent()){
                      case VueEvent.ONENTERMARKUPMODE :
                      case VueEvent.ONEXITMARKUPMODE :
                              setEnabledByCurrentState();
                              break;
              }
    }
    
    /**
     * Only active for non-offline package files.
     */
    protected void setEnabledByCurrentState(){
        if(isInClbModeAndViewLocked()){
            setEnabled(false);
        }
        else{
            boolean enable = false;
                DocID docid = getPerformer().getDocID();
            if(docid != null){
                enable =docid.isPackageFile() && !docid.isOfflineFile();
                // Hide send by mail link if current document is a subfile of Package file
                    if (enable && (docid.getParent() != null)) {
                        // A document whose parent is a package and whose original URL lies inside
                        // a package is disabled. A top-level, non-offline package stays enabled.
                        enable = !(docid.getParent().isPackageFile() && PathUtil.isInsidePackage(docid.getOriginalUrl()));
                    }
            }
            setEnabled(enable);
        }
    }
}
