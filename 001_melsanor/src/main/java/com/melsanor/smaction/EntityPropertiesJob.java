/*
 * Job that, when run, builds a new entity-properties dialog on the owner's frame, stores it in the
 * owner, gives it the supplied dialog state and shows it.
 */
package com.melsanor.smaction;

import com.melsanor.core.DialogState;
import com.melsanor.job.Job;
import com.melsanor.smaction.dialogs.SMVueEntityPropsDialog;

/**
 * Job that shows the entity properties dialog.
 * 
 *
 */
class EntityPropertiesJob extends Job {
  private final SMActionEntityProperties owner;
  private final DialogState state2;
  
  EntityPropertiesJob(SMActionEntityProperties owner_, String name_, DialogState state2_) {
    super(name_);
    this.owner = owner_;
    this.state2 = state2_;
  }

  public void doWork() {
    // Each run replaces the dialog the owner held, and the next two calls read the new one back
    // through the owner.
    SMActionEntityProperties.setPropertiesDialog(owner, new SMVueEntityPropsDialog(owner.getFrame()));
    SMActionEntityProperties.getPropertiesDialog(owner).setDialogState(state2);
    SMActionEntityProperties.getPropertiesDialog(owner).show();
    
  }
}
