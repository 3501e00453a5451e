/*
 * Rebuilds the owner's display list cache on the context of its drawable. If that context is
 * current on this thread, the cache is rebuilt there and the context stays current. Otherwise the
 * rebuild happens only when the context has pending work, and the context is always released
 * afterwards. A null context is logged and nothing is rebuilt.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.util.Messages;

import javax.media.opengl.GLContext;

class GroupUpdateAction implements Runnable
{
    private final SceneRenderer owner;

    GroupUpdateAction(SceneRenderer owner)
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
            Messages.debugMsg("GroupUpdateAction: GLContext is null!");
            return;
        }

        if (context == GLContext.getCurrent())
        {
            SceneRenderer.getDisplayListCache(owner).initialize(context);
        }
        else if (SceneRenderer.getPendingCount(owner, context) != 0)
        {
            try
            {
                SceneRenderer.getDisplayListCache(owner).initialize(context);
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
