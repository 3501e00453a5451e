/*
 * Makes the owner's GL context current when it is not already, then rebuilds an entity's
 * silhouette through its drawable's updateHighlight. The release flag records whether this call
 * made the context current, so only then is the context released in finally. Errors are logged at
 * debug level and not rethrown.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.Messages;

import javax.media.opengl.GLContext;

/**
 * Rebuilds the silhouette of an entity on the renderer's GL context.
 */
class UpdateSilhouetteAction implements Runnable {

    private VueEntity entity;

    private final SceneRenderer owner;

    UpdateSilhouetteAction (final SceneRenderer owner, final VueEntity entityArg) {
        this.owner = owner;
        entity = entityArg;
    }

    public void run () {
        GLContext context = owner.getGLContext2 (SceneRenderer.getAutoDrawable(owner));
        if (context == null) {
            Messages.debugMsg ("UpdateSilhouetteAction: GLContext is null!");
            return;
        }
        boolean release = false;
        if (context != GLContext.getCurrent()) {
            // A zero result from makeContextCurrent ends the update without building the silhouette.
            if (owner.makeContextCurrent (context) == 0) {
                return;
            }
            else {
                release = true;
            }
        }
        try {
            // The view normal is refreshed only when the owner has no clip-plane attribute.
            if (owner.getAttribute (SceneRenderer.getClipPlaneKey()) == null) {
                owner.updateViewNormal (context);
            }
            owner.getDrawable(entity).updateHighlight (context.getGL(), entity, owner);
        }
        catch (Throwable t) {
            // Catching Throwable keeps any failure from escaping run; the finally block still
            // releases the context.
            Messages.debugMsg (50, "OGLDR.updateSilhouetteDisplayList: error in loadSilhouetteDL " + entity, t);
            return;
        }
        finally {
            if (release) {
                context.release();
            }
        }
    }

}
