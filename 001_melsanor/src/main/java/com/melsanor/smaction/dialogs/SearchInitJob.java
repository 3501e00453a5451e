package com.melsanor.smaction.dialogs;

import com.melsanor.job.Job;

/**
 * <code>Job</code> which loads the entity attributes of a
 * <code>SMVueSearchDialog</code>.
 */
class SearchInitJob extends Job {
  /**
   * The owning <code>SMVueSearchDialog</code>.
   */
  private final SMVueSearchDialog dialog;
  
  /**
   * Constructs the <code>Job</code>.
   * 
   * @param dialog
   * The owning <code>SMVueSearchDialog</code>.
   * 
   * @param title
   * The <code>Job</code> title.
   */
  SearchInitJob(SMVueSearchDialog dialog, String title) {
    super(title);
    this.dialog = dialog;
  }
  
  /**
   * @see Job#doWork
   */
  public void doWork() {
    // Attribute loading finishes before the dialog is enabled, raised and given its filter row.
    dialog.attributesLoaded = SMVueSearchDialog.getVueBean(dialog).getController().get3DController().ensureEntityAttributes(null);
    dialog.setEnabled(true);
    dialog.toFront();
    dialog.addAttribFilter();
  }
}
