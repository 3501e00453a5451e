/*
 * Runnable that refreshes the bean's id maps and, when a checkpoint is given, applies it and
 * passes it to the polling task. It then clears the markup undo stack, turns notification on, and,
 * for the controller only, sends snapshot events of the current page.
 */
package com.melsanor.collaboration;

import com.melsanor.core.CheckPoint;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.Messages;

class AttachSessionTask implements Runnable {
    private final CollaborationBean bean;
    private final CheckPoint checkPoint;

    AttachSessionTask(CollaborationBean bean, CheckPoint checkPoint) {
        this.bean = bean;
        this.checkPoint = checkPoint;
    }

    public void run() {
        try {
            CollaborationBean.refreshIdMapsFor(bean);
            if (checkPoint != null) {
                CollaborationBean.applyCheckPointFor(bean, checkPoint, false);
                CollaborationBean.getPollingTaskOf(bean).dispatchCheckPoint(checkPoint);
            }
        } catch (Exception e) {
            Messages.debugMsg("Failed to process checkpoint", e);
        }
        MarkupBean markupBean = bean.getMarkupBean3();
        if (markupBean != null) {
            markupBean.clearUndoStack();
        }
        CollaborationBean.setNotifyEnabledFor(bean, true);
        if (bean.isController()) {
            try {
                bean.sendEvents(CollaborationBean.getNotifyTaskOf(bean).buildSnapshotEvents());
            } catch (Exception e) {
                Messages.error("Failed to notify current page state", e);
            }
        }
    }
}
