package com.melsanor.jvue3d.gl;

import com.melsanor.jvue3d.strategy.NodeCondition;
import com.melsanor.jvue3d.strategy.ViewNode;

/**
 * Used as a pruning condition: accepting a node means the node is clipped.
 */
class ClipFilter implements NodeCondition
{
    private final SceneRenderer owner;
    
    ClipFilter(SceneRenderer owner)
    {
        this.owner = owner;
    }

    /**
     * Tests the drawable of the node's entity against the owner's
     * current mode and the node's level.
     *
     * @param vn the ViewNode to test.
     * @return <code>true</code> if the drawable fails the test,
     *         <code>false</code> if it passes or there is no drawable.
     */
    public boolean accept(ViewNode vn)
    {
        // Nodes with no drawable are never clipped.
        EntityGlRenderer dr
            = SceneRenderer.findDrawable(owner, vn.getEntity());

        if (dr == null)
            return false;

        // The drawable is updated with whether it passes for the owner's current mode and the
        // node's level; a failing test is reported as a clip.
        boolean test = dr.testAll(
                EntityGlRenderer.passesForMode(dr.getRenderMode(), 
                                               owner.getMode()),
                SceneRenderer.getDisplayListPool(owner),
                vn.getCurrentLevel());

        return !test;
    }
}
