/*
 * Handles interim collision-task results. Each returned collision overwrites, in place, the first
 * row of the result model whose collision key matches it. A null TaskResults instead marks the end
 * of the run: the buttons are reset and detection is finished. Either way the dialog's results are
 * updated with the last flag false.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.TaskResults;
import com.melsanor.core.Vec3DCollision;
import com.melsanor.job.TaskProgressListener;

class PartialCollisionResultsListener implements TaskProgressListener {

    private final SMVueCollisionDetection dialog;

    PartialCollisionResultsListener(SMVueCollisionDetection dialog) {
        this.dialog = dialog;
    }

    public Object onResultsUpdate(TaskResults results) {
        Vec3DCollision c;
        Object[] array = ((results != null) ? results.getResults() : null);

        // Non-null results with a null or empty array still take this branch, so the buttons are
        // left as they are.
        if (results != null) {
            // Replace the table rows whose collision key matches a new result.
            for (int i = 0; ((array != null) && (i < array.length)); i++) {
                long key;
                c = (Vec3DCollision) array[i];
                key = SMVueCollisionDetection.getCollisionKey(dialog, c);

                // The model's array is written directly, bypassing setResult's checks; a collision
                // whose key matches no row is dropped.
                Object[] rows = SMVueCollisionDetection.getResultModel(dialog).results;
                int rowCount = ((rows != null) ? rows.length : 0);

                for (int j = 0; (j < rowCount); j++) {
                    if (SMVueCollisionDetection.getCollisionKey(dialog, (Vec3DCollision) rows[j]) == key) {
                        rows[j] = c;
                        break;
                    }
                }
            }
        }
        else {
            SMVueCollisionDetection.getButton(dialog, 0).setText(SMVueCollisionDetection.getComputeLabel(dialog));
            SMVueCollisionDetection.getButton(dialog, 0).setEnabled(false);
            SMVueCollisionDetection.getButton(dialog, 1).setEnabled(true);
            SMVueCollisionDetection.getButton(dialog, 2).setEnabled(true);

            SMVueCollisionDetection.finishDetection(dialog);
        }

        // array is null whenever results is null, so after the end of a run updateResults receives
        // null.
        SMVueCollisionDetection.updateResults(dialog, array, true, false);

        return (null);
    }
}
