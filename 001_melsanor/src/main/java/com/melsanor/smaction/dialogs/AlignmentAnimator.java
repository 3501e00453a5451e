package com.melsanor.smaction.dialogs;

import com.melsanor.core.HMatrix;
import com.melsanor.jvue3d.VueEntity;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AlignmentAnimator implements ActionListener {
    private final VueEntity[] entities;
    private final HMatrix targetMatrix;
    private final HMatrix[] startMatrices;
    private final long startTime;
    private final PartAlignmentDialog dialog;

    AlignmentAnimator(PartAlignmentDialog parent, long time, VueEntity[] ents,
            HMatrix target, HMatrix[] starts) {
        dialog = parent;
        startTime = time;
        entities = ents;
        targetMatrix = target;
        startMatrices = starts;
    }

    public void actionPerformed(ActionEvent e) {
        // determine appropriate amount along interpolation to pass;
        // the whole animation takes 500 milliseconds
        double s = .002 * (System.currentTimeMillis() - startTime); // time
        // progression
        if (s == 0) {
            // make sure the initial step of animation sees some motion.
            s = .040;
        }
        if (s > 1.0) {
            s = 1.0;
        }
        // apply transform to each entity with appropriate positional information
        for (int i = 0; i < entities.length; i++) {
            HMatrix curTransform = new HMatrix();
            // Each tick interpolates from scratch toward the target, so ticks need not be evenly
            // spaced.
            targetMatrix.slerp(s, curTransform);
            HMatrix newMat = PartAlignmentDialog.toParentLocalFor(dialog, entities[i], curTransform);
            // Entities with no starting matrix use only the interpolated transform.
            if (startMatrices[i] != null) {
                newMat = newMat.mult(startMatrices[i]);
            }
            // now use newly built transform to pan the proper entity
            entities[i].getEntityTransform().setUserTransform(newMat);
        }
        // The timer is stopped and cleared after the final step so no further ticks run.
        if (s >= 1.0) {
            if (dialog.animationTimer != null) {
                dialog.animationTimer.stop();
                dialog.animationTimer = null;
            }
        }
    }
}
