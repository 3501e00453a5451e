/*
 * Filters view nodes by their comparison state. A node whose entity ID is 0 is always accepted. An
 * excluded node, or one with no compare state, is rejected. The mode can then reject the node
 * according to its place in its compared pair. A state of 1 may be raised to 2 by the node's
 * ancestors. The final state is then tested against the mask. Mode and mask can be changed between
 * calls through the setters.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.core.CompareState;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.strategy.NodeCondition;
import com.melsanor.jvue3d.strategy.ViewNode;

class CompareStateFilter implements NodeCondition
{
    private int mode;
    private int mask;
    
    private final SceneRenderer owner;

    CompareStateFilter(SceneRenderer owner,
                          int mode,
                          int mask)
    {
        this.owner = owner;

        this.mode = mode;
        this.mask = mask;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public int getMode()
    {
        return mode;
    }

    public void setMask(int mask)
    {
        this.mask = mask;
    }

    /**
     * Tests entities based upon comparison state.
     *
     * @param vn the ViewNode to test.
     * @return <code>true</code> if the node's state matches the mask.
     */
    public boolean accept(ViewNode vn)
    {
        int id = vn.getEntity().getID();

        // This check runs before the exclusion and compare-state checks, so a node with ID 0
        // passes whatever the mode and mask are.
        if (id == 0)
            return true;
        else if (SceneRenderer.isExcluded(owner, vn))
            return false;

        CompareState  cstat = SceneRenderer.getCompareState(owner, vn);

        if (cstat == null)
            return false;

        int state = cstat.getState();

        // Mode 1 hides the node when it is the second entity of its pair. Mode 2 hides it when it
        // is the first. Mode 3 hides it only when it is the second entity and its own state is 1.
        // Any other mode rejects nothing at this step.
        switch (mode)
        {
            case 1 :
                if (cstat.getSecondEntityID() == id)
                    return false;

                break;

            case 2 :
                if (cstat.getFirstEntityID() == id)
                    return false;
                
                break;

            case 3:
                if (state == 1 && 
                    cstat.getSecondEntityID() == id)
                    return false;

                break;
        }

        if (state == 1)
        {
            //
            // A node in state 1 takes state 2 if an ancestor is in
            // state 2, or if an ancestor in state 4 has a complete
            // transform that differs from that of its counterpart.
            //

            VueEntity p = vn.getEntity().getParent();
            // The model is taken from the direct parent and is used to find the counterpart of
            // every ancestor in the loop below.
            VueModel model = SceneRenderer.modelOf(owner, p);
            
            for (; p != null; p = p.getParent())
            {
                CompareState cs =
                    SceneRenderer.getEntityCompareState(owner, p);

                if (cs == null)
                    continue;

                if (cs.getState() == 2)
                {
                    state = 2;
                    break;
                }
                else if (cs.getState() == 4)
                {
                    VueEntity e;

                    // The counterpart is whichever ID of the pair is not the ancestor's own.
                    e = model.getEntity((p.getID() == cs.getFirstEntityID()) ?
                                        cs.getSecondEntityID() :
                                        cs.getFirstEntityID());
                    

                    if (e == null)
                        continue;

                    if (!p.getEntityTransform().getCompleteTransform(null).
                        equals(e.getEntityTransform().getCompleteTransform(null)))
                    {
                        state = 2;
                        break;
                    }
                }
            }
        }

        // With mask 3, state 2 is accepted (3 & 2 = 2) and state 4 is rejected (3 & 4 = 0). A mask
        // of 0 accepts every node that reaches this line.
        return (mask == 0) ? true : ((mask & state) != 0);
    }
}
