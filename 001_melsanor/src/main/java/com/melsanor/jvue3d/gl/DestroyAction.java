/*
 * Frees the owner's GL resources on the context of its drawable. If that context is already
 * current on this thread, resources are freed in place and the context stays current. Otherwise
 * the context is made current only when work is pending for it, and it is released afterwards. A
 * null context returns early with a log message.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.util.Messages;

import javax.media.opengl.GLContext;

class DestroyAction implements Runnable
{
    private final SceneRenderer owner;

    DestroyAction(SceneRenderer owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        GLContext context;

        context =
            SceneRenderer.getGLContext(owner, SceneRenderer.getAutoDrawable(owner));

        if (context == null)
        {
            Messages.debugMsg("DestroyAction: GLContext is null!");
            return;
        }


        if (context == GLContext.getCurrent())
            SceneRenderer.destroyResources(owner, context);
        else if (SceneRenderer.getPendingCount(owner, context) != 0)
        {
            // If the context cannot be made current, the action gives up and leaves the pending
            // resources untouched.
            if (context.makeCurrent() == GLContext.CONTEXT_NOT_CURRENT)
            {
                Messages.debugMsg("DestroyAction: GLContext could not be made current!");
                return;
            }
            try
            {
                SceneRenderer.destroyResources(owner, context);
            }
            finally
            {
                //
                // Make sure we make no context current.
                //
                context.release();
            }
        }
    }
}
