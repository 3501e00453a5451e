/*
 * Runnable that calls CollaborationBean.setFileReadyFor with true for its bean.
 */
package com.melsanor.collaboration;

class ViewLockTask implements Runnable {
    private final CollaborationBean bean;

    ViewLockTask(CollaborationBean bean) {
        this.bean = bean;
    }

    public void run() {
        CollaborationBean.setFileReadyFor(bean, true);
    }
}
