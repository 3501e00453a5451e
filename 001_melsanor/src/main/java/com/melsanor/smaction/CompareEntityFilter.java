package com.melsanor.smaction;

import com.melsanor.core.CompareState;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;

/**
 * Filter of the compare properties dialog: choice 0 passes every entity, choice 1 only the first
 * entity of a compared pair and choice 2 only the second one.
 */
class CompareEntityFilter implements EntityFilter {
    private final SMActionCompareEntityProperties action;
    private final int choice;

    CompareEntityFilter(SMActionCompareEntityProperties action, int choice) {
        this.action = action;
        this.choice = choice;
    }

    public boolean ok(VueEntity entity) {
        // Any choice other than 1 or 2 passes every entity.
        if (choice != 1 && choice != 2) {
            return true;
        }
        CompareState state = SMActionCompareEntityProperties.getCompareStateFor(action, entity);
        // With choice 1 or 2, an entity without a compare state never passes.
        if (state == null) {
            return false;
        }
        // The entity passes when its ID is the pair's first ID (choice 1) or second ID (choice 2).
        return (choice == 1 ? state.getFirstEntityID() : state.getSecondEntityID()) == entity.getID();
    }
}
