/*
 * Decides which entities pass a filter by their compare state. Entity ID 0 always passes and
 * non-body entities never do. A body passes only if it carries a compare-state attribute, and
 * filterMode then picks which of the two companions it keeps.
 */
package com.melsanor.smaction.mouseTools;

import com.melsanor.core.CompareState;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;

/**
 * A filter that can be used to treat ONLY one of the companion entities.
 */
class CompareStateFilter implements EntityFilter
{
    private final MouseToolBase tool;

    private int filterMode;

    CompareStateFilter(MouseToolBase tool, int filterMode)
    {
        this.tool = tool;
        this.filterMode = filterMode;
    }

    public boolean ok(VueEntity vuentity)
    {
        boolean is_ok = true;
        if (vuentity.getID() == 0)
        {
            //  Entities with ID 0 always pass.
            is_ok = true;
        }
        else if (vuentity.getType() != VueEntity.TYPE_BODY)
        {
            //  Only entities of type 4 are filtered on the companions.
            is_ok = false;
        }
        else
        {
            is_ok = true;

            //  Check for a companion.
            CompareState compState = (CompareState)
                                     vuentity.getEntityAttributes()
                                     .getUserAttribute(VueEntityAttributes.ATTRIB_COMPARE_STATE);
            // A body without a compare state has no companion, so it is rejected in every mode.
            if (compState == null)
            {
                is_ok = false;
            }
            else
            {
                switch (filterMode)
                {
                // Example: a state holding first ID 7 and second ID 9; mode 1 passes entity 7 and
                // rejects 9, mode 2 does the reverse, and any other mode passes both.
                case 1:
                    is_ok = (compState.getFirstEntityID() == vuentity.getID());
                    break;

                case 2:
                    is_ok = (compState.getSecondEntityID() == vuentity.getID());
                    break;

                default:
                    is_ok = true;
                    break;
                }
            }
        }
        return (is_ok);
    }
}
