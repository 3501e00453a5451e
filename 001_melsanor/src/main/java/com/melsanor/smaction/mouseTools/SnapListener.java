/*
 * Callback interface for snap and selection results. Each callback receives the RayTraceOptions of
 * the ray trace involved, and onSelection also gets a flag for whether the selection is being
 * modified. It declares eighteen short snap-type codes, -1 through 16.
 */
package com.melsanor.smaction.mouseTools;

import com.melsanor.jvue3d.RayTraceOptions;

public interface SnapListener
{
    short SNAP_TYPE_NEG1 = -1;
    short SNAP_TYPE_0 = 0;
    short SNAP_TYPE_1 = 1;
    short SNAP_TYPE_2 = 2;
    short SNAP_TYPE_3 = 3;
    short SNAP_TYPE_4 = 4;
    short SNAP_TYPE_5 = 5;
    short SNAP_TYPE_6 = 6;
    short SNAP_TYPE_7 = 7;
    short SNAP_TYPE_8 = 8;
    short SNAP_TYPE_9 = 9;
    short SNAP_TYPE_10 = 10;
    short SNAP_TYPE_11 = 11;
    short SNAP_TYPE_12 = 12;
    short SNAP_TYPE_13 = 13;
    short SNAP_TYPE_14 = 14;
    short SNAP_TYPE_15 = 15;
    short SNAP_TYPE_16 = 16;

    /**
     * Snap performed.
     */
    void onSnap(RayTraceOptions rayTraceOptions);

    /**
     * Selection performed.
     */
    void onSelection(RayTraceOptions rayTraceOptions, boolean selectionModifying);

}
