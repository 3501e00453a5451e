package com.melsanor.clbaction.dialogs;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.ModelUpdater;
import com.melsanor.vuebean.VueBean;

/**
 * Model updater that works on the cloned bean of a
 * {@code ClbViewDialog}.
 *
 */
class VueBeanCollaborator extends ModelUpdater {

  private final ClbViewDialog dialog;

  VueBeanCollaborator(final ClbViewDialog dia, final CollaborationBean propagationBean) {
    super(propagationBean);
    this.dialog = dia;
  }

  /*
   * Implements ModelUpdater.
   */
  
  @Override
  public VueBean getVueBean() {
    // Updates apply to the dialog's cloned view bean, fetched on each call.
    return ClbViewDialog.peekClonedBean(this.dialog);
  }
}
