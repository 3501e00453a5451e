/*
 * Refreshes a bean's view when its component is resized, but only if the bean is not the
 * controller and its view is locked; otherwise the event is ignored.
 */
package com.melsanor.collaboration;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ViewResizeListener extends ComponentAdapter {
    private final CollaborationBean bean;

    ViewResizeListener(CollaborationBean bean) {
        this.bean = bean;
    }

    @Override
    public void componentResized(ComponentEvent e) {
        if (bean.isController()) {
            return;
        }
        if (!bean.isViewLocked()) {
            return;
        }
        CollaborationBean.refreshViewFor(bean);
    }
}
