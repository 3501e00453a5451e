/*
 * Relays view render notifications to the collision-detection dialog, calling its view-change
 * handler only when the dialog's own check says a change needs handling.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.view.ViewStateListener;

class CollisionDetectionViewListener implements ViewStateListener {

    private final SMVueCollisionDetection dialog;


    CollisionDetectionViewListener(SMVueCollisionDetection dialog) {
        this.dialog = dialog;
    }


    public void render() {
        if (SMVueCollisionDetection.shouldHandleViewChange(dialog)) {
            SMVueCollisionDetection.handleViewChange(dialog);
        }
    }
}
