package com.melsanor.jvue2d.drc;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.DocumentInsertionInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.drc.violations.AcuteAngleViolation;
import com.melsanor.jvue2d.drc.violations.RouteViolation;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Geometry rules, run after the net rules by RuleCheckRunner, each only when its limit in the
 * request is 0 or more:
 * route width ("Width" of each trace segment, or of each trace when there are no segments;
 * RouteViolation 18 min, 19 max), route length ("Length" of each Trace; 16 min, 17 max) and acute
 * angles (AcuteAngleViolation 20) at the corners of a segment's "Points" and where two segments of
 * the same net share an end point.
 * Limits are in request units; like the clearance rules they are mapped into the document by the
 * insertion scale, and the values reported are mapped back.
 */
public class GeometryRuleChecker
{
    private ViolationReporter drcContext;

    public GeometryRuleChecker(final ViolationReporter drcContext) {
        this.drcContext = drcContext;
    }

    public void check() {
        final ViolationReporter context = this.drcContext;
        final DRCRequest request = context.getRequest();
        final DocumentInsertionInfo insertionInfo = request.getInsertionInfo();
        // Limits are mapped by the scale, so a scale that is zero or negative on either axis skips
        // every geometry rule, the angle rule included.
        if (!(insertionInfo.scale.x > 0.0 && insertionInfo.scale.y > 0.0)) {
            return;
        }
        // Only the x scale is applied.
        final double scale = insertionInfo.scale.x;
        // Segments when the model has them, else whole traces (as the clearance rules do)
        String segmentType = "Trace Segment";
        final Enumeration segments = context.getContext().getEntitiesOfType(segmentType);
        // This enumeration only tests whether segments exist; checkLimits and checkAcuteAngles
        // fetch their own.
        if (segments == null || !segments.hasMoreElements()) {
            segmentType = "Trace";
        }
        if ((request.getMinRouteWidth() >= 0.0 || request.getMaxRouteWidth() >= 0.0) && context.canReportMore()) {
            // Width is read from segments, or from traces when there are none; length below is
            // always read from whole Traces.
            this.checkLimits(segmentType, "Width", request.getMinRouteWidth(), request.getMaxRouteWidth(), 18, 19, scale);
        }
        if ((request.getMinRouteLength() >= 0.0 || request.getMaxRouteLength() >= 0.0) && context.canReportMore()) {
            this.checkLimits("Trace", "Length", request.getMinRouteLength(), request.getMaxRouteLength(), 16, 17, scale);
        }
        // The angle limit is in degrees and is not scaled.
        if (request.getAcuteAngle() >= 0.0 && context.canReportMore()) {
            this.checkAcuteAngles(segmentType, request.getAcuteAngle());
        }
    }

    /**
     * Reports each entity of the type whose numeric attribute lies below min (code minCode) or
     * above max (code maxCode); a negative limit is not checked.
     */
    private void checkLimits(final String type, final String attribute, final double min, final double max, final int minCode, final int maxCode, final double scale) {
        final ViolationReporter context = this.drcContext;
        final Enumeration entities = context.getContext().getEntitiesOfType(type);
        if (entities == null) {
            return;
        }
        while (entities.hasMoreElements() && context.canReportMore()) {
            final Vue2DEntity entity = (Vue2DEntity)entities.nextElement();
            final Object value = entity.getAttribute(attribute);
            if (!(value instanceof Number)) {
                continue;
            }
            final double size = ((Number)value).doubleValue();
            // Example: a minimum of 0.2 at scale 100 flags a size of 15 (below 20) and reports
            // 0.15.
            if (min >= 0.0 && size < min * scale) {
                context.reportViolation(new RouteViolation(entity, minCode, size / scale));
            }
            else if (max >= 0.0 && size > max * scale) {
                context.reportViolation(new RouteViolation(entity, maxCode, size / scale));
            }
        }
    }

    private void checkAcuteAngles(final String type, final double limit) {
        final ViolationReporter context = this.drcContext;
        final Enumeration entities = context.getContext().getEntitiesOfType(type);
        if (entities == null) {
            return;
        }
        // Segments with their points, grouped by net
        final Hashtable nets = new Hashtable();
        while (entities.hasMoreElements() && context.canReportMore()) {
            final Vue2DEntity entity = (Vue2DEntity)entities.nextElement();
            final Object points = entity.getAttribute("Points");
            // Entities with fewer than two points are neither checked nor grouped. So every
            // grouped segment has p[1] and p[length - 2], which checkJoint reads.
            if (!(points instanceof PAN_CtlPoint[]) || ((PAN_CtlPoint[])points).length < 2) {
                continue;
            }
            final PAN_CtlPoint[] p = (PAN_CtlPoint[])points;
            // Corners inside the segment's own polyline
            for (int i = 1; i < p.length - 1 && context.canReportMore(); ++i) {
                // End points are not corners, so a two-point segment adds nothing here; its ends
                // are checked only at joints below.
                this.checkCorner(entity, entity, p[i], p[i - 1], p[i + 1], limit);
            }
            // The ends of a segment without a Net are never checked.
            final Object net = entity.getAttribute("Net");
            if (net == null) {
                continue;
            }
            // The Net value is the Hashtable key, so its equals and hashCode decide the grouping.
            Vector group = (Vector)nets.get(net);
            if (group == null) {
                group = new Vector();
                nets.put(net, group);
            }
            group.addElement(entity);
        }
        // Corners where two segments of a net meet end to end
        final Enumeration groups = nets.elements();
        while (groups.hasMoreElements() && context.canReportMore()) {
            final Vector group = (Vector)groups.nextElement();
            // Each pair with i < j is visited once, and the ends of the first segment are matched
            // against both ends of the second.
            for (int i = 0; i < group.size() && context.canReportMore(); ++i) {
                final Vue2DEntity first = (Vue2DEntity)group.elementAt(i);
                final PAN_CtlPoint[] p = (PAN_CtlPoint[])first.getAttribute("Points");
                for (int j = i + 1; j < group.size() && context.canReportMore(); ++j) {
                    final Vue2DEntity second = (Vue2DEntity)group.elementAt(j);
                    final PAN_CtlPoint[] q = (PAN_CtlPoint[])second.getAttribute("Points");
                    // The first end of the first segment pairs with its neighbour p[1]; the next
                    // line pairs the last end with p[length - 2].
                    this.checkJoint(first, p, 0, 1, second, q, limit);
                    this.checkJoint(first, p, p.length - 1, p.length - 2, second, q, limit);
                }
            }
        }
    }

    /**
     * Checks the end p[end] of the first segment (p[next] its neighbour point) against both ends of
     * the second segment.
     */
    private void checkJoint(final Vue2DEntity first, final PAN_CtlPoint[] p, final int end, final int next, final Vue2DEntity second, final PAN_CtlPoint[] q, final double limit) {
        // Equality is as PAN_CtlPoint.equals decides. When the end meets q[0], the last end of q
        // is not tried.
        if (p[end].equals(q[0])) {
            // Each leg runs from the shared point to the next point along its own segment.
            this.checkCorner(first, second, p[end], p[next], q[1], limit);
        }
        else if (p[end].equals(q[q.length - 1])) {
            this.checkCorner(first, second, p[end], p[next], q[q.length - 2], limit);
        }
    }

    /** Reports the corner at c between the legs to a and b when its angle is below the limit. */
    private void checkCorner(final Vue2DEntity first, final Vue2DEntity second, final PAN_CtlPoint c, final PAN_CtlPoint a, final PAN_CtlPoint b, final double limit) {
        final double ax = a.x - c.x;
        final double ay = a.y - c.y;
        final double bx = b.x - c.x;
        final double by = b.y - c.y;
        // A leg of zero length has no direction
        if ((ax == 0.0 && ay == 0.0) || (bx == 0.0 && by == 0.0)) {
            return;
        }
        // The angle between the legs lies between 0 and 180 degrees, and only x and y are used.
        // Example: legs (1,0) and (1,1) give a cross of 1 and a dot of 1, so 45.
        final double angle = Math.toDegrees(Math.abs(Math.atan2(ax * by - ay * bx, ax * bx + ay * by)));
        // The test is strictly below: at a limit of 45 a 45-degree corner passes, and a straight
        // run of 180 never fails.
        if (angle < limit) {
            this.drcContext.reportViolation(new AcuteAngleViolation(first, second, new PAN_CtlPoint(c), angle, 20));
        }
    }
}
