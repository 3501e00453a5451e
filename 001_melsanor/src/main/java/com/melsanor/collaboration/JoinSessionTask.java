/*
 * Runnable that refreshes the bean's id maps, applies the checkpoint and hands a non-null
 * checkpoint to the polling task. The finally block clears the markup undo stack, resumes polling
 * and turns notification on even when these steps throw.
 */
package com.melsanor.collaboration;

import com.melsanor.core.CheckPoint;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.Messages;

class JoinSessionTask implements Runnable {
    private final CollaborationBean bean;
    private final CheckPoint checkPoint;

    JoinSessionTask(CollaborationBean bean, CheckPoint checkPoint) {
        this.bean = bean;
        this.checkPoint = checkPoint;
    }

    public void run() {
        try {
            CollaborationBean.refreshIdMapsFor(bean);
            // Unlike the polling dispatch below, this call runs even when checkPoint is null.
            CollaborationBean.applyCheckPointFor(bean, checkPoint, false);
            if (checkPoint != null) {
                CollaborationBean.getPollingTaskOf(bean).dispatchCheckPoint(checkPoint);
            }
        } catch (Exception e) {
            Messages.debugMsg("Failed to process checkpoint", e);
        } finally {
            MarkupBean markupBean = bean.getMarkupBean3();
            if (markupBean != null) {
                markupBean.clearUndoStack();
            }
            bean.resumePolling();
            CollaborationBean.setNotifyEnabledFor(bean, true);
        }
    }
}
