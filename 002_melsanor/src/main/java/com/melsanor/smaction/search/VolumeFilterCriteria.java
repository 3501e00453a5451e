package com.melsanor.smaction.search;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueSelector;

/**
 * Volume rule (model units): passes the entities whose bounding box lies completely inside the
 * volume, or, when not completely contained, touches it.
 */
public class VolumeFilterCriteria extends FilterCriteria {
    private final PAN_CtlRange volume;
    private final boolean completelyContained;

    public VolumeFilterCriteria(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
            boolean completelyContained) {
        volume = new PAN_CtlRange(minX, minY, minZ, maxX, maxY, maxZ);
        volume.sortpoints();
        this.completelyContained = completelyContained;
    }

    public boolean matches(VueEntity entity, VueSelector selector) {
        PAN_CtlRange box = Vue3DUtil.getBoundingBox(new VueEntity[] {entity});
        // An entity without a bounding box never matches.
        if (box == null) {
            return false;
        }
        if (completelyContained) {
            // Both corners of the box inside the volume puts the whole box inside, since both are
            // axis-aligned ranges.
            return volume.contains(box.min) && volume.contains(box.max);
        }
        // A partial overlap is enough here.
        return volume.intersects(box);
    }
}
