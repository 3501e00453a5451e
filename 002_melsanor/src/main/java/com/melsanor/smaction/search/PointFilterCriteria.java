package com.melsanor.smaction.search;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueSelector;

/**
 * Location rule (model units): the segment from the first to the second point must lie
 * completely inside the entity's bounding box, or, when it need not fit completely, cross it.
 */
public class PointFilterCriteria extends FilterCriteria {
    private final PAN_CtlPoint first;
    private final PAN_CtlPoint second;
    private final boolean fitsCompletely;

    public PointFilterCriteria(PAN_CtlPoint first, PAN_CtlPoint second, boolean fitsCompletely) {
        this.first = first;
        this.second = second;
        this.fitsCompletely = fitsCompletely;
    }

    public boolean matches(VueEntity entity, VueSelector selector) {
        // An entity without a bounding box never matches.
        PAN_CtlRange box = Vue3DUtil.getBoundingBox(new VueEntity[] {entity});
        if (box == null) {
            return false;
        }
        if (fitsCompletely) {
            // Both end points inside the box puts the whole segment inside, as a box is convex.
            return box.contains(first) && box.contains(second);
        }
        // clip the segment against the box slab by slab
        double[] p = {first.x, first.y, first.z};
        // The segment is p + t*d, with t = 0 at the first point and t = 1 at the second.
        double[] d = {second.x - first.x, second.y - first.y, second.z - first.z};
        double[] min = {box.getMinX(), box.getMinY(), box.getMinZ()};
        double[] max = {box.getMaxX(), box.getMaxY(), box.getMaxZ()};
        double t0 = 0.0;
        double t1 = 1.0;
        for (int i = 0; i < 3; i++) {
            // The segment does not move along this axis, so it misses unless p[i] lies within the
            // slab; this also avoids dividing by zero.
            if (d[i] == 0.0) {
                if (p[i] < min[i] || p[i] > max[i]) {
                    return false;
                }
                continue;
            }
            double a = (min[i] - p[i]) / d[i];
            double b = (max[i] - p[i]) / d[i];
            // [t0, t1] is the part of the segment inside every slab so far; e.g. p.x = 0, d.x =
            // 10, box x from 2 to 5 gives t from 0.2 to 0.5.
            t0 = Math.max(t0, Math.min(a, b));
            t1 = Math.min(t1, Math.max(a, b));
            // An empty interval means the segment leaves one slab before it enters another, or
            // never reaches the box.
            if (t0 > t1) {
                return false;
            }
        }
        return true;
    }
}
