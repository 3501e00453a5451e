package com.melsanor.clbaction.dialogs;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.RemoteViewEventHandler;
import com.melsanor.vuebean.VueBean;

/**
 * Remote view event handler that works on the cloned bean of a
 * {@code ClbViewDialog}.
 *
 */
class VueBeanSecondCollaborator extends RemoteViewEventHandler {

  private final ClbViewDialog dialog;

  VueBeanSecondCollaborator(final ClbViewDialog dia, final CollaborationBean propagationBean) {
    super(propagationBean);
    this.dialog = dia;
  }

  /* Implements RemoteViewEventHandler */
  public VueBean getVueBean() {
    // Remote view events apply to the dialog's cloned view bean, fetched on each call.
    return ClbViewDialog.peekClonedBean(this.dialog);
  }
}
