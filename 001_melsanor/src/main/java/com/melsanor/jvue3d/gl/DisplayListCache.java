package com.melsanor.jvue3d.gl;

import com.melsanor.core.RenderOptions;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.strategy.PruningIterator;
import com.melsanor.jvue3d.strategy.ViewNode;
import com.melsanor.util.Messages;

import java.awt.Rectangle;

import javax.media.opengl.GL;
import javax.media.opengl.GLContext;

/**
 * Caches the scene in two display lists, one for opaque items and one
 * for transparent items.
 */
class DisplayListCache
{
    /**
     * The current state; negative while no lists are prepared.
     */
    int state;

    /**
     * The opaque items list id.
     */
    private int listId;

    /**
     * The transparent items list id.
     */
    private int wireListId;
    
    /**
     * The owner is the SceneRenderer instance that created this instance.
     */
    private final SceneRenderer owner;

    DisplayListCache(SceneRenderer owner)
    {
        this.owner = owner;

        this.state = -1;
        this.listId = 0;
        this.wireListId = 0;
    }


    /**
     * Call the display list if it is appropriate to do so.
     * 
     * @param rc the current render context
     * @return true if the display list was successfully called
      */
    boolean drawCached(RenderContext rc)
    {
        boolean result = false;

        // The cached lists are used only for highlighted contexts while the owner's display lists
        // are active; otherwise the caller renders normally.
        if (!rc.isHighlighted() || !owner.isDisplayListActive())
            return result;

        if (isValid())
        {
            GL gl = rc.getGL();

            // The opaque list is drawn first with filled polygons; the transparent list is drawn
            // after it with blending, so it composites over the opaque geometry.
            callWireList(gl, listId);
            callBlendList(gl, wireListId);
            SceneRenderer.getHighlightRenderer(owner).drawSectionPlane(gl);

            owner.afterRender();

            // The overlay is drawn only when the front-face attribute is true.
            if (((Boolean) SceneRenderer.getAttribute(owner, SceneRenderer.getFrontFaceKey())).booleanValue())
            {
                Rectangle vp;

                vp = (Rectangle)
                        SceneRenderer.getAttribute(owner, SceneRenderer.getViewportKey());

                SceneRenderer.getOverlayRenderer(owner).render(gl,
                        SceneRenderer.getBackgroundColor(owner),
                        SceneRenderer.getForegroundColor(owner),
                        vp);
            }
            result = true;
        }

        return result;
    }

    private void callList(GL gl, int i)
    {
        if (i != 0 && gl.glIsList(i))
            gl.glCallList(i);
    }

    private void callWireList(GL gl, int i)
    {
        if (i != 0 && gl.glIsList(i))
        {
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
            gl.glCallList(i);
        }
    }

    private void callBlendList(GL gl, int i)
    {
        if (i != 0 && gl.glIsList(i))
        {
            gl.glEnable(GL.GL_BLEND);
            gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);

            try
            {
                gl.glCallList(i);
            }
            finally
            {
                gl.glDisable(GL.GL_BLEND);
                // Depth writes are re-enabled in case the list turned them off for transparency.
                gl.glDepthMask(true);
            }
        }
    }

    /**
     * Build a display list of the scene's items.
     *
     * @param context the context to use in uploading the list
     * @param transparent true if only transparent items should be
     *        included, false for opaque-only
     * @return the id of the allocated list, or 0 if nothing was rendered
     */
    private int buildList(GLContext context, boolean transparent, boolean skipHead)
    {
        GL gl = context.getGL();

        int return_id = gl.glGenLists(1);
        // A failed allocation returns 0, which is reserved as "no list" everywhere in this class.
        if(!gl.glIsList(return_id))
        {
            // failed to successfully allocate list
            return 0;
        }

        PruningIterator pit =
            SceneRenderer.getStrategies(owner).getRenderState().iterator();


        // Assume failure
        int id = return_id;
        boolean empty = true;

        gl.glNewList(id, GL.GL_COMPILE);

        try
        {
            RenderContext rc =
                new RenderContext(context, owner,
                                  SceneRenderer.getDisplayListPool(owner),
                                  new RenderOptions());

            // Items are compiled with the highlighted flag set as given, matching the highlighted
            // contexts that drawCached() requires.
            rc.setHighlighted(skipHead);

            while (pit.hasNext())
            {
                ViewNode vn = pit.next();

                if (vn.isEmpty())
                    continue;

                if (SceneRenderer.isExcluded(owner, vn))
                    continue;

                VueEntity e = vn.getEntity();
                EntityGlRenderer dr = SceneRenderer.findDrawable(owner, e);

                if (dr == null)
                    continue;

                if (dr.isTransparent() != transparent)
                    continue;

                // The list counts as empty only if no item rendered anything.
                empty = !dr.renderFallback(rc) && empty;
            }
        }
        catch (Exception e)
        {
            // An error leaves the list partly compiled; glEndList() still closes it and the id is
            // kept if anything was rendered.
            Messages.error("Error while initializing DL", e);
        }
        finally
        {
            gl.glEndList();
        }

        // An empty list is deleted so callers see 0 and isValid() does not count it.
        if (empty)
        {
            // Nothing was rendered into the list
            gl.glDeleteLists(return_id, 1);
            return_id = 0;
        }

        return return_id;
    }

    void releaseLists(GL gl)
    {
        state = -1;
        SceneRenderer.deleteList(owner, gl, listId);
        SceneRenderer.deleteList(owner, gl, wireListId);

        listId = 0;
        wireListId = 0;
    }

    void initialize(GLContext context)
    {
        // Old lists are deleted before rebuilding, so repeated initializations do not leak list
        // ids.
        releaseLists(context.getGL());

        listId = buildList(context, false, true);
        wireListId = buildList(context, true, true);

        state = 1;
    }

    boolean isValid()
    {
        // Valid only when the state is non-negative and at least one list holds content.
        return state >= 0 && (listId != 0 || wireListId != 0);
    }

    void setState(int state)
    {
        // A request for state 0 while the owner is hidden is turned into -1, marking the cache
        // unusable.
        if (state == 0 && !owner.isVisible())
            state = -1;

        this.state = state;
    }
}
