/*
 * Runs on demand to refresh one entity's drawing. It optionally drops the entity's drawable, then
 * renders a drawable for it on the owner's GL context. If that context is already current it
 * renders directly; otherwise it makes the context current, renders, and releases it in a finally
 * block. A null context or a zero result from makeContextCurrent skips rendering, although a
 * drawable dropped by prepareFirst stays dropped.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.strategy.ViewNode;
import com.melsanor.util.Messages;

import javax.media.opengl.GLContext;

/**
 * Rebuilds the drawable of a strategy's entity and renders it with the given arguments.
 */
class UpdateAction implements Runnable {

    private ViewNode strategy;

    private Object argument;

    private boolean initialize;

    private boolean prepareFirst;

    private final SceneRenderer owner;

    UpdateAction (final SceneRenderer owner, final ViewNode strategyArg,
            final Object argumentArg, final boolean initializeArg,
            final boolean prepareFirstArg) {
        this.owner = owner;
        strategy = strategyArg;
        argument = argumentArg;
        initialize = initializeArg;
        prepareFirst = prepareFirstArg;
    }

    public void run () {
        if (prepareFirst) { // Drop the old drawable first
            // Removal happens before the context is checked, so it takes effect even when
            // rendering is skipped.
            owner.removeDrawable(strategy.getEntity());
        }
        GLContext context = owner.getGLContext2 (SceneRenderer.getAutoDrawable(owner));
        if (context == null) {
            Messages.debugMsg ("UpdateAction: GLContext is null!");
            return;
        }
        if (context == GLContext.getCurrent()) {
            owner.renderDrawable (drawableFor(strategy.getEntity()), context, strategy, argument, initialize);
        }
        else if (owner.makeContextCurrent (context) != 0) {
            try {
                owner.renderDrawable (drawableFor(strategy.getEntity()), context, strategy, argument, initialize);
            }
            finally {
                context.release();
            }
        }
    }

    // A fresh drawable when the old one was dropped, else the current one.
    private EntityGlRenderer drawableFor (final VueEntity entity) {
        // prepareFirst decides both the removal in run and which drawable is rendered here.
        return prepareFirst ? owner.createDrawable(entity) : owner.getDrawable(entity);
    }

}
