package com.melsanor.jvue2d.drc;

/**
 * Entity rules (drill hole size, annular ring, pad diameter; DrillSizeViolation codes 0-3, PadViolation, RouteViolation codes 15, 21, 23, 24), run after the net rules by RuleCheckRunner.
 * The request (core.DRCRequest) only stores these limits and gives no getters for them, so no rule
 * of this group is enabled and check() reports nothing.
 */
public class EntityRuleChecker
{
    private ViolationReporter drcContext;

    public EntityRuleChecker(final ViolationReporter drcContext) {
        this.drcContext = drcContext;
    }

    public void check() {
    }
}
