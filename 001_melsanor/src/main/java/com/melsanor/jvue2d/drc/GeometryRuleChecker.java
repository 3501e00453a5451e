package com.melsanor.jvue2d.drc;

/**
 * Geometry rules (acute angles, route width and length; RouteViolation codes 16-19 and AcuteAngleViolation), run after the net rules by RuleCheckRunner.
 * The request (core.DRCRequest) only stores these limits and gives no getters for them, so no rule
 * of this group is enabled and check() reports nothing.
 */
public class GeometryRuleChecker
{
    private ViolationReporter drcContext;

    public GeometryRuleChecker(final ViolationReporter drcContext) {
        this.drcContext = drcContext;
    }

    public void check() {
    }
}
