/*
 * Job that, when run, creates a new bill-of-material dialog on the owner's frame, stores it in the
 * owner, marks it read-only and shows it. Each run replaces the stored dialog.
 */
package com.melsanor.smaction;

import com.melsanor.job.Job;
import com.melsanor.smaction.dialogs.SMVueBillOfMaterialDialog;

/**
 * Job that shows the read-only bill of material dialog.
 * 
 *
 */
class ShowBomDialogJob extends Job {

    private final SMActionBillOfMaterial owner;

    ShowBomDialogJob(SMActionBillOfMaterial owner_, String name_) {
        super(name_);
        this.owner = owner_;
    }

    public void doWork() {
        SMActionBillOfMaterial.setBomDialog(owner, new SMVueBillOfMaterialDialog(owner.getFrame()));
        SMActionBillOfMaterial.getBomDialog(owner).setReadOnly(true);
        SMActionBillOfMaterial.getBomDialog(owner).show();

    }

}
