package com.melsanor.clbaction.dialogs;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.MarkupUpdater;
import com.melsanor.markupbean.MarkupBean;

/**
 * Markup updater that takes its markup bean from the
 * cloned bean of a {@code ClbViewDialog}.
 *
 */
class MarkupBeanCollaborator extends MarkupUpdater {

  private final ClbViewDialog dialog;

  MarkupBeanCollaborator(final ClbViewDialog dia, final CollaborationBean propagationBean) {
    super(propagationBean);
    this.dialog = dia;
  }

  public MarkupBean getMarkupBean() {
    // Fetches the markup bean from the dialog's cloned bean on each call, so it follows any
    // replacement of the clone.
    return ClbViewDialog.peekClonedBean(this.dialog).getMarkupBean();
  }
}
