/*
 * Handles the final result of a collision task. The first returned collision replaces the table
 * row with the same collision key, is shown in the view, and may trigger a refresh. Whether or not
 * results arrived, the buttons are reset and the dialog's results are updated with both flags
 * true.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.TaskResults;
import com.melsanor.core.Vec3DCollision;
import com.melsanor.job.TaskProgressListener;

class FinalCollisionResultsListener implements TaskProgressListener {
    private final SMVueCollisionDetection dialog;

    FinalCollisionResultsListener(SMVueCollisionDetection dialog) {
        this.dialog = dialog;
    }

    public Object onResultsUpdate(TaskResults results) {
        Object[] c = ((results != null) ? results.getResults() : null);
        if ((c != null) && (c.length > 0)) {
            long key;

            // Only c[0] is matched and shown; any further entries reach the dialog only through
            // updateResults.
            key = SMVueCollisionDetection.getCollisionKey(dialog, (Vec3DCollision) c[0]);

            // Replace the table row whose collision key matches the first result.
            for (int i = 0; (i < SMVueCollisionDetection.getResultModel(dialog).getRowCount()); i++) {
                if (SMVueCollisionDetection.getCollisionKey(dialog, SMVueCollisionDetection.getCollisionAt(dialog, i)) == key) {
                    SMVueCollisionDetection.getResultModel(dialog).setResult((Vec3DCollision) c[0], i);
                    break;
                }
            }

            SMVueCollisionDetection.showCollision(dialog, (Vec3DCollision) c[0]);

            if (SMVueCollisionDetection.needsRefresh(dialog)) {
                SMVueCollisionDetection.refresh(dialog);
            }
        }

        // Button 0 gets the compute label and is disabled while buttons 1 and 2 are enabled; this
        // runs even when the results were null or empty.
        SMVueCollisionDetection.getButton(dialog, 0).setText(SMVueCollisionDetection.getComputeLabel(dialog));
        SMVueCollisionDetection.getButton(dialog, 0).setEnabled(false);
        SMVueCollisionDetection.getButton(dialog, 1).setEnabled(true);
        SMVueCollisionDetection.getButton(dialog, 2).setEnabled(true);

        SMVueCollisionDetection.updateResults(dialog, c, true, true);

        return (null);
    }
}
