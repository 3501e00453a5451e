/*
 * Runs a design rule check. When the repository has DRC distance enabled it runs four checkers
 * (net, geometry, entity, clearance, in that order) through a shared ViolationReporter, then sends
 * a null results update to the listener and returns null. Otherwise it returns the repository's
 * own runDesignRuleCheck result.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.job.TaskProgressListener;
import com.melsanor.jvue2d.Vue2DDesignRuleChecker;

public class RuleCheckRunner implements Vue2DDesignRuleChecker {

    private EntityModel repository = null;

    RuleCheckRunner(EntityModel rep) {
        repository = rep;
    }

    @Override
    public DRCViolation[] getViolations(DRCRequest request, TaskProgressListener listener) {
        if (repository.isDrcDistanceEnabled()) {
            runChecks(request, listener);
            return null;
        }
        return repository.runDesignRuleCheck(request, listener);
    }

    /**
     * Each checker reports through the same reporter, which holds the request, a DrcEntityFacade
     * and the listener.
     */
    private DRCViolation[] runChecks(DRCRequest request, TaskProgressListener listener) {
        DrcEntityFacade facade = new DrcEntityFacade(repository);
        com.melsanor.jvue2d.drc.ViolationReporter reporter = new com.melsanor.jvue2d.drc.ViolationReporter(request, facade, listener);
        new com.melsanor.jvue2d.drc.NetRuleChecker(reporter).check();
        new com.melsanor.jvue2d.drc.GeometryRuleChecker(reporter).check();
        new com.melsanor.jvue2d.drc.EntityRuleChecker(reporter).check();
        new com.melsanor.jvue2d.drc.ClearanceRuleChecker(reporter).check();
        listener.onResultsUpdate(null);
        return null;
    }
}
