/*
 * check decides which rule groups run. checkSizes then walks the entities of one type and compares
 * their size attributes with the request limits, reportPad picks the violation class, and
 * checkNets walks the nets. All of them share one ViolationReporter, which supplies the request,
 * the design data and canReportMore. canReportMore is polled before each entity and before each
 * follow-up check, so the work stops once the reporter refuses more violations.
 */
package com.melsanor.jvue2d.drc;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.DocumentInsertionInfo;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.drc.violations.DrillSizeViolation;
import com.melsanor.jvue2d.drc.violations.PadViolation;
import com.melsanor.jvue2d.drc.violations.RouteViolation;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Entity rules, run after the net rules by RuleCheckRunner, each only when the request enables it:
 * drill hole size ("Drill Hole Diameter"), pad diameter ("Pad Diameter") and annular ring (half of
 * pad diameter less drill diameter) of each Padstack (DrillSizeViolation 3 min, 2 max; PadViolation
 * 22 pad, 14 ring) and of each Pin and Via that carries them (DrillSizeViolation 1 min, 0 max;
 * RouteViolation 21 pad, 15 ring); then per Net: unrouted (two or more pins and no trace segment;
 * RouteViolation 24) and single connection (exactly one pin; RouteViolation 23).
 * Sizes are in request units, mapped into the document by the insertion scale like the clearances.
 */
public class EntityRuleChecker
{
    /**
     * It supplies the request and the design data and receives every violation; it is set once in
     * the constructor, though not final.
     */
    private ViolationReporter drcContext;

    public EntityRuleChecker(final ViolationReporter drcContext) {
        this.drcContext = drcContext;
    }

    public void check() {
        final ViolationReporter context = this.drcContext;
        final DRCRequest request = context.getRequest();
        final DocumentInsertionInfo insertionInfo = request.getInsertionInfo();
        // Sizes are checked only with a positive scale on both axes; with a zero scale every limit
        // would become zero and each reported value, drill / scale, would be infinite. Only
        // scale.x is used for the sizes.
        if (insertionInfo.scale.x > 0.0 && insertionInfo.scale.y > 0.0) {
            // The three calls differ only in entity type and violation codes; Pin and Via share
            // codes, and the codes decide in reportPad which violation class is used.
            this.checkSizes("Padstack", 3, 2, 22, 14, insertionInfo.scale.x);
            this.checkSizes("Pin", 1, 0, 21, 15, insertionInfo.scale.x);
            this.checkSizes("Via", 1, 0, 21, 15, insertionInfo.scale.x);
        }
        // Net checks are skipped when neither net rule is enabled or when the reporter already
        // refuses more violations.
        if ((request.isUnRoutedTracesSet() || request.isSingleConnectionSet()) && context.canReportMore()) {
            this.checkNets(request.isUnRoutedTracesSet(), request.isSingleConnectionSet());
        }
    }

    private void checkSizes(final String type, final int minDrillCode, final int maxDrillCode, final int padCode, final int ringCode, final double scale) {
        final ViolationReporter context = this.drcContext;
        final DRCRequest request = context.getRequest();
        final double minDrill = request.getMinDrillHoleSize();
        final double maxDrill = request.getMaxDrillHoleSize();
        final double minPad = request.getMinPadDia();
        final double minRing = request.getMinAnnularRing();
        // A negative limit turns its rule off; when all four are negative, the entity list is not
        // even fetched.
        if (minDrill < 0.0 && maxDrill < 0.0 && minPad < 0.0 && minRing < 0.0) {
            return;
        }
        final Enumeration entities = context.getContext().getEntitiesOfType(type);
        if (entities == null) {
            return;
        }
        while (entities.hasMoreElements() && context.canReportMore()) {
            final Vue2DEntity entity = (Vue2DEntity)entities.nextElement();
            final Object drillValue = entity.getAttribute("Drill Hole Diameter");
            final Object padValue = entity.getAttribute("Pad Diameter");
            // A missing or non-numeric attribute skips its rule for that entity without a report.
            if (drillValue instanceof Number) {
                final double drill = ((Number)drillValue).doubleValue();
                // Limits are in request units and are scaled into document units before comparing,
                // while the reported value is scaled back: with scale 2, min 0.3 and drill 0.5,
                // 0.5 < 0.6 holds and 0.25 is reported.
                if (minDrill >= 0.0 && drill < minDrill * scale) {
                    context.reportViolation(new DrillSizeViolation(entity, minDrillCode, drill / scale));
                }
                else if (maxDrill >= 0.0 && drill > maxDrill * scale) {
                    // Reached only when the minimum check passed or is off, so one entity gives at
                    // most one drill violation.
                    context.reportViolation(new DrillSizeViolation(entity, maxDrillCode, drill / scale));
                }
            }
            // Pad and ring rules need a numeric pad diameter; canReportMore is polled again
            // because the drill report may have used the last slot.
            if (!(padValue instanceof Number) || !context.canReportMore()) {
                continue;
            }
            final double pad = ((Number)padValue).doubleValue();
            if (minPad >= 0.0 && pad < minPad * scale) {
                this.reportPad(entity, padCode, pad / scale);
            }
            if (minRing >= 0.0 && drillValue instanceof Number && context.canReportMore()) {
                // The annular ring is half the difference in document units: pad 1.0 and drill 0.6
                // give 0.2. A drill wider than the pad gives a negative ring, which fails any
                // non-negative limit.
                final double ring = (pad - ((Number)drillValue).doubleValue()) / 2.0;
                if (ring < minRing * scale) {
                    this.reportPad(entity, ringCode, ring / scale);
                }
            }
        }
    }

    /** Padstack codes (14, 22) are PadViolations, pin and via codes (15, 21) RouteViolations. */
    private void reportPad(final Vue2DEntity entity, final int code, final double value) {
        if (code == 14 || code == 22) {
            this.drcContext.reportViolation(new PadViolation(entity, code, value));
        }
        else {
            this.drcContext.reportViolation(new RouteViolation(entity, code, value));
        }
    }

    private void checkNets(final boolean unrouted, final boolean singleConnection) {
        final ViolationReporter context = this.drcContext;
        final DrcContext designData = context.getContext();
        final Enumeration nets = designData.getEntitiesOfType("Net");
        if (nets == null) {
            return;
        }
        // A one-element type list so that collectAttached returns only the Pin entities of the
        // net.
        final Vector pinType = new Vector();
        pinType.addElement("Pin");
        while (nets.hasMoreElements() && context.canReportMore()) {
            final Vue2DEntity net = (Vue2DEntity)nets.nextElement();
            final Vector pins = designData.collectAttached(net, pinType);
            // A null result counts as zero pins.
            final int pinCount = pins == null ? 0 : pins.size();
            // The two net rules exclude each other by pin count: one pin is a single connection,
            // two or more may be unrouted, and a net with no pins is never reported.
            if (singleConnection && pinCount == 1) {
                // Net rules have no measured size, so -1 is passed as the value.
                context.reportViolation(new RouteViolation(net, 23, -1.0));
            }
            else if (unrouted && pinCount >= 2) {
                final Vector traces = designData.getAttachedEntities(net);
                // The net is reported as unrouted only when getAttachedEntities returns null or an
                // empty vector.
                if (traces == null || traces.isEmpty()) {
                    context.reportViolation(new RouteViolation(net, 24, -1.0));
                }
            }
        }
    }
}
