/*
 * Runnable that turns notification back on for its bean, hands the stored table to the bean's
 * notify task through onMarkupOpened, then resumes polling, in that order.
 */
package com.melsanor.collaboration;

import java.util.Hashtable;

class ViewStateTask implements Runnable {
    private final CollaborationBean bean;
    private final Hashtable table;

    ViewStateTask(CollaborationBean bean, Hashtable table) {
        this.bean = bean;
        this.table = table;
    }

    public void run() {
        CollaborationBean.setNotifyEnabledFor(bean, true);
        CollaborationBean.getNotifyTaskOf(bean).onMarkupOpened(table);
        bean.resumePolling();
    }
}
