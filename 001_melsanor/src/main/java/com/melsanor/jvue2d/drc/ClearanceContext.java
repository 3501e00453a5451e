/*
 * Distance callback that holds the clearance limit for a ClearanceRuleChecker and forwards each
 * pair found to that checker as a violation. The checker resets the limit with setClearance before
 * each search, and canContinue turns false once the checker's reporter is full.
 */
package com.melsanor.jvue2d.drc;

import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.jvue2d.Vue2DEntity;

public class ClearanceContext implements DistanceCallback
{
    private double clearance;
    private double tolerance;
    private final ClearanceRuleChecker checker;
    
    public ClearanceContext(final ClearanceRuleChecker checker) {
        this.checker = checker;
        this.clearance = -1.0;
        this.tolerance = 0.0;
    }
    
    public double getMinimumDistance() {
        return this.clearance;
    }
    
    void setClearance(final double n) {
        // Stores a value 1e-7 below the requested limit with a 1e-7 tolerance: 0.5 gives
        // 0.4999999, while 0 would give -1e-7, so it is clamped to 0 with tolerance 0.
        this.clearance = n - 1.0E-7;
        if (this.clearance < 0.0) {
            this.clearance = 0.0;
            this.tolerance = 0.0;
        }
        else {
            this.tolerance = 1.0E-7;
        }
    }
    
    public double getTolerance() {
        return this.tolerance;
    }
    
    public void setMinimumDistance(final double n) {
    }
    
    public void onPairDistance(final Vue2DEntity vue2DEntity, final Vue2DEntity vue2DEntity2, final Vec2DMinimumDistance vec2DMinimumDistance) {
        ClearanceRuleChecker.reportViolation(this.checker, vue2DEntity, vue2DEntity2, vec2DMinimumDistance);
    }
    
    public boolean canContinue() {
        return ClearanceRuleChecker.getContext(this.checker).canReportMore();
    }
    
    public boolean acceptsEntityPairs() {
        return true;
    }
    
    public boolean reportsProgress() {
        return true;
    }
    
    public boolean isExhaustive() {
        return true;
    }
}
